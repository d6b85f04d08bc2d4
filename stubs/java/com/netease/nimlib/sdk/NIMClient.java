// Stand-in for NetEase NIM (com.netease.nimlib, not served): the SDK entry; its services are the
// in-process cloud com.netease.nimlib.NimCloud.
package com.netease.nimlib.sdk;

import android.content.Context;

import com.netease.nimlib.NimCloud;
import com.netease.nimlib.sdk.auth.LoginInfo;

public class NIMClient {
    /** Keeps the options (the callers log in later through AuthService, so loginInfo is null). */
    public static void init(Context context, LoginInfo loginInfo, SDKOptions options) {
        // Ignores loginInfo, which NIM's init uses for automatic login.
        NimCloud.get().init(options);
    }

    /** AuthService, MsgService and MsgServiceObserve. */
    public static <T> T getService(Class<T> service) {
        return service.cast(NimCloud.get());
    }
}
