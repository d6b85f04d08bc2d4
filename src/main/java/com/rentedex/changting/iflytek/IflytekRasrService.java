/*
 * Runs one speech-to-text session at a time as a lazily created singleton. startRecorder uses up a
 * trial, starts a HandlerThread for client messages and submits dostart to a single-thread
 * executor. dostart picks a client, then loops: it reads microphone chunks, appends them to the
 * .pcm file and sends them to the client. Client messages are turned into caller messages on the
 * HandlerThread, and final texts are collected for the .txt file. The stop methods clear
 * mIsRecording, and the loop's finally block closes the recorder, the file, the client and the
 * thread.
 */
package com.rentedex.changting.iflytek;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.Util;
import com.rentedex.changting.iflytek.util.IflytekFileUtil;
import com.rentedex.changting.service.IncomingRasrService;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * VIP live subtitles: records 16 kHz mono 16-bit PCM from the microphone and streams it to iFlytek
 * RTASR (IflytekRTASRWebsocketClient); when iFlytek answers that its channels are full (error
 * 10800), to Tencent ASR (TengxunWebsocketClient) instead. The clients' what-0 "result" messages
 * ({"isFinal","text"}) reach the caller's Handler as what 0 with "results_recognizing" and
 * "RESULTS_PARTIALFINAL" ("true" = final).
 * Each start uses one of the day's VIP trials (IflytekFileUtil, Util.vipRemainingNumber); with none
 * left it refuses and tells the caller the trial is over.
 * The audio is kept in saveFilePath + saveFileName + ".pcm" (the path needs its trailing separator).
 */
public class IflytekRasrService {
    private static final String TAG = "IflytekRasrService";
    private static final int SAMPLE_RATE = 16000;
    //40ms音频
    private static final int BUFFER_SIZE = 1280;
    private static IflytekRasrService rasrService = null;

    /**
     * Written by the caller's thread and read by the recording loop on the executor thread;
     * volatile makes the stop visible to the loop.
     */
    private volatile boolean mIsRecording = false;
    private ExecutorService mExecutorService;
    private HandlerThread clientThread;
    private Handler handler = null;
    private Handler clientHandler = null;
    /**
     * Set on clientThread by translateResult and read on the executor thread after
     * awaitClientMessages.
     */
    private volatile boolean iflytekFull = false;
    private IflytekRTASRWebsocketClient iflytekClient = null;
    private TengxunWebsocketClient tengxunClient = null;
    private String saveFilePath, saveFileName;
    /**
     * Holds only final texts; a StringBuffer because clientThread appends while stopRecorder
     * reads.
     */
    private final StringBuffer rasrTextResult = new StringBuffer();
    /**
     * Reused for every read; each chunk is copied out before it is written or sent.
     */
    private byte[] mBuffer = new byte[BUFFER_SIZE];

    /**
     * Double-checked creation: the lock is taken only while no instance exists yet.
     */
    public static IflytekRasrService getInstance() {
        if (rasrService == null) {
            synchronized (IflytekRasrService.class) {
                if (rasrService == null) {
                    rasrService = new IflytekRasrService();
                }
            }
        }
        return rasrService;
    }

