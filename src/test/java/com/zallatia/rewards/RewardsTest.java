package com.zallatia.rewards;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zallatia.Device;
import com.zallatia.trainingApp.LauncherActivity;
import com.zallatia.trainingApp.MainDrawerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RewardsTest {
    Device device;
    MainDrawerActivity main;

    @Before
    public void setUp() throws Exception {
        BackendServer.stop();
        BackendServer.start();
    }

    MainDrawerActivity start(String account) {
        device = new Device(account);
        Device.app().getSharedPreferences("TrainingAppPrefs", 0).edit().putBoolean("introshown", true).putString("email", account).commit();
        device.launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        return main = device.runUntil(MainDrawerActivity.class, 60000);
    }

    @Test
    public void explore() throws Exception {
        start("alex@example.com");
        main.showSection(5);
        device.run(3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (Fragment f : main.getSupportFragmentManager().getFragments()) System.out.println("FRAG " + f);
        System.out.println(Device.visibleTexts(main.getWindow().getDecorView()));
    }
}
