package com.zallatia.utils;

import android.app.Activity;

import com.zallatia.server.ServerRequests;

/** NEEDED FOR TRACKING USER APP ACCESS TO SERVER -> ONLY REQUIRED ON SUB ACTIVITY OF MAIN MENU
 * HERE WE DETERMINE WHETHER THE APP IS BACKGROUND/FOREGROUND
 * SO WE CAN TRACK APPACCESS WHEN COMES TO FOREGRUND FROM BACKGROUND */
public class BaseActivity extends Activity
{
    /**
     * The flag is static, so every activity shares it. onStop of the activity being left sets it,
     * and the next onResume decides from it whether to log an app access.
     */
    private static boolean IS_APP_IN_BACKGROUND = false;

    @Override
    protected void onResume() {
        super.onResume();

        // The flag must be read here before the next line clears it.
        onResumeAppTracking(this); // FOR TRACKING USER APPACCESS ON SERVER
        setAppInBackgroundFalse();
    }

    @Override
    protected void onStop() {
        super.onStop();

        setAppInBackgroundTrue();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Within the app, this activity pauses before the next one resumes. The old activity's
        // onStop comes after that resume, so clearing the flag on pause keeps in-app navigation
        // from counting as a return from background.
        setAppInBackgroundFalse();
    }

    /** FOR TRACKING USER APPACCESS ON SERVER */
    protected static void onResumeAppTracking(Activity activity)
    {
        // Check if app was in background; if it was not, do nothing.
        if ( isAppInBackground() )
        {
            ServerRequests sr = new ServerRequests();
            sr.sendLog_userAppAccess(activity);
        }
    }

    protected static void setAppInBackgroundFalse()
    { IS_APP_IN_BACKGROUND = false; }

    protected static void setAppInBackgroundTrue()
    { IS_APP_IN_BACKGROUND = true; }

    protected static boolean isAppInBackground()
    { return IS_APP_IN_BACKGROUND; }
}
