/*
 * Callback that takes a type and a string payload on completion or error, each returning a
 * boolean.
 */
package com.talvovo.vohlibrary.http.inteface;

/**
 * 回调
 */

public interface OnProcessListener {
    boolean onDone(String type,String object);

    boolean onError(String type,String object);
}
