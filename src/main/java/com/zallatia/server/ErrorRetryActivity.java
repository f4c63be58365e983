/*
 * Shows a retry dialog over the splash layout for a network failure described by the launching
 * Intent. The KEY__RETRY_MSG extra picks the error type handed to RetryDialog, and KEY__RETRY_CODE
 * picks what the try-again button does. Both try-again with RETRY__LAUNCHER and cancelling end in
 * runLauncher; cancelling first wipes the preferences and cache.
 */
package com.zallatia.server;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.google.android.apps.trainup.R;
import com.zallatia.server.dialog.RetryDialog;
import com.zallatia.trainingApp.LauncherActivity;
import com.zallatia.utils.BaseActivity;
import com.zallatia.utils.Utils;

import java.net.SocketTimeoutException;

public class ErrorRetryActivity extends BaseActivity {
	
	public static final String KEY__RETRY_CODE = "KEY__RETRY_CODE";
	public static final int RETRY__LAUNCHER = 1;

	public static final String KEY__RETRY_MSG = "KEY__RETRY_MSG";
	public static final int MSG_NOT_CONNECTED = 1;
	public static final int MSG_TIMEOUT = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		runOnUiThread(new Runnable() {
			public void run() {
				showRetryDialog();
			}
		});
	}	

	/**
	 * With no extras, or when RetryDialog.isValidDialogCall refuses, no dialog appears and the
	 * activity stays on the splash layout.
	 */
	void showRetryDialog() {
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			// A missing key reads as 0, which matches neither code and takes the plain Exception
			// branch; the exception only carries the error type to getErrDialogBuilder and is
			// never thrown.
			int msgCode = extras.getInt(KEY__RETRY_MSG);
			Exception exception = null;
			if(msgCode == MSG_NOT_CONNECTED) {
				exception = new Exception();
			} else if(msgCode == MSG_TIMEOUT) {
				exception = new SocketTimeoutException();
			} else {
				exception = new Exception();
			}
			
			if( RetryDialog.isValidDialogCall(this) )	{
				String customMessage = null;
				AlertDialog.Builder alertDialogBuilder = RetryDialog.getErrDialogBuilder(this, exception, customMessage);
				
		        final AlertDialog alertDialog = RetryDialog.show(alertDialogBuilder);
		        
				Button tryAgainBtn = (Button)alertDialog.findViewById(R.id.tryAgainBtn);
		        tryAgainBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						RetryDialog.dismiss(alertDialog);
						runRetryLogic();
					}
				});
		        
		        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()	{
					@Override
					public void onCancel(DialogInterface dialog) {
						// Clearing TrainingAppPrefs also removes pref_token, which
						// HttpUtil.getAuthToken reads, and commit writes synchronously, so the
						// prefs are empty before the launcher starts.
						SharedPreferences prefs = getSharedPreferences("TrainingAppPrefs", MODE_PRIVATE);
						prefs.edit().clear().commit();
		                
		                Utils.deleteCache();
						dialog.dismiss();
						runLauncher();
					}
		        });
			} // end is a valid dialog		
		} // end if extras != null
	} // end showRetryDialog

	void runRetryLogic() {
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			// Only RETRY__LAUNCHER has an action; any other code, including an absent one read as
			// 0, leaves the splash layout up with the dialog already dismissed.
			int retryOption = extras.getInt(KEY__RETRY_CODE);
			if(retryOption == RETRY__LAUNCHER) {
				runLauncher();
			}
		} // end if extras != null
	} // end runRetryLogic
	
	void runLauncher() {
		Intent intent = new Intent();
		intent.setClass(this, LauncherActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);		
		
		startActivity(intent);
	    finish(); // Destroy self activity
	} // end runLauncher
}
