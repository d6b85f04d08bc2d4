/*
 * getInstance gives one object, which runs one session at a time. startRasr ends any earlier
 * session, opens the .pcm file and starts the transcriber. The transcriber's callbacks write the
 * raw audio, feed the wave view, watch the loudness and post messages to the handler. Every stop
 * path destroys the transcriber and closes the file, and only stopRasr goes on to make the .wav
 * and .txt. Session state (handler, paths, stream, volume totals) lives in fields that each
 * startRasr replaces.
 */
package com.rentedex.changting.rasr;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.huawei.hms.mlsdk.speechrtt.MLSpeechRealTimeTranscription;
import com.huawei.hms.mlsdk.speechrtt.MLSpeechRealTimeTranscriptionConfig;
import com.huawei.hms.mlsdk.speechrtt.MLSpeechRealTimeTranscriptionListener;
import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.service.IncomingRasrService;
import com.rentedex.changting.view.WaveView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Chinese speech to text over the ML real-time transcription (one shared instance). Posts to the
 * caller's handler: what=0 results ("results_recognizing" text, "RESULTS_PARTIALFINAL" flag),
 * 2 errors ("error", "errorMessage"), 3 states ("state", "params"), 4 volume too low. The audio goes
 * to <filePath><fileName>.pcm; stopRasr also writes the .wav and the .txt of setRasrTextResult.
 */
public class Rasr_New_Service {
    private static final String TAG = "Rasr_New_Service";
    /**
     * With two bytes per sample, as watchVolume and showWave both assume, one second of audio is
     * 32000 bytes.
     */
    private static final int SAMPLE_RATE = 16000;
    /**
     * Average energy (RMS) below which a watched stretch of VOLUME_WATCH_MS is too quiet.
     */
    private static final double VOLUME_TOO_LOW = 200;
    private static final long VOLUME_WATCH_MS = 3000;
    /**
     * volatile, for the double-checked creation in getInstance.
     */
    private static volatile Rasr_New_Service rasrService;
    private Handler handler;
    private String saveFilePath, saveFileName;
    private String rasrTextResult;
    private FileOutputStream mFileOutputStream;
    private WaveView waveView;
    private MLSpeechRealTimeTranscription mSpeechRecognizer;
    /**
     * Running totals for the stretch being watched, reset at each startRasr and after each check.
     */
    private long volumeWatchBytes;
    private double volumeWatchSum;
    private int volumeWatchCount;

    public static Rasr_New_Service getInstance() {
        // The lock is taken only while no instance exists yet; the second check stops two threads
        // from each creating one.
        if (rasrService == null) {
            synchronized (Rasr_New_Service.class) {
                if (rasrService == null) {
                    rasrService = new Rasr_New_Service();
                }
            }
        }
        return rasrService;
    }

    /**
     * 拿到识别后的文字结果，保存录音时写入 .txt
     */
    public void setRasrTextResult(String result) {
        this.rasrTextResult = result;
    }

    /**
     * 提供给外部设置小波形的方法，null 停止显示
     */
    public void setWaveView(WaveView view) {
        this.waveView = view;
    }

    /**
     * @param append keep the audio already in the .pcm (a paused recording goes on), else start it
     *               empty
     */
    public void startRasr(Handler handler, String filePath, String fileName, boolean append) {
        // Ends any running session first, so its transcriber and file are released before the
        // fields below are overwritten.
        stopRecognizing();
        this.handler = handler;
        this.saveFilePath = filePath;
        this.saveFileName = fileName;
        volumeWatchBytes = 0;
        volumeWatchSum = 0;
        volumeWatchCount = 0;
        // Opened before recognition starts, so the first audio callback already has a stream. If
        // opening fails, the error is only logged and no audio is written.
        openPcmFile(append);

        MLSpeechRealTimeTranscriptionConfig config = new MLSpeechRealTimeTranscriptionConfig.Factory()
                .setLanguage("zh-CN")
                .enablePunctuation(true)
                .create();
        // Fetched again for each session, because stopRecognizing destroys and drops the previous
        // transcriber.
        mSpeechRecognizer = MLSpeechRealTimeTranscription.getInstance();
        mSpeechRecognizer.setRealTimeTranscriptionListener(new MLSpeechRealTimeTranscriptionListener() {
            @Override
            public void onStartListening() {
                EsdLog.i(TAG, "开始录音");
            }

            @Override
            public void onStartingOfSpeech() {
                EsdLog.i(TAG, "检测到说话");
            }

            @Override
            public void onVoiceDataReceived(byte[] data, float energy, Bundle bundle) {
                // Each chunk is saved, then drawn, then measured, and the same bytes go to all
                // three.
                writePcm(data);
                showWave(data);
                watchVolume(data.length, energy);
            }

            @Override
            public void onRecognizingResults(Bundle partialResults) {
                // The end signal carries no text: the screens read both keys, so it is not passed on.
                if (partialResults.containsKey("results_recognizing")) {
                    // The SDK's bundle is posted as it is, so the screens read the SDK's own keys
                    // from it.
                    send(0, partialResults);
                }
            }

            @Override
            public void onError(int error, String errorMessage) {
                Bundle bundle = new Bundle();
                bundle.putInt("error", error);
                bundle.putString("errorMessage", errorMessage);
                send(2, bundle);
            }

            @Override
            public void onState(int state, Bundle params) {
                Bundle bundle = new Bundle();
                bundle.putInt("state", state);
                bundle.putBundle("params", params);
                send(3, bundle);
            }
        });
        mSpeechRecognizer.startRecognizing(config);
    }

