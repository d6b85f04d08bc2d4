/*
 * Streams audio to a speech-recognition WebSocket endpoint and passes recognized text to an
 * Android Handler. startConnect builds a signed handshake URL, opens a MyWebSocketClient and
 * blocks the calling thread until the socket is open or closed, then until handshakeSuccess is
 * released. After that, sendAudioBytesToTengxun pushes binary audio and endConnect sends an end
 * message and closes the socket. Each "success" reply is turned by getContent into a text plus
 * isFinal pair and posted to resultHandler as message what 0. resultHandler is static, so the
 * latest startConnect call decides where results go for every instance.
 */
package com.rentedex.changting.iflytek;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rentedex.changting.common.Util;
import com.rentedex.changting.iflytek.util.EncryptUtil;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class TengxunWebsocketClient {
    private static final String TAG = "TengxunWebsocketClient";


    /**
     * Set by startConnect and read in onMessage; it stays null until the first startConnect call.
     */
    public static Handler resultHandler = null;

    private boolean isRun = true;
    /**
     * Created in startConnect; sendAudioBytesToTengxun and endConnect dereference it, so they must
     * only be called after startConnect.
     */
    private MyWebSocketClient client = null;

    //应用密钥 HMAC 算法使用
    private static final String SECRET_KEY = "YOUR_SECRET_KEY";


    private static final String BASE_URL = Util.tencentAsrUrl + "/asr/v2";
    // 产生握手签名。参与加密运算的参数不包括协议头、端口号和接口路径。
    private static final String HOST = BASE_URL.split("//")[1];
    /**
     * Sent as the Origin header of the handshake through DraftWithOrigin.
     */
    private static final String ORIGIN = "http://" + HOST;

    private static final int CHUNCKED_SIZE = 1280;
    //APPID
    private static final String APPID = "YOUR_APPID";

    /**
     * Counted down in onClose, so a waiter can block until this connection has closed.
     */
    private CountDownLatch connectClose = null;

    public void startConnect(Handler handler) {
        resultHandler = handler;

        URI uri;
        try {
            // If signing fails, getHandShakeParams returns "" and the connection goes to the bare
            // base URL without credentials.
            uri = new URI(BASE_URL + getHandShakeParams(APPID, SECRET_KEY));

            // 如果建立连接时遇到错误，请检查控制台的报错信息。
            DraftWithOrigin draftWithOrigin = new DraftWithOrigin(ORIGIN);

            CountDownLatch handshakeSuccess = new CountDownLatch(1);
            // A new latch is made on each connect, so a previous connection's close does not
            // affect this one.
            connectClose = new CountDownLatch(1);

            client = new MyWebSocketClient(uri, draftWithOrigin, handshakeSuccess, connectClose);
            client.connect();
            Log.e(TAG, "onnnnnnMessageError2222222223333323232323242424: "+BASE_URL );

            // Polls every 500 ms until the socket is OPEN, or CLOSED when it cannot connect; an
            // interrupt is swallowed and polling goes on.
            while (!client.getReadyState().equals(WebSocket.READYSTATE.OPEN) && !client.isClosed()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            try {
                // handshakeSuccess is counted down in onMessage, when a success message cannot be
                // turned into a result, and in onClose, so this returns after either.
                handshakeSuccess.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    private class MyWebSocketClient extends WebSocketClient {
        private CountDownLatch handshakeSuccess;
        private CountDownLatch connectClose;

        public MyWebSocketClient(URI serverUri, Draft draft, CountDownLatch handshakeSuccess, CountDownLatch connectClose) {
            super(serverUri,draft);
            this.handshakeSuccess = handshakeSuccess;
            this.connectClose = connectClose;
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            Log.d(TAG, "onnnnnnOpen: " + getCurrentTimeStr() + "\t连接建立成功！");
        }

        @Override
        public void onMessage(String message) {


            try {
                // A reply without a "message" key throws JSONException, which the outer catch
                // prints, and the reply is dropped.
                JSONObject jsonObject = new JSONObject(message);
                String messageText = jsonObject.getString("message");
                Log.e(TAG, "onnnn进来看看数据2"+jsonObject  );
                Log.e(TAG, "onnnn进来看看数据3" + messageText);

               if (Objects.equals("success", messageText)){
                    try {
                        // A missing "result" key or a null resultHandler ends up in the catch
                        // below, which releases handshakeSuccess instead of posting a result.
                        String result = jsonObject.getString("result");
                        Map<String, String> map = getContent(result);
                        JSONObject json = new JSONObject(map);
                        Bundle bundle = new Bundle();
                        bundle.putString("result", json.toString());
                        Message msg = new Message();
                        // what 0 marks a recognition result; the bundle's "result" string is JSON
                        // such as {"isFinal":"true","text":"..."}.
                        msg.what = 0;
                        msg.setData(bundle);
                        resultHandler.sendMessage(msg);
                    } catch (Exception e) {
                        handshakeSuccess.countDown();
                    }
                } else if (Objects.equals("客户端数据上传超时", messageText)){
                    Log.e(TAG, "onnnnnn客户端数据上传超时: " + "Error: " + message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.d(TAG, "onnnnnnClose: " + getCurrentTimeStr() + "\t" + " 语音转文字--链接关闭");
            // Lets a waiter on handshakeSuccess or connectClose continue once the socket has closed
            // for any reason.
            handshakeSuccess.countDown();
            connectClose.countDown();
        }

        @Override
        public void onError(Exception ex) {
            Log.e(TAG, "onnnnnnError: " + getCurrentTimeStr() + "\t连接发生错误：" + ex.getMessage() + ", " + new Date());
            ex.printStackTrace();
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            try {
                Log.d(TAG, "onnnn进来看看数据5: " + getCurrentTimeStr() + "\t服务端返回：" + new String(bytes.array(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }



    //将语音数据发送出到腾讯
    public void sendAudioBytesToTengxun(byte[] audioBytes) {
        send(client, audioBytes);
    }

//这里需要告诉腾讯语音库，数据发送完毕
    public void endConnect() {
        // sendEnd must run before close, because sendEnd does nothing once the socket reports
        // closed; close(1000) is a normal closure.
        isRun = false;
        sendEnd(client);
        client.close(1000);
    }


    /**
     * Builds the path and query for the handshake. The signed string is HOST + "/" + appId + "?"
     * followed by the same parameters in alphabetical key order. It is signed with HMAC-SHA1 using
     * secretKey, and the URL-encoded signature is appended as the last parameter. The query in
     * both strings must stay identical apart from the signature.
     */
    private String getHandShakeParams(String appId, String secretKey) {
        String hostPath = HOST + "/";
        String engineModelType = "16k_zh";
        String voiceId = "RnKu9FODFHK5FPpsrC";
        long timestamp = System.currentTimeMillis() / 1000;
        // Expiry is the current epoch second plus 30000 seconds; for a timestamp of 1000 it gives
        // 31000.
        long expired = System.currentTimeMillis() / 1000 + 30000;
        String queryParamSecretId = "YOUR_SECRET_ID";
        String queryParamTimestamp = timestamp + "";
        String queryParamExpired = expired + "";
        Integer queryParamNonce = 123456789;
        Integer voiceFormat = Integer.valueOf("1");

        String signStr = hostPath + appId + "?" +
                "engine_model_type=" + engineModelType +
                "&expired=" + queryParamExpired +
                "&nonce=" + queryParamNonce +
                "&secretid=" + queryParamSecretId +
                "&timestamp=" + queryParamTimestamp +
                "&voice_format=" + voiceFormat +
                "&voice_id=" + voiceId;


        String signature = "";
        try {
            //获取 HMAC 签名
            signature = EncryptUtil.HmacSHA1Encrypt(signStr, secretKey);
            return "/" + appId + "?" +
                    "engine_model_type=" + engineModelType +
                    "&expired=" + queryParamExpired +
                    "&nonce=" + queryParamNonce +
                    "&secretid=" + queryParamSecretId +
                    "&timestamp=" + queryParamTimestamp +
                    "&voice_format=" + voiceFormat +
                    "&voice_id=" + voiceId +
                    "&signature=" + URLEncoder.encode(signature, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            // The empty return makes startConnect connect without any query, so the server rejects
            // the handshake instead of an exception reaching the caller.
            return "";
        }
    }

    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd HH:mm:ss.SSS");

    private void send(WebSocketClient client, byte[] bytes) {
        // Audio sent after close is dropped without error; send failures are printed, not thrown.
        if (client.isClosed()) {
            return;
        }
        try {
            client.send(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void sendEnd(WebSocketClient client) {
        if (client.isClosed()) {
            return;
        }
        try {

            client.send("{\"type\":\"end\"}");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getCurrentTimeStr() {
        return sdf.format(new Date());
    }

    /**
     * Example: {"voice_text_str":"你好","slice_type":2} yields text "你好" and isFinal "true", because
     * getString turns the number 2 into "2".
     */
    private Map<String, String> getContent(String content) {
        String voiceTextStr;
        StringBuffer str = new StringBuffer();
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(content);
            Log.e(TAG, "onnnn进来看看数据2" + jsonObject);

            voiceTextStr = jsonObject.getString("voice_text_str");

            str.append(voiceTextStr);
            System.out.println("========================================== " +jsonObject.getString("slice_type"));
            Log.e(TAG, "onnnn进来看看数据2" + jsonObject.getString("slice_type"));
            // slice_type 0 (sentence start) and 1 (recognizing) are partial; only 2 ends a sentence.
            if (!jsonObject.getString("slice_type").equals("2")) {
                map.put("isFinal", "false");
            } else {
                map.put("isFinal", "true");
            }
            map.put("text", str.toString());
        } catch (Exception e) {
            // Any parse failure gives isFinal "false" with empty text, so onMessage still posts a
            // result rather than throwing.
            Log.e(TAG, "getContent: 讯飞语音转写结果转换出错");
            map.put("isFinal", "false");
            map.put("text", "");
        }
        return map;
    }


}
