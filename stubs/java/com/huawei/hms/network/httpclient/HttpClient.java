package com.huawei.hms.network.httpclient;

import com.huawei.hms.network.NetworkKit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

/**
 * Stand-in for HMS Network Kit's HttpClient: runs its interceptors, then the request over OkHttp.
 */
public class HttpClient {
    final OkHttpClient okHttpClient;
    final List<Interceptor> interceptors;

    HttpClient(Builder builder) {
        okHttpClient = builder.ok.connectionPool(NetworkKit.getInstance().connectionPool()).build();
        interceptors = new ArrayList<>(builder.interceptors);
    }

    public Request.Builder newRequest() {
        return new Request.Builder();
    }

    public Submit<ResponseBody> newSubmit(Request request) {
        return new Submit<>(this, request);
    }

    Response<ResponseBody> proceed(final Request request, final int index) throws IOException {
        if (index < interceptors.size()) {
            return interceptors.get(index).intercept(new Interceptor.Chain() {
                @Override
                public Request request() {
                    return request;
                }

                @Override
                public Response proceed(Request next) throws IOException {
                    return HttpClient.this.proceed(next, index + 1);
                }
            });
        }
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.url);
        for (Map.Entry<String, String> header : request.headers) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        okhttp3.RequestBody body = null;
        if (request.body != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            request.body.writeTo(out);
            body = okhttp3.RequestBody.create(MediaType.parse(request.body.contentType()), out.toByteArray());
        }
        return new Response<>(okHttpClient.newCall(builder.method(request.method, body).build()).execute());
    }

    public static class Builder {
        final OkHttpClient.Builder ok = new OkHttpClient.Builder();
        final List<Interceptor> interceptors = new ArrayList<>();

        public Builder sslSocketFactory(SSLSocketFactory factory, X509TrustManager trustManager) {
            ok.sslSocketFactory(factory, trustManager);
            return this;
        }

        /**
         * These run once around the whole OkHttp call, so redirects OkHttp follows stay unseen,
         * unlike OkHttp network interceptors.
         */
        public Builder addNetworkInterceptor(Interceptor interceptor) {
            interceptors.add(interceptor);
            return this;
        }

        public Builder hostnameVerifier(HostnameVerifier verifier) {
            ok.hostnameVerifier(verifier);
            return this;
        }

        public Builder connectTimeout(int millis) {
            ok.connectTimeout(millis, TimeUnit.MILLISECONDS);
            return this;
        }

        public Builder callTimeout(int millis) {
            ok.callTimeout(millis, TimeUnit.MILLISECONDS);
            return this;
        }

        public Builder readTimeout(int millis) {
            ok.readTimeout(millis, TimeUnit.MILLISECONDS);
            return this;
        }

        public HttpClient build() {
            return new HttpClient(this);
        }
    }
}
