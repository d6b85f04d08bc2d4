/*
 * Argument-free callback that AVChatSurfaceView fires when a peer hang-up event arrives.
 */
package com.talvovo.vohlibrary.http.inteface;

/**
 * 对方挂断
 */

public interface PcHangUpListener {
    void onSuccess();
}
