/*
 * Callbacks an engine makes to its controller; SignController's implementation treats event types
 * 0, 1 and 2 as start, end and range.
 */
package com.huawei.hms.signpal.synthesis;

import android.os.Bundle;

import com.huawei.hms.signpal.SignPalWarning;

public interface SynthesisListener {

    void onEvent(String taskId, int eventType, Bundle bundle);

    void onEngineError(String taskId, int errorCode, String errorMsg);

    void onSynthesisStart(String taskId);

    void onEngineWarn(String taskId, SignPalWarning warning);

    void onSegment(SignParams signSegment);

    void onDispatchSynthesisEnd(String taskId);

}
