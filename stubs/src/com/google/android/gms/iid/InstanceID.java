// Stand-in for Play services' InstanceID (a push service, not rebuilt): one registration token per
// install, kept in the app's preferences until deleted.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final SharedPreferences mPrefs;

    private InstanceID(Context context) {
        mPrefs = context.getSharedPreferences("InstanceID", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        String key = authorizedEntity + "|" + scope;
        if (!mPrefs.contains(key)) mPrefs.edit().putString(key, "iid-" + UUID.randomUUID()).commit();
        return mPrefs.getString(key, null);
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        mPrefs.edit().remove(authorizedEntity + "|" + scope).commit();
    }
}
