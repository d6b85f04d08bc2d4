/*
 * Checked exception holding an error code, a message and an intent, all set at construction;
 * getIntent returns that intent typed as a plain Intent, and a null intent comes back as null.
 */
package com.huawei.hms.scene.common.base.error.exception;

import android.content.Intent;

import com.huawei.secure.android.common.intent.SafeIntent;

/**
 * HMS Core must be updated before the Scene Kit module loads; getIntent is the update screen to
 * start (null when HMS Core gave none).
 */
public class UpdateNeededException extends Exception {
    private final int code;
    private final SafeIntent intent;

    public UpdateNeededException(int code, String message, SafeIntent intent) {
        super(message);
        this.code = code;
        this.intent = intent;
    }

    public int getCode() {
        return code;
    }

    public Intent getIntent() {
        return intent;
    }
}
