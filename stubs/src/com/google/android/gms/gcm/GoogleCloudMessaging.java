// Stand-in for Play services' GoogleCloudMessaging (a push service, not rebuilt): the scope name.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
