package com.zallatia.server;

import java.io.IOException;

/**
 * Developer-only switches. Off in every build unless a developer sets IS_ON while testing.
 */
public class DevOnly {

    private static final boolean IS_ON = false;

    public static boolean isDevOnlyOn() {
        return IS_ON;
    }

    /**
     * 0 fakes nothing, 1 fakes a device without network. 2 (a timeout) is faked by the caller,
     * HttpUtil, with an unreachable URL.
     */
    public static void fakeNetworkError(int code) throws IOException {
        if (code == 1) {
            throw new IOException("Network is NOT Available");
        }
    }
}
