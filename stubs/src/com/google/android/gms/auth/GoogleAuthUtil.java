// Stand-in for Play services' GoogleAuthUtil (a sign-in service, not rebuilt): hands out a token
// that is the same for the same account every time, so the backend replacement knows the user again.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) throw new IllegalArgumentException("No account");
        return "token-" + accountName;
    }

    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
    }
}
