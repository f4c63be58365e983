package com.zallatia.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GCMInstanceIDServiceListener extends InstanceIDListenerService {

    private static final String TAG = "MyInstanceIDLS";

    /**
     * Starts a service intent addressed to this same class whenever the token is refreshed.
     */
    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, GCMInstanceIDServiceListener.class);
        startService(intent);
    }
}
