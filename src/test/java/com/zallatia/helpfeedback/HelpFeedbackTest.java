/*
 * Tests the help screen: its FAQ groups, the terms page fed by the server, and the feedback
 * dialog, together with the drawer item that hands the policies page to another app. Each test
 * restarts the local backend and then calls start, which creates a signed-in device and sets the
 * shared device and main fields. The test methods and the helpers work through those fields.
 * groups reads the list's labels through its adapter, while child looks for a row among the views
 * currently on screen.
 */
package com.zallatia.helpfeedback;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.apps.trainup.R;
import com.google.gson.JsonObject;
import com.zallatia.Device;
import com.zallatia.trainingApp.MainDrawerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11: help and feedback (drawer section 6) and the privacy and terms link (drawer item 7). */
@RunWith(RobolectricTestRunner.class)
public class HelpFeedbackTest {
    /**
     * Both fields are set by start, which each test calls before using them.
     */
    Device device;
    MainDrawerActivity main;

    @Before
    public void setUp() throws Exception {
        BackendServer.stop();
        BackendServer.start();
    }

    /** The FAQ; the terms from the server (shown for fr_CA); sending feedback, which the server keeps. */
    @Test
    public void faqTermsAndFeedback() throws Exception {
        // This account's profile locale is fr_CA, which is why the terms below are checked for
        // French text.
        start("jo@example.com");
        main.showSection(6);
        device.run(300);
        View help = main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
        ExpandableListView list = (ExpandableListView) help.findViewById(R.id.expandableListView);
        // The expected labels come from the app's own resources, so the check holds for whatever
        // locale the app is running in; the order of the six groups matters.
        assertEquals(Arrays.asList(main.getString(R.string.accordian_overview), main.getString(R.string.accordian_how_training),
                main.getString(R.string.accordian_rewards), main.getString(R.string.accordian_your_account),
                main.getString(R.string.accordian_terms), main.getString(R.string.accordian_open_source)), groups(list));
        list.expandGroup(0);
        device.run(300);
        assertEquals(Html.fromHtml(main.getString(R.string.accordian_overview_content)).toString(),
                ((TextView) child(list, 0).findViewById(R.id.productDetailsExpandableItemTextView)).getText().toString());

        // the user's locale and the terms have come from the server
        device.runUntil(() -> main.getSharedPreferences("GSON_REQUEST_CACHE", 0).contains("/api/termsandconditions/"), 20000);
        // Extra running after the cache entry appears lets the list pick up the terms before group
        // 4 is opened.
        device.run(300);
        list.collapseGroup(0);
        // Collapsing group 0 and selecting group 4 brings the terms row into view, because child
        // only finds rows that are on screen.
        list.expandGroup(4);
        list.setSelectedGroup(4);
        device.run(300);
        WebView terms = (WebView) child(list, 4).findViewById(R.id.webview);
        assertTrue(terms.isShown());
        // The shadow records the last loadDataWithBaseURL call, so this checks the HTML handed to
        // the WebView rather than anything rendered.
        assertTrue(shadowOf(terms).getLastLoadDataWithBaseURL().data.contains("<h2>Conditions d'utilisation</h2>"));

        help.findViewById(R.id.feedback).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.feedbackEditText)).setText("More tablet classes, please");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The submitted toast signals that the feedback post has completed, so the newest backend
        // record read next is that post.
        device.runUntil(() -> main.getString(R.string.helpfeedback_submitted).equals(ShadowToast.getTextOfLatestToast()), 20000);
        JsonObject feedback = BackendServer.records.get(BackendServer.records.size() - 1);
        assertEquals("jo@example.com", feedback.get("user").getAsString());
        assertEquals("comments/feedback", feedback.get("path").getAsString());
        assertEquals("More tablet classes, please", feedback.getAsJsonObject("body").get("comment").getAsString());
    }

    /** Drawer item 7 opens the policies page in the browser. */
    @Test
    public void privacyAndTermsOpensPolicies() throws Exception {
        start("alex@example.com");
        main.showSection(7);
        device.run(300);
        // The newest intent in otherApps is the one that drawer item 7 produced.
        Intent policies = device.otherApps.get(device.otherApps.size() - 1);
        assertEquals(Intent.ACTION_VIEW, policies.getAction());
        assertEquals("https://service.example/policies/", policies.getDataString());
    }

    static List<String> groups(ExpandableListView list) {
        List<String> groups = new ArrayList<>();
        // Reads labels from the adapter rather than from the views, so groups scrolled off screen
        // are included too; each group is cast to String.
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) groups.add((String) list.getExpandableListAdapter().getGroup(i));
        return groups;
    }

    /** The row on screen showing the given group's text. */
    static View child(ExpandableListView list, int group) {
        // Turns group and child 0 into a flat list position, then subtracts the first visible
        // position to get an index among the on-screen children. For example, with only group 4
        // expanded its first child sits at flat position 5, and if position 2 is the first visible
        // one, the row is child 3. getChildAt returns null for a row that is off screen.
        return list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0)) - list.getFirstVisiblePosition());
    }

    void start(String account) {
        device = new Device(account);
        // 60000 is the limit for reaching the signed-in main screen.
        main = device.startSignedIn(60000);
    }
}
