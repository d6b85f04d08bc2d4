package com.huawei.hms.network.httpclient;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for HMS Network Kit's Response over an OkHttp response. Header names are looked up
 * case-insensitively.
 */
public class Response<T> implements Closeable {
    private final okhttp3.Response response;
    private final T body;

    @SuppressWarnings("unchecked")
    Response(okhttp3.Response response) {
        this.response = response;
        this.body = (T) new ResponseBody(response.body());
    }

    public int getCode() {
        return response.code();
    }

    public T getBody() {
        return body;
    }

    public Map<String, List<String>> getHeaders() {
        return response.headers().toMultimap();
    }

    public boolean isSuccessful() {
        return response.isSuccessful();
    }

    @Override
    public void close() throws IOException {
        response.close();
    }
}
