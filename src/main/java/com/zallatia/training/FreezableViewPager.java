/*
 * A ViewPager whose swiping can be switched off with setFrozen. While frozen, both touch methods
 * return false, so the pager neither changes pages nor takes touches from its children.
 */
package com.zallatia.training;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FreezableViewPager extends ViewPager
{
    private boolean mIsFrozen = false;

    public FreezableViewPager(Context context) {
        super(context);
    }

    public FreezableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void setFrozen(boolean isFrozen) {
        mIsFrozen = isFrozen;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Short-circuit evaluation means the base handler is not called at all while frozen.
        return !mIsFrozen && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return   !mIsFrozen && super.onInterceptTouchEvent(event);
    }
}
