package com.zallatia.trainingApp;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.apps.trainup.R;

/**
 * Notice that training has moved, shown to en_US users before the closing day. Its starters clear
 * the task and set NO_HISTORY, so leaving it closes the app and the next launch shows it again.
 */
public class MovedTrainingSplash extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.moved_training_splash);
    }
}
