package com.zallatia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zallatia.trainingApp.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import backend.BackendServer;

/**
 * The start: runs the app's launcher under Robolectric against the backend replacement, acting as
 * the device (the account picked: -Daccount=NAME, whose stored preferences the device keeps under
 * target/device/ from one start to the next), then prints the screen the app shows and saves it as
 * target/screen.png. Run with: mvn test -Dtest=AppStart [-Daccount=NAME]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        BackendServer.start();
        Device device = new Device(System.getProperty("account", "sam@example.com"));
        // The device keeps the app's stored preferences from one start of an account to the next.
        File kept = new File("target/device/" + device.account);
        File prefs = new File(Device.app().getDataDir(), "shared_prefs");
        copy(kept, prefs);
        device.launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        Activity shown = settle(device);
        // The user's taps, if given: -Dtap=Skip,Products taps the views showing those texts in turn.
        for (String text : System.getProperty("tap", "").split(",")) {
            if (text.isEmpty()) continue;
            System.out.println("Tap: " + text + (tap(shown.getWindow().getDecorView(), text.trim()) ? "" : " (not shown)"));
            shown = settle(device);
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
        copy(prefs, kept);
    }

    /** Runs the device until the same screen has shown for five seconds. */
    private static Activity settle(Device device) {
        Activity shown = null;
        long stableSince = System.currentTimeMillis(), end = stableSince + 90000;
        while (System.currentTimeMillis() - stableSince < 5000 && System.currentTimeMillis() < end) {
            device.run(250);
            if (device.top() != shown) {
                shown = device.top();
                stableSince = System.currentTimeMillis();
            }
        }
        return shown;
    }

    private static boolean tap(View view, String text) {
        if (!view.isShown()) return false;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    return list.performItemClick(v, position, list.getItemIdAtPosition(position));
                }
                if (v.isClickable()) {
                    v.performClick(); // false for a check box, whose tap still counts
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static void copy(File from, File to) throws Exception {
        File[] files = from.listFiles();
        if (files == null) return;
        to.mkdirs();
        for (File file : files) Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
