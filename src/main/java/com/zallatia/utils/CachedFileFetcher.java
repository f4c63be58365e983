/*
 * Fetches files for URLs on one worker thread and hands each result to a callback as a File saved
 * under a root directory, with the file name built from the URL. getFile and getFileInBg add
 * requests to a pending list under the instance lock and start a worker only if none is running.
 * The worker takes requests in arrival order. For request code 0 with an existing cached file, it
 * calls back with that file. Otherwise it sends a GET through HttpUtil.sendWithoutAsync, and
 * successHandler later reports either the saved file or null. The pending list, the queued-URL
 * list and the fetching flag are shared between the callers and the worker.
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

/**
 * Background File Fetcher Class
 * this Class returns call back with requested file ( including JSON file)
 * the result is returned with following flow
 *   1. return local file first (request code 0) or make server call
 *   2. when the downloaded file can't be found, the callback gets null
 * returned result is cached under the app's cache root dir.
 *     the cached filename is derived from the url:
 *             scheme removed, format=json -> .json, ? -> _
 */
public class CachedFileFetcher implements HttpUtil.Caller {
    /**
     * Used as the user-facing error message on each request when the constructor is given null.
     */
    public final String DEFAULT__DOWNLOAD_FILES_ERR_MSG = "Downloading Files Error Happened";
    /**
     * Key under which doDownloadLogic attaches the target File to the RequestData, so
     * successHandler can read it back.
     */
    public final static String KEY__CACHED_FILE = "cachedFile";
    /**
     * Key for the originating Request, which successHandler needs for its request code.
     */
    public final static String KEY__REQUEST =     "request";

    private Context      mParent;
    private Class        mCallerClass;
    private Activity     mActivityRef;
    /**
     * FIFO queue the worker drains from index 0. It is always read and changed under the instance
     * lock.
     */
    private ArrayList<Request> mPendingRequests;
    private ArrayList<RequestProperty> mRequestProperties;
    private OnCachedFileFetchedListener mCallback;
    /**
     * True while a worker thread has been started and has not yet exited. It is guarded by the
     * instance lock, so at most one worker is started per burst of requests.
     */
    private boolean mFetchingFiles = false;
    private Thread mRequestProcessingThread;
    private String  mRootDir, mAuthToken;
    private ContentLoadingProgressBar mLoadingProgressBar;
    private ProductDetailRequest productDetailRequest;
    private String mFileDownloadErrMsg = DEFAULT__DOWNLOAD_FILES_ERR_MSG;
    private boolean isBackOnError = false;


    public void setProductDetailRequestData(String productApiUrl, int cardIndex){
        productDetailRequest = new ProductDetailRequest(productApiUrl, cardIndex);
    }

    public ProductDetailRequest getProductDetailRequestData(){
        return productDetailRequest;
    }

    public class ProductDetailRequest {
        public String productApiUrl;
        public int cardIndex;

        public ProductDetailRequest(String productApiUrl, int cardIndex){
            this.productApiUrl = productApiUrl;
            this.cardIndex = cardIndex;
        }
    }

    public static interface  OnCachedFileFetchedListener {
        public void onFileRetrieved (int requestCode, File cachedFile);
    }


    /**
     * Cleared by stopDownloadThread. While false, a worker exits at its next check, including a
     * new one started by getFileInBg, which leaves that request pending. Call
     * resetKeepingGoingFlag before queuing again.
     */
    boolean mIsKeepThreadGoing = true;



    private class Request {
        int requestCode;
        String url;

        public Request (int requestCode, String url) {
            this.requestCode = requestCode;
            this.url         = url;

        }
    }

    /**
     * Holds the URLs of queued requests. getFileInBg uses it to drop duplicates. The worker
     * removes a URL when it takes the request, so the same URL can be queued again while it is
     * downloading.
     */
    private ArrayList<String> mQueuedUrls; // Keeps track of which urls are in the request queue

    private class RequestProperty {
        String name, value;

        public RequestProperty (String name, String value) {
            this.name = name;
            this.value = value;
        }
    }


    /**
     * @param ctx            : context to call this class
     * @param displayErrMsg  : if you want to display specific error msg ( by default, Errors are reported via HttpUtil)
     * @param callback       : callback for the result
     */
    public CachedFileFetcher(Context ctx, String displayErrMsg, OnCachedFileFetchedListener callback){
        mParent = ctx;
        mCallback = callback;

        mFetchingFiles = false;
        mPendingRequests = new ArrayList<Request>();
        mRequestProperties = new ArrayList<RequestProperty>();
        mQueuedUrls = new ArrayList<String>();

        mRootDir = "/data/data/com.google.android.apps.trainup/files/trainupdata/";
        // The token is read once here; null if no token has been saved. A token saved later is not
        // seen by this instance.
        mAuthToken = mParent.getSharedPreferences("TrainingAppPrefs",Context.MODE_PRIVATE).getString("pref_token", null);

        // The cast needs ctx to be an Activity; any other Context throws ClassCastException.
        mActivityRef = (Activity) mParent;

        if (displayErrMsg != null)
            mFileDownloadErrMsg = displayErrMsg;

    }

