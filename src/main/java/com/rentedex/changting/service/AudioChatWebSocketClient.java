/*
 * WebSocket client that logs the handshake headers on open and forwards each text frame other than
 * a heartbeat to a handler as message 0, with the text under the "result" key. Before forwarding,
 * "noTeacher" and "findTeacher" also set SceneActivity.result to "false" or "true".
 */
package com.rentedex.changting.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.rentedex.changting.SceneActivity;
import com.rentedex.changting.common.EsdLog;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class AudioChatWebSocketClient extends WebSocketClient {
    private static final String TAG = "AudioChatWebSocketClien";

    /**
     * Static, so each new instance overwrites it, and frames from any instance go to the handler
     * given most recently.
     */
    public static Handler resultHandler;

    public AudioChatWebSocketClient(String serverUrl, Handler resultHandler) throws URISyntaxException {
        super(new URI(serverUrl));
        AudioChatWebSocketClient.resultHandler = resultHandler;
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        EsdLog.w(TAG, "握手...");
        Iterator<String> it = handshakedata.iterateHttpFields();
        while (it.hasNext()) {
            String key = it.next();
            EsdLog.w(TAG, key + ":" + handshakedata.getFieldValue(key));
        }
    }

    @Override
    public void onMessage(final String message) {
        // The match ignores case, so any casing of "heartbeat" is dropped and never reaches the
        // handler.
        if (message.equalsIgnoreCase("heartbeat")) { //收到心跳就忽略
            EsdLog.d(TAG,"接收到心跳!");
        } else {

            if (message.equalsIgnoreCase("noTeacher")) {
                SceneActivity.result = "false";
            } else if (message.equalsIgnoreCase("findTeacher")) {
                SceneActivity.result = "true";
            }

            // Every other frame is forwarded unchanged, the two teacher frames included.
            Bundle bundle = new Bundle();
            bundle.putString("result", message);
            Message msg = new Message();
            msg.what = 0;
            msg.setData(bundle);
            resultHandler.sendMessage(msg);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        EsdLog.w(TAG, "关闭...");
    }

    @Override
    public void onError(Exception ex) {
        EsdLog.e(TAG, "异常" + ex);
    }


}
