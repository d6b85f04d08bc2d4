package com.huawei.hms.network.httpclient;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for HMS Network Kit's ResponseBody over an OkHttp response body.
 */
public class ResponseBody {
    private final okhttp3.ResponseBody body;

    ResponseBody(okhttp3.ResponseBody body) {
        this.body = body;
    }

    public InputStream getInputStream() {
        return body.byteStream();
    }

    public byte[] bytes() throws IOException {
        return body.bytes();
    }
}
