package com.zallatia.server.dialog;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Window;
import android.view.WindowManager;

public class DialogUtil {

    public static AlertDialog.Builder getAlertDialogBuilder(final DialogInputs inputs) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(inputs.activity);

        // set title
        alertDialogBuilder.setTitle(inputs.title);

        // set dialog message
        alertDialogBuilder.setMessage(inputs.message);

        // when person chooses to cancel
        if (inputs.btn_CancelText != null) {
            alertDialogBuilder.setNegativeButton(inputs.btn_CancelText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }

        // Normal case (when the dialog has an ok button)
        if (inputs.btn_OkText != null) {
            alertDialogBuilder.setPositiveButton(inputs.btn_OkText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // In an ok-only dialog, the ok button cancels, so a cancel listener fires.
                    // With both buttons, pressing ok only closes the dialog.
                    if (inputs.btn_CancelText == null) {
                        dialog.cancel();
                    }
                }
            });
        }
        // set the alert dialog as cancelable
        alertDialogBuilder.setCancelable(true);

        return alertDialogBuilder;
    }


    public static void showDialog(AlertDialog.Builder alertDialogBuilder) {
        AlertDialog currentDialog = null;
        currentDialog = alertDialogBuilder.create();
        // The window is read after create() and before show(), so the dim settings apply as soon
        // as the dialog appears.
        Window window = currentDialog.getWindow();
        // dimAmount has no effect unless FLAG_DIM_BEHIND is set.
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // dim the background behind the dialog
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = .8f; // dimAmount behind the dialog [range= 0f to 1f]
        window.setAttributes(lp);

        currentDialog.show();
    }



}
