package com.zallatia.productdetails;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.apps.trainup.R;

/**
 * Flips between a front child and a back child by rotating them around the Y axis, swapping which
 * one is visible at the midpoint.
 */
public class FlipView extends RelativeLayout {

    private boolean mFlipped = false;

    private View mFrontView;
    private View mBackView;

    private ValueAnimator mFlipAnimator;


    public FlipView(Context context) {
        super(context);
        init();
    }

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The front and back children must have these ids.
        mFrontView = findViewById(R.id.flip_frontview);
        mBackView = findViewById(R.id.flip_backview);

        mFlipped = false;
        mFrontView.setVisibility(View.VISIBLE);
        mBackView.setVisibility(View.GONE);

        mFlipAnimator = ValueAnimator.ofFloat(0f, 1f);
        mFlipAnimator.addUpdateListener(new FlipListener());
    }


    /**
     * When already flipped, the animation runs back from 1 to 0, returning to the front.
     */
    public void doFlip() {
        if (mFlipped)
            mFlipAnimator.reverse();
        else
            mFlipAnimator.start();
    }

    private class FlipListener implements ValueAnimator.AnimatorUpdateListener {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float value = animation.getAnimatedFraction();

            // Scale shrinks towards the middle of the flip and grows back at the ends.
            float scaleValue1 = 0.625f + 1.5f * (value - 0.5f) * (value - 0.5f);

            // In the first half the front face turns from 0° to 90°. In the second half the back
            // face turns from -90° to 0°.
            if (value <= 0.5f) {
                // transformations for front view
                mFrontView.setRotationY(180 * value);

                mFrontView.setScaleX(scaleValue1);
                mFrontView.setScaleY(scaleValue1);

                // The faces swap only here, at the edge-on midpoint, so the swap cannot be seen.
                // The flag check stops the visibility being set again on every frame.
                if (mFlipped)
                    setStateFlipped(false);

            } else {

                // transformations for back view
                mBackView.setRotationY(-180 * (1f - value));

                mBackView.setScaleX(scaleValue1);
                mBackView.setScaleY(scaleValue1);

                if (!mFlipped)
                    setStateFlipped(true);
            }
        }

        /**
         * Outside init, this is the only place mFlipped changes, and visibility always changes
         * with it.
         */
        private void setStateFlipped(boolean flipped) {
            mFlipped = flipped;

            mFrontView.setVisibility(flipped ? GONE : VISIBLE);
            mBackView.setVisibility(flipped ? VISIBLE : GONE);
        }
    }
}
