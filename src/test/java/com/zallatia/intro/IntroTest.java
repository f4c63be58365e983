/*
 * Walks a first launch through the five intro pages, collecting the text shown on each, and checks
 * that the next button changes on the last page. It then confirms the intro marked itself as seen,
 * so a second launch opens the main screen without it.
 */
package com.zallatia.intro;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.google.android.apps.trainup.R;
import com.zallatia.Device;
import com.zallatia.trainingApp.LauncherActivity;
import com.zallatia.trainingApp.MainDrawerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {
    @Before
    public void setUp() throws Exception {
        BackendServer.stop();
        BackendServer.start();
    }

    @Test
    public void firstRunPagesThroughIntroAndNextStartSkipsIt() throws Exception {
        Device device = new Device("jo@example.com");
        device.launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        IntroScreenActivity intro = device.runUntil(IntroScreenActivity.class, 20000);
        // The app takes the profile's locale (fr_CA), not the device's (en_US).
        assertEquals(Locale.CANADA_FRENCH, intro.getResources().getConfiguration().locale);

        ViewPager pager = (ViewPager) intro.findViewById(R.id.viewPager);
        Button next = (Button) intro.findViewById(R.id.intro_next);
        Set<String> texts = new HashSet<>();
        // Five taps: the first four move the pager from page 0 to page 4, and the fifth, labelled
        // DONE, ends the intro.
        for (int page = 0; page < 5; page++) {
            assertEquals(page, pager.getCurrentItem());
            // Texts are gathered page by page because the pager only shows the current page's
            // views.
            texts.addAll(Device.visibleTexts(pager));
            next.performClick();
            device.run(100);
            // After the fourth tap the pager is on the last page, so next reads DONE and skip is
            // hidden.
            if (page == 3) {
                assertEquals("DONE", next.getText().toString());
                assertEquals(View.INVISIBLE, intro.findViewById(R.id.intro_skip).getVisibility());
            }
        }
        for (int id : new int[]{R.string.intro_page00, R.string.intro_page01, R.string.intro_page02, R.string.intro_page03, R.string.intro_page04}) {
            assertTrue(texts.contains(intro.getString(id)));
        }
        MainDrawerActivity main = device.runUntil(MainDrawerActivity.class, 20000);
        // The intro finishes itself once the main screen has started.
        assertTrue(intro.isFinishing());
        assertTrue(Device.app().getSharedPreferences("TrainingAppPrefs", 0).getBoolean("introshown", false));

        // The next start goes straight to the main screen.
        main.finish();
        // Activities recorded before the second launch are skipped; only those started after it
        // are checked.
        int started = device.activities.size();
        device.launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        device.runUntil(MainDrawerActivity.class, 20000);
        for (int i = started; i < device.activities.size(); i++) {
            assertTrue(!(device.activities.get(i) instanceof IntroScreenActivity));
        }
    }
}
