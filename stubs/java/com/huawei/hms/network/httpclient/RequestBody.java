package com.huawei.hms.network.httpclient;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for HMS Network Kit's RequestBody: a content type and the bytes written to the request.
 */
public abstract class RequestBody {
    public abstract String contentType();

    public abstract void writeTo(OutputStream out) throws IOException;
}
