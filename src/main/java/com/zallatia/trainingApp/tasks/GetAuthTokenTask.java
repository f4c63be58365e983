package com.zallatia.trainingApp.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.zallatia.server.HttpUtil;

import java.io.IOException;

// Returns a string containing an auth-token for a particular GoogleAccount (email address)
// Can also register an authorization request with the users authorization if required by the API
public class GetAuthTokenTask extends AsyncTask<Void, Void, String> {

    Context mContext;
    String mEmail;      // Google account
    String mScope;      // String specifying scope for OAuth
    public static final int REQUEST_CODE_RECOVERY = 1;
    boolean mWaitingForUserAction = false;

    public GetAuthTokenTask(Context context, String email, String scope) {
        this.mContext = context;
        this.mScope = scope;
        this.mEmail = email;
    }

    @Override
    protected String doInBackground(Void... params) {
        String token = null;
        // With no network the method returns the string "NO_NETWORK" instead of a token, so
        // callers must check for it before using the result as a token.
        if (!HttpUtil.isNetworkAvailable(mContext)){ return "NO_NETWORK";}

        try {
            // fetchToken() gets the token by blocking until it can connect to
            // the server to retrieve information. So don't call this from the
            // main thread!
            token = fetchToken();

            if (token != null) {
                // getToken() worked, return the token that it found.
                return token;
            }

        } catch (IOException e) {
            // fetchToken() has errored, return with no token.
            e.printStackTrace();
            Log.d("OK", "Returning from try { String token = fetchToken();");
            // An I/O failure also returns a fixed message string rather than null, so a non-null
            // result is not always a token.
            return "IOException Getting Token";
        }
        return token;
    }

    /**
     * Gets an authentication token from Google and handles any GoogleAuthException that
     * may occur.
     */
    protected String fetchToken() throws IOException {
        while (true) {
            try {
                return GoogleAuthUtil.getToken(mContext, mEmail, mScope);
            } catch (UserRecoverableAuthException userRecoverableException) {
                // The error is recoverable, so we need to show the user some UI
                // through the activity, then retry until a token is returned.
                if(!mWaitingForUserAction){

                    // An Activity gets the result back under REQUEST_CODE_RECOVERY. Any other Context
                    // needs FLAG_ACTIVITY_NEW_TASK to start an activity.
                    if (mContext instanceof Activity)
                        ((Activity)mContext).startActivityForResult(userRecoverableException.getIntent(), REQUEST_CODE_RECOVERY);
                    else
                        mContext.startActivity(userRecoverableException.getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                    userRecoverableException.printStackTrace();
                    this.mWaitingForUserAction = true;
                }
                try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
                // Polls once a second in this loop until getToken returns or throws a
                // non-recoverable error.

            } catch (GoogleAuthException fatalException) {
                fatalException.printStackTrace();
                break;
            }catch (IllegalArgumentException e){
               e.printStackTrace();
                SharedPreferences prefs = mContext.getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE);
                // commit() writes synchronously, so the cleared preferences are on disk before
                // System.exit ends the process.
                prefs.edit().clear().commit();
                System.exit(0);
                break;
            }
        }
           // Reached only after a fatal GoogleAuthException.
           return null;
    }
}
