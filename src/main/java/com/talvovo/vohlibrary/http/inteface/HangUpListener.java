/*
 * Hang-up outcome callback: success, failure with an SDK code, or exception, as
 * AVChatSurfaceView.hangeUp forwards them.
 */
package com.talvovo.vohlibrary.http.inteface;

/**
 * 挂断
 */

public interface HangUpListener {
    void onSuccess();

    void onFailed(int code);

    void onException(Throwable exception);
}
