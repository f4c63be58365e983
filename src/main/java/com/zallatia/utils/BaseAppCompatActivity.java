/*
 * Base activity that cancels registered GsonRequests when destroyed, reports a return to the
 * foreground through the static flag it shares with BaseActivity, and shows one error dialog per
 * Volley failure. On a network or timeout error the dialog offers to resend the same request; on
 * any other error it offers only to leave. Cancelling any of these dialogs finishes the activity.
 * Subclasses call handleDefaultErrors from their own error listeners.
 */
package com.zallatia.utils;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.apps.trainup.R;
import com.zallatia.server.dialog.RetryDialog;
import com.zallatia.server.volley.GsonRequest;

import java.util.ArrayList;

public class BaseAppCompatActivity extends AppCompatActivity {

    /**
     * Every request a subclass adds here has cancel() called on it in onDestroy; requests that are
     * never added are left running.
     */
    protected ArrayList<GsonRequest> requestToCancelOnDestroy = new ArrayList<>();
    /**
     * The one error dialog handleDefaultErrors keeps. A new dialog is built only when this is null
     * or not showing, so two errors in a row give one dialog. It is dismissed in onDestroy.
     */
    protected AlertDialog errorElertDialog;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (GsonRequest gsonRequest : requestToCancelOnDestroy){
            gsonRequest.cancel();
        }
        if (errorElertDialog != null) errorElertDialog.dismiss();
    }


    /** NEEDED FOR TRACKING USER APP ACCESS TO SERVER -> ONLY REQUIRED ON SUB ACTIVITY OF MAIN MENU
     * HERE WE DETERMINE WHETHER THE APP IS BACKGROUND/FOREGROUND
     * SO WE CAN TRACK APPACCESS WHEN COMES TO FOREGRUND FROM BACKGROUND */
    @Override
    protected void onResume() {
        super.onResume();

        // The flag lives in BaseActivity, so both base classes share one app-wide state. It is
        // read before the next line clears it; clearing it first would mean the access log is
        // never sent.
        BaseActivity.onResumeAppTracking(this); // FOR TRACKING USER APPACCESS ON SERVER
        BaseActivity.setAppInBackgroundFalse();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Marks the app as in the background, so the next onResume of either base class sends the
        // access log.
        BaseActivity.setAppInBackgroundTrue();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseActivity.setAppInBackgroundFalse();
    }

    /**
     * The dialog is chosen by error type. NoConnectionError gets the no-connection image and a
     * retry action. TimeoutError gets the timeout image and a retry action. Every other error gets
     * the 404 image and a go-back action that finishes the activity. Nothing happens while a
     * dialog is already showing.
     */
    protected void handleDefaultErrors(final GsonRequest retryGsonRequest, VolleyError error){
        if (errorElertDialog == null || !errorElertDialog.isShowing()){
            AlertDialog.Builder dialogBuilder;
            if ( error instanceof NoConnectionError){
                dialogBuilder = RetryDialog.buildRetryDialog(this,
                        R.drawable.error_no_connection, getString(R.string.network_error_try_again),
                        getString(R.string.network_error_oops), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (errorElertDialog !=null)
                                    errorElertDialog.dismiss();

                                // The retry reuses the original request object: it sets its three
                                // cache flags and resends it with this activity, so the subclass's
                                // listeners receive the result.
                                retryGsonRequest.setShouldCacheResponse(true)
                                        .setShouldGetCachedResponseFirst(false)
                                        .setShouldOnlyNotifyFromCache(true)
                                        .sendRequest(BaseAppCompatActivity.this);
                            }
                        });
            } else if (error instanceof TimeoutError){
                dialogBuilder = RetryDialog.buildRetryDialog(this,
                        R.drawable.error_timeout, getString(R.string.network_error_try_again),
                        getString(R.string.retryDialogOops), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (errorElertDialog !=null)
                                    errorElertDialog.dismiss();

                                retryGsonRequest.setShouldCacheResponse(true)
                                        .setShouldGetCachedResponseFirst(false)
                                        .setShouldOnlyNotifyFromCache(true)
                                        .sendRequest(BaseAppCompatActivity.this);
                            }
                        });
            } else {
                dialogBuilder = RetryDialog.buildRetryDialog(this,
                        R.drawable.error_404, getString(R.string.retryDialogGoBack),
                        getString(R.string.retryDialogSomethingWrong), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (errorElertDialog !=null)
                                    errorElertDialog.dismiss();

                                finish();
                            }
                        });
            }

            // Cancelling the dialog finishes the activity for all three error types, so even a
            // retry dialog that is cancelled instead of tapped closes the screen.
            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (errorElertDialog !=null)
                        errorElertDialog.dismiss();

                    finish();
                }
            });
            // The dialog is stored before show() so the click and cancel listeners can dismiss it
            // through the field.
            errorElertDialog = dialogBuilder.create();
            errorElertDialog.show();
        }
    }

}
