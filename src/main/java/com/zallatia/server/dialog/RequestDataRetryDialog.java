package com.zallatia.server.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.google.android.apps.trainup.R;
import com.zallatia.server.HttpUtil;
import com.zallatia.server.RequestData;
import com.zallatia.trainingApp.Constants;
import com.zallatia.trainingApp.MainDrawerActivity;
import com.zallatia.utils.CachedFileFetcher;
import com.zallatia.utils.Utils;

/**
 * Used by RetryDialog to show a dialog for RequestData objects
 * (the dialog for HttpAsyncTask callers is in RetryCallerDialog)
 */
public class RequestDataRetryDialog {


    /**
     * Entry point. It returns without any dialog when there is no activity or another RetryDialog
     * is already showing. The two-argument overload skips both checks.
     */
    public static void showNetworkErrorDialog(final RequestData reqData) {
        if (reqData.activity == null) {
            Log.e("UNEXPECTED", "NO ACTIVITY - for showNetworkErrorDialog(), cant show RetryDialog");
            return;
        } else if (RetryDialog.isAlreadyShowing(reqData.activity)) {
            return;
        }
        String customMessage = null;
        showNetworkErrorDialog(reqData, customMessage);
    }

    /**
     * The most generic form of the show-network-error dialog
     *      ..allows specifying a custom message
     *
     * Cannot be called directly...must call showNetworkErrorDialog()... so that the app can check if another RetryDialog dialog is already showing
     */
    protected static void showNetworkErrorDialog(final RequestData reqData, String customMessage) {
        // The spinner and any download thread are stopped before the dialog is built, so nothing
        // keeps loading behind it.
        reqData.dismissSpinner();
        Log.d("showNetworkErrorDialog", reqData.toString());
        if (reqData.isFileFetcher()) {
            reqData.getCachedFileFetcher().stopDownloadThread();
        }

        // Only the first recorded exception picks the text, image and button label of the dialog.
        final Exception exception = reqData.getFirstException();
        final AlertDialog.Builder alertDialogBuilder = RetryDialog.getErrDialogBuilder(reqData.activity, exception, customMessage);
        if (reqData.isShowRetryDialogCancelled()) {
            return;
        }
        // If the activity is finishing, a toast is shown instead and the request is left with its
        // errors.
        if (!RetryDialog.isValidDialogCall(reqData.activity)) { //verify the callers activity is still alive
            return;
        }
        // Listeners are attached after show(). setDialogListeners looks up tryAgainBtn through the
        // dialog, and the dialog finds it only once show() has installed the content view.
        reqData.activity.runOnUiThread(new Runnable() {     // show the Dialog on the UI thread
            public void run() {
                reqData.onShow();
                final AlertDialog alertDialog = RetryDialog.show(alertDialogBuilder);
                doKeepDialog(alertDialog);
                RetryDialog.RetryMgr.setDialogListeners(alertDialog, reqData);
            }
        });
    }

    // sizes the dialog window to wrap its content
    private static void doKeepDialog(AlertDialog alertDialog) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(alertDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        alertDialog.getWindow().setAttributes(lp);
    }



    /** Retry logic for a RequestData (usually making an HTTP call) */
    protected static void runRetryLogic(RequestData reqData) {
        // do onRetry first
        reqData.onRetry();
        // Nothing is resent when onRetry reports the retry as done. A handled file fetcher retry
        // also replaces resending.
        boolean isRetryDone = reqData.isRetryDone();
        if (!isRetryDone) {
            boolean isFileFetcherRetry = runFileFetcherRetry(reqData);
            if (!isFileFetcherRetry) {
                RequestData retryReqData = getRetryReqData(reqData);
                HttpUtil.send(retryReqData);
            }
        }
    }

    /** Special case for a file fetcher retry:
     *      in MainDrawerActivity, goes BACK (if isBackOnError) or reshows the section instead of resending the request
     */
    private static boolean runFileFetcherRetry(RequestData reqData) {
        // Returns true only when the fetcher's parent is a MainDrawerActivity. In every other case
        // the caller resends the request.
        boolean isActionTaken = false;
        CachedFileFetcher cff = reqData.getCachedFileFetcher();
        if (cff == null) {
            return isActionTaken;
        }
        Activity parentActivity = cff.getParentActivity();
        if (parentActivity instanceof MainDrawerActivity) {
            if (reqData.isBackOnError) {
                parentActivity.onBackPressed();
            } else {
                ((MainDrawerActivity)parentActivity).reshowSection();
            }
            isActionTaken = true;
        }
        return isActionTaken;
    }

