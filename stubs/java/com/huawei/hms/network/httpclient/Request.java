package com.huawei.hms.network.httpclient;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for HMS Network Kit's Request: url, method, headers and body for the HttpClient stand-in.
 */
public class Request {
    final String url;
    final String method;
    final List<Map.Entry<String, String>> headers;
    final RequestBody body;

    Request(Builder builder) {
        url = builder.url;
        method = builder.method;
        headers = new ArrayList<>(builder.headers);
        body = builder.body;
    }

    public static class Builder {
        String url;
        String method = "GET";
        final List<Map.Entry<String, String>> headers = new ArrayList<>();
        RequestBody body;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder addHeader(String name, String value) {
            headers.add(new AbstractMap.SimpleEntry<>(name, value));
            return this;
        }

        public Builder requestBody(RequestBody body) {
            this.body = body;
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
