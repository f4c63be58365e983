/*
 * Decides the first screen after a cold start. With no stored account email it wipes the
 * TrainingAppPrefs preferences and caches and asks the user to pick a Google account. With an
 * email it starts InitialAuthTokenActivity and hands the rest to a worker thread, which waits for
 * the token that screen stores as pref_token, loads the user profile from the cache or the server,
 * applies the profile locale, and opens the main drawer, the intro screen, registration, a
 * moved-training notice or an error-retry screen. The flag fields are how the profile step tells
 * the launch step which outcome applies, so the profile step must run first.
 */
package com.zallatia.trainingApp;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.apps.trainup.R;
import com.google.android.gms.common.AccountPicker;
import com.zallatia.data.Profile;
import com.zallatia.intro.IntroScreenActivity;
import com.zallatia.registration.RegistrationActivity;
import com.zallatia.server.ErrorRetryActivity;
import com.zallatia.server.HttpUtil;
import com.zallatia.server.RequestData;
import com.zallatia.server.ServerRequests;
import com.zallatia.server.volley.GsonRequest;
import com.zallatia.utils.BaseActivity;
import com.zallatia.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class LauncherActivity extends BaseActivity implements HttpUtil.Caller {
    /**
     * Request code for the account picker; onActivityResult handles only results carrying this
     * value, so the two must stay equal.
     */
    static final int REQUEST_CODE_PICK_ACCOUNT = 1000;

    private String mEmail; // Received from the account picker

    /**
     * Cleared by the profile step when it opens the moved-training notice; the launch thread then
     * starts nothing, because that notice already replaced the launcher.
     */
    boolean mContinueLaunch = true;
    /**
     * Set by the profile step once it has opened RegistrationActivity, so a successful profile
     * step does not also make the launch thread start its own screen.
     */
    boolean mWaitForRegistration = false;
    /**
     * Chooses the error text for ErrorRetryActivity: true when a token request was started with
     * the network up, so a failure reads as a timeout; false when offline, so it reads as not
     * connected.
     */
    boolean mShouldShowTimeout = false;
    /**
     * True only while the account picker is open; set just before it starts and cleared in
     * onActivityResult.
     */
    private boolean mPickAccountRequestActive = false;
    /**
     * True from the moment a token is requested until the worker has a token in hand, or the
     * picker is cancelled.
     */
    private boolean mWaitingForAuth = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);
        Utils.lockOrientation(this);

        mContinueLaunch = true;
        mWaitForRegistration = false;
        mShouldShowTimeout = false;

        // Returns once either the account picker or the launch worker has been started; the real
        // launch decision happens later.
        ensureValidEmailAndToken();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void successHandler(RequestData reqData) {

    }

    /**
     * Called from onCreate and again from onActivityResult after a pick; the second call normally
     * finds the just-stored email and takes the token branch.
     */
    private void ensureValidEmailAndToken() {
        // first check if email is had
        String cachedEmail = getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).getString("email", null);
        if (cachedEmail == null) {
            // Only the verification-nag flag survives the wipe: its value is read first, every
            // preference is cleared, then the flag is written back, so a user who already saw the
            // nag is not shown it again.
            boolean alreadyShownVerificationNagMessage = getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).getBoolean("pref_verificationnagshown", false);
            // must be a new installation
            getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).edit().clear().commit();
            getSharedPreferences("TrainingAppPrefs", MODE_PRIVATE).edit().putBoolean("pref_verificationnagshown", alreadyShownVerificationNagMessage).commit();
            // Drops cached files and cached network responses so the new session starts without
            // earlier cached data.
            Utils.deleteCache();
            GsonRequest.clearAllCache(LauncherActivity.this);
            pickUserAccount();
        } else {
            // else let InitialAuthActivity get a fresh token
            mWaitingForAuth = true;
            // even before showing any screen i want to know if something is wrong with it
            if (HttpUtil.isNetworkAvailable(getApplicationContext())) {
                // The auth screen opens in a new, cleared task while this activity keeps running;
                // the worker learns of its result only by polling for pref_token.
                Intent initialAuthIntent = new Intent();
                initialAuthIntent.setClass(LauncherActivity.this, InitialAuthTokenActivity.class);
                initialAuthIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(initialAuthIntent);
                // A failure after a started token request is reported to the user as a timeout.
                mShouldShowTimeout = true;
                copyInitialFilesThenLaunch();
            } else {
                // Offline no token request is made; the worker can still succeed from a cached
                // profile, and any failure is reported as not connected.
                mShouldShowTimeout = false;
                copyInitialFilesThenLaunch();
            }
        }
    }

    /**
     * Runs off the UI thread because the profile check may sleep-poll for a token and fetch over
     * the network. It starts exactly one next screen unless registration or the moved-training
     * notice was already opened.
     */
    private void copyInitialFilesThenLaunch() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Does the blocking profile work and, as side effects, sets mContinueLaunch and
                // mWaitForRegistration, which the test below reads.
                boolean isSuccessful = ensureCachedProfileJsonExists();

                // After registration or the moved-training notice was opened, nothing happens here.
                if (mContinueLaunch && (!isSuccessful || !mWaitForRegistration)) {

                    Intent i = new Intent();

                    if (!isSuccessful) {
                        // error with the initial setup - send to ErrorRetryActivity
                        i.setClass(LauncherActivity.this, ErrorRetryActivity.class);
                        // RETRY__LAUNCHER tells the retry screen which step to repeat; the message
                        // chosen next depends on mShouldShowTimeout.
                        i.putExtra("KEY__RETRY_CODE", ErrorRetryActivity.RETRY__LAUNCHER);

                        if (mShouldShowTimeout) i.putExtra("KEY__RETRY_MSG", ErrorRetryActivity.MSG_TIMEOUT);
                        else i.putExtra("KEY__RETRY_MSG", ErrorRetryActivity.MSG_NOT_CONNECTED);
                    } else {
                        // everything formed properly. Resume normal functioning

                        // decide if we want to launch IntroActivity or AppMainActivity

                        // set up the locale
                        String jsonString = getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).getString("userprofilejson", "");
                        // Reads back the profile the profile step just cached; a parse failure
                        // only skips the locale change and the launch still continues.
                        try {
                            Profile profile = new Profile(new JSONObject(jsonString));
                            if (profile.hasValidJson) {
                                String languageToLoad = profile.locale;
                                Configuration config = new Configuration();
                                // Locale strings with an underscore are split into language and
                                // country, e.g. "en_US" gives Locale("en", "US") and "fr" gives
                                // Locale("fr"); only the first two parts are used.
                                if (languageToLoad.indexOf('_') != -1) {
                                    String[] split = languageToLoad.split("_");
                                    config.locale = new Locale(split[0], split[1]);
                                } else {
                                    config.locale = new Locale(languageToLoad);
                                }
                                // Applies the locale to the resources of this activity's base
                                // context; the null metrics argument keeps the current display
                                // metrics.
                                getBaseContext().getResources().updateConfiguration(config, null);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Called only on the success path, so failed or redirected launches send
                        // no access log.
                        ServerRequests sr = new ServerRequests();
                        sr.sendLog_userAppAccess(LauncherActivity.this);


                        // introshown decides between the main drawer and the intro screen; when it
                        // is unset the intro screen opens.
                        if (getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).getBoolean("introshown", false)) {
                            i.setClass(LauncherActivity.this, MainDrawerActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);

                            // add the push notif
                            String keyNotificationDataString = getIntent().getStringExtra("KEY_PUSHNOTIFICATION_DADA_EXTRA");
                            // The push-notification payload that started the launcher is passed on
                            // only to the main drawer; a user going to the intro screen does not
                            // receive it.
                            if (keyNotificationDataString != null) {
                                i.putExtra("KEY_PUSHNOTIFICATION_DADA_EXTRA", keyNotificationDataString);
                            }
                        } else {
                            i.setClass(LauncherActivity.this, IntroScreenActivity.class);
                        }
                    }
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    startActivity(i);

                    // always finish
                    finish();
                }
            }
        })).start();
    }

    /**
     * True when a valid profile is cached, fetched and stored, or registration was opened. False
     * when offline with no token, when no token comes in time, when the fetch returns null, or
     * when the fetched profile is unusable; that last case also clears all preferences.
     */
    private boolean ensureCachedProfileJsonExists() {

        boolean isSuccessful = true;

        // check if locally cached profile exists
        String jsonString = getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).getString("userprofilejson", "");
        // An empty string means no profile was stored, which skips straight to the token wait and
        // fetch; a stored profile that is invalid or fails to parse is refetched the same way.
        if (!jsonString.isEmpty()) {
            try {
                Profile profile = new Profile(new JSONObject(jsonString));
                if (profile.hasValidJson) {
                    // en_US users are sent to the moved-training screen before the closing day
                    if (Utils.isBeforeClosingDay() && profile.locale.equalsIgnoreCase("en_US")) {
                        Intent intent = new Intent();
                        intent.setClass(this, MovedTrainingSplash.class);
                        // NO_HISTORY keeps the notice out of the back stack, and NEW_TASK is
                        // needed because it is started through the application context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        getApplicationContext().startActivity(intent);
                        finish();
                        // The launch thread now starts nothing, yet the method still returns true,
                        // so no error screen appears on top of the notice.
                        mContinueLaunch = false;
                    }
                    return isSuccessful;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // wait for the auth token and only after i have it get the profile
        String authToken = getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).getString("pref_token", null);

        // A token already stored skips both the network check and the wait.
        if (authToken == null) {
            // IF NETWORK NOT AVAILABLE - DON'T WAIT AROUND
            if (!HttpUtil.isNetworkAvailable(getApplicationContext())) return false;

            // Checks every 500 ms until InitialAuthTokenActivity stores a token. When none comes
            // within the connection timeout, the launch shows the timeout error.
            long waitEnd = System.currentTimeMillis() + HttpUtil.TIMEOUT_MILLISECONDS;
            while (authToken == null) {
                // The deadline is fixed before the first sleep, so the last check can come up to
                // 500 ms after it has passed.
                if (System.currentTimeMillis() > waitEnd) return false;
                try {
                    // An interruption is only logged and the loop keeps polling; the deadline
                    // still ends the wait.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                authToken = getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).getString("pref_token", null);
            }
        }

        mWaitingForAuth = false;

        // Blocking server call on the worker thread; null means the profile could not be fetched.
        jsonString = Utils.getUserProfileJson(authToken, LauncherActivity.this);

        // No usable cached profile and no fetched one: a toast is posted through runOnUiThread
        // because this runs on the worker, and the launch thread then opens the retry screen.
        if (jsonString == null) {
            // there was a problem getting the profile - error handling needed
            this.runOnUiThread(new Runnable() {
                public void run() {
                    Utils.toastLong(LauncherActivity.this, getString(R.string.launcher_unable_to_load));
                }
            });

            isSuccessful = false;
        } else {
            // profile is OK, but is there a problems with linked account to registration
            try {
                JSONObject profileJsonObj = new JSONObject(jsonString);
                // org.json's getString returns "null" for a JSON null, so a missing link given
                // either as JSON null or as the text "null" sends the user to registration; an
                // absent key does not.
                if (profileJsonObj.has("retailer") && profileJsonObj.getString("retailer").equals("null")) {
                    // The launcher is finished before registration opens, and the email stored
                    // from the picker is handed over as SELECTED_EMAIL.
                    finish();  // quit the current launcher activity

                    String email = getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).getString("email", null);

                    Intent i = new Intent();
                    i.setClass(this, RegistrationActivity.class);
                    i.putExtra("SELECTED_EMAIL", email);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    startActivity(i);

                    mWaitForRegistration = true;

                    return isSuccessful; // this should be true - so we don't display an error message
                } else {
                    // profile JSON exists but there could be a problem with the server for this account
                    Profile profile = new Profile(profileJsonObj);
                    if (profile.hasValidJson) {
                        // en_US users are sent to the moved-training screen before the closing day
                        if (Utils.isBeforeClosingDay() && profile.locale.equalsIgnoreCase("en_US")) {
                            Intent intent = new Intent();
                            intent.setClass(this, MovedTrainingSplash.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            getApplicationContext().startActivity(intent);
                            finish();
                            mContinueLaunch = false;
                        }
                        // The fetched profile is stored even when the moved-training notice was
                        // opened, so the next start takes the cached path above.
                        getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).edit().putString("userprofilejson", jsonString).commit();
                        mWaitForRegistration = false;

                        return isSuccessful;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // something went wrong in getting userprofilejson

            // clear all saved shared prefs
            getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).edit().clear().commit();

            // The clear above also removed the email and pref_token, so the next start goes back
            // to the account picker; this toast tells the user the login failed.
            this.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(LauncherActivity.this, R.string.launcher_unable_to_login, Toast.LENGTH_LONG).show();
                }
            });

            isSuccessful = false;
        }

        return isSuccessful;
    }

    /**
     * Each call starts its own thread that polls pref_token every 500 ms with no time limit, then
     * refreshes both notification pages; any exception is only logged and ends that thread.
     */
    private void refreshNotificationsBg() {
        final Activity activity = this;

        (new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    String authToken = null;

                    authToken = getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).getString("pref_token", null);
                    while (authToken == null) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        authToken = getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).getString("pref_token", null);
                    }

                    Log.d("OK", "BEFORE call to refreshNotifications");

                    // 0: homepage notifications, 1: inbox
                    Utils.refreshNotifications(activity, authToken, 0);
                    Utils.refreshNotifications(activity, authToken, 1);

                    Log.d("OK", "AFTER call to refreshNotifications");

                } catch (Exception e) {
                    Log.d("UNEXPECTED", "Unexpected exception :( getting AuthToken ");
                    e.printStackTrace();
                }
            }
        })).start();
    }

    @Override
    public void onPause() {
        super.onPause();

        if ((!mPickAccountRequestActive) && (!mWaitingForAuth)) {
        }
    }

    /**
     * Unpacks the bundled raw zip into the trainupdata folder, writing only .json and .png entries
     * whose files do not exist yet, so existing files are never overwritten and other entry types
     * are skipped.
     */
    private void setupPrecache() {
        try {
            new File("/data/data/com.google.android.apps.trainup/files/trainupdata/").mkdirs();
            ZipInputStream zipIs = new ZipInputStream(getResources().openRawResource(R.raw.trainupdata));
            ZipEntry ze;

            while((ze = zipIs.getNextEntry()) != null) {
                String name = ze.getName();

                File outputFile = new File("/data/data/com.google.android.apps.trainup/files/trainupdata/" + name);

                if (!outputFile.exists()
                        && (name.endsWith(".json")
                        || name.endsWith(".png")
                )
                        ) {

                    // The canonical path resolves folders inside the entry name, e.g. entry
                    // "img/a.png" yields folder ".../trainupdata/img", which is created, and file
                    // name "a.png".
                    String outputPath = outputFile.getCanonicalPath();
                    name = outputPath.substring(outputPath.lastIndexOf("/") + 1);
                    outputPath = outputPath.substring(0, outputPath.lastIndexOf("/"));

                    File outputDir = new File(outputPath);
                    outputDir.mkdirs();

                    outputFile = new File(outputPath, name);
                    outputFile.createNewFile();

                    FileOutputStream fout = new FileOutputStream(outputFile);

                    byte[] buffer = new byte[1024];
                    int length = 0;

                    // read returns -1 at the end of the current entry, which ends the copy; up to
                    // 1 KB is written per pass.
                    while ((length = zipIs.read(buffer))>0) {
                        fout.write(buffer, 0, length);
                    }

                    fout.close();
                }

                zipIs.closeEntry();
            }

            zipIs.close();
        } catch(Exception e) {
            // Any failure is only logged and stops extraction at that entry; files already written
            // stay in place.
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread, from onCreate or onActivityResult, so the 300 ms sleep holds that
     * thread before the picker opens.
     */
    public void pickUserAccount() {

        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Zero transitions before and after the start, together with NO_ANIMATION, open the picker
        // without an animation.
        overridePendingTransition(0,0);

        String[] accountTypes = new String[]{"com.google"};
        mPickAccountRequestActive = true;
        // Only Google accounts are offered, and the true argument makes the picker prompt even
        // when only one account exists.
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, accountTypes,
                true, null, null, null, null);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
        overridePendingTransition(0,0);
    }

    /**
     * Results with other request codes, and result codes other than OK and CANCELED, are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PICK_ACCOUNT) {
            // Receiving a result from the AccountPicker
            if (resultCode == RESULT_OK) {
                // The picked name is stored as the email before ensureValidEmailAndToken runs
                // again, which moves that second call into the token branch.
                mEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                mPickAccountRequestActive = false;
                mWaitingForAuth = true;

                getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).edit().putString("email", mEmail).commit();

                ensureValidEmailAndToken();
            } else if (resultCode == RESULT_CANCELED) {
                // The account picker dialog closed without selecting an account.
                mPickAccountRequestActive = false;
                mWaitingForAuth = false;
                // Cancelling the picker closes the launcher without opening any other screen.
                finish();
            }
        }
    }
}
