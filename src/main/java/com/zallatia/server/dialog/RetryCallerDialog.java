package com.zallatia.server.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.google.android.apps.trainup.R;
import com.zallatia.server.HttpAsyncTask;

/**
 * Retry dialog for HttpAsyncTask callers. Only cancel and try-again listeners are set, so no
 * listener clears the showing flag. RetryDialog.isShowing clears it once the dialog is gone.
 */
public class RetryCallerDialog {

    public interface Retry {
        void retryLogic();
        void onCancel();
    }



    /** A System dialog that implements "Retry" Logic with an HttpAsyncTask
     * Handles the scenarios when the Network fails (or an unexpected error occurs) */
    protected static void show(final HttpAsyncTask retryCaller, Activity activity) {
        if (RetryDialog.isAlreadyShowing(activity)) {
            return;
        }

        // No custom message is used, so the text and image come from the task's exception.
        final String customMessage = null;
        final Exception exception = retryCaller.getException();
        if (!RetryDialog.isValidDialogCall(activity)) { //verify the callers activity is still alive
            return;
        }

        final Activity localActivity = activity;
        final AlertDialog.Builder alertDialogBuilder = RetryDialog.getErrDialogBuilder(localActivity, exception, customMessage);
        // The builder and view are made on the calling thread. Only create and show run on the UI
        // thread.
        activity.runOnUiThread(new Runnable() {     // show the Dialog on the UI thread
            public void run() {
                final AlertDialog alertDialog = RetryDialog.show(alertDialogBuilder);
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        doRetryCallerCancel(retryCaller, localActivity);
                    }
                });
                // when user chooses to RETRY again, then the APPLICATION code will retry the server comm again.
                final Button tryAgainBtn = (Button) alertDialog.findViewById(R.id.tryAgainBtn);
                // The button is looked up after show(), when the error view is installed in the
                // dialog.
                tryAgainBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        RetryDialog.tryAgainButtonCloseDialog( alertDialog, localActivity);
                        // Unexpected errors do not rerun the task; the task's onCancel runs
                        // instead.
                        if (!RetryDialog.RetryMgr.isTimeoutError(exception) && RetryDialog.RetryMgr.isUnexpectedError(exception)) {
                            // "Oops, something went wrong" - no retry
                            doRetryCallerCancel(retryCaller, localActivity);
                        } else {
                            // Timeout and No-Network errors are retried
                            runRetryLogic(retryCaller);
                        }
                    }
                });
            }
        });
    }

    /**
     * This takes RetryDialog.Retry while show() passes an HttpAsyncTask, so HttpAsyncTask must
     * implement that interface.
     */
    private static void runRetryLogic(RetryDialog.Retry retryCaller) {
        retryCaller.retryLogic();   // runs the Retry for an AsyncTaskCaller
    }

    private static void doRetryCallerCancel(final HttpAsyncTask retryCaller, Activity activity) {
        retryCaller.onCancel();
    }



}
