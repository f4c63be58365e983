package com.zallatia.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Background that fills with a colour through a circle growing from the centre. Each frame the
 * radius grows by the increase rate (pixels) until the view is covered; it then stays filled until
 * clear empties it.
 */
public class AnimatedBgView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mIncreaseRate = 10;
    private float mRadius;
    private boolean mShown;

    public AnimatedBgView(Context context) {
        super(context);
        init();
    }

    public AnimatedBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    // Views that never get setColor (the quiz answer backgrounds) mark the selection with a
    // translucent shade, so the text above stays readable.
    private void init() {
        mPaint.setColor(0x4D000000);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void setIncreaseRate(int increaseRate) {
        mIncreaseRate = increaseRate;
    }

    /**
     * Starts the fill again from an empty view.
     */
    public void runExpandAnimation() {
        mRadius = 0;
        mShown = true;
        invalidate();
    }

    public void clear() {
        mShown = false;
        mRadius = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mShown)
            return;

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float maxRadius = (float) Math.hypot(cx, cy);
        canvas.drawCircle(cx, cy, Math.min(mRadius, maxRadius), mPaint);
        if (mRadius < maxRadius) {
            mRadius += mIncreaseRate;
            postInvalidateOnAnimation();
        }
    }
}
