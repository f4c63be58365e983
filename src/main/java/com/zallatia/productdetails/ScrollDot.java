/*
 * Draws one filled circle whose color depends on a selected flag, and ScrollIndicator uses it for
 * its page dots. The colors default to two grays, and a view tag can override them at
 * construction. setIsSelected flips the flag and schedules a redraw.
 */
package com.zallatia.productdetails;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ScrollDot extends View {
    Paint mSelectedPaint;
    Paint mNotSelectedPaint;
    boolean mIsSelected = false;

    public ScrollDot(Context context) {
        super(context);
        init();
    }

    public ScrollDot(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScrollDot(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ScrollDot(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Called by every constructor. A tag in the form "unselected/selected", such as
     * "#b3b3b3/#777777", replaces both default colors. A tag with no slash throws
     * ArrayIndexOutOfBoundsException, and a bad color string makes Color.parseColor throw
     * IllegalArgumentException.
     */
    private void init() {
        mSelectedPaint = new Paint();
        mSelectedPaint.setAntiAlias(true);
        mSelectedPaint.setColor(0xff777777);

        mNotSelectedPaint = new Paint();
        mNotSelectedPaint.setAntiAlias(true);
        mNotSelectedPaint.setColor(0xffb3b3b3);
        String tagString = (String)getTag();
        if(tagString != null && tagString.length()>0){
            String colors[] = tagString.split("/");
            int unselectedColor = Color.parseColor(colors[0]);
            int selectedColor = Color.parseColor(colors[1]);
            mSelectedPaint.setColor(selectedColor);
            mNotSelectedPaint.setColor(unselectedColor);
        }

    }

    @Override
    public void onDraw(Canvas c){
        super.onDraw(c);
        Paint p = mNotSelectedPaint;
        if(mIsSelected){
            p = mSelectedPaint;
        }
        // The radius is half the width, so the dot fills a square view exactly. A view wider than
        // it is tall gets the circle's top and bottom cut off.
        c.drawCircle(c.getWidth() / 2, c.getHeight() / 2, c.getWidth() / 2, p);
    }


    public void setIsSelected(boolean isSelected){
        mIsSelected = isSelected;
        // postInvalidate queues the redraw on the UI thread, so this can be called from any
        // thread.
        postInvalidate();
    }
}
