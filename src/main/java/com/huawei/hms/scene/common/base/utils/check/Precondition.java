/*
 * Guards that throw OperationException when the calling thread, the Android API level or the
 * device maker doesn't match what a caller requires; each returns normally when its condition
 * holds.
 */
package com.huawei.hms.scene.common.base.utils.check;

import android.os.Build;
import android.os.Looper;

import com.huawei.hms.scene.common.base.error.ErrorCode;
import com.huawei.hms.scene.common.base.error.exception.OperationException;

/**
 * Precondition
 *
 */
public class Precondition {
    /**
     * validate device UI thread
     */
    public static void checkInUiThread() {
        // Compares loopers by identity, so a thread without a looper gets null here and also
        // fails.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new OperationException(ErrorCode.OPERATION_ERR_NOT_IN_UI_THREAD, "method must be called in ui thread");
        }
    }

    public static void checkApiLevel(int apiLevel) {
        // Equal levels pass: apiLevel 26 on a device with SDK_INT 26 returns, while SDK_INT 24
        // throws.
        if (Build.VERSION.SDK_INT < apiLevel) {
            String error = "api level must be higher than: " + apiLevel;
            throw new OperationException(ErrorCode.OPERATION_ERR_UNSUPPORTED_API_LEVEL, error);
        }
    }

    public static void checkManufacturerIsHuawei() {
        // The comparison ignores case, so "HUAWEI" and "Huawei" both pass.
        if (!Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
            throw new OperationException(ErrorCode.OPERATION_ERR_UNSUPPORTED_MANUFACTURER, "manufacturer of device must be huawei");
        }
    }

    private static final class Constants {

        private Constants() {
        }
    }
}
