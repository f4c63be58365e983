package com.zallatia.server;

import android.app.Activity;

/**
 * Server requests handled in this class:
 * - sending the app usage log
 */
public class ServerRequests {


    /** Logs the app usage on the server */
    public void sendLog_userAppAccess(Activity activity) {

        // The caller only supplies the activity; the inherited successHandler is empty, so any
        // reply to this log request is ignored.
        HttpUtil.Caller caller = new HttpUtilRequestWrapper() {
            @Override public Activity getActivity() {
                return activity;
            }
        };
        String reqUrl = "https://server.example/api/users/login/";
        RequestData reqData = new RequestData(caller, "POST", reqUrl);
        reqData.addVersion2Header = true;
        reqData.isRetryOn = false;  //no retry dialog for this request
        HttpUtil.send(reqData);
    }


    /////////////////////////////////////////////////////
    // Helper classes
    /////////////////////////////////////////////////////

    abstract class HttpUtilRequestWrapper implements HttpUtil.Caller {
        /**
         * Each request wrapper must provide the activity that dialogs and callbacks for the
         * request use.
         */
        public abstract Activity getActivity();
        @Override public void successHandler(RequestData reqData) {}
    }


}
