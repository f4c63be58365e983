package com.zallatia.training;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zallatia.Device;
import com.zallatia.curriculums.CurriculumsFragment;
import com.zallatia.trainingApp.LauncherActivity;
import com.zallatia.trainingApp.MainDrawerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class TrainingTest {
    Device device;
    MainDrawerActivity main;

    @Before
    public void setUp() throws Exception {
        BackendServer.stop();
        BackendServer.start();
        device = new Device("alex@example.com");
        Device.app().getSharedPreferences("TrainingAppPrefs", 0).edit().putString("email", device.account).putBoolean("introshown", true).commit();
        device.launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        main = device.runUntil(MainDrawerActivity.class, 60000);
    }

    @Test
    public void explore() throws Exception {
        main.showSection(3);
        device.run(4000);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) System.out.println("FRAG " + f);
        System.out.println(Device.visibleTexts(main.getWindow().getDecorView()));
    }
}
