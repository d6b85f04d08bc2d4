// Stand-in for NetEase NIM (com.netease.nimlib, not served): a request (login) whose answer comes later.
package com.netease.nimlib.sdk;

public interface AbortableFuture<T> extends InvocationFuture<T> {
}
