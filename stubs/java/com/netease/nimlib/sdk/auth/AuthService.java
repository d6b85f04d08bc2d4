// Stand-in for NetEase NIM (com.netease.nimlib, not served): login and logout (served by com.netease.nimlib.NimCloud).
package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.AbortableFuture;

public interface AuthService {
    AbortableFuture<LoginInfo> login(LoginInfo info);

    void logout();
}
