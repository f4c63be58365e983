/*
 * Refreshes the stored OAuth token from an activity with a locked orientation. With a network
 * available, it clears the saved token on a worker thread, then loads the saved email on the main
 * thread and, if one exists, runs GetAuthTokenTask. The result decides whether token and email are
 * stored, whether token, email and Google user id are nulled, or whether nothing is written, and
 * each of these outcomes finishes the activity. Without a network it finishes at once; with no
 * saved email it makes no request and stays open. Any RESULT_CANCELED delivered to
 * onActivityResult wipes the preferences and cache and ends the process.
 */
package com.zallatia.trainingApp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.zallatia.server.HttpUtil;
import com.zallatia.trainingApp.tasks.GetAuthTokenTask;
import com.zallatia.utils.BaseActivity;
import com.zallatia.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class InitialAuthTokenActivity extends BaseActivity {

    /**
     * findUserId appends the access token unencoded to this query as the access_token parameter.
     */
    private static final String TOKEN_INFO_URL =
            "https://www.googleapis.com/oauth2/v1/tokeninfo/?access_token=";

    /**
     * The activity itself, used as the Context for clearToken from inside the anonymous AsyncTask.
     */
    private Activity mSelf;
    /**
     * Nothing else in this class sets it, so it starts null in every new activity and
     * refreshAuthToken always loads it from preferences.
     */
    private String mEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSelf = this;

        // lock the orientation
        Utils.lockOrientation(this);

        // Without a network the activity closes immediately and the stored token is left as it is.
        if (HttpUtil.isNetworkAvailable(getApplicationContext())) {
            refreshAuthToken();
        } else {
            this.finish();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_CANCELED) {
            // Uses commit() instead of apply() so the writes reach disk before System.exit stops
            // the process.
            getSharedPreferences(Constants.PREFS, MODE_PRIVATE).edit().clear().commit();
            Utils.deleteCache();

            // The flag is written after the clear; in the other order, the clear would erase it.
            getSharedPreferences(Constants.PREFS, MODE_PRIVATE).edit().putBoolean(Constants.PREFS_RESTARTFORCED, true).commit();

            // finishAndRemoveTask exists only from API 21 (Lollipop), hence the version check and
            // the NewApi suppression.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else {
                finish();
            }

            // Ends the process, so on a cancel super.onActivityResult is never reached.
            System.exit(0);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void getAuthToken() {
        final Handler timeOutHandler = new Handler();

        GetAuthTokenTask getAuthTokenTask = new GetAuthTokenTask(this, mEmail, Constants.SCOPE) {

            @Override
            protected void onPostExecute(final String authToken) {
                Log.d("ENTER", "InitialAuthTokenActivity.onPostExecute(), authToken received = " + (authToken != null));
                timeOutHandler.removeCallbacksAndMessages(null);
                Log.d("AFTER", "timeOutHandler.removeCallbacksAndMessages(null);");
                // A cancelled task, or a result HttpUtil marks as ignorable, just finishes and
                // leaves preferences untouched.
                if (isCancelled()) {
                    finish();
                    return;
                }
                boolean isIgnoreFailedTokenUseCase = HttpUtil.isIgnoreFailedTokenUseCase(authToken);
                if (isIgnoreFailedTokenUseCase) {
                    finish();
                    return;
                }
                if (authToken != null) {
                    // Stores token and email in separate asynchronous edits, under the same keys
                    // the refresh service reads.
                    getSharedPreferences(Constants.PREFS, MODE_PRIVATE).edit().putString(Constants.PREF_TOKEN, authToken).apply();
                    getSharedPreferences(Constants.PREFS, MODE_PRIVATE).edit().putString(Constants.PREFS_EMAIL, mEmail).apply();

                    finish();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }).start();
                } else {
                    // A null token nulls the token, the email and the Google user id, so a later
                    // run finds no email and makes no request.
                    getSharedPreferences(Constants.PREFS, MODE_PRIVATE).edit().putString(Constants.PREF_TOKEN, null).apply();
                    getSharedPreferences(Constants.PREFS, MODE_PRIVATE).edit().putString(Constants.PREFS_EMAIL, null).apply();
                    getSharedPreferences(Constants.PREFS, MODE_PRIVATE).edit().putString(Constants.PREFS_GOOGLEUSERID, null).apply();

                    finish();

                }
            }
        };

        getAuthTokenTask.execute();
    }

    /**
     * Returns the stored Google user id, or else fetches it from the tokeninfo endpoint. Only a
     * 200 or 201 body is parsed; its "user_id" is trimmed, saved and returned. Another status, a
     * missing field (getString throws JSONException) or an I/O error gives an empty string, which
     * is not saved, so a later call tries again.
     */
    private String findUserId(String authToken) {
        String userId = getSharedPreferences(Constants.PREFS, MODE_PRIVATE).getString(Constants.PREFS_GOOGLEUSERID, null);

        if (userId == null) {
            try {
                URL url = new URL(TOKEN_INFO_URL + authToken);
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

                urlConnection.setRequestMethod("GET");

                urlConnection.connect();

                int status = urlConnection.getResponseCode();

                switch (status) {
                    case HttpsURLConnection.HTTP_OK:
                    case HttpsURLConnection.HTTP_CREATED:
                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(urlConnection.getInputStream())
                        );

                        StringBuffer sb = new StringBuffer();
                        String line;

                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }

                        br.close();

                        String jsonStr = sb.toString();

                        JSONObject jObj = new JSONObject(jsonStr);

                        userId = jObj.getString("user_id");

                        if (userId != null) {
                            userId = userId.trim();

                            getSharedPreferences(Constants.PREFS, MODE_PRIVATE).edit().putString(Constants.PREFS_GOOGLEUSERID, userId).apply();

                            return userId;
                        }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            userId = "";
        }

        return userId;
    }

    /**
     * The email lookup and token request wait until the background clear has returned, because
     * onPostExecute runs only after doInBackground.
     */
    private void refreshAuthToken() {
        /* Clearing the token has to happen off the ui thread */
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPostExecute(Void aVoid) {
                // Get the auth token
                if (mEmail == null) {
                    mEmail = getSharedPreferences(Constants.PREFS, MODE_PRIVATE).getString(Constants.PREFS_EMAIL, null);
                }

                // With no saved email nothing is requested and finish is never called, so the
                // activity stays open.
                if (mEmail != null) {
                    getAuthToken();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Clear token
                String token = getSharedPreferences(Constants.PREFS, MODE_PRIVATE).getString(Constants.PREF_TOKEN, null);

                try {
                    // A failed clear is only printed; the email lookup and token request still
                    // follow.
                    GoogleAuthUtil.clearToken(mSelf, token);
                } catch (GoogleAuthException | IOException e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();
    }
}
