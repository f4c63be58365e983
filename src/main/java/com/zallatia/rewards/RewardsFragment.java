package com.zallatia.rewards;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.apps.trainup.R;
import com.zallatia.utils.BaseFragment;

/**
 * Rewards section (drawer section 5): the store and the owned rewards as two tabbed pages. Both
 * pages show their reward details through this host.
 */
public class RewardsFragment extends BaseFragment implements AddRewardsDetailFragmentListener {

    /**
     * Set before section 5 is shown to open the owned rewards page instead of the store. It is
     * cleared once a RewardsFragment has used it.
     */
    public static boolean shouldShowMyRewardFirst = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rewards, container, false);

        final ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.rewards_viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return RewardsStoreFragment.create(RewardsFragment.this);
                }
                return RewardsOwnedFragment.create(RewardsFragment.this);
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.rewards_tab_store : R.string.rewards_tab_owned);
            }
        });

        ((TabLayout) rootView.findViewById(R.id.rewards_tabs)).setupWithViewPager(viewPager);
        if (shouldShowMyRewardFirst) {
            // The owned page loads as it becomes visible, which needs its view, so it is selected
            // once the pager has made its pages.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(1);
                }
            });
            shouldShowMyRewardFirst = false;
        }

        return rootView;
    }

    /**
     * Adds the detail screen over android.R.id.content with a back-stack entry, so back returns to
     * the page that opened it.
     */
    @Override
    public void onAddRewardsDetailFragment(RewardsDetailFragment rewardsDetailFragment) {
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, rewardsDetailFragment)
                .addToBackStack(null).commit();
    }
}
