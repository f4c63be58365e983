/*
 * Tests the notification inbox: listing every page, marking them seen on the server, opening
 * details, where each action button leads, a retry after a failed detail request, and an empty
 * inbox. home starts the app signed in and stores device and main for the helpers. inbox opens the
 * list from the header bell. row scrolls to a position before reading it, because a ListView only
 * has views for rows that are visible. The last test starts the backend from a copy of its seed
 * file with the notifications removed.
 */
package com.zallatia.notifications;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.trainup.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zallatia.Backend;
import com.zallatia.Device;
import com.zallatia.accountmanagement.VerificationChooserFragment;
import com.zallatia.home.HomeFragment;
import com.zallatia.productdetails.ProductDetailsFragment;
import com.zallatia.rewards.RewardsDetailFragment;
import com.zallatia.rewards.RewardsFragment;
import com.zallatia.training.FragmentCurriculum;
import com.zallatia.trainingApp.LauncherActivity;
import com.zallatia.trainingApp.MainDrawerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import backend.BackendServer;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Before
    public void setUp() throws Exception {
        BackendServer.stop();
        BackendServer.start();
    }

    /**
     * Both fields are set by home, which each test calls before the helpers that read them.
     */
    private Device device;
    private MainDrawerActivity main;

    /** Starts the app signed in as the account, on the home section. */
    private void home(String account) throws Exception {
        // Preferences are committed before the launch, so the launcher already sees them when it
        // starts.
        Device.app().getSharedPreferences("TrainingAppPrefs", 0).edit().putString("email", account)
                .putBoolean("introshown", true).putBoolean("pref_verificationnagshown", true).commit();
        device = new Device(account);
        device.launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        main = device.runUntil(MainDrawerActivity.class, 30000);
        device.runUntil(() -> shown(R.id.frame_container) instanceof HomeFragment, 10000);
    }

    private Fragment shown(int container) {
        // Returns null when the container holds no fragment; the waits use instanceof, which is
        // false for null.
        return main.getSupportFragmentManager().findFragmentById(container);
    }

    /** Taps the header bell and waits for the inbox list. */
    private ListView inbox() throws Exception {
        main.findViewById(R.id.header_notificationicon).performClick();
        // Also waits for the adapter, since the fragment can be shown before its list has data.
        device.runUntil(() -> shown(R.id.frame_container) instanceof NotificationsFragment
                && ((ListView) main.findViewById(R.id.notificationsListView)).getAdapter() != null, 10000);
        return (ListView) main.findViewById(R.id.notificationsListView);
    }

    /** Scrolls the list to a row and returns the row as shown. */
    private static View row(ListView list, int position) {
        // setSelection scrolls the row into view and idling lays it out. The position minus the
        // first visible position then indexes the on-screen children; position 8 with first
        // visible 4 gives child 4.
        list.setSelection(position);
        shadowOf(getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void tapAction(ListView list, int position) {
        // A row without this info button makes findViewById return null, and the click then
        // throws.
        row(list, position).findViewById(R.id.notifications_listitem_info_button).performClick();
    }

    @Test
    public void inboxShowsEveryPageMarksThemSeenAndOpensADetail() throws Exception {
        home("alex@example.com");
        // The new marker on the bell shows that unseen notifications exist before the inbox is
        // opened.
        device.runUntil(() -> main.findViewById(R.id.header_newmarker).getVisibility() == View.VISIBLE, 10000);

        ListView list = inbox();
        assertEquals(9, list.getAdapter().getCount()); // three pages of four
        assertEquals("Meet the Phone X", text(row(list, 0), R.id.notifications_listitem_info_title));
        assertEquals("02-05-2024", text(row(list, 0), R.id.notifications_listitem_info_date));
        assertEquals("Which Phone X feature do customers ask about most?", text(row(list, 1), R.id.notifications_listitem_poll_content));
        assertEquals("Your vouchers", text(row(list, 8), R.id.notifications_listitem_info_title));
        // Opening the inbox must clear the server's new flag, so page 1 is polled until new reads
        // false.
        device.runUntil(() -> !JsonParser.parseString(Backend.api("GET", "notifications/?page=1&format=json", "alex@example.com", null))
                .getAsJsonObject().get("new").getAsBoolean(), 10000);

        // Row 7's action opens a notification detail, shown above the drawer in the content
        // container.
        tapAction(list, 7);
        device.runUntil(() -> shown(android.R.id.content) instanceof NotificationDetailsFragment
                && main.findViewById(R.id.notifications_detail_scrollView).isShown(), 10000);
        assertEquals("Tips for your next shift", text(main.getWindow().getDecorView(), R.id.notifications_detail_title));
        assertEquals("09-05-2024", text(main.getWindow().getDecorView(), R.id.notifications_detail_date));

        // The detail page's own button opens the notification it links to.
        Fragment detail = shown(android.R.id.content);
        main.findViewById(R.id.notifications_detail_button).performClick();
        // Requiring a fragment other than detail means the title check reads the newly opened
        // page, not the first one.
        device.runUntil(() -> shown(android.R.id.content) != detail && shown(android.R.id.content).getView() != null
                && shown(android.R.id.content).getView().findViewById(R.id.notifications_detail_scrollView).isShown(), 10000);
        assertEquals("Tips for your next shift", text(shown(android.R.id.content).getView(), R.id.notifications_detail_title));
    }

    @Test
    public void actionButtonsOpenTheScreensTheyName() throws Exception {
        home("jo@example.com"); // not verified yet
        ListView list = inbox();

        tapAction(list, 0); // a product
        device.runUntil(() -> shown(android.R.id.content) instanceof ProductDetailsFragment, 10000);
        // Back closes each opened screen so the inbox is there for the next tap.
        main.onBackPressed();
        tapAction(list, 6); // a reward
        device.runUntil(() -> shown(android.R.id.content) instanceof RewardsDetailFragment, 10000);
        main.onBackPressed();
        tapAction(list, 5); // verification
        device.runUntil(() -> shown(android.R.id.content) instanceof VerificationChooserFragment, 10000);
        main.onBackPressed();

        tapAction(list, 8); // my rewards
        device.runUntil(() -> shown(R.id.frame_container) instanceof RewardsFragment, 10000);
        // The my-rewards action opens the rewards section on its second pager page, index 1.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.rewards_viewpager)).getCurrentItem());

        // The rewards section replaced the inbox, so the bell is tapped again to get a fresh list.
        list = inbox();
        tapAction(list, 3); // a curriculum, in the training section
        device.runUntil(() -> shown(android.R.id.content) instanceof FragmentCurriculum, 10000);
        // Identifier 3 shows that the drawer itself switched sections, not only that a curriculum
        // appeared.
        assertEquals(3, MainDrawerActivity.getCurrentFragmentIdentifier());
    }

    @Test
    public void failedDetailRequestShowsRetryAndRetryLoadsIt() throws Exception {
        home("alex@example.com");
        ListView list = inbox();

        // With the backend stopped, the detail request fails and the error dialog with try again
        // appears.
        BackendServer.stop();
        tapAction(list, 7);
        device.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
        // The root view of the try again button is the dialog's content, from which the error text
        // is read.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.tryAgainBtn).getRootView();
        assertEquals("Oops! No internet connection.", text(dialog, R.id.errText));

        BackendServer.start();
        dialog.findViewById(R.id.tryAgainBtn).performClick();
        device.runUntil(() -> main.findViewById(R.id.notifications_detail_scrollView).isShown(), 10000);
        assertEquals("Tips for your next shift", text(main.getWindow().getDecorView(), R.id.notifications_detail_title));
        // A successful retry also dismisses the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void emptyInboxAndHomeShowNoNotifications() throws Exception {
        // The backend's seed without notifications.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/backend-data.json")), UTF_8)).getAsJsonObject();
        // Only the notifications key is removed; the rest of the seed is unchanged.
        seed.remove("notifications");
        Path data = Files.createTempFile("backend-data", ".json");
        Files.write(data, seed.toString().getBytes(UTF_8));
        BackendServer.stop();
        // backend.data points start at the temporary copy. It is cleared and the copy deleted in
        // finally, even if start fails, so later tests do not see this setting.
        System.setProperty("backend.data", data.toString());
        try {
            BackendServer.start();
        } finally {
            System.clearProperty("backend.data");
            Files.delete(data);
        }

        home("alex@example.com");
        // The cached homepage shows that the empty reply arrived; the extra run of 200 lets home
        // lay out before the card is checked.
        device.runUntil(() -> Device.app().getSharedPreferences("GSON_REQUEST_CACHE", 0).contains("/api/homepage/?format=json"), 10000);
        device.run(200);
        assertFalse(main.findViewById(R.id.home_notifications_card0).isShown());
        ListView list = inbox();
        assertEquals(0, list.getAdapter().getCount());
        // With nothing to load, the progress bar must be hidden rather than left showing.
        assertFalse(main.findViewById(R.id.loadingProgressBar).isShown());
    }
}
