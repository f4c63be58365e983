/*
 * LinearLayout holding five ScrollDot children that are looked up by id. setActiveDot selects one
 * dot and deselects the rest. Both the lookup and every selection change are posted to the view's
 * message queue, so they run after the children are inflated and in the order they were posted.
 */
package com.zallatia.productdetails;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.google.android.apps.trainup.R;

import java.util.ArrayList;

public class ScrollIndicator extends LinearLayout {

    /**
     * Null until the runnable posted by init has run. After that it holds exactly five dots, in id
     * order.
     */
    ArrayList<ScrollDot> mCircles;

    Paint mNotSelectedPaint;
    Paint mSelectedPaint;

    public ScrollIndicator(Context context) {
        super(context);
        init();
    }
    public ScrollIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public ScrollIndicator(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        init();
    }
    public ScrollIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // The constructor runs before the layout's children are added, so the findViewById calls
        // must be deferred. Each lookup assumes a ScrollDot with that id exists inside this
        // layout.
        post(new Runnable() {
            @Override
            public void run() {
                mCircles = new ArrayList<ScrollDot>();
                mCircles.add((ScrollDot) findViewById(R.id.scrollview_indicator00));
                mCircles.add((ScrollDot) findViewById(R.id.scrollview_indicator01));
                mCircles.add((ScrollDot) findViewById(R.id.scrollview_indicator02));
                mCircles.add((ScrollDot) findViewById(R.id.scrollview_indicator03));
                mCircles.add((ScrollDot) findViewById(R.id.scrollview_indicator04));

                // The first dot starts selected, which matches a pager that opens on page 0.
                mCircles.get(0).setIsSelected(true);
                invalidate();
            }
        });


    }

    /**
     * Posting queues this behind the runnable from init, so mCircles exists when the loop runs. An
     * index outside 0 to 4, such as 7, leaves every dot unselected.
     */
    public void setActiveDot(final int dotIndex){

        try{
            post(new Runnable() {
                @Override
                public void run() {
                    for(int i =0; i < mCircles.size(); i++){
                        mCircles.get(i).setIsSelected(i == dotIndex);
                    }
                }
            });

        }catch(NullPointerException e){
            e.printStackTrace();
        }
    }
}
