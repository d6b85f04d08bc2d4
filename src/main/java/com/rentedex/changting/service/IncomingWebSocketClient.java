/*
 * WebSocket client that logs the handshake headers on open and passes each text frame it receives,
 * heartbeats included, to its handler as message 0. The text is put both in obj and under the
 * "result" bundle key. When the socket closes, it clears MainWorkService.isSocketClient.
 */
package com.rentedex.changting.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.rentedex.changting.MainWorkService;
import com.rentedex.changting.common.EsdLog;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * IncomingWebSocketClient
 */
public class IncomingWebSocketClient extends WebSocketClient {
    private static final String TAG = "IncomingWebSocketClient";

    private Handler resultHandler;

    public IncomingWebSocketClient(String serverUri, Handler resultHandler) throws URISyntaxException {
        super(new URI(serverUri));
        // With a null handler the field stays null, and onMessage then has no handler to send to.
        if (resultHandler != null) {
            this.resultHandler = resultHandler;
        }
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        EsdLog.i(TAG, "握手...");
        Iterator<String> it = handshakedata.iterateHttpFields();
        while (it.hasNext()) {
            String key = it.next();
            EsdLog.i(TAG, key + ":" + handshakedata.getFieldValue(key));
        }
    }

    @Override
    public void onMessage(final String message) {
        Bundle bundle = new Bundle();
        bundle.putString("result", message);
        Message msg = new Message();
        // obj and the bundle hold the same string, so a handler can read either.
        msg.obj = message;
        msg.what = 0;
        msg.setData(bundle);
        EsdLog.i(TAG, "onMessage: "+  resultHandler);
        resultHandler.sendMessage(msg);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        EsdLog.i(TAG, "关闭...");
        // Runs for local and remote closes alike, including the close called from
        // IncomingWebSocketClientUtill when a connection times out.
        MainWorkService.isSocketClient = false;
    }

    @Override
    public void onError(Exception ex) {
        EsdLog.i(TAG, "异常0000000" + ex);
    }
}
