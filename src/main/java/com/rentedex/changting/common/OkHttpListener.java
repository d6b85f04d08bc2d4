/*
 * Callback for an OkHttp call: its response, or a detail-free failure.
 */
package com.rentedex.changting.common;

import okhttp3.Response;

public interface OkHttpListener {
    void onResponse(Response response);
    void onFailure();
}
