package com.zallatia.productdetails;

import android.animation.ValueAnimator;
import android.view.View;

/**
 * Flips from a front view to a back view by rotating them around the Y axis as the animated
 * fraction runs from 0 to 1, swapping which one is visible at the midpoint. Running the animator
 * in reverse flips back to the front.
 */
public class FlipListener implements ValueAnimator.AnimatorUpdateListener {

    private final View mFrontView;
    private final View mBackView;

    private boolean mFlipped = false;

    public FlipListener(View frontView, View backView) {
        mFrontView = frontView;
        mBackView = backView;
    }

    public boolean isFlipped() {
        return mFlipped;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float value = animation.getAnimatedFraction();

        // Scale shrinks towards the middle of the flip and grows back at the ends.
        float scale = 0.625f + 1.5f * (value - 0.5f) * (value - 0.5f);

        // In the first half the front face turns from 0° to 90°. In the second half the back
        // face turns from -90° to 0°.
        if (value <= 0.5f) {
            // transformations for front view
            mFrontView.setRotationY(180 * value);

            mFrontView.setScaleX(scale);
            mFrontView.setScaleY(scale);

            // The faces swap only here, at the edge-on midpoint, so the swap cannot be seen.
            // The flag check stops the visibility being set again on every frame.
            if (mFlipped)
                setStateFlipped(false);

        } else {

            // transformations for back view
            mBackView.setRotationY(-180 * (1f - value));

            mBackView.setScaleX(scale);
            mBackView.setScaleY(scale);

            if (!mFlipped)
                setStateFlipped(true);
        }
    }

    /**
     * This is the only place mFlipped changes, and visibility always changes with it.
     */
    private void setStateFlipped(boolean flipped) {
        mFlipped = flipped;

        mFrontView.setVisibility(flipped ? View.GONE : View.VISIBLE);
        mBackView.setVisibility(flipped ? View.VISIBLE : View.GONE);
    }
}
