/*
 * Robolectric tests take a new account through two-step registration against the local backend:
 * step 1 is name and agreement, step 2 is retailer, country and postcode, then a store is picked
 * from a popup list. The tests check the resulting server profile and which screen comes next. The
 * helpers build on one another, startStep1 then startStep2 then fillUpToStores, all using the
 * Device created in setUp. Background loads count as finished when AsyncTask's shared thread pool
 * has no active task, and offline cases are made by clearing the shadow ConnectivityManager's
 * active network.
 */
package com.zallatia.registration;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.trainup.R;
import com.google.gson.JsonObject;
import com.zallatia.Backend;
import com.zallatia.Device;
import com.zallatia.accountmanagement.VerificationChooserFragment;
import com.zallatia.intro.IntroScreenActivity;
import com.zallatia.server.dialog.RetryDialog;
import com.zallatia.trainingApp.LauncherActivity;
import com.zallatia.trainingApp.MovedTrainingSplash;
import com.zallatia.trainingApp.UnbrandedLauncherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.ThreadPoolExecutor;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * An account whose server profile starts with no retailer, as the first test asserts.
     */
    static final String EMAIL = "new@example.com";
    Device device;

    @Before
    public void setUp() throws Exception {
        BackendServer.stop();
        BackendServer.start();
        // A new process shows no retry dialog; the static flag would outlive an earlier test's dialog.
        RetryDialog.clearShowingFlag();
        // Each test starts from a new Device for EMAIL, which the step helpers use.
        device = new Device(EMAIL);
    }

    /**
     * Sets the text directly on the view with that id, standing in for typing.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Signs in with a new account and fills step 1 once it shows; returns once the start loads are done. */
    private RegistrationActivity startStep1() throws Exception {
        // Starting from LauncherActivity with ACTION_MAIN follows a real app start; for this new
        // account it has to lead to RegistrationActivity.
        device.launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        final RegistrationActivity registration = device.runUntil(RegistrationActivity.class, 20000);
        device.runUntil(() -> registration.findViewById(R.id.registration_firstname) != null, 10000);
        type(registration, R.id.registration_firstname, "Robin");
        type(registration, R.id.registration_lastname, "Hale");
        ((CheckBox) registration.findViewById(R.id.registration_agreement)).setChecked(true);
        // An idle AsyncTask pool means the start loads have ended; the extra 300 ms lets their
        // results reach the UI before the test goes on.
        device.runUntil(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0, 10000);
        device.run(300);
        return registration;
    }

    /** Fills both steps; returns once the store list shows. */
    private RegistrationActivity fillUpToStores(String country) throws Exception {
        final RegistrationActivity registration = startStep2();
        type(registration, R.id.registration_retailer, "Tech Store");
        // Passing null leaves the country preset from the device locale.
        if (country != null) type(registration, R.id.registration_country, country);
        type(registration, R.id.registration_codecitystate, "10001");
        registration.findViewById(R.id.registration_next).performClick();
        // Exactly two rows must show for postcode 10001; pickFirstStore relies on row 0.
        device.runUntil(() -> {
            ListView stores = (ListView) registration.findViewById(R.id.registration_popuplist);
            return stores != null && stores.isShown() && stores.getChildCount() == 2;
        }, 10000);
        return registration;
    }

    /**
     * Next on step 1 submits it; step 2 counts as shown once the retailer field exists.
     */
    private RegistrationActivity startStep2() throws Exception {
        final RegistrationActivity registration = startStep1();
        registration.findViewById(R.id.registration_next).performClick();
        device.runUntil(() -> registration.findViewById(R.id.registration_retailer) != null, 10000);
        return registration;
    }

    private static void pickFirstStore(RegistrationActivity registration) {
        ListView stores = (ListView) registration.findViewById(R.id.registration_popuplist);
        // Row 0 must be Tech Store Central before it is clicked, so a change in list order fails
        // here rather than in a later assert.
        assertEquals("Tech Store Central", ((TextView) stores.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        // performItemClick passes the row's view, position and id to the list's listener, as a tap
        // would.
        stores.performItemClick(stores.getChildAt(0), 0, stores.getItemIdAtPosition(0));
    }

    @Test
    public void newAccountRegistersWithRetailerAndStoreThenRelaunches() throws Exception {
        // A JSON null prints as "null", so this asserts that the retailer is unset, not just that
        // it is missing.
        assertEquals("null", Backend.profile(EMAIL).get("retailer").toString());
        RegistrationActivity registration = fillUpToStores("United Kingdom");
        pickFirstStore(registration);

        device.runUntil(IntroScreenActivity.class, 20000);
        // One of the started activities must be UnbrandedLauncherActivity, the relaunch named in
        // the test.
        assertTrue(device.activities.stream().anyMatch(a -> a instanceof UnbrandedLauncherActivity));
        JsonObject profile = Backend.profile(EMAIL);
        assertEquals("tech-store", profile.getAsJsonObject("retailer").get("slug").getAsString());
        assertEquals("place-ts-001", profile.getAsJsonArray("store").get(0).getAsJsonObject().get("places_id").getAsString());
        assertEquals("Robin", profile.get("given_name").getAsString());
        // Picking United Kingdom as the country gives the locale en_GB.
        assertEquals("en_GB", profile.get("locale").getAsString());
        assertTrue(profile.get("terms_accepted").getAsBoolean());
    }

    @Test
    public void enUsRegistrationBeforeClosingDayShowsMovedNotice() throws Exception {
        // The country preset from the device's locale, United States (en_US), is kept.
        RegistrationActivity registration = fillUpToStores(null);
        pickFirstStore(registration);

        // With the en_US preset, the registration leads to MovedTrainingSplash, and the check two
        // lines down requires that no relaunch happened.
        MovedTrainingSplash moved = device.runUntil(MovedTrainingSplash.class, 20000);
        assertTrue(Device.visibleTexts(moved.getWindow().getDecorView()).contains(moved.getString(R.string.moved_training_message)));
        assertTrue(device.activities.stream().noneMatch(a -> a instanceof UnbrandedLauncherActivity));
        assertEquals("en_US", Backend.profile(EMAIL).get("locale").getAsString());
    }

    @Test
    public void cancellingTheOfflineSubmitRetryReturnsToStep2() throws Exception {
        RegistrationActivity registration = fillUpToStores("United Kingdom");
        ConnectivityManager connectivity = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is cleared just before the store pick, so the submit that follows runs
        // offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pickFirstStore(registration);

        device.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
        // Cancelling the retry dialog must leave registration on top with step 2 back and no
        // retailer saved on the server.
        ShadowDialog.getLatestDialog().cancel();
        device.runUntil(() -> registration.findViewById(R.id.registration_retailer) != null, 10000);
        assertEquals(registration, device.top());
        assertEquals("null", Backend.profile(EMAIL).get("retailer").toString());
    }

    /** Step 1 is laid out once, keeping what the user types into it at once, and the retailers are those of the device's country. */
    @Test
    @Config(qualifiers = "en-rGB")
    public void startKeepsStep1InputAndLoadsTheDeviceCountrysRetailers() throws Exception {
        // Launched directly, with no token stored yet, so the start loads wait until the token is
        // written below.
        RegistrationActivity registration = device.launch(RegistrationActivity.class, new Intent());
        boolean[] typed = {false};
        ((ViewGroup) registration.findViewById(android.R.id.content)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // The flag makes the listener type only once, the first time a view holding step
                // 1's first-name field is added; if step 1 were laid out again, the typed name
                // would be lost and the assert below would catch it.
                if (!typed[0] && child.findViewById(R.id.registration_firstname) != null) {
                    typed[0] = true;
                    ((TextView) child.findViewById(R.id.registration_firstname)).setText("Robin");
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        // The sign-in stores its token: the start loads run.
        Device.app().getSharedPreferences("TrainingAppPrefs", 0).edit().putString("pref_token", "token-" + EMAIL).commit();
        // Both conditions are needed: step 1 has appeared and been typed into, and the loads set
        // off by the token have ended.
        device.runUntil(() -> typed[0] && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0, 10000);
        device.run(300);
        assertEquals("Robin", ((TextView) registration.findViewById(R.id.registration_firstname)).getText().toString());

        type(registration, R.id.registration_lastname, "Hale");
        ((CheckBox) registration.findViewById(R.id.registration_agreement)).setChecked(true);
        registration.findViewById(R.id.registration_next).performClick();
        device.runUntil(() -> registration.findViewById(R.id.registration_retailer) != null, 10000);
        // The retailer adapter must hold exactly two entries, those for the device's GB country.
        assertEquals(2, ((AutoCompleteTextView) registration.findViewById(R.id.registration_retailer)).getAdapter().getCount());
    }

    @Test
    public void countryPickedFromTheFilteredListLoadsItsRetailers() throws Exception {
        RegistrationActivity registration = startStep2();
        AutoCompleteTextView country = (AutoCompleteTextView) registration.findViewById(R.id.registration_country);
        country.setText("Can");
        // Typing "Can" must narrow the country adapter down to a single entry.
        device.runUntil(() -> country.getAdapter().getCount() == 1, 5000);
        // The dropdown's list shows the field's filtered adapter.
        ListView dropdown = new ListView(registration);
        dropdown.setAdapter(country.getAdapter());
        // The listener is called with position 0 of the filtered adapter, so the position refers
        // to the narrowed list; exactly one retailer, Mega Electronics, must then load.
        country.getOnItemClickListener().onItemClick(dropdown, null, 0, 0);
        device.runUntil(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0, 10000);
        device.run(300);
        ListAdapter retailers = ((AutoCompleteTextView) registration.findViewById(R.id.registration_retailer)).getAdapter();
        assertEquals(1, retailers.getCount());
        assertEquals("Mega Electronics", retailers.getItem(0));
    }

    @Test
    public void tryAgainAfterAnOfflineStep1SubmitShowsStep2() throws Exception {
        RegistrationActivity registration = startStep1();
        ConnectivityManager connectivity = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The live network is saved so it can be put back before trying again.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        registration.findViewById(R.id.registration_next).performClick();
        device.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Try-again is pressed only after the network is restored, so step 1 is resent and the
        // server gets the first name.
        ShadowDialog.getLatestDialog().findViewById(R.id.tryAgainBtn).performClick();
        device.runUntil(() -> registration.findViewById(R.id.registration_retailer) != null, 10000);
        device.run(300);
        assertNotNull(registration.findViewById(R.id.registration_retailer));
        assertEquals("Robin", Backend.profile(EMAIL).get("given_name").getAsString());
    }

    /** The older registration flow, with a token the server no longer takes: every load ends and each step still shows. */
    @Test
    public void origRegistrationWithAnExpiredTokenReachesTheWelcomeThenVerification() throws Exception {
        // The server no longer accepts this token, so the loads of the older flow end with
        // refusals.
        Device.app().getSharedPreferences("TrainingAppPrefs", 0).edit().putString("pref_token", "expired").commit();
        OrigRegistrationActivity registration = device.launch(OrigRegistrationActivity.class, new Intent());
        device.runUntil(() -> registration.findViewById(R.id.registration_firstname) != null, 10000);
        type(registration, R.id.registration_firstname, "Robin");
        type(registration, R.id.registration_lastname, "Hale");
        ((CheckBox) registration.findViewById(R.id.registration_agreement)).setChecked(true);
        registration.findViewById(R.id.registration_next).performClick();
        device.runUntil(() -> registration.findViewById(R.id.registration_retailer) != null, 10000);

        type(registration, R.id.registration_retailer, "Tech Store");
        type(registration, R.id.registration_codecitystate, "10001");
        registration.findViewById(R.id.registration_next).performClick();
        device.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.run(300);
        assertFalse(registration.isFinishing());
        assertTrue(registration.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof VerificationChooserFragment);
    }
}
