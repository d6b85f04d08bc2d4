// Stand-in for OkGo's PostRequest (com.lzy.okgo, not served): a form POST sent with OkHttp; the
// callback runs on the main thread, as OkGo's callers expect.
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class PostRequest<T> {
    private final OkHttpClient client;
    private final Request.Builder builder;
    private HttpParams params = new HttpParams();

    public PostRequest(OkHttpClient client, String url) {
        this.client = client;
        this.builder = new Request.Builder().url(url);
    }

    public PostRequest<T> tag(Object tag) {
        builder.tag(tag);
        return this;
    }

    public PostRequest<T> headers(String name, String value) {
        builder.header(name, value);
        return this;
    }

    public PostRequest<T> params(HttpParams params) {
        this.params = params;
        return this;
    }

    /** Sends the request; a 2xx answer goes to onSuccess, anything else or no answer to onError. */
    public void execute(final StringCallback callback) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> e : params.entries()) {
            form.add(e.getKey(), e.getValue());
        }
        final Handler main = new Handler(Looper.getMainLooper());
        client.newCall(builder.post(form.build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure, onError gets a response whose body is null and which
                // carries no exception. OkGo's own Response instead holds the exception that made
                // the request fail.
                deliver(main, callback, new Response<String>(null), false);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                String body = response.body().string();
                deliver(main, callback, new Response<String>(body), response.isSuccessful());
            }
        });
    }

    private static void deliver(Handler main, final StringCallback callback, final Response<String> response, final boolean ok) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    callback.onSuccess(response);
                } else {
                    callback.onError(response);
                }
                callback.onFinish();
            }
        });
    }
}
