/*
 * Lazily builds one process-wide Google Analytics tracker from the configured tracker id, creating
 * it on the first call and returning the same instance afterwards.
 */
package com.zallatia.singleton;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.zallatia.trainingApp.Constants;

public class GoogleTrackerSingleton {
    public Tracker tracker;
    public static GoogleTrackerSingleton singleton = null;

    public static GoogleTrackerSingleton getInstance(Context context) {
        if (singleton == null) {
            singleton = new GoogleTrackerSingleton();
            // The application context is used, so the caller's possibly short-lived context is not
            // handed to GoogleAnalytics.
            GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(context.getApplicationContext());
            singleton.tracker = googleAnalytics.newTracker(Constants.GA_TRACKER_ID);
        }

        return singleton;
    }
}
