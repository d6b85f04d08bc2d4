/*
 * Sends POSTs to the backend through one shared OkHttp client. Each public method builds a form or
 * multipart body; request() resolves the address and adds the session cookie; callback() routes
 * the result to the single registered listener. The listener should be registered before a call,
 * because the callback reads the field only when the result arrives. Each instance holds its own
 * listener, while all instances share the client.
 */
package com.rentedex.changting.common;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Form and file POSTs to the backend. A path without a scheme is joined to Util.serverUrl; the
 * session cookie goes with every request; null params and null values are left out. The listener
 * is called on the OkHttp thread.
 */
public class CommonOkHttpUtils {

    private static final String TAG = "CommonOkHttpUtils";
    /**
     * One client for every instance, so all requests share its connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private OkHttpListener listener;

    public void registerListener(OkHttpListener mListener) {
        listener = mListener;
    }

    /**
     * Returns at once; the response or failure arrives later on an OkHttp worker thread.
     */
    public void postFormAsynsRequest(String url, Map<String, String> params) {
        client.newCall(request(url, formBody(params))).enqueue(callback());
    }

    //同步请求，在工作线程执行，结果同样交给监听器
    public void postFormSyncRequest(final String url, final Map<String, String> params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Call call = client.newCall(request(url, formBody(params)));
                try {
                    // execute blocks only this new thread. The same callback logic then reports
                    // the response or the IOException, so both form methods notify the listener
                    // the same way.
                    callback().onResponse(call, call.execute());
                } catch (IOException e) {
                    callback().onFailure(call, e);
                }
            }
        }).start();
    }

    public void postFileAsynsSubmit(String url, Map<String, String> params, List<String> filePaths) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    body.addFormDataPart(entry.getKey(), entry.getValue());
                }
            }
        }
        if (filePaths != null) {
            for (String path : filePaths) {
                File file = new File(path);
                // Every file goes under the part name "file" with its own file name, so several
                // paths produce several parts with the same name.
                body.addFormDataPart("file", file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), file));
            }
        }
        client.newCall(request(url, body.build())).enqueue(callback());
    }

    private static RequestBody formBody(Map<String, String> params) {
        FormBody.Builder formBody = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    formBody.add(entry.getKey(), entry.getValue());
                }
            }
        }
        return formBody.build();
    }

    private static Request request(String url, RequestBody body) {
        Request.Builder builder = new Request.Builder()
                .url(url.startsWith("http") ? url : Util.serverUrl + url)
                .post(body);
        // An empty session sends no cookie header, so requests made before a session exists go out
        // without one.
        if (!Util.session.equalsIgnoreCase("")) {
            builder.addHeader("cookie", Util.session);
        }
        return builder.build();
    }

    private Callback callback() {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                EsdLog.e(TAG, call.request().url() + " 请求失败: " + e.getMessage());
                // The listener gets no details of a failure; only the log records the URL and
                // message.
                if (listener != null) {
                    listener.onFailure();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The listener receives the open Response and must close it. With no listener, the
                // response is closed here so its connection is released.
                if (listener != null) {
                    listener.onResponse(response);
                } else {
                    response.close();
                }
            }
        };
    }
}
