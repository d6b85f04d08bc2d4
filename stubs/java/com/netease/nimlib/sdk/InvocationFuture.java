// Stand-in for NetEase NIM (com.netease.nimlib, not served): a request whose answer comes later.
package com.netease.nimlib.sdk;

public interface InvocationFuture<T> {
    void setCallback(RequestCallback<T> callback);
}
