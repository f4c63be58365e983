package com.zallatia.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.WindowManager;

import com.mikepenz.materialdrawer.R;

/**
 * Progress Bar Dialog Supposedly to be used when no immediate information which
 * should be shown to user is available but some waiting period is required
 * Note that we pass in Activity reference not as Context object
 * For its design look at the responsibility of 2 design issues
 *  1. let user realize something is happening
 *  2. user should NOT be able to use any other functionality
 */
public class ProgressWaiter extends Dialog {

    private Activity mParent;

    public ProgressWaiter(Context context) {
        // Uses a fixed theme unless the constructor that takes a theme is used.
        super(context, R.style.MaterialDrawerTheme_Light_DarkToolbar_TranslucentStatus);
        init(context);
    }

    protected ProgressWaiter(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context);
    }

    public ProgressWaiter(Context context, int theme) {
        super(context, theme);
        init(context);
    }


    private void init(Context context){

        // context must be an Activity: the cast throws otherwise, and orientation locking needs
        // the Activity.
        mParent = (Activity)context;

        // Back and outside touches cannot close the dialog, so the caller must dismiss or hide it.
        setCancelable(false);

        WindowManager manager = (WindowManager) context.getSystemService(Activity.WINDOW_SERVICE);


        int width, height;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            Point outsize = new Point();
            // getRealSize includes the system bars, so the window covers the whole physical
            // display and blocks all input.
            manager.getDefaultDisplay().getRealSize(outsize);

            width = outsize.x;
            height = outsize.y;

        } else {
            // older API: resolve the screen size with getSize()
            Point point = new Point();
            manager.getDefaultDisplay().getSize(point);

            width = point.x;
            height = point.y;
        }

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        lp.width = width;
        lp.height = height;

        getWindow().setAttributes(lp);
        // The transparent background leaves only the progress_waiter layout visible over the
        // screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(com.google.android.apps.trainup.R.layout.progress_waiter);

        ContentLoadingProgressBar progressBar = (ContentLoadingProgressBar) findViewById(com.google.android.apps.trainup.R.id.loadingProgressBar);
        progressBar.show();

    }

    @Override
    public void show(){
        // Orientation is locked before showing so the activity is not rotated while the dialog
        // blocks input.
        Utils.lockOrientation(mParent);
        super.show();
    }

    @Override
    public void dismiss(){
        // dismiss and hide both unlock, so either one restores rotation.
        super.dismiss();
        Utils.unlockOrientation(mParent);
    }

    @Override
    public void hide(){
        super.hide();
        Utils.unlockOrientation(mParent);
    }


}
