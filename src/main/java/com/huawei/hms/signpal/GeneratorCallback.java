/*
 * Listener contract through which SignGenerator reports each task's progress events, errors,
 * warnings and motion fragments, keyed by the task id, or by an empty id when input is rejected
 * before a task exists.
 */
package com.huawei.hms.signpal;

import android.os.Bundle;
import android.util.Pair;

public interface GeneratorCallback {
    void onEvent(String taskId, int eventId, Bundle bundle);

    void onError(String taskId, SignPalError signPalError);

    void onWarning(String taskId, SignPalWarning signPalWarning);

    void onSignDataAvailable(String taskId, SignMotionFragment signMotionFragment, Pair<Integer, Integer> range, Bundle bundle);
}
