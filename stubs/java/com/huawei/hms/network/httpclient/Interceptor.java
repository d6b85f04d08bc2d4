package com.huawei.hms.network.httpclient;

import java.io.IOException;

/**
 * Stand-in for HMS Network Kit's Interceptor, run by the HttpClient stand-in around each call.
 */
public abstract class Interceptor {
    public abstract Response intercept(Chain chain) throws IOException;

    public abstract static class Chain {
        public abstract Request request();

        public abstract Response proceed(Request request) throws IOException;
    }
}
