/*
 * Request body that encodes its string to UTF-8 once, at construction, and writes those same bytes
 * on every writeTo call; a null string gives an empty body. The content type is returned exactly
 * as passed.
 */
package com.huawei.hms.signpal.synthesis;

import com.huawei.hms.network.httpclient.RequestBody;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A request body holding a string, sent as UTF-8.
 */
public class JsonRequestBody extends RequestBody {
    private final String contentType;
    private final byte[] body;

    public JsonRequestBody(String contentType, String body) {
        this.contentType = contentType;
        this.body = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String contentType() {
        return contentType;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(body);
    }
}