    // the goal of this is to make a clean Request
    private static RequestData getRetryReqData(RequestData reqData) {
        // Use the original request if there is one
        // For e.g., if the 2nd tryagain fails, use the first to build the Request now, rather than using the second.
        RequestData retryReqData = reqData;
        // A retry always restarts from the first request, so failed retries never nest. The same
        // instance is returned with its errors cleared, not a copy.
        if (reqData.firstReqData != null) {
            retryReqData = reqData.firstReqData;
        }
        // remove the errors from the requestData
        retryReqData.clearErrors();
        return retryReqData;
    }

    private static void doCancel(final RequestData reqData) {
        reqData.onCancel();
    }


    private static boolean isBackOnError(RequestData reqData) {
        return reqData.isBackOnError;
    }

    /** Cancel handling for a file fetcher request while its loading progress bar is present
     * @see com.zallatia.server.dialog.RequestDataRetryDialog#runFileFetcherRetry(com.zallatia.server.RequestData)
     *
     * */
    protected static boolean runFileFetcherCancel(RequestData reqData) {
        boolean isActionTaken = false;
        CachedFileFetcher cff = reqData.getCachedFileFetcher();
        if (cff == null) {
            return isActionTaken;
        }
        ContentLoadingProgressBar loadingProgressBar = cff.getLoadingProgressBar();
        // Any one of shown, enabled, attached or activated counts as visible. A bar that is merely
        // attached still triggers the cancel actions.
        boolean isProgressVisible = (loadingProgressBar != null)
                && (loadingProgressBar.isShown() || loadingProgressBar.isEnabled() || loadingProgressBar.isAttachedToWindow() || loadingProgressBar.isActivated());
        Activity cffParentActivity = cff.getParentActivity();
        if (cffParentActivity instanceof MainDrawerActivity) {
            if (isProgressVisible) {
                ((MainDrawerActivity)cffParentActivity).showSection(Constants.FRAGMENTID_HOME);
                isActionTaken = true;
            }
        }
        // This is not exclusive with the branch above. In a MainDrawerActivity, section 1 is shown
        // and then the error back press also runs.
        if (isProgressVisible) {
            Utils.doErrorBackPressed(reqData);
            isActionTaken = true;
        }
        return isActionTaken;
    }


    /** Sets the common dialog listeners **/
    protected static void setDialogListeners(final AlertDialog alertDialog, final RequestData reqData) {
        // Dismiss, cancel and key events all clear the showing flag, so isAlreadyShowing does not
        // block the next dialog.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                RetryDialog.clearShowingFlag();
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                RetryDialog.clearShowingFlag();
                doCancel(reqData);
            }
        });
        // Only the back key, which cancels the dialog, clears the flag and the spinner.
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    RetryDialog.clearShowingFlag();
                    reqData.dismissSpinner();
                }
                return false; // the DIALOG itself will handle the event (cancelling the dialog)
            }
        });
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // RetryDialog.show already set the flag. Setting it again keeps it pointing at
                // this dialog once the dialog is visible.
                RetryDialog.setShowingFlag(alertDialog);
                reqData.dismissSpinner();
            }
        });

        // when user chooses to RETRY again, then the APPLICATION code will retry the server comm again.
        final Button tryAgainBtn = (Button) alertDialog.findViewById(R.id.tryAgainBtn);
        tryAgainBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog is closed first, which clears the showing flag, so a retry that fails
                // again can open a new dialog.
                RetryDialog.tryAgainButtonCloseDialog( alertDialog, reqData.activity);
                Exception exception = reqData.getFirstException();
                // Unexpected errors are not resent. For them the button was labelled
                // retryDialogGoBack.
                if (RetryDialog.RetryMgr.isUnexpectedError(exception)) {
                    // "Oops, something went wrong" - no retry
                    RetryDialog.clearShowingFlag();         // no retry-loop logic
                    doCancel(reqData);
                } else {
                    // Timeout and No-Network errors are retried

                    // ==========================
                    // Special case for a ProductDetail request: reshow the product details instead of resending
                    // ==========================
                    if (reqData.isFileFetcher()) {
                        // A product detail fetch is redone by reshowing its fragment without a new
                        // history entry, and runRetryLogic is skipped.
                        CachedFileFetcher.ProductDetailRequest pdrData  = reqData.getCachedFileFetcher().getProductDetailRequestData();
                        if (pdrData != null) {
                            boolean addToNavHistory = false;
                            MainDrawerActivity.reshowProductDetailsFragment(pdrData.productApiUrl, pdrData.cardIndex, addToNavHistory);
                            return;
                        }
                    }
                    // ==========================

                    runRetryLogic(reqData);
                }
            }
        });

    }


}
