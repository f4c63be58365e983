package com.zallatia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zallatia.trainingApp.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import backend.BackendServer;

/**
 * The start: runs the app's launcher under Robolectric against the backend replacement, acting as
 * the device (the account picked: -Daccount=NAME), then prints the screen the app shows and saves
 * it as target/screen.png. Run with: mvn test -Dtest=AppStart [-Daccount=NAME]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        BackendServer.start();
        Device device = new Device(System.getProperty("account", "sam@example.com"));
        device.launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        Activity shown = null;
        long stableSince = System.currentTimeMillis();
        long end = stableSince + 90000;
        while (System.currentTimeMillis() - stableSince < 5000 && System.currentTimeMillis() < end) {
            device.run(250);
            if (device.top() != shown) {
                shown = device.top();
                stableSince = System.currentTimeMillis();
            }
        }
        View screen = shown.getWindow().getDecorView();
        System.out.println("Activity: " + shown.getClass().getName());
        System.out.println("Title: " + shown.getTitle());
        System.out.println("Texts: " + Device.visibleTexts(screen));
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
