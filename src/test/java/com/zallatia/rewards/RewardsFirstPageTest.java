package com.zallatia.rewards;

import android.support.v4.view.ViewPager;

import com.google.android.apps.trainup.R;
import com.zallatia.Device;
import com.zallatia.trainingApp.MainDrawerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Issue 5: which page the rewards section (drawer section 5) opens on. */
@RunWith(RobolectricTestRunner.class)
public class RewardsFirstPageTest {

    /** A "my rewards" link opens the owned rewards first, once; the section opens on the store again after that. */
    @Test
    public void ownedRewardsOpenFirstOnlyWhenAsked() throws Exception {
        BackendServer.stop();
        BackendServer.start();
        Device device = new Device("alex@example.com");
        MainDrawerActivity main = device.startSignedIn(60000);

        RewardsFragment.shouldShowMyRewardFirst = true; // as a notification's "my rewards" link sets it before opening section 5
        main.showSection(5);
        device.run(300);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.rewards_viewpager)).getCurrentItem());
        assertFalse(RewardsFragment.shouldShowMyRewardFirst);

        main.showSection(5);
        device.run(300);
        assertEquals(0, ((ViewPager) main.findViewById(R.id.rewards_viewpager)).getCurrentItem());
    }
}
