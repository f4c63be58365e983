/*
 * Collects an employee ID and a store phone number and sends them to the server as a profile
 * update. The Enter click builds the JSON on the main thread, locks orientation and hides the form
 * behind a progress bar. It then hands the PATCH to a new thread through updateProfileOnServer.
 * The result comes back on the UI thread, where an analytics event is sent either way. Success
 * finishes this screen and restarts LauncherActivity in a fresh task, while failure restores the
 * form.
 */
package com.zallatia.accountmanagement;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.apps.trainup.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zallatia.data.Profile;
import com.zallatia.server.HttpUtil;
import com.zallatia.trainingApp.Constants;
import com.zallatia.trainingApp.LauncherActivity;
import com.zallatia.utils.BaseAppCompatActivity;
import com.zallatia.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class OrigVerificationActivity extends BaseAppCompatActivity {
    private EditText mEmployeeIdEditText;
    private EditText mStorePhoneEditText;
    private View mMainContentArea;
    private ContentLoadingProgressBar mContentLoadingProgressBar;

    /**
     * Analytics tracker created in onCreate and used only for the submit event.
     */
    private Tracker mTracker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);
        mTracker = googleAnalytics.newTracker(Constants.GA_TRACKER_ID);

        setContentView(R.layout.verify);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mMainContentArea = findViewById(R.id.verify_content);
        mContentLoadingProgressBar = (android.support.v4.widget.ContentLoadingProgressBar) findViewById(R.id.loadingProgressBar);
        mContentLoadingProgressBar.hide();

        mEmployeeIdEditText = (EditText) findViewById(R.id.verify_employeeid);
        mStorePhoneEditText = (EditText) findViewById(R.id.verify_storephone);
        // The watcher formats the number as it is typed, so the text sent keeps whatever
        // separators it inserted.
        mStorePhoneEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        final Button enter = (Button) findViewById(R.id.verify_enter);
        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the phone field is required; an empty employee ID is sent as an empty
                // string.
                if (mStorePhoneEditText.length() >= 1) {
                    try {
                        final JSONObject updateJson = new JSONObject();
                        // Concatenating with an empty string turns the Editable into a plain
                        // String, so typed 12345 is sent as "12345".
                        updateJson.put("employee_id", "" + mEmployeeIdEditText.getText());
                        updateJson.put("verification_phone", "" + mStorePhoneEditText.getText());

                        Utils.lockOrientation(OrigVerificationActivity.this);
                        mContentLoadingProgressBar.show();

                        // The click already runs on the main thread, so runOnUiThread runs this at
                        // once; disabling Enter stops a second tap from starting another request.
                        OrigVerificationActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                enter.setEnabled(false);
                                mMainContentArea.setVisibility(View.INVISIBLE);
                            }
                        });

                        new Thread(new Runnable() {
                            public void run() {
                                // updateProfileOnServer catches its own errors. The toast and
                                // the restart follow only when the server accepted the update;
                                // otherwise the form comes back with an error.
                                final boolean submitted = updateProfileOnServer(updateJson);

                                OrigVerificationActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The submit event is sent whether or not the update
                                        // succeeded.
                                        mTracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("verify")
                                                .setAction("submit")
                                                .setLabel("clicked")
                                                .build());

                                        // Undoes each step the click took: progress hidden, Enter
                                        // enabled again, form visible and orientation unlocked.
                                        if (!submitted) {
                                            Toast.makeText(OrigVerificationActivity.this,
                                                           R.string.verification_server_error,
                                                           Toast.LENGTH_LONG).show();
                                            mContentLoadingProgressBar.hide();
                                            enter.setEnabled(true);
                                            mMainContentArea.setVisibility(View.VISIBLE);
                                            Utils.unlockOrientation(OrigVerificationActivity.this);
                                            return;
                                        }

                                        Toast.makeText(OrigVerificationActivity.this,
                                                       R.string.origverification_verification_submitted,
                                                       Toast.LENGTH_LONG).show();

                                        finish();

                                        Intent i = new Intent();
                                        i.setClass(OrigVerificationActivity.this, LauncherActivity.class);
                                        // NEW_TASK together with CLEAR_TASK removes every activity
                                        // of the current task, so LauncherActivity starts alone.
                                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(i);
                                    }
                                });
                            }
                        }).start();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Blocking network call, used only from the worker thread. Returns whether the server accepted
     * the update; false without a request when no token is stored.
     */
    private boolean updateProfileOnServer(JSONObject updateJson) {
        // Same preferences file and key that DeleteActivity reads the token from.
        SharedPreferences preferences = getSharedPreferences("TrainingAppPrefs", MODE_PRIVATE);
        String token = preferences.getString("pref_token", null);

        if (token != null) {
            try {
                URL url = new URL("https://learning-portal.example/api/users/info/");
                final HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Authorization", "Bearer " + token);
                urlConnection.setRequestProperty(Constants.HEADER_VERSION_2[0], Constants.HEADER_VERSION_2[1]);

                urlConnection.setRequestMethod("PATCH");
                // setDoOutput must be set before getOutputStream can send the JSON body.
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                OutputStream os = urlConnection.getOutputStream();
                // getBytes uses the platform default charset.
                os.write(updateJson.toString().getBytes());
                os.flush();
                os.close();

                // Reading the response code completes the exchange; any status outside 200-299
                // throws.
                int responseCode = urlConnection.getResponseCode();
                // Only the status code is used; the response body is never read before
                // disconnecting.
                urlConnection.disconnect();
                HttpUtil.validateResponseIs200to299(responseCode);

                // After an accepted update the profile is fetched again so the stored copy matches
                // the server.
                String profileJsonString = Utils.getUserProfileJson_noCatches(token, this);
                final Profile profile = new Profile(new JSONObject(profileJsonString));

                // An invalid profile is not stored, yet true is still returned because the update
                // itself was accepted.
                if (profile.hasValidJson)
                    getSharedPreferences("TrainingAppPrefs", MODE_PRIVATE).edit().putString("userprofilejson", profileJsonString).commit();
                return true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


}
