/*
 * Request body carrying one registration token, which Gson serializes under the JSON key
 * registration_token.
 */
package com.zallatia.data.gcmPushNotification;

import com.google.gson.annotations.SerializedName;

public class GCMTokenPostRequestModel {
    @SerializedName("registration_token")
    public String registrationToken;
    public GCMTokenPostRequestModel(String registrationToken) {
        this.registrationToken=registrationToken;
    }
}
