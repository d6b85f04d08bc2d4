/*
 * Callback that receives an entity, a session id and a message on completion or error, returning a
 * boolean.
 */
package com.talvovo.vohlibrary.http.inteface;

public interface ProcessListener {

    boolean onDone(String entity, String sessionId, String message);

    boolean onError(String entity, String sessionId,String message);
}
