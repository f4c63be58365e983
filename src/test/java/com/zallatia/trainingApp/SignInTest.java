/*
 * Robolectric tests of the app's start-up and sign-in paths, run against a local backend server
 * that is rebuilt before each test and whose records list shows which accounts posted to
 * users/login. Several tests first write the "TrainingAppPrefs" preferences, and once the
 * "GSON_REQUEST_CACHE" preferences, to set up an account state. They then start a launcher
 * activity through a Device and wait with runUntil for the screen or condition they expect.
 * Network loss is simulated by setting the shadowed ConnectivityManager's active NetworkInfo to
 * null and later restoring the object saved in setUp. Two tests also build activities directly
 * with Robolectric controllers.
 */
package com.zallatia.trainingApp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.widget.TextView;

import com.google.android.apps.trainup.R;
import com.google.gson.JsonObject;
import com.zallatia.Device;
import com.zallatia.home.HomeFragment;
import com.zallatia.intro.IntroScreenActivity;
import com.zallatia.registration.RegistrationActivity;
import com.zallatia.server.ErrorRetryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The active network as found in setUp; setOnline(true) restores this same object after
     * setOnline(false) has cleared it.
     */
    private NetworkInfo network;

    @Before
    public void setUp() throws Exception {
        // start() returns at once while a server is running, so stopping first is what makes it
        // reload the seed data and reset users, progress and records left by an earlier test.
        BackendServer.stop();
        BackendServer.start();
        network = connectivity().getActiveNetworkInfo();
    }

    static ConnectivityManager connectivity() {
        return (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void setOnline(boolean online) {
        // With null as the active network info, getActiveNetworkInfo() returns null, and that is
        // how these tests make the app see no connection.
        shadowOf(connectivity()).setActiveNetworkInfo(online ? network : null);
    }

    static SharedPreferences prefs() {
        return Device.app().getSharedPreferences("TrainingAppPrefs", 0);
    }

    static boolean loggedIn(String email) {
        // Copies records before looping, because server handler threads may append to the list
        // while this loop runs. A login counts only when both the user and the path users/login
        // match.
        for (JsonObject r : new ArrayList<>(BackendServer.records)) {
            if (r.get("user").getAsString().equals(email) && r.get("path").getAsString().equals("users/login")) return true;
        }
        return false;
    }

    private static MainDrawerActivity home(Device device) throws Exception {
        // Waits for the activity first and then for a HomeFragment in frame_container, because the
        // activity can exist before that fragment is attached.
        final MainDrawerActivity main = device.runUntil(MainDrawerActivity.class, 20000);
        device.runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof HomeFragment, 10000);
        return main;
    }

    private static void waitForCoins(Device device, MainDrawerActivity main, String coins) throws Exception {
        // Reads the home_coins view again on every check, so the wait ends only once the displayed
        // text equals the expected string, for example "500".
        device.runUntil(() -> coins.equals(((TextView) main.findViewById(R.id.home_coins)).getText().toString()), 10000);
    }

    @Test
    public void pickedAccountSignsInAndOpensHome() throws Exception {
        Device device = new Device("alex@example.com");
        device.launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        // No "introshown" preference was written, so the intro is expected; skipping it lets
        // sign-in continue to home.
        device.runUntil(IntroScreenActivity.class, 20000).findViewById(R.id.intro_skip).performClick();
        final MainDrawerActivity main = home(device);

        // The backend's tokens are "token-" followed by the account name, so this value shows that
        // a token was fetched for the picked account and stored.
        assertEquals("token-alex@example.com", prefs().getString("pref_token", null));
        // Matches the quoted name as a JSON string inside the cached profile text instead of
        // parsing the profile.
        assertTrue(prefs().getString("userprofilejson", "").contains("\"Alex\""));
        device.runUntil(() -> loggedIn("alex@example.com"), 10000);
        // Profile and scores come with the stored token: home greets the user and shows the coins.
        waitForCoins(device, main, "500");
        assertTrue(Device.visibleTexts(main.getWindow().getDecorView()).contains("Hi Alex, welcome to retail training!"));
    }

    @Test
    public void enUsAccountSeesTrainingMovedNoticeBeforeClosingDay() throws Exception {
        // commit() writes synchronously, so the launcher reads the email and the skipped intro on
        // its first start.
        prefs().edit().putString("email", "casey@example.com").putBoolean("introshown", true).commit();
        Device device = new Device("casey@example.com");
        // The first start fetches the profile, the next one reads it from the cache.
        for (int start = 0; start < 2; start++) {
            device.launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
            device.runUntil(MovedTrainingSplash.class, 20000);
            // Keeps running after the notice appears, so a later switch to another screen is
            // caught by the next assertion.
            device.run(2000);
            Activity shown = device.top();
            assertTrue(shown instanceof MovedTrainingSplash);
            assertTrue(Device.visibleTexts(shown.getWindow().getDecorView()).contains(shown.getString(R.string.moved_training_message)));
        }
        // The launcher opened the notice alone, not home first.
        for (Activity started : device.activities) assertFalse(started instanceof MainDrawerActivity);
    }

    @Test
    public void offlineStartShowsErrorRetryAndRetryGetsThrough() throws Exception {
        // Going offline before launch makes the first token request fail.
        setOnline(false);
        Device device = new Device("sam@example.com");
        device.launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        ErrorRetryActivity error = device.runUntil(ErrorRetryActivity.class, 20000);
        assertEquals(null, prefs().getString("pref_token", null));

        setOnline(true);
        // The retry button is looked up in the latest dialog, not in the error activity's own
        // views.
        ShadowDialog.getLatestDialog().findViewById(R.id.tryAgainBtn).performClick();
        device.runUntil(IntroScreenActivity.class, 20000);
        assertTrue(error.isFinishing());
        device.runUntil(() -> loggedIn("sam@example.com"), 10000);
    }

    @Test
    public void scoresComeFromCacheOfflineAndGoAtSignOut() throws Exception {
        prefs().edit().putString("email", "alex@example.com").putBoolean("introshown", true).commit();
        // Push notifications were turned off earlier; that setting lives beside the cached replies.
        SharedPreferences cache = Device.app().getSharedPreferences("GSON_REQUEST_CACHE", 0);
        cache.edit().putBoolean("KEY_PUSH_NOTIFICATION_IS_ON", false).commit();
        Device device = new Device("alex@example.com");
        device.launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        MainDrawerActivity main = home(device);
        waitForCoins(device, main, "500");

        // Next start with the server out of reach: home shows the scores of the last reply.
        main.finish();
        // Both the server and the network are cut, so the coins shown next can only come from
        // cached replies.
        BackendServer.stop();
        setOnline(false);
        device.launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        main = home(device);
        waitForCoins(device, main, "500");

        // Signing out leaves no account: the next start drops the cached replies but keeps the push setting.
        main.findViewById(R.id.header_usericon).performClick();
        device.runUntil(() -> device.top().findViewById(R.id.profile_signout) != null, 10000);
        // Sign-out is expected to call System.exit. A temporary SecurityManager turns that call
        // into a flag and a SecurityException, so the test JVM keeps running and the outcome can
        // be checked.
        SecurityManager manager = System.getSecurityManager();
        boolean[] exited = {false};
        System.setSecurityManager(new SecurityManager() {
            // Allows every other permission, so that installing this manager refuses nothing
            // except the exit.
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkExit(int status) {
                exited[0] = true;
                throw new SecurityException("exit");
            }
        });
        try {
            device.top().findViewById(R.id.profile_signout).performClick();
            device.runUntil(() -> exited[0], 5000);
        } finally {
            // Restored in finally, so later tests run without the exit-blocking manager even when
            // the wait fails.
            System.setSecurityManager(manager);
        }
        assertEquals(null, prefs().getString("email", null));
        device.launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        // getAll() must equal a one-entry map, so any reply key left behind fails the test.
        assertEquals(Collections.singletonMap("KEY_PUSH_NOTIFICATION_IS_ON", false), cache.getAll());
    }

    @Test
    public void tokenThatNeverComesEndsInTheTimeoutError() throws Exception {
        prefs().edit().putString("email", "sam@example.com").commit();
        Device device = new Device("sam@example.com");
        device.launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        // The launcher waits for the token when the network goes: the token screen asks for none.
        Thread.sleep(1000);
        setOnline(false);
        ErrorRetryActivity error = device.runUntil(ErrorRetryActivity.class, 45000);
        // The error screen receives its reason as an int extra of its intent, and the test
        // requires that reason to be the timeout message.
        assertEquals(ErrorRetryActivity.MSG_TIMEOUT, error.getIntent().getIntExtra(ErrorRetryActivity.KEY__RETRY_MSG, 0));
    }

    @Test
    public void tokenRequestThatFindsNoNetworkStoresNoToken() {
        prefs().edit().putString("email", "sam@example.com").commit();
        // The paused executor holds AsyncTask work until runAll, which lets the test cut the
        // network between the two background steps.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        Robolectric.buildActivity(InitialAuthTokenActivity.class).setup();
        tasks.runAll(); // the old token is cleared, then the new one is asked for
        // Idling the main looper delivers the first task's results, so the next runAll executes
        // whatever work they queued.
        shadowOf(Looper.getMainLooper()).idle();
        setOnline(false);
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, prefs().getString("pref_token", null));
    }

    @Test
    public void unbrandedStartOfANewAccountStaysOnRegistration() throws Exception {
        prefs().edit().putString("email", "new@example.com").commit();
        Device device = new Device("new@example.com");
        // The unbranded launcher is started with an empty Intent rather than ACTION_MAIN.
        device.launch(UnbrandedLauncherActivity.class, new Intent());
        device.runUntil(RegistrationActivity.class, 20000);
        // Keeps running for a while, so that a later move away from registration is caught by the
        // assertion.
        device.run(3000);
        assertTrue(device.top() instanceof RegistrationActivity);
        for (Activity started : device.activities) assertFalse(started instanceof IntroScreenActivity);
    }

    @Test
    public void unbrandedStartWithoutAProfileOpensNoScreen() throws Exception {
        prefs().edit().putString("email", "sam@example.com").commit();
        // With the server stopped, no profile can be fetched for this account.
        BackendServer.stop();
        Device device = new Device("sam@example.com");
        device.launch(UnbrandedLauncherActivity.class, new Intent());
        device.run(5000);
        for (Activity started : device.activities) {
            assertFalse(started instanceof IntroScreenActivity || started instanceof MainDrawerActivity);
        }
    }

    @Test
    public void backStackComesBackFromSavedState() {
        Bundle state = new Bundle();
        ArrayList<BackstackEntry> backStack = new ArrayList<>();
        // The assertions read back 99 as fragmentId and "inbox" as mainString; the remaining
        // arguments are only carried through the round trip.
        backStack.add(new BackstackEntry(99, "inbox", 0, new Bundle(), "n"));
        state.putParcelableArrayList("mBackStack", backStack);
        Parcel parcel = Parcel.obtain();
        // Writing the Bundle to a Parcel and reading it back forces BackstackEntry through real
        // parceling, as when saved state is restored.
        state.writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts at the first written byte.
        parcel.setDataPosition(0);
        // BackstackEntry's class loader is passed so that its Parcelable entries can be rebuilt.
        Bundle restored = parcel.readBundle(BackstackEntry.class.getClassLoader());
        ArrayList<BackstackEntry> entries = restored.getParcelableArrayList("mBackStack");
        assertEquals(99, entries.get(0).fragmentId);
        assertEquals("inbox", entries.get(0).mainString);
    }

    @Test
    public void sectionAskedByTheLaunchIntentIsNotForcedBackOnResume() throws Exception {
        Device device = new Device("alex@example.com");
        // Signs in once, then finishes that activity, so only the controller-built activity is
        // left to act on.
        device.startSignedIn(20000).finish();
        ActivityController<MainDrawerActivity> controller =
                Robolectric.buildActivity(MainDrawerActivity.class, new Intent().putExtra("fragment", 99)).setup();
        device.activities.add(controller.get());
        device.run(1000);
        assertEquals(99, MainDrawerActivity.getCurrentFragmentIdentifier());
        // The user goes home, leaves for the browser and comes back.
        controller.get().showSection(1);
        device.run(500);
        // Pause through resume stands for leaving for the browser and coming back. The assertion
        // that follows checks that resuming keeps section 1 and does not reapply the intent's 99.
        controller.pause().stop().restart().start().resume();
        device.run(500);
        assertEquals(1, MainDrawerActivity.getCurrentFragmentIdentifier());
    }
}
