/*
 * Implemented by AsrEngine, which forwards each call to its client unless destroyed; onError also
 * ends its recording.
 */
package com.huawei.hms.mlsdk.asr.processor;

import com.huawei.hms.mlsdk.asr.engine.AsrError;
import com.huawei.hms.mlsdk.asr.engine.AsrResult;

/**
 * Receives what an AsrProcessor makes of the server's answers.
 */
public interface AsrResultListener {
    void onResult(AsrResult result);

    void onStatus(int status);

    void onError(AsrError error);
}
