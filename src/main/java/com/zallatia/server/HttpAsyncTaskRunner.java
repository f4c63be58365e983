/*
 * Executes one HTTPS request described by a RequestData and reports back through it.
 * doInBackground calls runSendRequest, which opens the connection through HttpUtil, sets headers,
 * builds JSON from dataMap, sends GET or POST, requires a 2xx status, then saves a GET body to a
 * file and reads the reply text. Failures are never thrown out but appended to reqData.
 * onPostExecute then hands reqData to caller.successHandler, or dismisses the spinner and shows
 * RetryDialog or logs.
 */
package com.zallatia.server;

import android.os.AsyncTask;
import android.util.Log;

import com.zallatia.server.dialog.RetryDialog;
import com.zallatia.trainingApp.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpAsyncTaskRunner extends AsyncTask {
	public static final String POST = "POST";
	public static final String GET = "GET";
	
	public static final String EXCEPTION__NO_NETWORK = "NO_NETWORK"; // Used by client to ignore use case.
	public static final String EXCEPTION__GETTING_TOKEN = "IOException Getting Token"; // Used by client to ignore use case.
	
	private RequestData reqData;
	private HttpsURLConnection urlConnection;
	
	@Override
	protected void onPostExecute(Object result) {
		// hasError covers every exception in reqData, including ones left from an earlier attempt
		// unless clearErrors was called.
		if(reqData.hasError()) {
			handleError();
		} else {
			if(reqData.allowSpinnerToClose) {
				reqData.dismissSpinner();
			}
			
			reqData.caller.successHandler(reqData);
		}
	}

	private void handleError() {
		reqData.dismissSpinner();
		
		// With isRetryOn false the error is only logged and successHandler is not called, so the
		// caller gets no callback at all.
		if(reqData.isRetryOn) {
			RetryDialog.showNetworkErrorDialog(reqData);
		} else {
			String msg = "NOT CALLING RetryDialog.showNetworkErrorDialog";
			msg += " error ex: " + reqData.getFirstException();
			Log.e("IGNORE_REQ_ERROR", msg);
		}
	}
	
	@Override
	protected Object doInBackground(Object[] arg0) {
		runSendRequest();
		return null;
	}
	
	public HttpAsyncTaskRunner(RequestData reqData) {
		this.reqData = reqData;
	}	
	
	/**
	 * Properties must be set before connect or getOutputStream, since HttpURLConnection rejects
	 * them once connected; loadRequestJson runs for GET too, but only the POST path sends
	 * requestJson.
	 */
	private void runRequestSequence() throws Exception {
		urlConnection = HttpUtil.getTimeoutHttpsConnection(reqData);
		setRequestProperties();
		loadRequestJson();
		
		// Request properties get added automatically for all calls 
		// Request properties may be overwriten here for specific use cases
		if( reqData.reqMethod.equals(GET) ) {
			urlConnection.setDoOutput(false);
			urlConnection.connect();
		} else {
			runPostLogic();
		}
		
		// responseCode is stored before validation, so a failed request still reports it, for
		// example 404 alongside the IOException built from EXCEPTION__NON_200_RESPONSE; that throw
		// also skips the file and reply reads.
		reqData.responseCode = urlConnection.getResponseCode();
		HttpUtil.validateResponseIs200to299(reqData.responseCode);

		if( reqData.reqMethod.equals(GET) ) {
			processFileContent();
		}
		if(reqData.hasReply) {
			setReplyContent();
		}
	}

	public void runSendRequest() {
		try {
			runRequestSequence(); // sets http request properties, gets responseCode, and replyContent (if applicable)
		} catch (MalformedURLException e) {
			handleException(e);
		} catch (SocketTimeoutException e) {
			handleException(e);
		} catch (IOException e) {
			handleException(e);
		} catch (JSONException e) {
			handleException(e);
		} catch (Exception e) {
			handleException(e);
		}

		// urlConnection is still null when opening the connection failed, for example with no
		// network, so this catch also absorbs that NullPointerException.
		try {
			urlConnection.disconnect();
		} catch(Exception e) {
			// ignore
		}
		// On any error the fetcher's download thread is stopped and a partly saved file and its
		// lock are removed.
		if(reqData.hasError()) {
			reqData.stopDownloadThread();
			doFileGetCleanup();
		}
	}
	
	private void handleException(Exception ex) {
		reqData.addException(ex);
		ex.printStackTrace();
	}
	
	private void loadRequestJson() throws JSONException {
		// A null or empty map leaves requestJson as it was, and a POST whose requestJson is null
		// goes out with no body.
		if(reqData.dataMap != null && reqData.dataMap.size() != 0) {
			Map<String, Object> dataMap = reqData.dataMap;

			reqData.requestJson = new JSONObject();
			
			// Sets dataMap as JSON object
			Set<String> paramKeys = dataMap.keySet();
			for (String key : paramKeys) {
				Object value = dataMap.get(key);
				reqData.requestJson.put(key, value);
			}
		}
	}
	
	private void setRequestProperties() throws IOException {
		urlConnection.setRequestMethod(reqData.reqMethod);
		urlConnection.setRequestProperty("Content-Type", "application/json");

		// Add HEADER_VERSION_2 version header
		if(reqData.addVersion2Header) {
			String headerKey = Constants.HEADER_VERSION_2[0];
			String headerValue = Constants.HEADER_VERSION_2[1];
			urlConnection.setRequestProperty(headerKey, headerValue);
		}
		
		// Add HEADER_VERSION_3 version header
		if(reqData.addVersion3Header) {
			String headerKey = Constants.HEADER_VERSION_3[0];
			String headerValue = Constants.HEADER_VERSION_3[1];
			urlConnection.setRequestProperty(headerKey, headerValue);
		}
		
		// Let the cached file fetcher add its headers (if necessary)
		if( reqData.getCachedFileFetcher() != null) {
			reqData.getCachedFileFetcher().setRequestProperties(urlConnection);
		}
		
		// Add Authorization: Bearer xxx header (if necessary)
		if(reqData.getAuthToken() != null) {
			// Because setAuthToken turns a missing token into FLAG__EXPECTED_TOKEN_MISSING, this
			// sends Bearer TOKEN_MISSING when none is stored; being set last, it replaces any
			// Authorization the fetcher set.
			String authPropertyValue = "Bearer " + reqData.getAuthToken();
			urlConnection.setRequestProperty("Authorization", authPropertyValue);
		}
	}
	
	private void runPostLogic() throws IOException {
		urlConnection.setDoOutput(true);
		
		if( reqData.requestJson == null ) {
			urlConnection.connect();
		} else {
			OutputStream os = urlConnection.getOutputStream();
			// getBytes() uses the platform default charset, and getOutputStream opens the
			// connection itself, so this path needs no connect call.
			os.write(reqData.requestJson.toString().getBytes());
			os.flush();
			os.close();
		}
	}
	
	private void setReplyContent() throws IOException {
		reqData.replyContent = HttpUtil.getReplyContent(urlConnection);
	}
	
	private void processFileContent() throws IOException {
		if( reqData.getSaveFilename != null ) {
	        String filename = reqData.getSaveFilename; 
	        File file = reqData.getSaveFile;
			// The .lock file marks the download as incomplete and is removed only when the bytes
			// read match Content-Length.
			File dummyFile = new File(filename + ".lock");
			
	        new File(file.getParent()).mkdirs(); // Creates parent directories if necessary

	        dummyFile.createNewFile();
	        file.createNewFile();

	        final FileOutputStream fileOutput = new FileOutputStream(filename);
	        final InputStream inputStream = urlConnection.getInputStream();
	        // getContentLength returns -1 without that header, so such a download keeps its lock;
	        // 3000 bytes read against 5000 keep it too, while 5000 of 5000 remove it.
	        final int totalSize = urlConnection.getContentLength();    //total size
	        int downloadedSize=0;

	        byte[] buffer = new byte[1024];
	        int bufferLength = 0;

	        while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
	            fileOutput.write(buffer, 0, bufferLength);
	            downloadedSize +=bufferLength;
	        }

	        fileOutput.close();

	        // Only if the same size of Content-Length is downloaded, it is removed.
	        if( downloadedSize == totalSize) {
	        	dummyFile.delete();
	        }
		}
	}

	private void doFileGetCleanup() {
		// Only GET requests with a save filename write files, so other failures have nothing to
		// delete.
		boolean doRun = reqData.reqMethod.equals(GET) && reqData.getSaveFilename != null;
		if( doRun ) {
			String filename = reqData.getSaveFilename; 
	        File file = reqData.getSaveFile;

	        if( file.exists() ) {
	        	file.delete();
	        }
	        File dummyFile = new File(filename + ".lock");
	        
			if( dummyFile.exists() ) {
				dummyFile.delete();
			}
		}
	}

}
