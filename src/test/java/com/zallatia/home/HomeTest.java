package com.zallatia.home;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.apps.trainup.R;
import com.zallatia.Device;
import com.zallatia.trainingApp.LauncherActivity;
import com.zallatia.trainingApp.MainDrawerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {
    Device device;

    @Before
    public void setUp() throws Exception {
        BackendServer.stop();
        BackendServer.start();
        Device.app().getSharedPreferences("TrainingAppPrefs", 0).edit().putBoolean("introshown", true).putString("email", "alex@example.com").commit();
    }

    @Test
    public void dashboard() throws Exception {
        device = new Device("alex@example.com");
        device.launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        MainDrawerActivity main = device.runUntil(MainDrawerActivity.class, 30000);
        device.run(3000);
        View root = main.findViewById(R.id.home_mainscrollview);
        System.out.println(Device.visibleTexts(main.getWindow().getDecorView()));
    }
}
