// Stand-in for NetEase NIM (com.netease.nimlib, not served): an observer of cloud events.
package com.netease.nimlib.sdk;

public interface Observer<T> {
    void onEvent(T event);
}