    /**
     * Returns at once; connecting and recording run on a worker thread. mediaProjection and batchId
     * are not used: the microphone is recorded.
     */
    public void startRecorder(Handler handler, String filePath, String fileName, final String businessType,
                              final boolean append, MediaProjection mediaProjection, String batchId) {
        // Stored before the trial check, because sendResult needs handler even when the start is
        // refused.
        this.handler = handler;
        this.saveFilePath = filePath;
        this.saveFileName = fileName;
        //VIP体验次数:每天的次数用完则不再转换,否则扣减一次
        Util.vipRemainingNumber = Integer.parseInt(IflytekFileUtil.getInfoFromFile());
        if (Util.vipRemainingNumber <= 0) {
            EsdLog.i(TAG, "VIP体验次数已用完");
            sendResult("VIP体验结束,停止语音转换!", "true");
            return;
        }
        // The trial is used up and saved before any connection is tried, so a failed connection
        // still costs one.
        Util.vipRemainingNumber -= 1;
        IflytekFileUtil.writeFile(String.valueOf(Util.vipRemainingNumber));

        // Clears the text left from the previous session before any new result can arrive.
        rasrTextResult.setLength(0);
        // A new HandlerThread for each start; dostart quits it when recording ends.
        clientThread = new HandlerThread(TAG);
        clientThread.start();
        clientHandler = new Handler(clientThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                translateResult(msg);
                return true;
            }
        });
        // A new executor each time, because the stop methods shut down the previous one.
        mExecutorService = Executors.newSingleThreadExecutor();
        mIsRecording = true;
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                EsdLog.i(TAG, "开始VIP转写: " + businessType);
                dostart(append);
            }
        });
    }

    /**
     * Stops recording; the end marker goes to the server after the last audio. The .pcm stays.
     */
    public void stopRecorderNotSaveFiles(String businessType) {
        EsdLog.i(TAG, "停止VIP转写: " + businessType);
        // The loop sees this only after its current read returns, so up to one more 40 ms chunk
        // can be recorded and sent.
        mIsRecording = false;
        if (mExecutorService != null) {
            // shutdown lets the running dostart finish and only refuses new tasks.
            mExecutorService.shutdown();
        }
    }

    /**
     * Stops like stopRecorderNotSaveFiles, then saves the recording as .wav and the final text as .txt.
     */
    public void stopRecorder(String businessType) {
        stopRecorderNotSaveFiles(businessType);
        try {
            if (mExecutorService != null) {
                // Waits up to 5 seconds for dostart to close the .pcm before converting it.
                mExecutorService.awaitTermination(5, TimeUnit.SECONDS);
            }
            // The .wav is written next to the .pcm with the same base name.
            IncomingRasrService.getInstance().convertAudioFiles(saveFilePath + saveFileName + ".pcm", saveFilePath + saveFileName + ".wav");
            FileOutputStream os = new FileOutputStream(saveFilePath + saveFileName + ".txt");
            os.write(rasrTextResult.toString().getBytes("UTF-8"));
            os.close();
        } catch (Exception e) {
            EsdLog.e(TAG, "保存文件失败: " + e.getMessage());
        }
    }

    private void dostart(boolean append) {
        // Cleared before connecting so an error from an earlier session cannot cause a switch.
        iflytekFull = false;
        iflytekClient = new IflytekRTASRWebsocketClient();
        iflytekClient.startConnect(clientHandler);
        // Only messages queued before the marker are seen. A channels-full error that arrives
        // later leaves the first client in use.
        awaitClientMessages();
        // The first client is dropped without endConnect and the audio goes to
        // TengxunWebsocketClient instead.
        if (iflytekFull) {
            EsdLog.i(TAG, "讯飞通道已满,改用腾讯语音识别");
            iflytekClient = null;
            tengxunClient = new TengxunWebsocketClient();
            tengxunClient.startConnect(clientHandler);
        }
        AudioRecord audioRecord = null;
        FileOutputStream pcmOut = null;
        try {
            File pcmFile = new File(saveFilePath + saveFileName + ".pcm");
            if (!pcmFile.getParentFile().exists()) {
                pcmFile.getParentFile().mkdirs();
            }
            // With append true, a repeated start adds to the same .pcm instead of replacing it.
            pcmOut = new FileOutputStream(pcmFile, append);
            int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The recorder buffer is at least two chunks (2560 bytes), or the device minimum if
            // that is larger.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, BUFFER_SIZE * 2));
            audioRecord.startRecording();
            while (mIsRecording) {
                // Blocks until up to 1280 bytes arrive. Zero or a negative error code ends the
                // session through the finally block.
                int read = audioRecord.read(mBuffer, 0, BUFFER_SIZE);
                if (read <= 0) {
                    EsdLog.e(TAG, "录音失败: " + read);
                    break;
                }
                // A new array of exactly read bytes, so the client gets data the next read won't
                // overwrite and no trailing stale bytes.
                byte[] bytes = new byte[read];
                System.arraycopy(mBuffer, 0, bytes, 0, read);
                pcmOut.write(bytes);
                // Whichever client dostart chose receives every chunk of the session.
                if (tengxunClient != null) {
                    tengxunClient.sendAudioBytesToTengxun(bytes);
                } else {
                    iflytekClient.sendAudioBytesToIflytek(bytes);
                }
            }
        } catch (Exception e) {
            EsdLog.e(TAG, "录音出错: " + e.getMessage());
        } finally {
            // Also cleared on error exits, so a later stop call finds the session already over.
            mIsRecording = false;
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
            }
            try {
                if (pcmOut != null) {
                    pcmOut.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            //告诉服务端音频发送完毕
            if (tengxunClient != null) {
                // Sent after the last chunk, so the server has all the audio before the end
                // marker.
                tengxunClient.endConnect();
                tengxunClient = null;
            } else {
                iflytekClient.endConnect();
                iflytekClient = null;
            }
            // quitSafely still handles messages already due, so results queued before this point
            // reach the caller.
            clientThread.quitSafely();
        }
    }

    //客户端的消息在clientThread上按顺序处理:等它处理完已到的消息(如握手时的10800)
    private void awaitClientMessages() {
        // Posts a marker after whatever clientHandler already holds. The handler runs messages in
        // order, so when the latch opens those messages are done.
        final CountDownLatch done = new CountDownLatch(1);
        clientHandler.post(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        try {
            // Returns after 5 seconds even if the marker never ran, so a blocked clientThread
            // cannot hold up recording for longer.
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    //把客户端的"result"({"isFinal","text"})转成调用方handler读的results_recognizing/RESULTS_PARTIALFINAL
    private void translateResult(Message msg) {
        String result = msg.getData().getString("result");
        if (result == null) {
            return;
        }
        // Only sets the switch flag; the caller is not told about this error.
        if (result.equals("error10800")) {
            iflytekFull = true;
            return;
        }
        try {
            JSONObject resultJson = new JSONObject(result);
            String isFinal = resultJson.optString("isFinal", "false");
            String text = resultJson.optString("text", "");
            // {"isFinal":"true","text":"你好"} is stored and sent with "true". Partial texts are
            // only forwarded, because later results replace them.
            if (isFinal.equalsIgnoreCase("true")) {
                rasrTextResult.append(text);
            }
            sendResult(text, isFinal);
        } catch (Exception e) {
            EsdLog.e(TAG, "识别结果解析出错: " + result);
        }
    }

    /**
     * Every result and the trial-over notice use what 0; the Bundle keys tell them apart from
     * other messages.
     */
    private void sendResult(String text, String isFinal) {
        Bundle bundle = new Bundle();
        bundle.putString("results_recognizing", text);
        bundle.putString("RESULTS_PARTIALFINAL", isFinal);
        Message message = new Message();
        message.what = 0;
        message.setData(bundle);
        handler.sendMessage(message);
    }
}