    public CachedFileFetcher(Context ctx, OnCachedFileFetchedListener callback){
        this(ctx, null, callback);
    }

    /**
     * @param isBackOnError  : if you want the caller to be able to handle the result on error
     */
    public CachedFileFetcher(Context ctx, boolean isBackOnError, OnCachedFileFetchedListener callback){
        this(ctx, null, callback);
        // Set after delegating, and then copied into every RequestData that getRequestData builds.
        this.isBackOnError = isBackOnError;
    }

    /* returns Loading Progress Bar */
    public ContentLoadingProgressBar getLoadingProgressBar() {
        return mLoadingProgressBar;
    }

    public void setLoadingProgressBar(ContentLoadingProgressBar mLoadingProgressBar) {
        this.mLoadingProgressBar = mLoadingProgressBar;
    }

    public String getCallerCanonicalName() { return mCallerClass.getCanonicalName(); }

    public void setCallerClass(Class mCallerClass) {
        this.mCallerClass = mCallerClass;
    }

    // Sometimes the class that uses this is not the activity.
    // For example, we can use it to get images for carousels.
    // This allows the developer to just change the callback function, removing the need for resetting/initializing the other data members in such cases.
    public synchronized void setOnCachedFileFetchedListener (OnCachedFileFetchedListener callback) {
        // This swaps in fresh lists instead of clearing the old ones. A running worker reads the
        // fields again on each loop, so it sees the empty list and exits. Setting the flag false
        // here lets the next getFileInBg start a new worker even while the old one is still
        // mid-download.
        this.mFetchingFiles = false;
        this.mPendingRequests = new ArrayList<Request>();
        this.mQueuedUrls = new ArrayList<String>();
        this.mRequestProperties = new ArrayList<RequestProperty>();
        this.mCallback = callback;
    }

    public void addProperty (String name, String value) {
        // Properties are kept until setOnCachedFileFetchedListener, and they are applied only when
        // setRequestProperties is called with a connection.
        this.mRequestProperties.add(new RequestProperty(name, value));
    }

    public synchronized void getFileInBg(int requestCode, String url) {
        Log.d("CFF", "getFileInBg() " + requestCode + " " + url);
        // Null, empty, and already-queued URLs are ignored, so a URL that is waiting in the queue
        // is fetched once.
        if (url==null||url.length()<1||mQueuedUrls.contains(url)) return;

        mQueuedUrls.add(url);
        mPendingRequests.add(new Request(requestCode, url));
        if (!mFetchingFiles) {
            mFetchingFiles = true;
            mRequestProcessingThread = new Thread (mProcessCache);
            mRequestProcessingThread.start();

        }
    }

    public synchronized void getFile(int requestCode, String url) {
        Log.d("CFF", "getFile() " + requestCode + " " + url);
        // Unlike getFileInBg, this does not check mQueuedUrls, so the same URL can be queued and
        // downloaded twice. Each request the worker takes removes one matching entry.
        if (url==null||url.length()<1) return;

        mQueuedUrls.add(url);
        mPendingRequests.add(new Request(requestCode, url));
        if (!mFetchingFiles) {
            mFetchingFiles = true;
            mRequestProcessingThread = new Thread (mProcessCache);
            mRequestProcessingThread.start();

        }
    }

    public static final String getCachedFilename (String rootDir, String url) {
        String cachedFilename = url.replace("http://", "")
                                   .replace("https://","")
                                   .replace("&format=json",".json")
                                   .replace("/?format=json", ".json")
                                   .replace("=s1600","=s1600.png");

        // Every "?" becomes "_", so query URLs map to plain file names.
        while (cachedFilename.indexOf("?")!=-1)
            cachedFilename=cachedFilename.replace("?", "_");
        return rootDir + cachedFilename;
    }

    public void setRequestProperties (HttpsURLConnection urlConnection) {
        for (int i=0; i<mRequestProperties.size(); i++)
            urlConnection.setRequestProperty(mRequestProperties.get(i).name, mRequestProperties.get(i).value);
    }

