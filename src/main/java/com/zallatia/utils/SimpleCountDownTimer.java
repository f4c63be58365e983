/*
 * A countdown timer that ticks once a second but ignores the ticks, so subclasses implement only
 * onFinish.
 */
package com.zallatia.utils;

import android.os.CountDownTimer;

/**
 * only override OnFinish() Method
 */
public abstract class SimpleCountDownTimer extends CountDownTimer {

    public SimpleCountDownTimer(long milisecond){
        super(milisecond, 1000);
    }


    @Override
    public void onTick(long millisUntilFinished) {

    }
}
