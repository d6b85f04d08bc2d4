package com.huawei.hms.signpal;

import android.os.Bundle;
import android.util.Pair;

/**
 * Every call carries the task id returned by text2SignMotion; input rejected before queuing is
 * reported with an empty id.
 */
public interface GeneratorCallback {
    void onEvent(String str, int i, Bundle bundle);

    void onError(String str, SignPalError signPalError);

    void onWarning(String str, SignPalWarning signPalWarning);

    void onSignDataAvailable(String str, SignMotionFragment signMotionFragment, Pair<Integer, Integer> pair, Bundle bundle);
}
