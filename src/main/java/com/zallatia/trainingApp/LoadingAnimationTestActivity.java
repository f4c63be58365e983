/*
 * Displays the loading_animation layout and nothing else; it runs no logic beyond setting that
 * content view.
 */
package com.zallatia.trainingApp;

import android.os.Bundle;

import com.google.android.apps.trainup.R;
import com.zallatia.utils.BaseActivity;

public class LoadingAnimationTestActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_animation);
    }
}
