/*
 * Streams audio to a real-time speech transcription WebSocket service and relays its results to an
 * Android Handler. startConnect signs the handshake URL, opens the socket and blocks until the
 * server answers started or error, or until the socket closes. client is assigned only there, so
 * the send methods and endConnect depend on startConnect having run. Audio goes out either as byte
 * arrays from the caller or from a file read on a background thread, and endConnect sends the end
 * marker before closing. Socket callbacks parse server messages and post transcription text to
 * resultHandler as a JSON string in a Bundle under the key result.
 */
package com.rentedex.changting.iflytek;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rentedex.changting.common.Util;
import com.rentedex.changting.iflytek.util.EncryptUtil;

import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IflytekRTASRWebsocketClient {
    private final static String TAG = "IflytekRTASRWebsocketCl";
    /**
     * Number of bytes read from the file and sent per frame; a read shorter than this ends the
     * file stream.
     */
    private static final int CHUNCKED_SIZE = 2148;
    private final static String APPID = "YOUR_APPID";
    private final static String SECRET_KEY = "YOUR_SECRET_KEY";
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd HH:mm:ss.SSS");

    private static final String BASE_URL = Util.iflytekRtasrUrl + "/v1/ws";
    private static final String HOST = BASE_URL.split("//")[1];
    private static final String ORIGIN = "http://" + HOST;

    /**
     * Cleared by endConnect; the file-reading thread checks it only at the top of its outer loop.
     */
    private boolean isRun = true;
    private MyWebSocketClient client = null;
    /**
     * Byte offset of the next unsent full chunk, kept across reopenings of the file so each pass
     * resumes where the last one stopped.
     */
    private long readIndex = 0;
    /**
     * Static, so the latest startConnect call decides where results from every instance are
     * posted.
     */
    public static Handler resultHandler = null;

    private CountDownLatch connectClose = null;

    /**
     * 开启语音上传通道
     * @param handler
     */
    public void startConnect(Handler handler) {
        resultHandler = handler;

        try {
            // Signature parameters are appended as a query string; if signing fails,
            // getHandShakeParams returns an empty string and the bare URL is used.
            URI url = new URI(BASE_URL + getHandShakeParams(APPID, SECRET_KEY));

            DraftWithOrigin draftWithOrigin = new DraftWithOrigin(ORIGIN);

            CountDownLatch handshakeSuccess = new CountDownLatch(1);
            connectClose = new CountDownLatch(1);

            client = new MyWebSocketClient(url, draftWithOrigin, handshakeSuccess, connectClose);
            // connect() returns at once; the loop below polls every 500 ms until the socket is
            // OPEN or already closed, so a refused connection ends the wait.
            client.connect();
            while (!client.getReadyState().equals(WebSocket.READYSTATE.OPEN) && !client.isClosed()) {   //被拒后已关闭则不再等
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {
                // Released by a started message, an error message or onClose, so this await ends
                // on success and on rejection alike; the calling thread stays blocked until then.
                handshakeSuccess.await();   //等待握手成功
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * 向讯飞发送语音数据
     * @param filename
     */
    public void sendAudioToIflytek(String filename) {
        // Reading runs on its own thread so the caller is not held while frames are paced 40 ms
        // apart.
        new Thread() {
            @Override
            public void run() {
                while (isRun) {
                    byte[] bytes = new byte[CHUNCKED_SIZE];
                    // try-with-resource, 自动关闭流，无需手动关闭
                    try (RandomAccessFile raf = new RandomAccessFile(filename, "r")) {
                        raf.seek(readIndex);
                        long startTime = 0;
                        int len = -1;
                        while ((len = raf.read(bytes)) != -1) {
                            // A short read is treated as the last piece. For example, 5000 bytes
                            // left gives two full 2148-byte frames and then a 704-byte frame,
                            // after which the thread ends without advancing readIndex.
                            if (len < CHUNCKED_SIZE)  {
                                // 最后一块不足一个单元，发送后结束线程
                                send(client, Arrays.copyOfRange(bytes, 0, len));
                                return;
                            }
                            long endTime = System.currentTimeMillis();
                            if (startTime == 0) {
                                startTime = System.currentTimeMillis();
                            }
                            send(client, bytes);
                            // Waits 40 ms between full frames, then advances the offset by one
                            // chunk.
                            Thread.sleep(40);
                            readIndex += CHUNCKED_SIZE;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
            };
        }.start();
    }

    /**
     * android 录音，上传
     * @param bytes
     */
    public void sendAudioBytesToIflytek(byte[] bytes) {
        // Sends the caller's buffer as one binary frame with no chunking or pacing; the buffer is
        // dropped without notice if the socket is closed.
        send(client, bytes);
    }

    /**
     * 结束通道
     */
    public void endConnect(){
        isRun = false;
        // The end marker must go out before close, because send skips everything once the client
        // reports closed.
        send(client, "{\"end\": true}".getBytes());
        // 1000 is the WebSocket normal-closure status code.
        client.close(1000);   //正常关闭,结束标记先发出
    }

    /**
     * 生成握手参数
     * @param appid
     * @param secretKey
     */
    private String getHandShakeParams(String appid, String secretKey) {
        // Seconds since the epoch as a string; for example, 1234567 ms gives "1234".
        String ts = System.currentTimeMillis()/1000 + "";
        String signa = "";
        try {
            // signa comes from EncryptUtil.HmacSHA1Encrypt over EncryptUtil.MD5(appid + ts) with
            // secretKey as the key, and it is URL-encoded as UTF-8 before going into the query.
            signa = EncryptUtil.HmacSHA1Encrypt(EncryptUtil.MD5(appid + ts), secretKey);
            return "?appid=" + appid + "&ts=" + ts + "&signa=" + URLEncoder.encode(signa, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when signing or encoding throws.
        return "";
    }

    /**
     * 继承 WebSocketClient 类
     * onClose(): 断开连接时回调。
     * onOpen(): 连接成功后回调。
     * onError(): 连接发生错误时回调。
     * onMessage(): 接收新消息时回调。
     */
    private class MyWebSocketClient extends WebSocketClient {
        /**
         * Both latches are created by startConnect; this client only counts them down.
         */
        private CountDownLatch handshakeSuccess;
        private CountDownLatch connectClose;

        public MyWebSocketClient(URI serverUri, Draft protocolDraft, CountDownLatch handshakeSuccess, CountDownLatch connectClose) {
            super(serverUri, protocolDraft);
            this.handshakeSuccess = handshakeSuccess;
            this.connectClose = connectClose;
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            Log.d(TAG, "onOpen: " + getCurrentTimeStr() + "\t连接建立成功！");
        }

        @Override
        public void onMessage(String message) {
            try {
                JSONObject jsonObject = new JSONObject(message);
                String action = jsonObject.getString("action");
                // started confirms the handshake and releases the wait in startConnect.
                if (Objects.equals("started", action)) {
                    // 握手成功
                    Log.d(TAG, "onMessage: " + getCurrentTimeStr() + "\t握手成功！sid: " + jsonObject.getString("sid"));
                    handshakeSuccess.countDown();
                } else if (Objects.equals("result", action)) {
                    // 转写结果
                    Map<String, String> resMap = getContent(jsonObject.getString("data"));
                    Bundle bundle = new Bundle();
                    bundle.putString("result",new JSONObject(resMap).toString());
                    Message msg = new Message();
                    msg.what = 0;
                    msg.setData(bundle);
                    // Posted with what 0 and the JSON text under result, such as
                    // {"isFinal":"true","text":"..."}, to the handler given to startConnect.
                    resultHandler.sendMessage(msg);
                } else if (Objects.equals("error" , action)) {
                    // 连接发生错误
                    if (jsonObject.getString("code").equals("10800")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("result", "error10800");
                        Message msg = new Message();
                        msg.what = 0;
                        msg.setData(bundle);
                        resultHandler.sendMessage(msg);
                    }
                    Log.e(TAG, "onMessage: Error: " + message);
                    // Releasing the latch here keeps startConnect from waiting when the handshake
                    // is refused.
                    handshakeSuccess.countDown();   //握手被拒(如10800)时不再等待
                }
            } catch (JSONException e) {
                // Malformed JSON, or a missing action or code field, ends up here and the message
                // is dropped.
                e.printStackTrace();
            }
        }

        @Override
        public void onError(Exception e) {
            Log.e(TAG, "onError: " + getCurrentTimeStr() + "\t" + "连接发生错误：" + e.getMessage() + ", " + new Date());
            e.printStackTrace();
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.d(TAG, "onClose: " + getCurrentTimeStr() + "\t 讯飞rasr--链接关闭");
            // Counting down a latch already at zero has no effect, so this is harmless after a
            // started message and lets startConnect return if the socket closes first.
            handshakeSuccess.countDown();   //连不上或握手前被关闭时不再等待
            connectClose.countDown();
        }

        @Override
        public void onMessage(ByteBuffer data) {
            try {
                Log.d(TAG, "onMessage: " + getCurrentTimeStr() + "\t服务端返回：" + new String(data.array(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

    }

    private void send(WebSocketClient client, byte[] bytes) {
        // Closed sockets are skipped instead of throwing, which lets endConnect and the file
        // thread keep running after the server closes.
        if (client.isClosed()) {
            return;
        }
        try {
            // Send failures are logged and swallowed, so callers never see them.
            client.send(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getCurrentTimeStr() {
        return sdf.format(new Date());
    }

    private Map<String, String> getContent(String message) {
        StringBuffer resultBuilder= new StringBuffer();
        Map<String, String> resMap=new HashMap<String, String>();
        JSONObject stJson = null;
        try {
            // Expects data shaped as cn.st holding an rt array of ws arrays of cw entries; any
            // missing level throws and goes to the catch.
            stJson = new JSONObject(message).getJSONObject("cn").getJSONObject("st");
            JSONArray rtArr = stJson.getJSONArray("rt");
            // Words are concatenated in order across all three levels; for example, cw entries
            // with w values 你 and 好 give the text 你好.
            for (int j = 0; j < rtArr.length(); j++) {
                JSONArray wsArr = rtArr.getJSONObject(j).getJSONArray("ws");
                for (int i = 0; i < wsArr.length(); i++) {
                    JSONArray cwArr = wsArr.getJSONObject(i).getJSONArray("cw");
                    for (int k = 0; k < cwArr.length(); k++) {
                        JSONObject cwJson = cwArr.getJSONObject(k);
                        resultBuilder.append(cwJson.getString("w"));
                    }
                }
            }
            // type "1" marks an intermediate result; any other type value is reported as final.
            if (stJson.getString("type").equals("1")) {
                resMap.put("isFinal", "false");
            } else {
                resMap.put("isFinal","true");
            }
            resMap.put("text", resultBuilder.toString());
        } catch (Exception e) {
            Log.e(TAG, "getContent: 讯飞语音转写结果转换出错");
            // On any parse failure the map still has both keys, with isFinal false and empty text,
            // so the handler always gets the same shape.
            resMap.put("isFinal", "false");
            resMap.put("text", "");
        }
        return resMap;
    }

}
