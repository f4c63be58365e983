/*
 * Abstract AsyncTask base that records one request outcome: a success flag the subclass sets and
 * clears, and the latest exception passed to handleException, which hasException tests for null.
 * The retry-dialog cancel hook is left empty.
 */
package com.zallatia.server;

import android.os.AsyncTask;

import com.zallatia.server.dialog.RetryDialog;

public abstract class HttpAsyncTask extends AsyncTask implements RetryDialog.Retry {

	private Exception exception;
	private boolean isRequestSuccessful = false;
	
	public boolean isRequestSuccessful() {
		return isRequestSuccessful;
	}

	public void setAsSuccessful() {
		isRequestSuccessful = true;
	}
	
	public void resetSuccessFlag() {
		isRequestSuccessful = false;
	}
	
	public Exception getException() {
		return exception;
	}
	
	public void setException(Exception ex) {
		this.exception = ex;
	}
	
	public boolean hasException() {
		return getException() != null;
	}
	
	public void handleException(Exception ex) {
		setException(ex);
		ex.printStackTrace();
	}
	
	@Override
	public void onCancel() {
	}	
}
