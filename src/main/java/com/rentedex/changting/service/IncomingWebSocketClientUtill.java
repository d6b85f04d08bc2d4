/*
 * Keeps one static connection to Util.websocketServerUrl, used by its own command methods and by
 * IncomingRasrService for sign-language translation. createConnect opens a new client only when
 * there is none or the current one is not OPEN, waits about three seconds for it, and sends
 * syfyzStart if it connects. The other methods send syfyzEnd, syfyzRest or syfyzHangUp only while
 * the connection is open, and otherwise do nothing.
 */
package com.rentedex.changting.service;

import android.os.Handler;

import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.Util;

import java.net.URISyntaxException;

import org.java_websocket.WebSocket;

/**
 * IncomingWebSocketClientUtill
 */
public class IncomingWebSocketClientUtill {
    private static final String TAG = "IncomingWebSocketClient";

    private static IncomingWebSocketClient webSocketClient;

    /**
     *
     * @param resultHandler
     * @return 是否新建连接成功
     */
    public static boolean createConnect(final Handler resultHandler) {
        // The result is false both when a connection is already open and when a new one fails, so
        // the return value alone does not tell these cases apart.
        if (webSocketClient == null || !webSocketClient.getReadyState().equals(WebSocket.READYSTATE.OPEN)) {
           return openWsConnect(resultHandler);
        }
        return false;
    }


    /**
     * 开启一个ws连接 , 并同步调用
     */
    private static boolean openWsConnect(final Handler resultHandler) {
        try {
            // Replaces the stored client before it connects; the earlier client is not closed
            // here.
            webSocketClient = new IncomingWebSocketClient(Util.websocketServerUrl,resultHandler);
            // connect returns at once, and the loop below polls until the state is OPEN.
            webSocketClient.connect();

            EsdLog.i(TAG, "************************************" + webSocketClient);
            // Checks up to six times, 500 ms apart, then closes the socket and returns false unless
            // the last check found it open. The exact == 0 test needs the budget to be a multiple of 500.
            long timeMilles = 3000L;
            Boolean linked = false;
            while (!linked) {
                linked = webSocketClient.getReadyState().equals(WebSocket.READYSTATE.OPEN);
                timeMilles -=500;
                // Sleeps even after a check that succeeds, so a successful connect returns at
                // least 500 ms after connect was called.
                Thread.sleep(500);
                EsdLog.i(TAG, "还没有链接成功:" + timeMilles);
                if (!linked && timeMilles == 0){
                    webSocketClient.close();  //关闭连接
                    return false ;
                }
            }

            EsdLog.i(TAG, "手语老师建立websocket连接");
            // Sent only after a check has seen the state as OPEN.
            webSocketClient.send("{\"type\":\"command\",\"data\":\"syfyzStart\",\"username\":\"" + Util.loginedUsername + "\"}");
            return true;
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Sends only the end command; the socket itself stays open.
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


    public static IncomingWebSocketClient getWebSocketClient() {

        return webSocketClient;
    }


    /**
     * Sends the hang-up with the logged-in username and the given room number, and only while the
     * connection is open.
     */
    public static void sltHangUp(String roomNumber) {
        if (webSocketClient != null && webSocketClient.isOpen()) {
            webSocketClient.send("{\"type\":\"command\",\"data\":\"syfyzHangUp\",\"username\":\"" + Util.loginedUsername + "\",\"roomNumber\":\"" + roomNumber + "\"}");
        }
    }


}
