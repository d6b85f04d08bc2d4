package com.huawei.hms.network.httpclient;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for HMS Network Kit's Submit: one call of a request, run once, in place or on the
 * OkHttp dispatcher's threads.
 */
public class Submit<T> {
    private final HttpClient client;
    private final Request request;
    private final AtomicBoolean executed = new AtomicBoolean();

    Submit(HttpClient client, Request request) {
        this.client = client;
        this.request = request;
    }

    @SuppressWarnings("unchecked")
    public Response<T> execute() throws IOException {
        if (!executed.compareAndSet(false, true)) {
            throw new IllegalStateException("Already executed");
        }
        return (Response<T>) client.proceed(request, 0);
    }

    public void enqueue(final Callback<T> callback) {
        // Posting to the executor skips the dispatcher's request limits; a repeat fails via
        // onFailure, where OkHttp's enqueue throws.
        client.okHttpClient.dispatcher().executorService().execute(new Runnable() {
            @Override
            public void run() {
                Response<T> response;
                try {
                    response = execute();
                } catch (IOException | RuntimeException e) {
                    callback.onFailure(Submit.this, e);
                    return;
                }
                callback.onResponse(Submit.this, response);
            }
        });
    }
}
