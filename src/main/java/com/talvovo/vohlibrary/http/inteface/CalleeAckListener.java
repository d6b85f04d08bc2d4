/*
 * Callback that delivers a single integer code for a callee's answer.
 */
package com.talvovo.vohlibrary.http.inteface;

public interface CalleeAckListener {
    void onDone(int code);
}
