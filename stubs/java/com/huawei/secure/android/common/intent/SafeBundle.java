// Stand-in for Huawei's secure intent library (com.huawei.secure.android.common.intent.SafeBundle):
// Bundle reads that give the default instead of throwing on a missing bundle or a bad value.
package com.huawei.secure.android.common.intent;

import android.os.Bundle;
import android.os.Parcelable;

public class SafeBundle {
    private final Bundle bundle;

    public SafeBundle(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    public int getInt(String key, int defaultValue) {
        try {
            return bundle.getInt(key, defaultValue);
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public Parcelable getParcelable(String key) {
        try {
            return bundle.getParcelable(key);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
