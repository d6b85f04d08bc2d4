/*
 * Runs one real-time transcription session through a single shared instance. startRecognizing
 * copies the user config onto an AsrEngineConfig and creates an AsrEngine whose callbacks go to an
 * AsrCallbackAdapter holding this object. That adapter reads the listener field and calls back
 * into the error-code and segment-conversion helpers here. A volatile flag blocks a second start
 * until destroy releases the engine and clears it.
 */
package com.huawei.hms.mlsdk.speechrtt;

import android.text.TextUtils;

import com.huawei.hms.mlsdk.asr.engine.AsrEngine;
import com.huawei.hms.mlsdk.asr.engine.AsrEngineConfig;
import com.huawei.hms.mlsdk.asr.engine.cloud.vo.RttSegment;
import com.huawei.hms.mlsdk.asr.engine.utils.SmartLogger;
import com.huawei.hms.mlsdk.speechrtt.internal.AsrCallbackAdapter;

import java.util.ArrayList;

/**
 * 实时转录客户端
 */
public class MLSpeechRealTimeTranscription {
    public static final String TAG = "MLSpeechRealTimeTranscription";

    public AsrEngine mAsrEngine;

    public volatile boolean mHasStartedRecognized;

    public MLSpeechRealTimeTranscriptionListener mAsrListener;

    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference to a
     * partly built object.
     */
    public static volatile MLSpeechRealTimeTranscription instance;

    /**
     * create client of speech realtime transcription
     */
    public static MLSpeechRealTimeTranscription getInstance() {

        if (instance == null) {
            synchronized (MLSpeechRealTimeTranscription.class) {
                if (instance == null) {
                    instance = new MLSpeechRealTimeTranscription();
                }
            }
        }
        return instance;
    }

    /**
     * Maps engine error codes 7, 40 and 44 to 13202, 13203 and 13219; any other code is returned
     * unchanged, so 3022 stays 3022.
     */
    public final int translateErrorCode(int errorCode) {
        switch (errorCode) {
            case 7: {
                errorCode = 13202;
                break;
            }
            case 40: {
                errorCode = 13203;
                break;
            }
            case 44: {
                errorCode = 13219;
                break;
            }
            default:
                break;
        }
        return errorCode;
    }

    /**
     * Never returns null: a null or empty input gives an empty list, null segments are skipped,
     * and a null or empty start or end time becomes "0", so a segment with start "" and end "480"
     * yields ("0", "480", its text).
     */
    public final ArrayList<MLSpeechRealTimeTranscriptionResult> getWordOrSentenceResult
            (ArrayList<RttSegment> rttAsrResultList) {
        ArrayList<MLSpeechRealTimeTranscriptionResult> result = new ArrayList<>();
        if (rttAsrResultList == null || rttAsrResultList.size() == 0) {
            return result;
        }

        for (RttSegment rttAsrResult : rttAsrResultList) {
            if (rttAsrResult == null) {
                continue;
            }

            String startTime = rttAsrResult.getStartTime();
            if (TextUtils.isEmpty(startTime)) {
                startTime = "0";
            }

            String endTime = rttAsrResult.getEndTime();
            if (TextUtils.isEmpty(endTime)) {
                endTime = "0";
            }

            MLSpeechRealTimeTranscriptionResult mlResult =
                    new MLSpeechRealTimeTranscriptionResult(startTime, endTime, rttAsrResult.getText());
            result.add(mlResult);
        }

        return result;
    }

    /**
     * destroy client
     */
    public void destroy() {
        if (this.mAsrEngine != null) {
            this.mAsrEngine.destroy();
            this.mAsrEngine = null;
        }
        // Cleared even when no engine exists, so the next startRecognizing is allowed to run.
        this.mHasStartedRecognized = false;
    }

    /**
     * set result listener
     *
     * @param listener : to get the result of asr,error info,etc
     */
    public void setRealTimeTranscriptionListener(MLSpeechRealTimeTranscriptionListener listener) {
        this.mAsrListener = listener;
    }

    /**
     * start speech recognizing
     *
     * @param config : configuration of asr
     */
    public void startRecognizing(MLSpeechRealTimeTranscriptionConfig config) {

        // The flag stays true until destroy, so a second call without destroy in between is logged
        // and ignored.
        if (this.mHasStartedRecognized) {
            SmartLogger.w(TAG, "AsrRecognizer is processing now");
            return;
        }

        this.mHasStartedRecognized = true;
        SmartLogger.i(TAG, "start Recognizing");

        // create config
        AsrEngineConfig asrEngineConfig = new AsrEngineConfig();
        // With a null config only the fixed settings below are applied.
        if (config != null) {
            asrEngineConfig.setLanguage(config.getLanguage());
            asrEngineConfig.setEnablePunctuation(config.isPunctuationEnable());
            asrEngineConfig.setWordTimeOffset(config.isWordTimeOffsetEnable());
            asrEngineConfig.setSentenceTimeOffset(config.isSentenceTimeOffsetEnable());
            asrEngineConfig.setScenes(config.getScenes());
        }

        asrEngineConfig.setRecognizerType(1);
        // These three durations get Integer.MAX_VALUE, the largest int, whatever the user config
        // says.
        asrEngineConfig.setVadEndMuteDuration(Integer.MAX_VALUE);
        asrEngineConfig.setMaxAudioDuration(Integer.MAX_VALUE);
        asrEngineConfig.setVadStartMuteDuration(Integer.MAX_VALUE);

        // create AsrEngine client
        mAsrEngine = new AsrEngine(asrEngineConfig, new AsrCallbackAdapter(this));
        // The engine is built with an adapter pointing back at this object, so results, states and
        // errors reach mAsrListener through it.
        this.mAsrEngine.create();
    }

}
