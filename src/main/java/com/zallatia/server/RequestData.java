/*
 * Mutable record of one server request, shared by the caller, HttpAsyncTaskRunner and the retry
 * dialog. It holds the inputs (method, URL, dataMap, header flags, save file), the outputs the
 * runner fills in (responseCode, replyContent and a growing list of exceptions), and an optional
 * spinner kept in a property map. The constructors resolve the owning Activity from the caller's
 * type and load the stored token, so the caller must be able to yield an Activity. The retry hooks
 * have default bodies a subclass can override.
 */
package com.zallatia.server;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.zallatia.trainingApp.MainDrawerActivity;
import com.zallatia.utils.CachedFileFetcher;
import com.zallatia.utils.ProgressWaiter;
import com.zallatia.utils.UncachedFileFetcher;
import com.zallatia.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RequestData {
	public static final String FLAG__EXPECTED_TOKEN_MISSING = "TOKEN_MISSING"; // Now we always replace missing token with this
	public static final String KEY__PROGRESS_WAITER = "progressWaiter";


	@Deprecated
	public int callerFragmentId = MainDrawerActivity.UNSET_FRAGMENT_ID;
	/**
	 * Shared by every instance built through the three-argument constructor, so anything put into
	 * it would reach all of those requests.
	 */
	public static final Map<String, Object> EMPTY_MAP = new HashMap<String, Object>();
	public static final int DEFAULT__RESPONSE_CODE = -97; // response code before any response is received
	
	// Used by HttpUtil
	public Activity activity;
	public HttpUtil.Caller caller;
	private String authToken;
	private CachedFileFetcher cachedFileFetcher; // a file fetcher will be assigned if applicable
	public RequestData firstReqData;
	
	// Used by HttpAsyncTaskRunner (Values are set and read from anywhere)
	public boolean allowSpinnerToClose = true;
	public boolean isBackOnError = false;
	public boolean isReloadNav = false;
	public boolean addVersion2Header = false;
	public boolean addVersion3Header = false;
	public boolean hasReply = false; // reply is expected

	public JSONObject requestJson;
	public Map<String, Object> dataMap;
	public int responseCode = DEFAULT__RESPONSE_CODE;
	/**
	 * Appended to by the runner and emptied only by clearErrors, so errors from one attempt
	 * persist into a retry that does not call it.
	 */
	private ArrayList<Exception> exceptions = new ArrayList<Exception>();
	public String reqMethod;
	public String reqUrl;
	public String replyContent;
	/**
	 * Holds the spinner under KEY__PROGRESS_WAITER alongside any other per-request values callers
	 * attach.
	 */
	private Map<String, Object> customMap = new HashMap<String, Object>();

	public boolean isSendWithoutAsync = false;
	public boolean isRetryOn = true;
	public String getSaveFilename;
	public File getSaveFile;
	public String userDisplayErrorMsg;
	public boolean isJSONRequest;

	public boolean isShowRetryDialogCancelled() {
		return false; // Default .. may be overridden by specific server request
	}

	public void onShow() {
		// Do nothing by Default .. may be overridden by specific server request
	}

	public void onCancel() {
		// Do nothing by Default .. may be overridden by specific server request
	}

	/**
	 * The runner dismisses the spinner on every error, so this shows it again when one was stored.
	 */
	public void onRetry() {
		// Show the spinner again if one was added
		if(hasSpinner()) {
			showSpinner();
		}
	}

	public boolean isRetryDone() {
		return false; // Default .. may be overridden by specific server request
	} 
	
	public interface Caller {
		Activity getActivity();
	}
	
	public boolean hasError() {
		return exceptions.size() > 0;
	}
	
	/**
	 * True for any IOException subclass: a timeout, a malformed URL, no network and a non-2xx
	 * status all count, while a JSONException or ClassCastException does not.
	 */
	public boolean hasNetworkError() {
		boolean result = false;
		for(Exception curEx : exceptions) {
			if(curEx instanceof IOException) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Only a SocketTimeoutException counts, so a timeout makes both this and hasNetworkError true.
	 */
	public boolean hasTimeoutError() {
		boolean result = false;
		for(Exception curEx : exceptions) {
			if(curEx instanceof SocketTimeoutException) {
				result = true;
				break;
			}
		}
		return result;
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String token) {
		// After any call authToken is non-null, so the runner always adds an Authorization header;
		// only clearAuthToken removes it.
		this.authToken = token == null ? RequestData.FLAG__EXPECTED_TOKEN_MISSING : token;
	}
	
	public void clearAuthToken() {
		this.authToken = null;
	}

	@Override
	public String toString() {
		return "RequestData{" +
				"reqMethod='" + reqMethod + '\'' +
				", reqUrl='" + reqUrl + '\'' +
				", authToken='" + authToken + '\'' +
				", requestJson=" + requestJson +
				", responseCode=" + responseCode +
				", isBackOnError=" + isBackOnError +
				", isReloadNav=" + isReloadNav +
				", hasReply=" + hasReply +
				", getSaveFile=" + getSaveFile +
				", getSaveFilename='" + getSaveFilename + '\'' +
				", userDisplayErrorMsg='" + userDisplayErrorMsg + '\'' +
				", exceptions=" + exceptions +
				'}';
	}

	/**
	 * Leaves out the URL, token and body that toString includes.
	 */
	public String toErrorString() {
		return "RequestData{" +
				"responseCode=" + responseCode +
				", exception=" + exceptions.toString() +
				'}';
	}


	/**
	 * caller must be assigned before getActivity, which reads it, and activity before the token
	 * lookup, which needs it; an Activity that cannot be resolved makes the constructor throw.
	 */
	public RequestData(HttpUtil.Caller caller, String reqMethod, String reqUrl, Map<String, Object> map, boolean hasReply, boolean addVersion2Header) {
		this.caller = caller;
		this.activity = getActivity();
		this.dataMap = map;
		this.hasReply = hasReply;
		this.reqMethod = reqMethod;
		this.reqUrl = reqUrl;
		this.addVersion2Header = addVersion2Header;
		String authToken = HttpUtil.getAuthToken(activity);
		setAuthToken(authToken);
		
		if(caller instanceof CachedFileFetcher) {
			setCachedFileFetcher((CachedFileFetcher)caller);
		}
	}
	
	/**
	 * Same as the constructor above except that no version 2 header is requested.
	 */
	public RequestData(HttpUtil.Caller caller, String reqMethod, String reqUrl, Map<String, Object> map, boolean hasReply) {
		this.caller = caller;
		this.activity = getActivity();
		this.dataMap = map;
		this.hasReply = hasReply;
		this.reqMethod = reqMethod;
		this.reqUrl = reqUrl;
		String authToken = HttpUtil.getAuthToken(activity);
		setAuthToken(authToken);
		
		if(caller instanceof CachedFileFetcher) {
			setCachedFileFetcher((CachedFileFetcher)caller);
		}
	}

	public RequestData(HttpUtil.Caller caller, String reqMethod, String reqUrl) {
		// Sends the shared EMPTY_MAP, which loadRequestJson treats as no body, and expects no
		// reply.
		this(caller, reqMethod, reqUrl, EMPTY_MAP);
	}

	public RequestData(HttpUtil.Caller caller, String reqMethod, String reqUrl, Map<String, Object> map) {
		this(caller, reqMethod, reqUrl, map, false);
	}
	
	public ArrayList<Exception> getExceptions() {
		return exceptions;
	}

	public Exception getFirstException() {
		// Returns null when nothing failed.
		return exceptions.size() == 0 ? null : exceptions.get(0);
	}

	public void clearErrors() {
		exceptions.clear();
		responseCode = DEFAULT__RESPONSE_CODE;
	}

	public void addException(Exception exception) {
		exceptions.add(exception);
	}

	public CachedFileFetcher getCachedFileFetcher() {
		return cachedFileFetcher;
	}

	public void setCachedFileFetcher(CachedFileFetcher cachedFileFetcher) {
		this.cachedFileFetcher = cachedFileFetcher;
	}
	
	public void stopDownloadThread() {
		// Requests without a cached file fetcher have no download thread, so this does nothing for
		// them.
		if(cachedFileFetcher != null) {
			cachedFileFetcher.stopDownloadThread();
		}
	}

	public boolean isFileFetcher() {
		return cachedFileFetcher != null;
	}
	
	public void showProgressWaiter() {
		// The spinner is created and stored inside the posted runnable, so when called off the UI
		// thread hasSpinner can still be false right after this returns.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				ProgressWaiter progressWaiter = new ProgressWaiter(activity);
				addSpinner(progressWaiter);
				progressWaiter.show();
			}
		});
	}

	public void addSpinner(ProgressWaiter progressWaiter) {
		addCustomProperty(KEY__PROGRESS_WAITER, progressWaiter);
	}

	public ProgressWaiter getProgressWaiterSpinner() {
		ProgressWaiter progressWaiter = (ProgressWaiter) getProperty(KEY__PROGRESS_WAITER);
		return progressWaiter;
	}

	public boolean hasSpinner() {
		ProgressWaiter progressWaiter = getProgressWaiterSpinner();
		return progressWaiter != null;
	}

	public void showSpinner() {
		final ProgressWaiter progressWaiter = getProgressWaiterSpinner();

		if(progressWaiter != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					progressWaiter.show();
				}
			});
		}
	}

	public void dismissSpinner() {
		ProgressWaiter progressWaiter = getProgressWaiterSpinner();

		if(progressWaiter != null) {
			// A missing or already hidden spinner is skipped, so a second call has no further
			// effect.
			if(progressWaiter.isShowing()) {
				progressWaiter.dismiss();
			}
		}
	}

	public Object getProperty(String key) {
		return customMap.get(key);
	}

	public void addCustomProperty(String key, Object property) {
		customMap.put(key, property);
	}

	private Activity getActivity() {
		Activity activity = null;
		// The first matching branch wins, except that an UncachedFileFetcher check below replaces
		// whatever was found.
		if(caller instanceof Activity) {
			activity = (Activity)caller;
		} else if(caller instanceof Fragment) {
			Fragment frag = (Fragment)caller;
			// Fragment.getActivity returns null while the fragment is detached, which ends in the
			// exception below.
			activity = frag.getActivity();
		} else if(caller instanceof ServerRequests.HttpUtilRequestWrapper) {
			ServerRequests.HttpUtilRequestWrapper wrapper = (ServerRequests.HttpUtilRequestWrapper) caller;
			activity = wrapper.getActivity();
		} else if(caller instanceof Caller) {
			activity = ((Caller)caller).getActivity();
		} else if(caller instanceof CachedFileFetcher) {
			activity = ((CachedFileFetcher)caller).getParentActivity();
		}
		
		if(caller instanceof UncachedFileFetcher) {
			activity = ((UncachedFileFetcher)caller).getParentActivity();
		}
		
		if(activity == null) {
			String errMsg = "BIG ERROR - UNEXPECTED CALLER :( .. shouldn't happen ";
			Utils.logUnexpected(errMsg);
			throw new RuntimeException(errMsg);
		}
		
		return activity;
	}

}
