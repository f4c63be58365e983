/*
 * Runs a five-page swipeable intro: the inner adapter supplies one fragment per page, and a
 * page-change listener keeps the dot indicator and the skip/next buttons in step with the visible
 * page. Both buttons end in doSkip, which stores an "intro shown" flag in shared preferences and
 * replaces the task with the main drawer activity. The visible page index is written to the saved
 * instance state and read back in onCreate, which must run before setUpView because setUpView
 * opens the pager at that index.
 */
package com.zallatia.intro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.google.android.apps.trainup.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zallatia.productdetails.ScrollIndicator;
import com.zallatia.trainingApp.Constants;
import com.zallatia.trainingApp.MainDrawerActivity;
import com.zallatia.utils.BaseAppCompatActivity;
import com.zallatia.utils.Utils;

public class IntroScreenActivity extends BaseAppCompatActivity {

    private ViewPagerAdapter mAdapter;
    private ViewPager mViewPager;
    private Button mSkipButton;
    private Button mNextButton;
    private ScrollIndicator mScrollIndicator;
    private Tracker mTracker;

    /**
     * Page to open with, taken from saved state in onCreate; it is not updated on swipes, so the
     * pager itself stays the source of the current page.
     */
    private int mCurrentPageView;

    /**
     * Maps positions 0 to 4 to the five intro fragments; the count of 5 must agree with these
     * cases, with the last-page check in onPageSelected and with the next button's bound.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {
        private Context mContext;

        public ViewPagerAdapter(
                final Context pContext, final FragmentManager pFragmentManager) {
            super(pFragmentManager);
            mContext = pContext;
        }

        @Override
        public Fragment getItem(final int pPosition) {
            // A plain Fragment stays as the result for any position outside 0 to 4, though
            // getCount keeps the pager from asking for one.
            Fragment fragment = new Fragment();
            switch (pPosition) {
                case 0:
                    fragment = IntroPage00Fragment.newInstance(mContext);
                    break;
                case 1:
                    fragment = IntroPage01Fragment.newInstance(mContext);
                    break;
                case 2:
                    fragment = IntroPage02Fragment.newInstance(mContext);
                    break;
                case 3:
                    fragment = IntroPage03Fragment.newInstance(mContext);
                    break;
                case 4:
                    fragment = IntroPage04Fragment.newInstance(mContext);
                    break;
                default:
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 5;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setForcedUserLocale(this);
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        mTracker = analytics.newTracker(Constants.GA_TRACKER_ID);
        // The key must match the one written in onSaveInstanceState; a missing key and a saved 0
        // both lead to page 0.
        if (savedInstanceState != null && savedInstanceState.getInt("mCurrentPage") > 0) {
            mCurrentPageView = savedInstanceState.getInt("mCurrentPage");
        } else {
            mCurrentPageView = 0;
        }
        this.setContentView(R.layout.intro);
        setUpView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read from the pager rather than from mCurrentPageView, because only the pager knows
        // which page the user has swiped to.
        outState.putInt("mCurrentPage", mViewPager.getCurrentItem());
    }

    private void setUpView() {
        mSkipButton = (Button) findViewById(R.id.intro_skip);
        mNextButton = (Button) findViewById(R.id.intro_next);
        mScrollIndicator = (ScrollIndicator) findViewById(R.id.scrollindicator);

        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mAdapter = new ViewPagerAdapter(getApplicationContext(), getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(mCurrentPageView);
        // The listener is only added below, so this first page is not reported through
        // onPageSelected and the indicator is set here directly.
        mScrollIndicator.setActiveDot(mCurrentPageView);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int pState) {
            }

            @Override
            public void onPageScrolled(int pPosition, float pPositionOffset, int pPositionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int pPage) {
                mScrollIndicator.setActiveDot(pPage);
                // Page 4 is the last one: skip is hidden and next becomes a "done" label; the
                // other pages get the arrow at a larger size.
                if (pPage >= 4) {
                    mSkipButton.setVisibility(View.INVISIBLE);
                    mNextButton.setTextSize(20);
                    mNextButton.setText(R.string.capital_done);
                } else {
                    mSkipButton.setVisibility(View.VISIBLE);
                    mNextButton.setText("  〉");

                    mNextButton.setTextSize(24);
                }
            }
        });

        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                // The event category carries the user's locale, so skips are counted per locale,
                // e.g. "intro_slides-" followed by the lower-case locale.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("intro_slides-" + Utils.getCurrentUserLocaleLowerCase(IntroScreenActivity.this))
                        .setAction("skip")
                        .setLabel("clicked")
                        .build());
                doSkip();
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View pView) {
                // On page 3, 3 + 1 < 5 so the pager moves to page 4; on page 4, 5 < 5 fails and
                // the intro ends the same way as skip.
                if (mViewPager.getCurrentItem() + 1 < mAdapter.getCount()) {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                } else {
                    doSkip();
                }
            }
        });
    }

    private void doSkip() {
        final SharedPreferences trainingAppPreferences = getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = trainingAppPreferences.edit();
        editor.putBoolean("introshown", true);
        // commit writes synchronously, so the flag is stored before the main activity starts and
        // this one finishes.
        editor.commit();

        final Intent i = new Intent();
        i.setClass(IntroScreenActivity.this, MainDrawerActivity.class);
        // NEW_TASK with CLEAR_TASK clears the existing task, so back from the main screen does not
        // return to the intro.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }
}
