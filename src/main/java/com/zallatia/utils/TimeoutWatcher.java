package com.zallatia.utils;

import android.app.Activity;

/** NOT FOR GENERAL PURPOSE USE
 * start() no longer does anything */
public class TimeoutWatcher {

    private static  final long TIMEOUT_MS = 30000;
    private Activity mParent;
    private boolean mIsOk = true;

    public TimeoutWatcher (Activity parentActivity) {
        this.mParent = parentActivity;
    }

    @Deprecated
    public void start(){
    }

    @Deprecated
    public void stop(){
        // This is the only state change left in this class, since start() never sets mIsOk to
        // false.
        this.mIsOk = true;
    }
}
