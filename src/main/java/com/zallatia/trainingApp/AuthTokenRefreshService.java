/*
 * Refreshes the app's OAuth token each time the service is started. onStartCommand calls
 * refreshAuthToken, which clears the stored token with GoogleAuthUtil on a worker thread. Back on
 * the main thread it loads the saved email and calls getAuthToken, which runs GetAuthTokenTask.
 * Depending on the result, the service stores the token and email, nulls the token, email and
 * Google user id, or leaves everything as it is, and then stops itself. All of this state lives in
 * the shared preferences file named by Constants.PREFS.
 */
package com.zallatia.trainingApp;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.zallatia.server.HttpUtil;
import com.zallatia.trainingApp.tasks.GetAuthTokenTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthTokenRefreshService extends Service {

    /**
     * findUserId appends the access token as is to this query, so the token is sent unencoded as
     * the access_token parameter.
     */
    private static final String TOKEN_INFO_URL =
            "https://www.googleapis.com/oauth2/v1/tokeninfo/?access_token=";

    /**
     * Lets the anonymous task and thread classes call stopSelf and pass the service as a Context.
     * It is set at each start, before any task runs.
     */
    private Service mSelf;
    /**
     * Kept between starts of one instance, because refreshAuthToken reads it from preferences only
     * while it is null. A changed stored email is therefore picked up only after the service is
     * recreated.
     */
    private String mEmail;

    public AuthTokenRefreshService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Works only as a started service, so binding returns no interface.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mSelf = this;

        // Each start runs a full clear-then-request cycle, even if an earlier cycle is still
        // running.
        refreshAuthToken();

        return super.onStartCommand(intent, flags, startId);
    }

    private void getAuthToken() {
        final Handler timeOutHandler = new Handler();

        // With no email there is no account to request a token for, so the service stops without
        // touching preferences.
        if (mEmail == null) {
            stopSelf();
        } else {
            GetAuthTokenTask getAuthTokenTask = new GetAuthTokenTask(this, mEmail, Constants.SCOPE) {

                @Override
                protected void onPostExecute(final String authToken) {
                    timeOutHandler.removeCallbacksAndMessages(null);
                    // A cancelled task neither writes preferences nor stops the service.
                    if (!isCancelled()) {
                        // Results that HttpUtil marks as ignorable leave every stored preference
                        // untouched and only stop the service.
                        boolean isIgnoreFailedTokenUseCase = HttpUtil.isIgnoreFailedTokenUseCase(authToken);
                        if (!isIgnoreFailedTokenUseCase) {
                            if (authToken != null) {
                                // Token and email go in separate edits, each applied
                                // asynchronously, under the keys that refreshAuthToken reads on
                                // the next start.
                                getSharedPreferences(Constants.PREFS, MODE_PRIVATE).edit().putString(Constants.PREF_TOKEN, authToken).apply();
                                getSharedPreferences(Constants.PREFS, MODE_PRIVATE).edit().putString(Constants.PREFS_EMAIL, mEmail).apply();

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSelf.stopSelf();
                                    }
                                }).start();
                            } else {
                                // A null token nulls the token, the email and the stored Google
                                // user id. A recreated service then finds no email and stops at
                                // once, and findUserId must query the endpoint again.
                                getSharedPreferences(Constants.PREFS, MODE_PRIVATE).edit().putString(Constants.PREF_TOKEN, null).apply();
                                getSharedPreferences(Constants.PREFS, MODE_PRIVATE).edit().putString(Constants.PREFS_EMAIL, null).apply();
                                getSharedPreferences(Constants.PREFS, MODE_PRIVATE).edit().putString(Constants.PREFS_GOOGLEUSERID, null).apply();

                                mSelf.stopSelf();
                            }
                        } else {
                            mSelf.stopSelf();
                        }
                    }
                }
            };

            getAuthTokenTask.execute();
        }
    }

    /**
     * Returns the stored Google user id if there is one; otherwise it asks the tokeninfo endpoint.
     * Only a 200 or 201 response is read: its lines are joined, parsed as JSON, and "user_id" is
     * trimmed, stored and returned. Any other status, a missing "user_id" (getString throws
     * JSONException) or an I/O failure returns an empty string, which is not stored, so the next
     * call queries again.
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
     * The new request must wait for the clear. onPostExecute runs on the main thread only after
     * doInBackground returns, and only then are the email loaded and getAuthToken called.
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

                getAuthToken();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Clear token
                String token = getSharedPreferences(Constants.PREFS, MODE_PRIVATE).getString(Constants.PREF_TOKEN, null);

                try {
                    // A failed clear is only printed, and the refresh still goes on to request a
                    // new token.
                    GoogleAuthUtil.clearToken(mSelf, token);
                } catch (GoogleAuthException | IOException e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();
    }
}
