/*
 * Realtime speech-translation WebSocket client, plus static helpers that drive one shared session.
 * startRtAs with isOrder 1 connects and waits for the handshake, then sends a START frame with the
 * current dialect. It then starts the HMS ML realtime transcription recognizer, whose voice-data
 * callback cuts captured audio into 1280-byte slices and sends each as a binary frame. Any other
 * isOrder sends FINISH on the existing client. Text replies, recognizer errors and state changes
 * reach the static handler as COMPLETEDRS, ERRORRS and STATE_CHANGERS; binary replies pile up in
 * receiveBinaryData. stopRasrNotSaveFiles destroys the recognizer.
 */
package com.rentedex.changting.iflytek.baiduutil;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.rentedex.changting.TalkActivity;
import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.Util;
import com.rentedex.changting.view.WaveView;
import com.huawei.hms.mlsdk.speechrtt.MLSpeechRealTimeTranscription;
import com.huawei.hms.mlsdk.speechrtt.MLSpeechRealTimeTranscriptionConfig;
import com.huawei.hms.mlsdk.speechrtt.MLSpeechRealTimeTranscriptionListener;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class RtAsrClient extends WebSocketClient {

  /**
   * Sent as sampling_rate in the START frame.
   */
  public static final int AUDIO_RATE = 16000;

  public final static String APP_ID = "YOUR_APP_ID";
  public final static String APP_KEY = "YOUR_APP_KEY";

  private FileOutputStream mFileOutputStream = null;

  private static final String TAG = "RtAsrClient";

  /**
   * Replaced on every startRtAs call; used by onMessage and the recognizer's error and state
   * callbacks.
   */
  private static Handler handler;

  public static final String WSS_ASR_URL = Util.baiduRtAsrUrl + "/ws/realtime_speech_trans";

  private File mAudioRecordFile;

  public static final int AUDIO_SLICE_MS = 40;

  /**
   * Set only when startRtAs gets isOrder 1; a FINISH call needs an earlier isOrder 1 call, or it
   * acts on null.
   */
  private static RtAsrClient client;

  private static long startVolumeWatchTimeMillis;
  private static double volumeWatchCount;
  private static double volumeWatchSum;
  private static WaveView waveView;

  public RtAsrClient(URI serverUri) {
    super(serverUri);
  }

  @Override
  public void onOpen(ServerHandshake handshakedata) {
  }

  /**
   * The map is shared and mutable; "from" holds the dialect at class load and is overwritten in
   * sendStartFrame before each send.
   */
  public static final  Map<String, Object> START_FRAME = new HashMap<String, Object>() {
    {
      put("type", "START");
      put("from", TalkActivity.s_dialectc);
      put("to", "zh");
      put("sampling_rate", AUDIO_RATE);
      put("app_id", APP_ID);
      put("app_key", APP_KEY);
      put("return_target_tts", true);
    }
  };



  public static final Map<String, Object> FINISH_FRAME = new HashMap<String, Object>() {
    {
      put("type", "FINISH");
    }
  };


  private TextView btn_order_dialect_selectc;
  public static final int COMPLETEDRS = 0X0005;
  public static final int ERRORRS = 0X0006;
  public static final int STATE_CHANGERS = 0X0007;
  private static MLSpeechRealTimeTranscription mSpeechRecognizer = null;

  @Override
  public void onMessage(String message) {
    EsdLog.i(TAG, "fkIdd15翻译: " + message);
    Bundle bundle = new Bundle();
    bundle.putString("MessageNr", message);
    Message msg = new Message();
    msg.what = COMPLETEDRS;
    msg.setData(bundle);
    // The raw reply JSON goes to the UI under key "MessageNr"; the sleep that follows holds up
    // this socket's event thread for 100 ms per text frame.
    handler.sendMessage(msg);

    try {
      Thread.sleep(100);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Collects bytes from every binary frame of this instance; nothing in this file clears it.
   */
  private List<Byte> receiveBinaryData = new ArrayList<Byte>();

  @Override
  public void onMessage(ByteBuffer bytes) {

    byte[] receivedBytes = bytes.array();
    // Starts at index 1, so the first byte of each frame is not stored.
    for (int i = 1; i < receivedBytes.length; i++) {
      receiveBinaryData.add(receivedBytes[i]);
    }
  }

  /**
   * Returns the live list, which keeps growing while frames arrive.
   */
  public List<Byte> getAudioBinaryData() {
    return receiveBinaryData;
  }

  @Override
  public void onClose(int code, String reason, boolean remote) {
  }

  @Override
  public void onError(Exception ex) {
    ex.printStackTrace();
  }

  /**
   * isOrder 为 1 时连接百度语音并开始发送音频，否则发送结束帧。
   */
  public static void startRtAs(Handler resultHandler, int isOrder) throws Exception {
    handler = resultHandler;
    if (isOrder == 1) {
      client = new RtAsrClient(new URI(WSS_ASR_URL));
      // connectBlocking waits for the handshake, so the START frame is sent on an open socket.
      client.connectBlocking();
      sendStartFrame(client);
      sendAudioData(client);

    } else {
      sendFinishFrame(client);
    }

  }

  public static void sendStartFrame(RtAsrClient client) {
    START_FRAME.put("from", TalkActivity.s_dialectc);
    String jsonString = JSONObject.toJSONString(START_FRAME);
    client.send(jsonString);
  }

  public static void sendFinishFrame(RtAsrClient client) {
    String jsonString = JSONObject.toJSONString(FINISH_FRAME);
    client.send(jsonString);
  }



  private static final int CHUNCKED_SIZE = 1280;

  private static void sendAudioData(RtAsrClient client) {

    MLSpeechRealTimeTranscriptionConfig config = new MLSpeechRealTimeTranscriptionConfig.Factory()
        .enablePunctuation(true)
        .enableSentenceTimeOffset(true)
        .enableWordTimeOffset(true)
        .create();

    mSpeechRecognizer = MLSpeechRealTimeTranscription.getInstance();

    mSpeechRecognizer.setRealTimeTranscriptionListener(new MLSpeechRealTimeTranscriptionListener() {
      @Override
      public void onStartingOfSpeech() {

      }

      @Override
      public void onVoiceDataReceived(byte[] data, float energy, Bundle bundle) {
        try {
          byte[][] bytes = sliceByteData(data);
          for (int i = 0; i < bytes.length; i++) {
            client.send(bytes[i]);
            Thread.sleep(0);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onRecognizingResults(Bundle bundle) {

      }

      @Override
      public void onError(int error, String errorMessage) {
        Bundle bundle = new Bundle();
        bundle.putInt("error", error);
        bundle.putString("errorMessage", errorMessage);
        Message msg = new Message();
        msg.what = ERRORRS;
        msg.setData(bundle);
        handler.sendMessage(msg);
      }

      @Override
      public void onState(int state, Bundle bundle) {
        Bundle stateBundle = new Bundle();
        stateBundle.putInt("state", state);
        stateBundle.putBundle("params", bundle);
        Message msg = new Message();
        msg.what = STATE_CHANGERS;
        msg.setData(stateBundle);

        handler.sendMessage(msg);
      }

      @Override
      public void onStartListening() {

      }
    });
    // Starts microphone capture; from here on, onVoiceDataReceived drives the audio upload.
    mSpeechRecognizer.startRecognizing(config);

  }

  private static byte[][] sliceByteData(byte[] data) {
    // sliceCount is len / 1280 rounded up; 3000 bytes gives 3 slices.
    int sliceCount = data.length / CHUNCKED_SIZE;
    if (data.length % CHUNCKED_SIZE != 0) {
      sliceCount++; // 最后的section大小不足CHUNCKED_SIZE
    }
    // Every slice is a full 1280 bytes: for 3000 bytes, the third slice holds 440 data bytes
    // followed by 840 zeros, and the callback sends all of them.
    byte[][] sliceResult = new byte[sliceCount][CHUNCKED_SIZE];
    for (int i = 0; i < sliceCount; i++) {
      for (int j = 0; j < CHUNCKED_SIZE; j++) {
        int k = i * CHUNCKED_SIZE + j;
        if (k >= data.length) {
          return sliceResult;
        }
        sliceResult[i][j] = data[k];
      }
    }
    return sliceResult;
  }

  /**
   * 释放资源
   */
  public static void stopRasrNotSaveFiles() {
    System.out.println("关闭");
    // Only the recognizer is released; the WebSocket client stays open until the server or a
    // FINISH reply ends it.
    if (mSpeechRecognizer != null) {
      mSpeechRecognizer.destroy();
    }

  }

}
