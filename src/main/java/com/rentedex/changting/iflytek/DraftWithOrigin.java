/*
 * Extends the java-websocket library's RFC 6455 draft so every client handshake it prepares also
 * carries the given Origin header.
 */
package com.rentedex.changting.iflytek;

import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshakeBuilder;

/**
 * The RFC 6455 draft with an Origin header on the client's opening handshake, as the speech
 * servers expect it.
 */
public class DraftWithOrigin extends Draft_6455 {

    /**
     * Sent as the value of the Origin header on every handshake made with this draft or its
     * copies.
     */
    private String originUrl;

    public DraftWithOrigin(String originUrl) {
        this.originUrl = originUrl;
    }

    /**
     * The library copies the draft for each connection. Returning this subclass keeps the Origin
     * header on the copy.
     */
    @Override
    public Draft copyInstance() {
        return new DraftWithOrigin(originUrl);
    }

    @Override
    public ClientHandshakeBuilder postProcessHandshakeRequestAsClient(ClientHandshakeBuilder request) {
        // Lets the parent build the standard upgrade headers first, then adds Origin on top of
        // them.
        super.postProcessHandshakeRequestAsClient(request);
        request.put("Origin", originUrl);
        return request;
    }
}
