/*
 * Callback that gives untyped data on success, or an integer code and message on error.
 */
package com.talvovo.vohlibrary.http.inteface;

public interface OnLoadComBackListener {
    void onSuccess(Object data);
    void onError(int error, String errorMsg);
}
