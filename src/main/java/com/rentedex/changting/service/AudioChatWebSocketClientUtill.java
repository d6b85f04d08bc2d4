package com.rentedex.changting.service;

import android.os.Handler;

import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.Util;

import java.net.URISyntaxException;

import org.java_websocket.WebSocket;

public class AudioChatWebSocketClientUtill {
    private static final String TAG = "AudioChatWebSocketClien";

    private static AudioChatWebSocketClient webSocketClient;

    /**
     * A new connection is made only when none exists or the current one is not OPEN; otherwise the
     * handler argument is ignored.
     */
    public static void createConnect(final Handler resultHandler) {

        if (webSocketClient == null || !webSocketClient.getReadyState().equals(WebSocket.READYSTATE.OPEN)) {
            openWsConnect(resultHandler);
        }
    }


    /**
     * 开启一个ws连接 , 并同步调用
     */
    private static void openWsConnect(final Handler resultHandler) {
        try {
            webSocketClient = new AudioChatWebSocketClient(Util.websocketServerUrl, resultHandler);
            if (!webSocketClient.connectBlocking()) {   //连不上(已关闭)则不发syfyzStart
                return;
            }

            EsdLog.i(TAG, "************************************" + webSocketClient);
            // syfyzStart must only go out once the socket is OPEN: connectBlocking waits until it
            // opens or fails, as this loop alone may never see it (readystate is not volatile).
            while (!webSocketClient.getReadyState().equals(WebSocket.READYSTATE.OPEN)) {

            }
            EsdLog.i(TAG, "手语老师建立websocket连接");
            webSocketClient.send("{\"type\":\"command\",\"data\":\"syfyzStart\",\"username\":\"" + Util.loginedUsername + "\"}");
        } catch (URISyntaxException | InterruptedException e) {
            // A malformed server URL or an interrupted wait is only printed, and syfyzStart is not sent.
            e.printStackTrace();
        }
    }


    /**
     * Only sends syfyzEnd; the socket stays open. This and the senders below do nothing while no
     * connection is open.
     */
    public static void closeWsConnect() {
        if (webSocketClient != null && webSocketClient.isOpen()) {
            webSocketClient.send("{\"type\":\"command\",\"data\":\"syfyzEnd\"}");
        }
    }


    /**
     * 设置为rest状态
     */
    public static void sendRestCommand() {
        if (webSocketClient != null && webSocketClient.isOpen()) {
            webSocketClient.send("{\"type\":\"command\",\"data\":\"syfyzRest\"}");
        }
    }


    public static AudioChatWebSocketClient getWebSocketClient() {

        return webSocketClient;
    }


    public static void sltHangUp(String roomNumber) {
        if (webSocketClient != null && webSocketClient.isOpen()) {
            // The username and room number are put into the JSON text exactly as given.
            webSocketClient.send("{\"type\":\"command\",\"data\":\"syfyzHangUp\",\"username\":\"" + Util.loginedUsername + "\",\"roomNumber\":\"" + roomNumber + "\"}");
        }
    }


}
