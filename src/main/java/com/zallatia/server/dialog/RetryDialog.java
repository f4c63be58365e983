package com.zallatia.server.dialog;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.trainup.R;
import com.zallatia.server.HttpAsyncTask;
import com.zallatia.server.RequestData;
import com.zallatia.utils.Utils;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * One static reference tracks the dialog on screen. Only one retry dialog shows at a time across
 * all activities.
 */
public class RetryDialog {
    static final String MSG__ALREADY_SHOWING = "Dialog isAlreadyShowing will return TRUE, so skipping call";
    private static boolean SHOWING_TRUE = true;
    private static boolean SHOWING_FALSE = false;

    // the RetryDialog currently showing, so that only 1 will show at a time
    private static AlertDialog currentlyShowingAlertDialog = null;

    /** Shows the "Retry" dialog for a RequestData */
    public static void showNetworkErrorDialog(RequestData reqData) {
        RequestDataRetryDialog.showNetworkErrorDialog(reqData);
    }



    /** Remembers the RetryDialog that is currently showing */
    public static void setShowingFlag(AlertDialog alertDialog) {
        currentlyShowingAlertDialog = alertDialog;
    }
    public static void clearShowingFlag() {
        currentlyShowingAlertDialog = null;
    }
    /**
     * A stale reference to a dialog that is no longer showing is cleared here. A dialog closed
     * without a listener therefore cannot block later ones.
     */
    public static boolean isShowing() {
        if (currentlyShowingAlertDialog != null && currentlyShowingAlertDialog.isShowing()) {
            return SHOWING_TRUE;
        } else {
            // not showing, just be safe and setShowingFlag to null
            clearShowingFlag();
            return SHOWING_FALSE;
        }
    }
    /**
     * The flag is set before show(). isShowing still reports false until the dialog is actually
     * visible.
     */
    public static AlertDialog show(AlertDialog.Builder alertDialogBuilder) {
        AlertDialog alertDialog = alertDialogBuilder.create();
        setShowingFlag(alertDialog);
        alertDialog.show();
        return alertDialog;
    }

    /**
     * The flag is cleared before dismissing. A dismiss listener that clears it again does no harm.
     */
    public static void dismiss(AlertDialog alertDialog) {
        clearShowingFlag();
        alertDialog.dismiss();
    }
    public static void cancel(AlertDialog alertDialog) {
        clearShowingFlag();
        alertDialog.cancel();
    }



    /**
     * The activity argument is not used. The check is global, not per activity.
     */
    public static boolean isAlreadyShowing(Activity activity) {
        if (isShowing()) { //ensures that only 1 RetryDialog is ever showing at a time
            String logMsg = MSG__ALREADY_SHOWING;
            Log.d("RetryDialog", logMsg);
            return true;
        }
        return false;
    }


    /** Validates:
     *   @param activity must send the activity that is calling this (for example "this") - since it is validated */
    public static void showRetryErrorDialog(final HttpAsyncTask retryCaller, final Activity activity) {
        RetryCallerDialog.show(retryCaller, activity);
    }

    /**
     * Verifies the activity calling a RetryDialog is not finishing
     * @return true if the calling activity is still alive, false if it is finishing (a toast is shown then)
     */
    public static boolean isValidDialogCall(Activity activity) {
        // Shows a toast on the finishing activity and returns false. Callers then return without
        // showing anything.
        if (activity.isFinishing()) {
            String detailMsg = "Can't show Retry Dialog because activity.isFinishing()";
            Log.e("Unexpected", detailMsg);
            Utils.toastLong(activity, detailMsg);
            return false; //can't start a Dialog bc the activity is finishing
        }
        return true;
    }


    /** CALL THIS in the class that uses RetryDialog (in its "Try Again Errror Button" */
    public static void tryAgainButtonCloseDialog(AlertDialog currentDialog, Activity activity) {
        // Close the existing Dialog
        dismiss(currentDialog);
    }


    /** gets the system AlertDialog.Builder object with an error image, message and button
     *
     * @param errorResource - e.g., R.drawable.error_timeout
     * @param buttonText - e.g. getActivity().getResources().getString(R.string.retryDialogTryAgain)
     * @param errorMessage - e.g., some custom message explaining what has gone wrong
     * @param onButtonClickListener - what action the button takes, e.g. launch a new fragment with that data
     */
    public static AlertDialog.Builder buildRetryDialog(Activity activity, int errorResource, String buttonText, String errorMessage, View.OnClickListener onButtonClickListener) {
        // Unlike getTryAgainView, this inspects no error kind. The text, image, label and click
        // listener all come from the arguments.
        final LayoutInflater inflater = LayoutInflater.from(activity);
        View errView = inflater.inflate(R.layout.network_error, null);

        //errText
        final TextView errorTextView = (TextView) errView.findViewById(R.id.errText);
        errorTextView.setText(errorMessage);

        //errImg
        final ImageView errImg = (ImageView) errView.findViewById(R.id.errImg);
        errImg.setImageResource(errorResource);

        //tryAgainBtn
        final Button tryAgainButton = (Button) errView.findViewById(R.id.tryAgainBtn);
        tryAgainButton.setText(buttonText);
        tryAgainButton.setOnClickListener(onButtonClickListener);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        // set builder view and properties
        alertDialogBuilder.setView(errView);
        alertDialogBuilder.setCancelable(true);

        return alertDialogBuilder;
    }


