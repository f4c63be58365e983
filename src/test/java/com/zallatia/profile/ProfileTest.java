/*
 * Robolectric tests open the drawer's profile section of a signed-in app against a local backend
 * server, then check both what the screens show and the server profile read back through Backend.
 * Most tests begin with openProfile, which sets the shared device and main fields that top(), the
 * wait lambdas and expectExit read, so it has to run before them. Flows that end the process go
 * through expectExit, which installs a SecurityManager that refuses System.exit and records the
 * attempt. Tests that then build a fresh Device and launch LauncherActivity show where the next
 * start lands.
 */
package com.zallatia.profile;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.apps.trainup.R;
import com.google.gson.JsonObject;
import com.zallatia.Backend;
import com.zallatia.Device;
import com.zallatia.accountmanagement.DeleteActivity;
import com.zallatia.accountmanagement.OrigVerificationActivity;
import com.zallatia.accountmanagement.VerificationChooserFragment;
import com.zallatia.accountmanagement.VerificationFragment;
import com.zallatia.intro.IntroScreenActivity;
import com.zallatia.payslip.PayslipCameraActivity;
import com.zallatia.payslip.PayslipConfirmImageFragment;
import com.zallatia.payslip.PayslipGuideInterstitialFragment;
import com.zallatia.payslip.PayslipPhotoOrGalleryChooserFragment;
import com.zallatia.payslip.PayslipSuccessFragment;
import com.zallatia.registration.RegistrationActivity;
import com.zallatia.trainingApp.LauncherActivity;
import com.zallatia.trainingApp.MainDrawerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11: the profile (drawer section 4), sign-out, verification by phone and by payslip, account deletion. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Reassigned by openProfile and again by tests that imitate a restart; helpers and lambdas
     * read whichever Device is current.
     */
    Device device;
    /**
     * Set only by openProfile, so top() and the decor-view lookups cannot be used in tests that
     * build their Device another way.
     */
    MainDrawerActivity main;

    @Before
    public void setUp() throws Exception {
        // Stopping before starting gives each test a freshly started server, even after a test
        // such as deleteAccountFailureShowsTheConfirmationAgain stopped it part way.
        BackendServer.stop();
        BackendServer.start();
    }

    /** Name, store, points and verification; editing the name and the opt-in saves them on the server; the push switch. */
    @Test
    public void profileShowsAndSavesEdits() throws Exception {
        // The answer is posted before the profile opens, so the points the profile loads already
        // include it; the wait below expects the counter to reach "10".
        Backend.api("POST", "answer/", "alex@example.com", "{\"card\":103,\"answer\":[2]}");
        View profile = openProfile("alex@example.com");
        // countUp() idles the main looper for 1.1 s and always returns true, so each poll moves
        // the count-up animation on before the points text is compared, instead of reading a value
        // mid-count.
        device.runUntil(() -> countUp() && text(profile, R.id.profile_points).equals("10"), 20000);
        assertEquals("Alex Morgan", text(profile, R.id.profile_name));
        assertEquals("Tech Store", text(profile, R.id.profile_retailername));
        assertEquals("Tech Store Central", text(profile, R.id.profile_storename));
        assertTrue(profile.findViewById(R.id.profile_verificationstatus_verified).isShown());
        assertEquals("2024-01-10", text(profile, R.id.profile_verificationdate));

        ((EditText) profile.findViewById(R.id.profile_firstname)).setText("Alexa");
        profile.findViewById(R.id.profile_apply).performClick();
        // The edit is checked on the server, not on screen; only given_name was changed, so
        // family_name must still read Morgan.
        device.runUntil(() -> Backend.profile("alex@example.com").get("given_name").getAsString().equals("Alexa"), 20000);
        assertEquals("Morgan", Backend.profile("alex@example.com").get("family_name").getAsString());
        device.runUntil(() -> "Profile updated".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // The drawer header lives in the activity's decor view, outside the profile fragment's
        // view, so it is looked up from there.
        assertEquals("Alexa Morgan", text(main.getWindow().getDecorView(), R.id.header_name));

        profile.findViewById(R.id.profile_permissions).performClick();
        device.runUntil(() -> !Backend.profile("alex@example.com").get("marketing_opt_in").getAsBoolean(), 20000);

        // The push switch is kept only in local preferences; each read uses the opposite default,
        // so an assert also fails when the key is missing.
        SharedPreferences cache = main.getSharedPreferences("GSON_REQUEST_CACHE", 0);
        profile.findViewById(R.id.switchNotificationEnable).performClick();
        assertFalse(cache.getBoolean("KEY_PUSH_NOTIFICATION_IS_ON", true));
        profile.findViewById(R.id.switchNotificationEnable).performClick();
        assertTrue(cache.getBoolean("KEY_PUSH_NOTIFICATION_IS_ON", false));
    }

    /** Sign-out clears the account and ends the app; the next start asks for an account again. */
    @Test
    public void signOutReturnsToAccountPicker() throws Exception {
        View profile = openProfile("sam@example.com");
        SharedPreferences prefs = main.getSharedPreferences("TrainingAppPrefs", 0);
        // The nag flag is set before sign-out so the last assert can show that sign-out clears
        // email and token but keeps this flag.
        prefs.edit().putBoolean("pref_verificationnagshown", true).commit();
        // Waiting until every started service has stopped itself means no token refresh is still
        // running when the preferences are checked after sign-out.
        device.runUntil(() -> device.services.stream().allMatch(s -> shadowOf(s).isStoppedBySelf()), 10000); // token refreshes done
        // expectExit returns only once the app has asked to exit, so the asserts below see the
        // state left at process end.
        expectExit(() -> profile.findViewById(R.id.profile_signout).performClick());
        assertEquals("Signed out", ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("email", null));
        assertNull(prefs.getString("pref_token", null));
        assertTrue(prefs.getBoolean("pref_verificationnagshown", false));

        // The same prefs reference is read again below, so the asserts show what the new start
        // wrote into the shared preference file.
        device = new Device("alex@example.com"); // the account the user picks on the next start
        device.launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        device.runUntil(IntroScreenActivity.class, 60000);
        assertEquals("alex@example.com", prefs.getString("email", null));
        assertEquals("token-alex@example.com", prefs.getString("pref_token", null));
    }

    /** Verification by store phone: a too short number is refused; a good one is posted and the status turns pending. */
    @Test
    public void verifyByPhone() throws Exception {
        View profile = openProfile("jo@example.com");
        // This account starts with the active status shown, which the pending check at the end is
        // compared against.
        assertTrue(profile.findViewById(R.id.profile_verificationstatus_active).isShown());
        profile.findViewById(R.id.profile_verifynow).performClick();
        // Each 300 ms run lets the fragment transaction started by the click commit before top()
        // looks for the new screen.
        device.run(300);
        ((VerificationChooserFragment) top()).getView().findViewById(R.id.idPhoneVerification).performClick();
        device.run(300);
        View verify = ((VerificationFragment) top()).getView();
        EditText phone = (EditText) verify.findViewById(R.id.verify_storephone);
        // The error is read right after the click without running the device, so a three-digit
        // number must be refused synchronously by the form.
        phone.setText("123");
        verify.findViewById(R.id.verify_enter).performClick();
        assertEquals("The phone number is too short", phone.getError().toString());

        phone.setText("514 555 0100");
        verify.findViewById(R.id.verify_enter).performClick();
        // Once the status view turns pending, top() being ProfileFragment again shows the
        // verification screens were taken off the stack.
        device.runUntil(() -> profile.findViewById(R.id.profile_verificationstatus_pending).isShown(), 20000);
        assertEquals("Verification information submitted", ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof ProfileFragment);
        assertEquals("pending", Backend.profile("jo@example.com").get("verification").getAsString());
        // The server keeps the number exactly as typed, spaces included.
        assertEquals("514 555 0100", Backend.profile("jo@example.com").get("verification_phone").getAsString());
    }

    /** Verification by payslip: guide, photo from the camera, confirm, upload, success; the status turns pending. */
    @Test
    public void verifyByPayslip() throws Exception {
        View profile = openProfile("jo@example.com");
        profile.findViewById(R.id.profile_verifynow).performClick();
        device.run(300);
        ((VerificationChooserFragment) top()).getView().findViewById(R.id.by_payslip).performClick();
        device.run(300);
        ((PayslipGuideInterstitialFragment) top()).getView().findViewById(R.id.submit).performClick();
        device.run(300);
        ((PayslipPhotoOrGalleryChooserFragment) top()).getView().findViewById(R.id.buttonTakePhoto).performClick();

        // The device's camera app: writes the photo where the app asked and answers.
        PayslipCameraActivity camera = device.runUntil(PayslipCameraActivity.class, 5000);
        // The last intent recorded in device.otherApps is taken as the camera request; the action
        // check confirms it is an image capture.
        Intent capture = device.otherApps.get(device.otherApps.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The photo is written under the app's files directory at the path from EXTRA_OUTPUT, as a
        // camera app would write it where the caller asked.
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT); // the app's files-path "payslip/"
        File file = new File(main.getFilesDir(), photo.getPath());
        try (OutputStream out = new FileOutputStream(file)) {
            // An 8x8 ARGB bitmap compressed to JPEG at quality 90 gives a real, non-empty file,
            // whose length the multipart check at the end compares against.
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera screen gets the capture result first and must finish; its result code and
        // intent are then delivered to main as the answer to the intent that started the camera
        // screen.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(camera.isFinishing());
        shadowOf(main).receiveResult(camera.getIntent(), shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        device.run(300);

        ((PayslipConfirmImageFragment) top()).getView().findViewById(R.id.buttonSubmit).performClick();
        device.runUntil(() -> top() instanceof PayslipSuccessFragment, 20000);
        assertEquals("pending", Backend.profile("jo@example.com").get("verification").getAsString());
        // The newest request the server recorded must be the payslip upload.
        JsonObject upload = BackendServer.records.get(BackendServer.records.size() - 1);
        assertEquals("users/payslip/form", upload.get("path").getAsString());
        String part = upload.getAsJsonObject("body").get("part").getAsString();
        // The part must be named payslip and typed image/jpg, and its Content-Length must equal
        // the written file's size, so the whole file was sent; the part text is the failure
        // message.
        assertTrue(part, part.contains("name=\"payslip\"") && part.contains("Content-Type: image/jpg") && part.contains("Content-Length: " + file.length()));
    }

    /** Deleting the account: confirm, delete on the server, the app ends; the next start is a new user. */
    @Test
    public void deleteAccount() throws Exception {
        View profile = openProfile("sam@example.com");
        profile.findViewById(R.id.profile_delete).performClick();
        DeleteActivity delete = device.runUntil(DeleteActivity.class, 5000);
        // The yes box is ticked before the remove button is pressed, in the order a user confirms.
        delete.findViewById(R.id.delete_yesbox).performClick();
        delete.findViewById(R.id.delete_removeservice).performClick();
        // delete_screen1 showing marks the deletion done; on the server, deletion shows as a
        // JSON-null retailer.
        device.runUntil(() -> delete.findViewById(R.id.delete_screen1).isShown(), 20000);
        assertTrue(Backend.profile("sam@example.com").get("retailer").isJsonNull());

        delete.findViewById(R.id.delete_x).performClick();
        assertTrue(delete.isFinishing());
        // The system pauses the finishing screen: the app then ends its process.
        expectExit(() -> new Instrumentation().callActivityOnPause(delete));

        // Same account again: with no retailer on the server, the next start has to reach
        // RegistrationActivity.
        device = new Device("sam@example.com");
        device.launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        device.runUntil(RegistrationActivity.class, 60000);
    }

    /**
     * Creates the Device for the account, signs in, opens drawer section 4 and waits until the
     * profile's scroll view shows. It leaves device and main set for the test and returns the
     * fragment's root view, which the later lookups share.
     */
    View openProfile(String account) throws Exception {
        device = new Device(account);
        main = device.startSignedIn(60000);
        main.showSection(4);
        device.run(300);
        // frame_container holds the fragment of the drawer section currently shown.
        View profile = main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
        device.runUntil(() -> profile.findViewById(R.id.profile_mainscrollview).isShown(), 20000);
        return profile;
    }

    /**
     * Walks the fragment list from its end and returns the last entry that is non-null and added,
     * which here is the screen most recently put on top; it returns null when none is added.
     */
    Fragment top() {
        List<Fragment> all = main.getSupportFragmentManager().getFragments();
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i) != null && all.get(i).isAdded()) return all.get(i);
        return null;
    }

    /** Lets the count-up animations on screen run to their end. */
    static boolean countUp() {
        // Each call advances the main looper by 1100 ms of virtual time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        return true;
    }

    /**
     * A missing id gives a NullPointerException and a view that is not a TextView gives a
     * ClassCastException, both failing the test.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    interface Action {
        void run() throws Exception;
    }

    /** Runs the action and waits until the app asks to end its process, which the test refuses. */
    void expectExit(Action action) throws Exception {
        // A one-element array lets the anonymous SecurityManager set the flag and the runUntil
        // lambda read it.
        boolean[] exited = {false};
        System.setSecurityManager(new SecurityManager() {
            // checkPermission is left empty so every other permission check passes; only checkExit
            // refuses.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // The flag is set before throwing, so an exit is recorded even when it happens on
                // another thread where the exception is not seen here.
                exited[0] = true;
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        try {
            try {
                action.run();
            } catch (SecurityException e) {
                // the exit, on the calling thread
            }
            // Covers exits on other threads; if the action exited on this thread, the flag is
            // already set and the wait ends at once.
            device.runUntil(() -> exited[0], 5000);
        } finally {
            // Clearing the manager in finally restores normal exits for later tests, even when the
            // wait times out.
            System.setSecurityManager(null);
        }
    }

    /** A payslip upload the server refuses ends the upload dialog and offers to try again. */
    @Test
    public void refusedPayslipUploadOffersRetry() throws Exception {
        openProfile("jo@example.com");
        // A JPEG is written straight into the files directory and the confirm fragment is added by
        // hand, skipping the guide and camera screens.
        File file = new File(main.getFilesDir(), "payslip.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, PayslipConfirmImageFragment.create(file.getPath())).addToBackStack(null).commit();
        device.run(300);
        // The token is replaced just before submit so the server refuses the upload.
        main.getSharedPreferences("TrainingAppPrefs", 0).edit().putString("pref_token", "expired").commit();
        ((PayslipConfirmImageFragment) top()).getView().findViewById(R.id.buttonSubmit).performClick();
        // The dialog shown on submit is the upload dialog; the test waits for a newer one, then
        // checks that the first has closed and the new one shows tryAgainBtn.
        android.app.Dialog upload = ShadowDialog.getLatestDialog();
        device.runUntil(() -> ShadowDialog.getLatestDialog() != upload, 20000);
        assertFalse(upload.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.tryAgainBtn).isShown());
    }

    /** Deleting while the server cannot be reached: the confirmation comes back with an error. */
    @Test
    public void deleteAccountFailureShowsTheConfirmationAgain() throws Exception {
        View profile = openProfile("sam@example.com");
        profile.findViewById(R.id.profile_delete).performClick();
        DeleteActivity delete = device.runUntil(DeleteActivity.class, 5000);
        delete.findViewById(R.id.delete_yesbox).performClick();
        // Stopping the server after the yes box but before remove makes only the delete request
        // fail.
        BackendServer.stop();
        delete.findViewById(R.id.delete_removeservice).performClick();
        // delete_screen0 showing again is the confirmation returning after the failed delete.
        device.runUntil(() -> delete.findViewById(R.id.delete_screen0).isShown(), 20000);
        assertEquals("Something went wrong.", ShadowToast.getTextOfLatestToast());
    }

    /** A refresh bringing a profile that is not usable (the account was removed elsewhere) keeps the shown one. */
    @Test
    public void refreshWithAnUnusableProfileKeepsTheShownOne() throws Exception {
        openProfile("alex@example.com");
        // The account is deleted directly on the server, so reopening the section loads a profile
        // that cannot be used.
        Backend.api("DELETE", "users/delete/", "alex@example.com", null);
        main.showSection(4);
        device.run(300);
        View profile = main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
        device.runUntil(() -> profile.findViewById(R.id.profile_mainscrollview).isShown(), 20000);
        // A fixed 2 s run gives the refresh time to finish before the fields are touched.
        device.run(2000); // the refresh ends
        EditText firstName = (EditText) profile.findViewById(R.id.profile_firstname);
        firstName.setText("Alexa");
        // Cancel resets the fields from the kept profile; the name returning to Alex shows the
        // shown profile was not replaced by the unusable one.
        profile.findViewById(R.id.profile_cancel).performClick();
        assertEquals("Alex", firstName.getText().toString());
    }

    /** The older verification screen: a refused submit says so and keeps the form, and the app does not restart. */
    @Test
    public void origVerificationRefusedKeepsTheForm() throws Exception {
        device = new Device("jo@example.com");
        // The token is stored directly in place of a sign-in, as this test never calls
        // openProfile.
        Device.app().getSharedPreferences("TrainingAppPrefs", 0).edit().putString("pref_token", "token-jo@example.com").commit();
        OrigVerificationActivity verify = device.launch(OrigVerificationActivity.class, new Intent());
        ((EditText) verify.findViewById(R.id.verify_storephone)).setText("514 555 0100");
        // Profile changes go by POST here: the PATCH this screen sends is refused.
        verify.findViewById(R.id.verify_enter).performClick();
        // verify_content showing again means the form came back after the refused submit.
        device.runUntil(() -> verify.findViewById(R.id.verify_content).isShown(), 10000);
        assertEquals("Verification could not be submitted. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(verify.isFinishing());
    }
}
