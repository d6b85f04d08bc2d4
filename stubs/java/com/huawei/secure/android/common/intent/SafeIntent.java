// Stand-in for Huawei's secure intent library (com.huawei.secure.android.common.intent.SafeIntent):
// an Intent copied from another one, which may be null (then it is empty).
package com.huawei.secure.android.common.intent;

import android.content.Intent;

public class SafeIntent extends Intent {
    public SafeIntent(Intent intent) {
        super(intent == null ? new Intent() : intent);
    }
}
