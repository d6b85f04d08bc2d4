// Stand-in for NetEase NIM (com.netease.nimlib, not served): the answer of a request.
package com.netease.nimlib.sdk;

public interface RequestCallback<T> {
    void onSuccess(T result);

    void onFailed(int code);

    void onException(Throwable exception);
}
