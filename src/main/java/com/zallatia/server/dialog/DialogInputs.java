/*
 * Holds what a simple alert dialog needs: the activity, title, message and button labels. The int
 * constructors resolve string resource ids through the activity, then delegate to the String
 * constructor.
 */
package com.zallatia.server.dialog;

import android.app.Activity;

public class DialogInputs {
    public Activity activity;
    public String title;
    public String message;
    public String btn_OkText;
    public String btn_CancelText;

    /**
     * Leaves btn_CancelText null, so DialogUtil.getAlertDialogBuilder adds no negative button and
     * the OK button then cancels the dialog itself.
     */
    public DialogInputs(Activity activity, int titleId, int messageId, int btn_OkId) {
        this(activity,
                activity.getString(titleId),
                activity.getString(messageId),
                activity.getString(btn_OkId),
                null
        );
    }
    public DialogInputs(Activity activity, int titleId, int messageId, int btn_OkId, int btn_CancelId) {
        this(activity,
                activity.getString(titleId),
                activity.getString(messageId),
                activity.getString(btn_OkId),
                activity.getString(btn_CancelId)
        );
    }
    /**
     * Stores values as given; a null btn_OkText means no positive button is added.
     */
    public DialogInputs(Activity activity, String title, String message, String btn_OkText, String btn_CancelText) {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.btn_OkText = btn_OkText;
        this.btn_CancelText = btn_CancelText;
    }
}
