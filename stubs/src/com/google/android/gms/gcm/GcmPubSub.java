// Stand-in for Play services' GcmPubSub (a push service, not rebuilt): records topic subscriptions.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {
    private static final GcmPubSub INSTANCE = new GcmPubSub();
    public final Set<String> topics = new HashSet<>();

    public static GcmPubSub getInstance(Context context) {
        return INSTANCE;
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null) throw new IOException("No registration token");
        // Like the service, a blocking call that refuses the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IOException("MAIN_THREAD");
        topics.add(topic);
    }
}
