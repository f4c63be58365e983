package com.zallatia.gcm;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GCMInstanceIDServiceListener extends InstanceIDListenerService {

    private static final String TAG = "MyInstanceIDLS";

    /**
     * Registers again whenever the token is refreshed, so the new token reaches the backend.
     */
    @Override
    public void onTokenRefresh() {
        GCMRegistrationManager.getInstance(this).register();
    }
}
