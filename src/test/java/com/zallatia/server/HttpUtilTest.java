package com.zallatia.server;

import com.zallatia.server.dialog.RetryDialog;

import org.junit.Test;

import java.io.IOException;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class HttpUtilTest {
    /** Replies 200-299 pass; any other code fails as the "unexpected" error the retry dialog offers no retry for. */
    @Test
    public void onlyResponseCodes200To299Pass() throws Exception {
        HttpUtil.validateResponseIs200to299(200);
        HttpUtil.validateResponseIs200to299(299);
        for (int code : new int[]{199, 300, 401, 500}) {
            try {
                HttpUtil.validateResponseIs200to299(code);
                fail("accepted " + code);
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().endsWith("responseCode = " + code));
                assertTrue(RetryDialog.RetryMgr.isUnexpectedError(e));
            }
        }
    }

    /** A token request that fails for good gives no token (null): not a failure to ignore, and no crash. */
    @Test
    public void noTokenIsNotAnIgnoredFailure() {
        assertFalse(HttpUtil.isIgnoreFailedTokenUseCase(null));
        assertTrue(HttpUtil.isIgnoreFailedTokenUseCase(HttpUtil.EXCEPTION__NO_NETWORK));
    }
}
