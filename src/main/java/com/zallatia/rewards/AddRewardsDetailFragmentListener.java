/*
 * Callback through which a built RewardsDetailFragment is handed to whoever hosts it.
 */
package com.zallatia.rewards;

public interface AddRewardsDetailFragmentListener {
    void onAddRewardsDetailFragment(RewardsDetailFragment rewardsDetailFragment);
}
