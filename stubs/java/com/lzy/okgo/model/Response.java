// Stand-in for OkGo's Response (com.lzy.okgo, not served): the answer body read (null when none came).
package com.lzy.okgo.model;

public class Response<T> {
    private final T body;

    public Response(T body) {
        this.body = body;
    }

    public T body() {
        return body;
    }
}
