/*
 * Exercises push messaging end to end on a simulated device backed by a local backend. It checks
 * three things: token registration when home first shows, registration again after a token
 * refresh, and how a received push becomes a notification whose tap opens the app on the right
 * screen. setUp resets static state, so each test begins like a freshly started process with a
 * signed-in account that has already seen the intro. postedTokens counts what the app actually
 * sent by reading the backend's request records. instanceIdToken asks the instance ID service for
 * the token it currently holds, so the assertions compare the posted value with the held one.
 */
package com.zallatia.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.google.android.apps.trainup.R;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonObject;
import com.zallatia.Device;
import com.zallatia.home.HomeFragment;
import com.zallatia.notifications.NotificationDetailsFragment;
import com.zallatia.notifications.NotificationsFragment;
import com.zallatia.payslip.PayslipCameraActivity;
import com.zallatia.trainingApp.LauncherActivity;
import com.zallatia.trainingApp.MainDrawerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void setUp() throws Exception {
        // Stop comes before start so that a backend left running by an earlier test is replaced by
        // a newly started one.
        BackendServer.stop();
        BackendServer.start();
        // A fresh process: no registration manager yet, and the app is not running.
        GCMRegistrationManager.gcmRegistrationManager = null;
        // Static fields outlive a single test in the same JVM, and the push tests depend on
        // whether the app counts as already running, so both flags are cleared here.
        MainDrawerActivity.isThisActivityRunning = false;
        PayslipCameraActivity.isPayslipCameraActivityRunning = false;
        // The account and the intro flag are written before any launch, so the launcher goes past
        // the intro straight to the main screen.
        Device.app().getSharedPreferences("TrainingAppPrefs", 0).edit()
                .putString("email", "alex@example.com").putBoolean("introshown", true).commit();
    }

    /** The push tokens the backend received from alex, in order. */
    static List<String> postedTokens() {
        List<String> tokens = new ArrayList<>();
        // Iterates over a copy of the records, a snapshot taken now, so records added while the
        // loop runs are neither seen nor able to disturb it.
        for (JsonObject r : new ArrayList<>(BackendServer.records)) {
            // Only users/info posts from the test account count as registrations; the token is
            // read from the body's registration_token field.
            if (r.get("path").getAsString().equals("users/info") && r.get("user").getAsString().equals("alex@example.com")) {
                tokens.add(r.getAsJsonObject("body").get("registration_token").getAsString());
            }
        }
        return tokens;
    }

    static String instanceIdToken() throws Exception {
        // Asks again for the token of the app's sender ID and scope; the registration post is
        // expected to carry this same value.
        return InstanceID.getInstance(Device.app()).getToken(Device.app().getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
    }

    static MainDrawerActivity home(Device device) throws Exception {
        // Waits first for the main activity and then for a HomeFragment in its frame container;
        // 30000 and 10000 are the limits given to the two waits.
        final MainDrawerActivity main = device.runUntil(MainDrawerActivity.class, 30000);
        device.runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof HomeFragment, 10000);
        return main;
    }

    @Test
    public void homeRegistersOnceAndATokenRefreshRegistersTheNewToken() throws Exception {
        Device device = new Device("alex@example.com");
        device.launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        final MainDrawerActivity main = home(device);
        // Waiting for the push flag in the request cache means the token count below is read only
        // after registration has finished.
        device.runUntil(() -> Device.app().getSharedPreferences("GSON_REQUEST_CACHE", 0).getBoolean("KEY_PUSH_NOTIFICATION_IS_ON", false), 10000);
        assertEquals(1, postedTokens().size());
        assertEquals(instanceIdToken(), postedTokens().get(0));
        // Registration also subscribes the app to the global topic and to two locale-prefixed
        // topics.
        assertTrue(GcmPubSub.getInstance(main).topics.containsAll(java.util.Arrays.asList(
                "/topics/global", "/topics/en_GB-tech-store", "/topics/en_GB-all")));

        // Home again (drawer 1): already registered, so no second post.
        final HomeFragment first = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // Drawer section 1 shows home again. The wait needs a HomeFragment instance other than the
        // first one, with its coins loaded, so the unchanged count of 1 is checked only after the
        // new home has finished starting up.
        main.showSection(1);
        device.runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame_container) != first
                && ((TextView) main.findViewById(R.id.home_coins)).getText().toString().equals("500"), 10000);
        assertEquals(1, postedTokens().size());

        // The push service replaces the token and tells the app's listener, which registers the new one.
        String old = postedTokens().get(0);
        // Deleting the token first makes the next getToken return a new value, so the refresh post
        // can be told apart from the first one.
        InstanceID.getInstance(main).deleteToken(main.getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        // Builds the listener service the way the system would and calls its refresh callback
        // directly.
        Robolectric.buildService(GCMInstanceIDServiceListener.class).create().get().onTokenRefresh();
        device.runUntil(() -> postedTokens().size() == 2, 10000);
        assertNotEquals(old, postedTokens().get(1));
        assertEquals(instanceIdToken(), postedTokens().get(1));
    }

    @Test
    public void pushShowsANotificationAndTappingItOpensTheAppOnIt() throws Exception {
        Device device = new Device("alex@example.com");
        // A news push with details set to true; its notification object supplies the title and
        // body that the shown notification must carry.
        String data = "{\"type\":\"news\",\"slug\":\"phone-x-launch\",\"details\":true,"
                + "\"notification\":{\"title\":\"Meet the Phone X\",\"body\":\"The Phone X lands in stores this week.\"}}";
        // Delivers the push as the platform's receive broadcast, with the app's package as
        // category, so the app's receiver handles it even though no activity has been launched.
        Device.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("com.google.android.apps.trainup").putExtra("from", "/topics/global").putExtra("data", data));
        device.run(200);

        NotificationManager manager = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Every push in this file is read back under id 1, so a later push replaces the earlier
        // notification.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Meet the Phone X", shadowOf(notification).getContentTitle().toString());
        assertEquals("The Phone X lands in stores this week.", shadowOf(notification).getContentText().toString());

        // Sending the content intent stands for a tap. With nothing running it starts the app,
        // which must reach home and then show the push's details above it in the content
        // container.
        notification.contentIntent.send();
        final MainDrawerActivity main = home(device);
        device.runUntil(() -> main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof NotificationDetailsFragment
                && main.findViewById(R.id.notifications_detail_scrollView).isShown(), 10000);
        assertEquals("Meet the Phone X", ((TextView) main.findViewById(R.id.notifications_detail_title)).getText().toString());
        assertEquals("See the phone", ((TextView) main.findViewById(R.id.notifications_detail_button)).getText().toString());

        // With the app running, a tap on a push without details opens the inbox in place.
        Device.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.google.android.apps.trainup")
                .putExtra("data", "{\"type\":\"poll\",\"slug\":\"favourite-feature\",\"notification\":{\"title\":\"Customer favourites\",\"body\":\"Tell us\"}}"));
        device.run(200);
        // The app is now in the foreground, so this tap has to open the inbox inside the existing
        // main activity; the top check confirms that no new activity came to the front.
        shadowOf(manager).getNotification(1).contentIntent.send();
        device.runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof NotificationsFragment, 10000);
        assertEquals(main, device.top());
    }

    @Test
    public void aPushOpensItsDetailsOnceWhileSeveralScreensAreOpen() throws Exception {
        Device device = new Device("alex@example.com");
        device.launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        final MainDrawerActivity main = home(device);
        NotificationManager manager = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The second push comes while the inbox and the first push's details are open.
        for (String slug : new String[]{"phone-x-launch", "store-visit-tips"}) {
            Device.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.google.android.apps.trainup")
                    .putExtra("data", "{\"type\":\"news\",\"slug\":\"" + slug + "\",\"details\":true,\"notification\":{\"title\":\"T\",\"body\":\"B\"}}"));
            device.run(200);
            shadowOf(manager).getNotification(1).contentIntent.send();
            // Running 3000 between pushes lets each tap's screens settle before the next push
            // arrives.
            device.run(3000);
        }
        // The inbox is shown afresh with the second push's details on top, once.
        int details = 0;
        // Counts detail fragments that are still attached. A leftover details screen from the
        // first push, or a doubled one from the second, would make the count exceed 1.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof NotificationDetailsFragment && f.isAdded()) details++;
        }
        assertEquals(1, details);
    }
}
