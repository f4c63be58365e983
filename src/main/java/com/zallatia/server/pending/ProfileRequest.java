/*
 * Sends a profile update as a JSON POST through HttpUtil and shows a long toast once it succeeds.
 * Both constructors record the caller and resolve the Activity that supplies the toast text: a
 * Fragment's current activity, or the Activity itself. The progress waiter travels with the
 * request as a custom property. The success handler reacts only when the request URL matches the
 * profile endpoint.
 */
package com.zallatia.server.pending;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.google.android.apps.trainup.R;
import com.zallatia.server.HttpUtil;
import com.zallatia.server.RequestData;
import com.zallatia.utils.ProgressWaiter;
import com.zallatia.utils.Utils;

import org.json.JSONObject;

@Deprecated
public class ProfileRequest implements HttpUtil.Caller {
    
    public Object caller;
    public Activity activity;
    public ProgressWaiter progressWaiter;
    
    public ProfileRequest(Fragment caller, ProgressWaiter progressWaiter) {
        this.caller = caller;
        // The activity is read once here, so the fragment must already be attached when this
        // request is built.
        this.activity = caller.getActivity();
        this.progressWaiter = progressWaiter;
    }
    
    public ProfileRequest(Activity caller, ProgressWaiter progressWaiter) {
        this.caller = caller;
        this.activity = caller;
        this.progressWaiter = progressWaiter;
    }
    
    public void postProfile(JSONObject updateJson) {
        String reqUrl = "https://service.example/api/users/info/";
        RequestData reqData = new RequestData(this, "POST", reqUrl);
        reqData.addVersion2Header = true;
        reqData.requestJson = updateJson;
        reqData.addCustomProperty("progressWaiter", progressWaiter);
        HttpUtil.send(reqData);
    }

    @Override
    public void successHandler(RequestData reqData) {
        String reqUrl = reqData.reqUrl;
        // Responses are told apart by URL string, so any other request passed to this handler is
        // ignored.
        if (reqUrl.equals("https://service.example/api/users/info/")) {
            Utils.toastLong(reqData.activity, activity.getString(R.string.profileRequest_profile_updated));
            reqData.dismissSpinner();
        }
    }
}
