/*
 * Loops a loading animation over this layout's children. Only one child is visible at a time: it
 * grows from nothing to 1.2 times its size over 2000 ms, decelerating, then shrinks back to
 * nothing over 3000 ms, accelerating. The next child then takes over, wrapping back to the first.
 * The list of children is taken once, after construction, from a posted runnable; each cycle is
 * chained from the previous animation's end callback.
 */
package com.zallatia.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class LoadingAnimationView extends RelativeLayout {
    private ArrayList<View> mViews;
    private int mCurrentViewIndex;

    public LoadingAnimationView(Context context) {
        super(context);
        init();
    }

    public LoadingAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadingAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public LoadingAnimationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }


    private void init(){
        // The runnable runs after construction, by which time children inflated from XML have been
        // added. Children added after it runs are never animated.
        post(new Runnable() {
            @Override
            public void run() {
                mViews = new ArrayList<>();

                for (int i = 0; i < getChildCount(); i ++) {
                    mViews.add(getChildAt(i));
                }

                mCurrentViewIndex = 0;
                runAnimation();
            }
        });
    }

    // Scales the current child up then down, then moves on to the next child
    private void runAnimation(){
        try {
            // All children are hidden first; the current one becomes visible only when its
            // scale-up starts.
            for (int i = 0; i < mViews.size(); i++)
                mViews.get(i).setVisibility(INVISIBLE);

            // With 3 children the index runs 0, 1, 2, then 3 wraps to 0. With no children, get(0)
            // throws, the exception is caught below, and no animation starts.
            if (mCurrentViewIndex >= mViews.size())
                mCurrentViewIndex = 0;

            final View currentView = mViews.get(mCurrentViewIndex);

            // Pivots at 0.5 relative to the view itself, so the child scales around its own
            // center.
            ScaleAnimation scaleUpAnim = new ScaleAnimation(0f, 1.2f, 0f, 1.2f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f );
            scaleUpAnim.setDuration(2000);
            scaleUpAnim.setInterpolator(new DecelerateInterpolator());

            final ScaleAnimation scaleDownAnim = new ScaleAnimation(1.2f, 0f, 1.2f, 0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f );
            scaleDownAnim.setDuration(3000);
            scaleDownAnim.setInterpolator(new AccelerateInterpolator());

            scaleUpAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    currentView.setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The scale-down is chained from the end of the scale-up, so the two phases
                    // run back to back on the same child.
                    currentView.startAnimation(scaleDownAnim);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            scaleDownAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Each cycle starts the next one from this callback, so the loop continues
                    // with no end condition.
                    runAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            currentView.startAnimation(scaleUpAnim);
            // The index is advanced after the animation is started, so the next cycle picks the
            // following child.
            mCurrentViewIndex++;
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