    /**
     * 停止识别并保存 .wav 与 .txt
     */
    public void stopRasr() {
        // Stopping first closes the .pcm stream, so the conversion reads a finished file.
        stopRecognizing();
        try {
            // A conversion failure is only logged, and the .txt is still written.
            IncomingRasrService.getInstance().convertAudioFiles(saveFilePath + saveFileName + ".pcm", saveFilePath + saveFileName + ".wav");
        } catch (Exception e) {
            EsdLog.e(TAG, "保存wav失败" + e);
        }
        try {
            // Always written, even empty, and it replaces an earlier .txt of the same name.
            // startRasr does not clear rasrTextResult, so the text set last is what gets written.
            FileOutputStream os = new FileOutputStream(saveFilePath + saveFileName + ".txt");
            if (rasrTextResult != null) {
                // UTF-8, so the Chinese text gets the same bytes whatever the platform default.
                os.write(rasrTextResult.getBytes("UTF-8"));
            }
            os.close();
        } catch (IOException e) {
            EsdLog.e(TAG, "保存文字失败" + e);
        }
    }

    public void stopRasrNotSaveFiles() {
        stopRecognizing();
    }

    public void onDestroy() {
        stopRecognizing();
    }

    /**
     * With no session running both steps are skipped, so repeated calls do nothing more.
     */
    private void stopRecognizing() {
        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.destroy();
            mSpeechRecognizer = null;
        }
        closePcmFile();
    }

    private void send(int what, Bundle data) {
        // Copied to a local so the null check and the send use the same handler.
        Handler target = handler;
        if (target != null) {
            Message msg = new Message();
            msg.what = what;
            msg.setData(data);
            target.sendMessage(msg);
        }
    }

    /**
     * synchronized with writePcm and closePcmFile, so a write never overlaps the stream being
     * replaced or closed.
     */
    private synchronized void openPcmFile(boolean append) {
        try {
            File pcm = new File(saveFilePath + saveFileName + ".pcm");
            if (!pcm.getParentFile().exists()) {
                pcm.getParentFile().mkdirs();
            }
            // append=true continues from the end of the existing file; false truncates it.
            mFileOutputStream = new FileOutputStream(pcm, append);
        } catch (IOException e) {
            EsdLog.e(TAG, "录音文件无法打开" + e);
        }
    }

    private synchronized void writePcm(byte[] data) {
        if (mFileOutputStream != null) {
            try {
                mFileOutputStream.write(data);
            } catch (IOException e) {
                EsdLog.e(TAG, "录音写入失败" + e);
            }
        }
    }

    private synchronized void closePcmFile() {
        if (mFileOutputStream != null) {
            try {
                mFileOutputStream.close();
            } catch (IOException e) {
                EsdLog.e(TAG, "录音文件关闭失败" + e);
            }
            mFileOutputStream = null;
        }
    }

    /**
     * 给小波形设值，每60个采样一个点
     */
    private void showWave(byte[] data) {
        WaveView view = waveView;
        if (view != null) {
            // 120 bytes is 60 two-byte samples, so one point per 60 samples. For example, a
            // 3200-byte chunk gives 27 points (i = 0, 120, …, 3120).
            for (int i = 0; i + 1 < data.length; i += 120) {
                // Little-endian: the low byte is masked to 0..255 and the high byte keeps its
                // sign, giving a signed 16-bit sample.
                view.addData((short) ((data[i] & 0xff) | (data[i + 1] << 8)));
            }
        }
    }

    /**
     * Averages the energy over each VOLUME_WATCH_MS of audio; too quiet a stretch posts what=4.
     */
    private void watchVolume(int bytes, float energy) {
        volumeWatchSum += energy;
        volumeWatchCount++;
        volumeWatchBytes += bytes;
        // Bytes are turned into milliseconds (32000 bytes = 1000 ms), so the check runs once 96000
        // bytes have come in. The average is taken per callback, not per byte.
        if (volumeWatchBytes * 1000 / (SAMPLE_RATE * 2) >= VOLUME_WATCH_MS) {
            // volumeWatchCount is at least 1 here, so there is no division by zero.
            if (volumeWatchSum / volumeWatchCount < VOLUME_TOO_LOW) {
                send(4, new Bundle());
            }
            // Reset whether or not the warning went out, so each stretch is judged only once.
            volumeWatchBytes = 0;
            volumeWatchSum = 0;
            volumeWatchCount = 0;
        }
    }
}
