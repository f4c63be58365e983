package com.zallatia.trainingApp;

import android.app.Application;
import android.content.Context;

/**
 * The application (named in the manifest). It keeps the application context for static code.
 */
public class Trainup extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getContext() {
        return appContext;
    }

    /** True on screens at least 600dp wide in both orientations. */
    public static boolean isTablet() {
        return appContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
