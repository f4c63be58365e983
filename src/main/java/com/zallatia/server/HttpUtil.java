/*
 * Static HTTP helpers shared by the request classes: reading the stored token, checking
 * connectivity, opening HTTPS connections with 30-second connect and read timeouts, rejecting
 * non-2xx statuses and reading reply text. send and sendWithoutAsync both give a RequestData to a
 * new HttpAsyncTaskRunner, which answers through Caller.successHandler.
 */
package com.zallatia.server;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class HttpUtil {
	public static final int TIMEOUT_MILLISECONDS = 30000;
	public static final String POST = "POST";
	public static final String GET = "GET";
	
	public static final String EXCEPTION__NO_NETWORK = "NO_NETWORK"; // Used by client to ignore use case.
	public static final String EXCEPTION__GETTING_TOKEN = "IOException Getting Token"; // Used by client to ignore use case.
	public static final String EXCEPTION__NON_200_RESPONSE = "Did not get 200-299 Success. ";
	public static final String EXCEPTION__INVALID_RESPONSE_DATA = "EXCEPTION__INVALID_RESPOSNSE";
	

	// Ignore given exceptions (Don't Exit and don't show network error dialog)
	public static final String IGNORE_USE_CASES[] = new String[] {HttpUtil.EXCEPTION__GETTING_TOKEN, HttpUtil.EXCEPTION__NO_NETWORK};

	/**
	 * successHandler is called by HttpAsyncTaskRunner.onPostExecute only when the request recorded
	 * no exceptions.
	 */
	public interface Caller {
		void successHandler(RequestData reqData);
	}
	
	public interface Caller2 extends Caller {
	}
	
	public static String getAuthToken(Activity activity) {
		// Returns null when no pref_token is stored; ErrorRetryActivity's cancel path clears this
		// same preferences file.
		SharedPreferences prefs = activity.getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE);
		String authToken = prefs.getString("pref_token", null);
		return authToken;
	}

	public static boolean isIgnoreFailedTokenUseCase(String authToken) {
		boolean result = false;
		for( String curCase : IGNORE_USE_CASES ) {
			// A null authToken matches no case.
			if( curCase.equals(authToken) ) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	public static boolean isNetworkAvailable(Context context) {
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // A network still connecting counts as available; with no active network
	    // getActiveNetworkInfo returns null and the result is false.
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
	public static void verifyIsNetworkAvailable(Activity activity) throws IOException {
		boolean isNetworkAvailable = isNetworkAvailable(activity);
		if(!isNetworkAvailable) {
			throw new IOException("Network is NOT Available");
		}
	}
	
	public static void send(RequestData reqData) {
		HttpAsyncTaskRunner htr = new HttpAsyncTaskRunner(reqData);
		// execute runs doInBackground on a worker thread and onPostExecute on the UI thread; an
		// AsyncTask runs only once, hence a new runner each time.
		htr.execute();
	}
	
	public static void sendWithoutAsync(final RequestData reqData) {
		reqData.isSendWithoutAsync = true;
		final HttpAsyncTaskRunner htr = new HttpAsyncTaskRunner(reqData);
		// The calling thread blocks for the whole request, up to the timeouts; onPostExecute then
		// runs on a new thread, not the UI thread.
		htr.runSendRequest();
		Thread t = new Thread(new Runnable() {
			public void run() {
				htr.onPostExecute(null);
			}
		});
		t.start();
	}
	
	public static HttpsURLConnection getTimeoutHttpsConnection(RequestData reqData) throws IOException {
		String reqUrl = reqData.reqUrl;
		Activity activity = reqData.activity;
		return getTimeoutHttpsConnection(reqUrl, activity);
	}
		
	public static HttpsURLConnection getTimeoutHttpsConnection(String reqUrl, Activity activity) throws IOException {
		if(DevOnly.isDevOnlyOn()) {
			int fakeErrCode = 0; // set to 2 to fake a timeout
			DevOnly.fakeNetworkError(fakeErrCode);
			if(fakeErrCode == 2) {
				reqUrl = "https://www.google.com:81";
			}
		}
		
		// Checking first makes an offline request fail at once with an IOException, which the
		// runner records like any other network error.
		verifyIsNetworkAvailable(activity);
		
		URL url = new URL(reqUrl);
		HttpsURLConnection httpsURLConnection = (HttpsURLConnection)url.openConnection();
		httpsURLConnection.setConnectTimeout(TIMEOUT_MILLISECONDS);
		httpsURLConnection.setReadTimeout(TIMEOUT_MILLISECONDS);
		return httpsURLConnection;
	}	
	
	public static void validateResponseIs200to299(int responseCode) throws IOException {
		// For example 204 passes, while 301 or 500 throws an IOException whose message begins with
		// EXCEPTION__NON_200_RESPONSE and ends with the code.
		if(responseCode < 200 || responseCode > 299) {
			String msg = EXCEPTION__NON_200_RESPONSE;
			msg += " responseCode = " + responseCode;
			throw new IOException(msg);
		}
	}

	public static void sendOutputStream(JSONObject updateJson, HttpsURLConnection urlConnection) throws IOException {
		OutputStream os = urlConnection.getOutputStream();
		os.write(updateJson.toString().getBytes());
		os.flush();
		os.close();
	}
	
	public static void setPostProperties(HttpsURLConnection urlConnection, String authToken) throws IOException {
		// set authorization and method
		if(authToken != null) {
			String authPropertyValue = "Bearer " + authToken;
			urlConnection.setRequestProperty("Authorization", authPropertyValue);
		}
		urlConnection.setRequestMethod(POST);
		urlConnection.setDoOutput(true);
		urlConnection.setRequestProperty("Content-Type", "application/json");
	}


	public static String getReplyContent(HttpsURLConnection urlConnection) throws IOException {
		BufferedReader in = new BufferedReader(
				new InputStreamReader(
						urlConnection.getInputStream(), "UTF-8"));

		StringBuffer sb = new StringBuffer();
		try {
			String line;
			// Lines are joined without separators, so a reply of a, newline, b becomes ab.
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
		} finally {
			in.close();
		}
		String replyContent = sb.toString();
		return replyContent;
	}

}