    public static AlertDialog.Builder getErrDialogBuilder(Activity activity, Exception exception, String customMessage) {
        boolean isCheckForUnexpectedOn = true;
        // By default, unexpected errors get their own text, image and Go Back label.
        return getErrDialogBuilder(activity, exception, customMessage, isCheckForUnexpectedOn);
    }

    public static AlertDialog.Builder getErrDialogBuilder(Activity activity, Exception exception, String customMessage, boolean isCheckForUnexpectedOn) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        // set builder view and properties
        View errView = getTryAgainView(activity, exception, customMessage, isCheckForUnexpectedOn);
        alertDialogBuilder.setView(errView);
        alertDialogBuilder.setCancelable(true);
        return alertDialogBuilder;
    }

    /** Inflates the error view, picking text/image/button label by the kind of error (custom message wins) */
    public static View getTryAgainView(Activity activity, Exception exception, String customMessage, boolean isCheckForUnexpectedOn) {
        final LayoutInflater inflater = LayoutInflater.from(activity);
        View errView = inflater.inflate(R.layout.network_error, null);
        final TextView errText = (TextView) errView.findViewById(R.id.errText);
        // Timeout is checked first. A SocketTimeoutException is also an IOException, but it gets
        // the timeout text and image. When neither check matches, the layout's defaults stay.
        if (RetryMgr.isTimeoutError(exception)) {
            errText.setText(R.string.retryDialogOops);
            final ImageView errImg = (ImageView) errView.findViewById(R.id.errImg);
            errImg.setImageResource(R.drawable.error_timeout);
        } else if (isCheckForUnexpectedOn && RetryMgr.isUnexpectedError(exception)) {
            errText.setText(R.string.retryDialogSomethingWrong);
            final ImageView errImg = (ImageView) errView.findViewById(R.id.errImg);
            final Button tryAgainButton = (Button) errView.findViewById(R.id.tryAgainBtn);
            tryAgainButton.setText(R.string.retryDialogGoBack);
            errImg.setImageResource(R.drawable.error_404);
        }
        // A custom message replaces only the text. The image and button label still follow the
        // error kind.
        if (customMessage != null) {
            errText.setText(customMessage);
        }
        return errView;
    }


    public static class RetryMgr {

        ///////////////////////////////////////////////////////////////////
        // "Unexpected Error" cases
        // When an IOException is generated, inspect the exception (certain text) to determine if its Network or "unexpected"
        ///////////////////////////////////////////////////////////////////
        public static boolean isUnexpectedError(Exception e) {
            // Only an IOException can be unexpected: one with a null message or either prefix. Any
            // other IOException counts as a network error. A null exception is neither.
            boolean isUnexpectedError = e instanceof IOException; //if not IOException, can't really say its "Unexpected Error"
            if (isUnexpectedError) {
                String message = e.getMessage();
                if ((message == null) || message.startsWith("Did not get 200-299 Success. ") || message.startsWith("EXCEPTION__INVALID_RESPOSNSE")) {
                    return true;
                } else {
                    //any other IOException counts as a network error
                    isUnexpectedError = false;
                }
            }
            return isUnexpectedError;
        }

        ///////////////////////////////////////////////////////////////////
        // "Network Error" cases
        ///////////////////////////////////////////////////////////////////
        public static boolean isNetworkError(Exception e) {
            boolean isNetworkError = false;
            // isNetworkError and isUnexpectedError never both return true for one exception.
            // Non-IOExceptions are neither.
            isNetworkError = e instanceof IOException;
            if (isNetworkError) {
                isNetworkError = !isUnexpectedError(e);     //for simplicity, if not "Unexpected Error", then its a Network Error
            }
            // Timeout exceptions are also IOExceptions
            return isNetworkError;
        }

        ///////////////////////////////////////////////////////////////////
        // "Timeout Error" cases
        ///////////////////////////////////////////////////////////////////
        public static boolean isTimeoutError(Exception e) {
            // This ignores the message. A timeout whose message has an unexpected prefix is both a
            // timeout and an unexpected error, and getTryAgainView shows it as a timeout.
            boolean isTimeoutError = e instanceof SocketTimeoutException;
            return isTimeoutError;
        }



        public static void setDialogListeners(final AlertDialog alertDialog, final RequestData reqData) {
            RequestDataRetryDialog.setDialogListeners(alertDialog, reqData);
        }


    }

    /**
     * Lets RetryDialog.Retry stand for RetryCallerDialog.Retry. runRetryLogic is declared with
     * this type.
     */
    public interface Retry extends RetryCallerDialog.Retry {
    }

}
