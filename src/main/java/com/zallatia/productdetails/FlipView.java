/*
 * A RelativeLayout whose children with ids flip_frontview and flip_backview are swapped by doFlip.
 * init shows the front, hides the back and wires a 0-to-1 animator to a FlipListener over both
 * views.
 */
package com.zallatia.productdetails;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.apps.trainup.R;

public class FlipView extends RelativeLayout {

    private FlipListener mFlipListener;

    private View mFrontView;
    private View mBackView;

    private ValueAnimator mFlipAnimator;


    public FlipView(Context context) {
        super(context);
        init();
    }

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** A view inflated from a layout has its children only once inflation has finished. */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    /**
     * Requires both child views to exist already; when the view is inflated from XML this runs
     * from onFinishInflate, after the children are added.
     */
    private void init() {
        mFrontView = findViewById(R.id.flip_frontview);
        mBackView = findViewById(R.id.flip_backview);

        mFrontView.setVisibility(View.VISIBLE);
        mBackView.setVisibility(View.GONE);

        mFlipAnimator = ValueAnimator.ofFloat(0f, 1f);
        mFlipListener = new FlipListener(mFrontView, mBackView);
        mFlipAnimator.addUpdateListener(mFlipListener);
    }


    /**
     * Plays backward when the listener reports the view as flipped and forward otherwise, so
     * repeated calls alternate between the two faces.
     */
    public void doFlip() {
        if (mFlipListener.isFlipped())
            mFlipAnimator.reverse();
        else
            mFlipAnimator.start();
    }
}
