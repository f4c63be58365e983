package com.zallatia.registration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.trainup.R;
import com.google.gson.JsonObject;
import com.zallatia.Backend;
import com.zallatia.Device;
import com.zallatia.intro.IntroScreenActivity;
import com.zallatia.server.dialog.RetryDialog;
import com.zallatia.trainingApp.LauncherActivity;
import com.zallatia.trainingApp.MovedTrainingSplash;
import com.zallatia.trainingApp.UnbrandedLauncherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.ThreadPoolExecutor;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    static final String EMAIL = "new@example.com";
    Device device;

    @Before
    public void setUp() throws Exception {
        BackendServer.stop();
        BackendServer.start();
        // A new process shows no retry dialog; the static flag would outlive an earlier test's dialog.
        RetryDialog.clearShowingFlag();
        device = new Device(EMAIL);
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Signs in with a new account and fills both steps; returns once the store list shows. */
    private RegistrationActivity fillUpToStores(String country) throws Exception {
        device.launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        final RegistrationActivity registration = device.runUntil(RegistrationActivity.class, 20000);
        device.runUntil(() -> registration.findViewById(R.id.registration_firstname) != null, 10000);
        // Both start tasks load the countries, so step 1 is laid out twice: the user starts once they are done.
        device.runUntil(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0, 10000);
        device.run(300);
        type(registration, R.id.registration_firstname, "Robin");
        type(registration, R.id.registration_lastname, "Hale");
        ((CheckBox) registration.findViewById(R.id.registration_agreement)).setChecked(true);
        registration.findViewById(R.id.registration_next).performClick();

        device.runUntil(() -> registration.findViewById(R.id.registration_retailer) != null, 10000);
        type(registration, R.id.registration_retailer, "Tech Store");
        if (country != null) type(registration, R.id.registration_country, country);
        type(registration, R.id.registration_codecitystate, "10001");
        registration.findViewById(R.id.registration_next).performClick();
        device.runUntil(() -> {
            ListView stores = (ListView) registration.findViewById(R.id.registration_popuplist);
            return stores != null && stores.isShown() && stores.getChildCount() == 2;
        }, 10000);
        return registration;
    }

    private static void pickFirstStore(RegistrationActivity registration) {
        ListView stores = (ListView) registration.findViewById(R.id.registration_popuplist);
        assertEquals("Tech Store Central", ((TextView) stores.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        stores.performItemClick(stores.getChildAt(0), 0, stores.getItemIdAtPosition(0));
    }

    @Test
    public void newAccountRegistersWithRetailerAndStoreThenRelaunches() throws Exception {
        assertEquals("null", Backend.profile(EMAIL).get("retailer").toString());
        RegistrationActivity registration = fillUpToStores("United Kingdom");
        pickFirstStore(registration);

        device.runUntil(IntroScreenActivity.class, 20000);
        assertTrue(device.activities.stream().anyMatch(a -> a instanceof UnbrandedLauncherActivity));
        JsonObject profile = Backend.profile(EMAIL);
        assertEquals("tech-store", profile.getAsJsonObject("retailer").get("slug").getAsString());
        assertEquals("place-ts-001", profile.getAsJsonArray("store").get(0).getAsJsonObject().get("places_id").getAsString());
        assertEquals("Robin", profile.get("given_name").getAsString());
        assertEquals("en_GB", profile.get("locale").getAsString());
        assertTrue(profile.get("terms_accepted").getAsBoolean());
    }

    @Test
    public void enUsRegistrationBeforeClosingDayShowsMovedNotice() throws Exception {
        // The country preset from the device's locale, United States (en_US), is kept.
        RegistrationActivity registration = fillUpToStores(null);
        pickFirstStore(registration);

        MovedTrainingSplash moved = device.runUntil(MovedTrainingSplash.class, 20000);
        assertTrue(Device.visibleTexts(moved.getWindow().getDecorView()).contains(moved.getString(R.string.moved_training_message)));
        assertTrue(device.activities.stream().noneMatch(a -> a instanceof UnbrandedLauncherActivity));
        assertEquals("en_US", Backend.profile(EMAIL).get("locale").getAsString());
    }

    @Test
    public void cancellingTheOfflineSubmitRetryReturnsToStep2() throws Exception {
        RegistrationActivity registration = fillUpToStores("United Kingdom");
        ConnectivityManager connectivity = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pickFirstStore(registration);

        device.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
        ShadowDialog.getLatestDialog().cancel();
        device.runUntil(() -> registration.findViewById(R.id.registration_retailer) != null, 10000);
        assertEquals(registration, device.top());
        assertEquals("null", Backend.profile(EMAIL).get("retailer").toString());
    }
}
