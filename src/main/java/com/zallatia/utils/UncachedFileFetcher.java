/*
 * Queues URL downloads and runs them one at a time on a background worker thread, handing each
 * resulting file to a listener. getFileInBg and getFile add a request under the object's lock and
 * start a worker if none is marked running. The worker takes requests in order, returns an
 * existing non-JSON cache file at once or builds a RequestData for HttpUtil.sendWithoutAsync, and
 * successHandler reports the saved file, or null, to the listener. The pending list, the
 * queued-URL list and the fetching flag are shared by callers and worker and are changed under the
 * same lock.
 */
package com.zallatia.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.util.Log;

import com.zallatia.server.HttpUtil;
import com.zallatia.server.RequestData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public class UncachedFileFetcher implements HttpUtil.Caller {

	private Context mParent;
	/**
	 * True while a worker thread is running; set when a request starts a worker and cleared by the
	 * worker under the lock as it exits.
	 */
	private boolean mFetchingFiles;
	private ArrayList<Request> mPendingRequests;
	private ArrayList<RequestProperty> mRequestProperties;
	/**
	 * Holds the URLs of requests still pending, so getFileInBg can skip duplicates; the worker
	 * removes a URL when it takes its request.
	 */
	private ArrayList<String> mQueuedUrls;
	private String mAuthToken;
	private ProductDetailRequest productDetailRequest;
	private Activity mActivityRef;
	private String mRootDir;
	private OnUncachedFileFetchedListener mCallback;
	private ContentLoadingProgressBar mLoadingProgressBar;
    private Class mCallerClass;
    public final String DEFAULT__DOWNLOAD_FILES_ERR_MSG = "Downloading Files Error Happened";
    private String mFileDownloadErrMsg = DEFAULT__DOWNLOAD_FILES_ERR_MSG;
	private boolean isBackOnError = false;

    public void setProductDetailRequestData(String productApiUrl, int cardIndex){
        productDetailRequest = new ProductDetailRequest(productApiUrl, cardIndex);
    }
    public ProductDetailRequest getProductDetailRequestData(){
        return productDetailRequest;
    }

	// NOTE: be sure to check activity != null to know if your activity was not closed yet on future calling callback
	public interface OnUncachedFileFetchedListener {
		void onFileRetrieved(int requestCode, File jsonData);
	}

    public class ProductDetailRequest   {
        public String productApiUrl;
        public int cardIndex;
        public ProductDetailRequest(String productApiUrl, int cardIndex)    {
            this.productApiUrl = productApiUrl;
            this.cardIndex = cardIndex;
        }
    }

    private class Request   {
        int requestCode;
        String url;
        public Request(int requestCode, String url) {
            this.requestCode = requestCode;
            this.url = url;
        }
    }

	private class RequestProperty	{
		String name, value;
		public RequestProperty(String name, String value)	{
			this.name = name;
			this.value = value;
		}
	}

	public UncachedFileFetcher(Context ctx, String displayErrMsg, OnUncachedFileFetchedListener callback)	{
		mParent = ctx;
		mCallback = callback;
		mFetchingFiles = false;
		mPendingRequests = new ArrayList<Request>();
		mRequestProperties = new ArrayList<RequestProperty>();
		mQueuedUrls = new ArrayList<String>();
		mRootDir = "/data/data/com.google.android.apps.trainup/files/trainupdata//uff/";
		// Read once at construction; it is null when no token has been stored under that key.
		mAuthToken = mParent.getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).getString("pref_token", null);
		// The cast means the context passed in must be an Activity, otherwise construction throws
		// ClassCastException.
		mActivityRef = (Activity) mParent;
		if(displayErrMsg != null)	{
			mFileDownloadErrMsg = displayErrMsg;
		}
	}
	public UncachedFileFetcher(Context ctx, OnUncachedFileFetchedListener callback)	{
		this(ctx, null, callback);
	}
	public UncachedFileFetcher(Context ctx, boolean isBackOnError, OnUncachedFileFetchedListener callback)	{
		this(ctx, null, callback);
		// Set after delegating, and copied into each RequestData built later by getRequestData.
		this.isBackOnError = isBackOnError;
	}

	public ContentLoadingProgressBar getLoadingProgressBar()	{
		return mLoadingProgressBar;
	}
	public void setLoadingProgressBar(ContentLoadingProgressBar mLoadingProgressBar)	{
		this.mLoadingProgressBar = mLoadingProgressBar;
	}
	public String getCallerCanonicalName()	{
        // mCallerClass starts null, so setCallerClass must be called before this.
        return mCallerClass.getCanonicalName();
    }
	public void setCallerClass(Class mCallerClass)	{
        this.mCallerClass = mCallerClass;
    }
	/**
	 * Discards pending requests and added properties by swapping in new lists, and clears the
	 * fetching flag so the next queued request starts a new worker.
	 */
	public synchronized void setOnUncachedFileFetchedListener(OnUncachedFileFetchedListener callback)	{
		mFetchingFiles = false;
		mPendingRequests = new ArrayList<Request>();
		mQueuedUrls = new ArrayList<String>();
		mRequestProperties = new ArrayList<RequestProperty>();
		mCallback = callback;
	}
	/**
	 * Properties are applied to each connection passed to setRequestProperties, in the order they
	 * were added.
	 */
	public void addProperty(String name, String value)	{
		mRequestProperties.add(new RequestProperty(name, value));
	}
	// by calling this method, all the network tasks are scheduled and will be done by a background thread
	// the callback will be called on every completion of the download
	public synchronized void getFileInBg(int requestCode, String url)	{
		Log.d("UFF","getFileInBg() " + requestCode + " " + url);
		// Null or empty URLs are silently ignored.
		if(url != null && url.length() >= 1)	{
			// A URL already waiting is dropped even if its request code differs; once the worker
			// has taken it, the same URL can be queued again.
			if(!mQueuedUrls.contains(url))	{
				mQueuedUrls.add(url);
				mPendingRequests.add(new Request(requestCode, url));
				if (!mFetchingFiles) {
					mFetchingFiles = true;
					mRequestProcessingThread = new Thread(mProcessCache);
					mRequestProcessingThread.start();
				}
			}
		}
	}
	/**
	 * No duplicate check here, so one URL can be pending twice; mQueuedUrls then holds two copies
	 * and each taken request removes one.
	 */
	public synchronized void getFile(int requestCode, String url)	{
		Log.d("UFF","getFile() " + requestCode + " " + url);
		if(url != null && url.length() >= 1)	{
			mQueuedUrls.add(url);
			mPendingRequests.add(new Request(requestCode, url));
			if (!mFetchingFiles) {
				mFetchingFiles = true;
				mRequestProcessingThread = new Thread(mProcessCache);
				mRequestProcessingThread.start();
			}
		}
	}
	public static final String getCachedFilename(String rootDir, String url) {
		// strip the scheme and turn query markers into underscores
		String cachedFilename = url.replace("http://","").replace("https://", "")
				.replace("&format=json",".json").replace("/?format=json", ".json")
				.replace("=s1600","=s1600.png");
		while(cachedFilename.indexOf("?") != -1)	{
			cachedFilename = cachedFilename.replace("?","_");
		}
		return rootDir + cachedFilename;
	}

	public void setRequestProperties(HttpsURLConnection urlConnection)	{
        for(int i=0; i<mRequestProperties.size(); i++) {
			urlConnection.setRequestProperty(mRequestProperties.get(i).name, mRequestProperties.get(i).value);
		}
	}
	private RequestData getRequestData(String urlString)	{
		File cache;
		// The cache name is taken from the URL before the course rewrite below, so it stays tied
		// to the caller's URL.
		String filename = getCachedFilename(mRootDir, urlString);
		cache = new File(filename);

		// Course API JSON requests get "&start=false" added right after "format=json".
		if(urlString.contains("/api/course/") && urlString.contains("format=json"))	{
			urlString = urlString.replace("format=json","format=json&start=false");
		}

		RequestData rd = new RequestData(this, "GET", urlString);
		rd.getSaveFilename = filename;
		rd.getSaveFile = cache;
		rd.isBackOnError = this.isBackOnError;
		rd.userDisplayErrorMsg = this.mFileDownloadErrMsg;
		// Requests to storage.googleapis.com are sent without the auth token.
		if (urlString.contains("storage.googleapis.com")) {
			rd.clearAuthToken();
		}
		return rd;
	}
	private Thread mRequestProcessingThread;
	/**
	 * When false, the worker stops at its next loop turn; requests queued while it stays false
	 * start a worker that exits without taking them, so they stay pending until the flag is reset
	 * and another request starts a worker.
	 */
	boolean mIsKeepThreadGoing = true;
	private Runnable mProcessCache = new Runnable() {
		@Override
		public void run() {
			try {
				while (true) {
					Request r;
					// Taken, and the flag cleared, under the lock that getFileInBg holds, so a
					// request queued meanwhile either is taken here or starts a new worker.
					synchronized (UncachedFileFetcher.this) {
						r = mIsKeepThreadGoing && mPendingRequests.size() > 0 ? mPendingRequests.remove(0) : null;
						if (r == null) {
							// We have no URL to fetch, so we're done.
							mFetchingFiles = false;
							return;
						}
						mQueuedUrls.remove(r.url);
					}

					// With no listener the taken request is simply dropped.
					if (mCallback != null) {
						doDownloadLogic(r);
					}
				}
			}   catch(Exception e)	{
				e.printStackTrace();
			}
			// Clearing the flag lets the next queued request start a fresh worker.
			synchronized (UncachedFileFetcher.this) {
				mFetchingFiles = false;
			}
		}
	};
	/**
	 * Empties the queue and makes the worker exit on its next turn; a download already in progress
	 * still completes and reports.
	 */
	public synchronized void stopDownloadThread(){
		if(mPendingRequests != null) {
			this.mIsKeepThreadGoing = false;
			mPendingRequests.clear();
			mQueuedUrls.clear();
		}
	}
	public void resetKeepingGoingFlag(){
		this.mIsKeepThreadGoing = true;
	}

	public static String convertStreamToString(InputStream is) throws Exception {
		// Uses the platform default charset; each line gets a "\n", so the result ends with one,
		// and an empty stream gives an empty string.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		reader.close();
		return sb.toString();
	}
	public static String getStringFromFile (String filePath) throws Exception {
		File fl = new File(filePath);
		FileInputStream fin = new FileInputStream(fl);
		String ret = convertStreamToString(fin);
		//Make sure you close all streams.
		fin.close();
		return ret;
	}
	private void doDownloadLogic(Request r) {
		String urlTarget = r.url;
		File cachedFile = getCachedFile(urlTarget);
		// An existing cache file that is not JSON is returned without any network call; the
		// listener runs on the worker thread.
		if(cachedFile.exists() && !cachedFile.getAbsoluteFile().toString().endsWith(".json")) {	// cached JSON files are always downloaded again
			Log.d("UFF", "urlTarget was cached");
			mCallback.onFileRetrieved(r.requestCode, cachedFile);
		} else {
			RequestData rd = getRequestData(urlTarget);
            // The target file and request are attached so successHandler, called back through
            // HttpUtil, can recover them.
            rd.addCustomProperty(KEY__CACHED_FILE, cachedFile);
            rd.addCustomProperty(KEY__REQUEST, r);
            Log.d("UFF", "downloading " + urlTarget);
            HttpUtil.sendWithoutAsync(rd);
		}
	}
    public static final String KEY__CACHED_FILE = "cachedFile";
    public static final String KEY__REQUEST = "request";

	/**
	 * Empty hook, called just before each successful file is reported.
	 */
	public void logJson(File file, String urlTarget)	{
	}

    /**
     * If the expected file is missing, it retries with the path built from reqData.reqUrl, which
     * for course URLs includes "start=false" and so differs; failing that the listener gets null,
     * and exceptions, including ones thrown by the listener, are swallowed.
     */
    @Override
    public void successHandler(RequestData reqData)  {
        File cachedFile = (File) reqData.getProperty(KEY__CACHED_FILE);
        Request r = (Request) reqData.getProperty(KEY__REQUEST);
        String urlTarget = reqData.reqUrl;
        try {
			if(cachedFile.exists()) {
                logJson(cachedFile, urlTarget);
                mCallback.onFileRetrieved(r.requestCode, cachedFile);
            } else {
                File fallbackFile = new File(getCachedFilename(mRootDir, urlTarget));
                try {
                    if (fallbackFile.exists()) {
                        logJson(fallbackFile, urlTarget);
                        mCallback.onFileRetrieved(r.requestCode, fallbackFile);
                    }   else    {
                        mCallback.onFileRetrieved(r.requestCode, null);
                    }
                } catch(Exception e)  {
                }
            }
        } catch (Exception e)   {
        }
    }

	/**
	 * Blocks in 100 ms steps while a ".lock" file sits next to the target, with no timeout, so a
	 * lock file left behind stalls the worker indefinitely.
	 */
	private File getCachedFile(String urlTarget)	{
		String filename = getCachedFilename(mRootDir, urlTarget);
		File cachedFile = new File(filename);
		File lockFile = new File(filename + ".lock");
		// wait until no other writer holds the lock on this file
		while(lockFile.exists())	{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return cachedFile;
	}

	public Activity getParentActivity()	{
		return mActivityRef;
	}
}