    private RequestData getRequestData(String urlString){
        // The file name is derived before the course rewrite below, so the rewrite does not change
        // the cache file for that URL.
        String filename = getCachedFilename(mRootDir, urlString);
        File file = new File(filename);
        // For course API JSON URLs, "&start=false" is inserted right after "format=json" in the
        // URL that is actually sent.
        if (urlString.contains("/api/course/") && urlString.contains("format=json") )
            urlString = urlString.replace("format=json", "format=json&start=false");

        RequestData reqData =   new RequestData(this, "GET", urlString);
        reqData.getSaveFilename = filename;
        reqData.getSaveFile = file;
        reqData.isBackOnError = isBackOnError;
        reqData.userDisplayErrorMsg = mFileDownloadErrMsg;

        // For storage.googleapis.com URLs, clearAuthToken is called on the request before it is
        // sent.
        if( urlString.contains("storage.googleapis.com"))
            reqData.clearAuthToken();

        return reqData;
    }

    private Runnable mProcessCache = new Runnable() {

        @Override
        public void run() {
            try {
                Request r;
                while (true) {
                    // Taken, and the flag cleared, under the lock that getFileInBg holds, so a
                    // request queued meanwhile either is taken here or starts a new worker.
                    synchronized (CachedFileFetcher.this) {
                        // The head request is taken, or null is returned once stopped or empty.
                        // The flag is cleared under the same lock getFileInBg holds, so a request
                        // queued at the same moment is either taken here or starts a new worker.
                        r = mIsKeepThreadGoing && mPendingRequests.size() > 0 ? mPendingRequests.remove(0) : null;
                        if (r == null) { mFetchingFiles = false; return; }
                        mQueuedUrls.remove(r.url);
                    }
                    // mCallback is read outside the lock. If it is null, the request is dropped
                    // without a callback.
                    if (mCallback != null) doDownloadLogic(r);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            synchronized (CachedFileFetcher.this) {
                mFetchingFiles = false;
            }

        }
    };


    /**
     * This does not interrupt a download in progress: the worker finishes its current request,
     * then exits at the next check.
     */
    public synchronized void stopDownloadThread(){
        if (mPendingRequests !=null){
            mIsKeepThreadGoing = false;
            mPendingRequests.clear();
            mQueuedUrls.clear();
        }

    }

    public void resetKeepingGoingFlag(){
        mIsKeepThreadGoing = true;
    }

    /**
     * Reads line by line with the platform default charset and adds "\n" after every line. A file
     * without a final newline gains one, and "\r\n" line endings come back as "\n".
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Throws FileNotFoundException if the path does not exist.
     */
    public static String getStringFromFile (String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        fin.close();
        return ret;
    }

    private void doDownloadLogic(Request r){
        String urlTarget = r.url;
        File cachedFile = getCachedFile(urlTarget);
        // Only request code 0 may use an existing cached file. Any other code always downloads
        // again, overwriting the cache.
        if (r.requestCode == 0 && cachedFile.exists()) {
            Log.d("CFF", "urlTarget was cached");
            mCallback.onFileRetrieved(r.requestCode, cachedFile);
        } else {
            RequestData reqData = getRequestData(urlTarget);
            // The File and the Request travel with the RequestData, and successHandler reads them
            // back by these keys.
            reqData.addCustomProperty(KEY__CACHED_FILE, cachedFile);
            reqData.addCustomProperty(KEY__REQUEST, r);
            Log.d("CFF", "downloading " + urlTarget);
            // This runs on the worker thread, so the worker does not take the next request until
            // this call returns.
            HttpUtil.sendWithoutAsync(reqData);
        }
    }

    public void logJson (File file, String urlTarget) {
    }

    @Override
    public void successHandler (RequestData reqData){
        File cachedFile = (File) reqData.getProperty(KEY__CACHED_FILE);
        Request r = (Request) reqData.getProperty(KEY__REQUEST);
        String urlTarget = reqData.reqUrl;

        try {
            // A File that exists is reported with the request's code. Otherwise the name is
            // rebuilt from reqUrl, and if that file is missing too, the callback gets null.
            if (cachedFile.exists()) {
                logJson(cachedFile, urlTarget);
                mCallback.onFileRetrieved(r.requestCode, cachedFile);

            } else {
                // reqUrl is the URL that was sent, so for course URLs this name includes
                // "&start=false" and differs from the first one.
                cachedFile = new File (getCachedFilename(mRootDir, urlTarget));
                try{
                    if (cachedFile.exists()) {
                        logJson(cachedFile, urlTarget);
                        mCallback.onFileRetrieved(r.requestCode, cachedFile);
                    } else {
                        mCallback.onFileRetrieved(r.requestCode, null);
                    }
                }catch (Exception err2){}
            }
        }catch (Exception e){}
    }


    private File getCachedFile(String urlTarget) {
        String filename = getCachedFilename(mRootDir, urlTarget);
        File cachedFile = new File (filename);

        return cachedFile;
    }


    public Activity getParentActivity(){
        return mActivityRef;
    }

}
