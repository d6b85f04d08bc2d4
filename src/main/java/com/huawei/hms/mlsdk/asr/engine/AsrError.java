/*
 * Immutable error report; the optional sub code is looked up in the extras bundle rather than
 * stored in a field.
 */
package com.huawei.hms.mlsdk.asr.engine;

import android.os.Bundle;

/**
 * An engine error: 7 no connection to the server, 40 service unavailable, 44 authentication
 * refused, 3 microphone. The extras may hold "subErrorCode" (the server's close or HTTP code).
 */
public class AsrError {
    private final int errorCode;

    private final String message;

    private final Bundle extras;

    public AsrError(int errorCode, String message, Bundle extras) {
        this.errorCode = errorCode;
        this.message = message;
        this.extras = extras;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns null rather than 0 when no sub code was put. The processor only puts non-zero ones:
     * error 7 with sub code 0 gives null, and error 40 from an HTTP 403 gives 403.
     */
    public Integer getSubErrorCode() {
        if (extras == null || !extras.containsKey("subErrorCode")) {
            return null;
        }
        return extras.getInt("subErrorCode");
    }
}
