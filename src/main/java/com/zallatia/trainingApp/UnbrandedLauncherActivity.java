/*
 * Runs first-start setup with a progress bar: with no stored email it clears preferences and cache
 * and opens the Google account picker; otherwise it starts InitialAuthTokenActivity and a worker
 * thread that waits, with no time limit, for the token stored as pref_token. The worker loads the
 * profile, fills the notification caches, clears lock files and unpacks bundled data, then opens
 * the main drawer or the intro screen. The profile step and onPause stop the launch by clearing
 * mContinueLaunch, and mPickAccountRequestActive and mWaitingForAuth tell onPause which pauses are
 * expected.
 */
package com.zallatia.trainingApp;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.widget.Toast;

import com.google.android.apps.trainup.R;
import com.google.android.gms.common.AccountPicker;
import com.zallatia.data.Profile;
import com.zallatia.intro.IntroScreenActivity;
import com.zallatia.registration.RegistrationActivity;
import com.zallatia.utils.BaseActivity;
import com.zallatia.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnbrandedLauncherActivity extends BaseActivity {
    /**
     * Request code for the account picker; onActivityResult handles only results carrying this
     * value.
     */
    static final int REQUEST_CODE_PICK_ACCOUNT = 1000;

    private String mEmail; // Received from the account picker

    /**
     * Cleared by onPause when the launcher is left outside the picker or token wait, and by the
     * profile step when it opens registration or fails; the launch thread then starts no screen.
     */
    boolean mContinueLaunch = true;
    /**
     * True while the account picker is open, so the pause it causes does not cancel the launch.
     */
    private boolean mPickAccountRequestActive = false;
    /**
     * True from the token request until the worker has a token, so the pause caused by starting
     * InitialAuthTokenActivity is not treated as leaving.
     */
    private boolean mWaitingForAuth = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.lockOrientation(this);

        mContinueLaunch = true;

        setContentView(R.layout.unbranded_launcher);
        ContentLoadingProgressBar loadingProgressBar = (ContentLoadingProgressBar) findViewById(R.id.loadingProgressBar);

        // ContentLoadingProgressBar.show waits a short delay before appearing, so a very fast
        // launch may never display it.
        loadingProgressBar.show();

        ensureValidEmailAndToken();
    }

    private void ensureValidEmailAndToken() {
        // first check if email is had
        String cachedEmail = getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).getString("email", null);
        // No email stored: every preference, including any token, is cleared and the picker opens;
        // onActivityResult stores the picked email and calls this method again.
        if (cachedEmail == null) {
            // must be a new installation
            getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).edit().clear().commit();
            Utils.deleteCache();
            pickUserAccount();
        } else {
            // else let InitialAuthActivity get a fresh token
            mWaitingForAuth = true;
            // The token request starts whether or not the network is up, and mWaitingForAuth is
            // already set, so the onPause this causes leaves mContinueLaunch untouched.
            Intent initialAuthIntent = new Intent();
            initialAuthIntent.setClass(UnbrandedLauncherActivity.this, InitialAuthTokenActivity.class);
            initialAuthIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(initialAuthIntent);

            copyInitialFilesThenLaunch();
        }
    }

    /**
     * Steps run in order on a worker thread, and each may block on the token or the network. The
     * next screen starts only if mContinueLaunch is still true. A profile step that finishes the
     * launcher clears it, so the notification step is skipped and no screen is started.
     */
    private void copyInitialFilesThenLaunch() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                ensureCachedProfileJsonExists();
                if (mContinueLaunch) ensureCachedNotificationsExist();

                // go through and clear all locks
                Utils.clearLockFiles();

                // Lock clearing and unpacking run even when the profile step cancelled the launch;
                // only the screen start below depends on mContinueLaunch.
                setupPrecache();

                if (mContinueLaunch) {

                    Intent i = new Intent();

                    // introshown picks the main drawer over the intro screen; it defaults to
                    // false.
                    if (getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).getBoolean("introshown", false)) {
                        i.setClass(UnbrandedLauncherActivity.this, MainDrawerActivity.class);
                    } else {
                        i.setClass(UnbrandedLauncherActivity.this, IntroScreenActivity.class);
                    }

                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    startActivity(i);
                    finish();
                }
            }
        })).start();
    }

    private void ensureCachedProfileJsonExists() {

        // check if locally cached profile exists
        String jsonString = getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).getString("userprofilejson", "");
        // Returns early when the cached profile parses and is valid; an empty cache string makes
        // the JSONObject constructor throw, which is caught and leads to the fetch.
        try {
            Profile profile = new Profile(new JSONObject(jsonString));
            if (profile.hasValidJson) return;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // wait for the auth token and only after i have it get the profile
        String authToken = null;

        authToken = getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).getString("pref_token", null);
        // Polls every 500 ms with no time limit, so without a token this worker never reaches the
        // fetch or the next screen.
        while(authToken == null) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            authToken = getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).getString("pref_token", null);
        }

        mWaitingForAuth = false;

        // Blocking server call; null is treated as a failed load.
        jsonString = Utils.getUserProfileJson(authToken, UnbrandedLauncherActivity.this);

        // A failed fetch shows a toast, finishes the launcher and clears mContinueLaunch, so no
        // next screen opens.
        if (jsonString == null) {
            // there was a problem getting the profile - error handling needed
            this.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(UnbrandedLauncherActivity.this, R.string.unbrandedLauncher_unable_to_load, Toast.LENGTH_LONG).show();
                }
            });

            finish();  // quit the current launcher activity
            mContinueLaunch = false;

        } else {
            // profile is OK, but is there a problems with linked account to registration
            try {
                JSONObject profileJsonObj = new JSONObject(jsonString);
                // getString returns "null" for a JSON null, so either a JSON null or the text
                // "null" in retailer sends the user to registration.
                if (profileJsonObj.has("retailer") && profileJsonObj.getString("retailer").equals("null")) {
                    finish();  // quit the current launcher activity

                    String email = getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).getString("email", null);

                    Intent i = new Intent();
                    i.setClass(this, RegistrationActivity.class);
                    i.putExtra("SELECTED_EMAIL", email);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    startActivity(i);
                    mContinueLaunch = false;

                    return;
                } else {
                    Profile profile = new Profile(profileJsonObj);
                    if (profile.hasValidJson) {
                        // Only a valid fetched profile is stored; the launch then continues with
                        // mContinueLaunch unchanged.
                        getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).edit().putString("userprofilejson", jsonString).commit();
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // something went wrong in getting userprofilejson

            // clear all saved shared prefs
            getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).edit().clear().commit();

            // The clear above also removed the email and pref_token, so the next start returns to
            // the account picker.
            UnbrandedLauncherActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(UnbrandedLauncherActivity.this, R.string.unbrandedLauncher_unable_to_login, Toast.LENGTH_LONG).show();
                }
            });

            finish();
            mContinueLaunch = false;
        }
    }

    /**
     * Page 0 is checked in the notifications array of notificationspage_0, page 1 in the results
     * array of notificationspage_1. Each non-empty page starts a background refresh, and only when
     * both are non-empty does the method skip the blocking refresh. Example: page 0 with 3 entries
     * and page 1 empty starts one background refresh, then both pages are refreshed again on this
     * thread.
     */
    private void ensureCachedNotificationsExist() {
        // check if locally cached notifications exists (page 0: homepage)
        String jsonString = getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).getString("notificationspage_0", "");
        boolean homepageNotificationsExist = false;
        boolean inboxNotificationsExist = false;
        try {
            // An empty or unparsable page 0 throws before page 1 is looked at, so the blocking
            // refresh below runs.
            JSONObject json = new JSONObject(jsonString);
            JSONArray jso = json.getJSONArray("notifications");
            if (jso.length() > 0) {
                homepageNotificationsExist = true;
                refreshNotificationsBg();
            }

            // check for inbox too (page 1)
            jsonString = getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).getString("notificationspage_1", "");
            json = new JSONObject(jsonString);
            jso = json.getJSONArray("results");
            if (jso.length() > 0) {
                inboxNotificationsExist = true;
                refreshNotificationsBg();
            }

            if (inboxNotificationsExist && homepageNotificationsExist) return;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // wait for the auth token and only after i have it get the notifications
        String authToken = null;

        authToken = getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).getString("pref_token", null);
        // Waits for pref_token with no time limit, then refreshes both pages on the launch thread
        // before the next screen opens.
        while(authToken == null) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            authToken = getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).getString("pref_token", null);
        }

        Utils.refreshNotifications(UnbrandedLauncherActivity.this, authToken, 0);
        Utils.refreshNotifications(UnbrandedLauncherActivity.this, authToken, 1);
    }

    /**
     * Each call starts its own thread, which polls pref_token every 500 ms with no time limit and
     * then refreshes both pages; the launch does not wait for it.
     */
    private void refreshNotificationsBg() {
        final Activity activity = this;

        (new Thread(new Runnable() {
            @Override
            public void run() {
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

                // 0: homepage notifications, 1: inbox
                Utils.refreshNotifications(activity, authToken, 0);
                Utils.refreshNotifications(activity, authToken, 1);
            }
        })).start();
    }

    @Override
    public void onPause() {
        super.onPause();

        // mWaitingForAuth turns false once the worker has its token, so from then on any pause
        // finishes the launcher and stops the pending screen start.
        if ((!mPickAccountRequestActive) && (!mWaitingForAuth)) {
                mContinueLaunch = false;
                finish();
        }
    }

    /**
     * Unpacks the bundled raw zip into the trainupdata folder, writing only missing .json and .png
     * entries; existing files and other entry types are left alone.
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

                    // For entry "img/a.png" the canonical path yields folder
                    // ".../trainupdata/img", which is created, and file name "a.png".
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

                    // read returns -1 at the end of the current entry; up to 1 KB is written per
                    // pass.
                    while ((length = zipIs.read(buffer))>0) {
                        fout.write(buffer, 0, length);
                    }

                    fout.close();
                }

                zipIs.closeEntry();
            }

            zipIs.close();
        } catch(Exception e) {
            // A failure is only logged and ends extraction at that entry, keeping files already
            // written.
            e.printStackTrace();
        }
    }

    public void pickUserAccount() {
        String[] accountTypes = new String[]{"com.google"};
        mPickAccountRequestActive = true;
        // Only Google accounts are offered; false means the picker is not forced to prompt when
        // just one account qualifies.
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, accountTypes,
                false, null, null, null, null);
        startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the picker's request code is handled; result codes other than OK and CANCELED leave
        // the launcher open.
        if (requestCode == REQUEST_CODE_PICK_ACCOUNT) {
            // Receiving a result from the AccountPicker
            if (resultCode == RESULT_OK) {
                mEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                mPickAccountRequestActive = false;
                mWaitingForAuth = true;

                // Storing the email first makes the second ensureValidEmailAndToken call take the
                // token branch.
                getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).edit().putString("email", mEmail).commit();

                ensureValidEmailAndToken();
            } else if (resultCode == RESULT_CANCELED) {
                // The account picker dialog closed without selecting an account.
                mPickAccountRequestActive = false;
                mWaitingForAuth = false;
                // A cancelled pick closes the launcher; mContinueLaunch needs no change because no
                // worker has been started.
                finish();
            }
        }
    }
}
