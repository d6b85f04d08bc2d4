/*
 * Receives AsrEngine callbacks for one MLSpeechRealTimeTranscription and forwards them to that
 * object's listener. Results become Bundles carrying word and sentence offset lists built by the
 * transcription's conversion helper, and error codes become the public codes from
 * translateErrorCode. The listener is read from the transcription on every callback, so a listener
 * set or cleared later takes effect at once. With no listener, results destroy the session while
 * the other callbacks return or only log.
 */
package com.huawei.hms.mlsdk.speechrtt.internal;

import android.os.Bundle;

import com.huawei.hms.mlsdk.asr.engine.AsrEngine;
import com.huawei.hms.mlsdk.asr.engine.AsrError;
import com.huawei.hms.mlsdk.asr.engine.AsrResult;
import com.huawei.hms.mlsdk.asr.engine.utils.SmartLogger;
import com.huawei.hms.mlsdk.speechrtt.MLSpeechRealTimeTranscription;
import com.huawei.hms.mlsdk.speechrtt.MLSpeechRealTimeTranscriptionResult;

import java.util.ArrayList;

/**
 * inner callback
 */
public class AsrCallbackAdapter implements AsrEngine.Callback {

    private final MLSpeechRealTimeTranscription transcription;

    public AsrCallbackAdapter(MLSpeechRealTimeTranscription transcription) {
        this.transcription = transcription;
    }

    @Override
    public void onResult(AsrResult result) {

        // Without a listener no result can be delivered, so the engine is torn down and the
        // started flag reset.
        if (transcription.mAsrListener == null) {
            this.transcription.destroy();
            return;
        }
        Bundle bundle = new Bundle();
        switch (result.getRetCode()) {
            // Code 3 is dropped without any callback.
            case 3:
                break;

            case 5:
            case 8: {
                // Codes 5 and 8 share this path; a null text sends nothing to the listener, only a
                // debug log.
                if (result.getText() != null) {
                    bundle.putString("results_recognizing",
                            result.getText());
                    bundle.putBoolean("RESULTS_PARTIALFINAL",
                            result.isFinal());
                    // Both offset lists are always present in the bundle, empty when the engine
                    // sent none.
                    ArrayList<MLSpeechRealTimeTranscriptionResult> wordResults =
                            transcription.getWordOrSentenceResult(result.getWordOffsetList());
                    ArrayList<MLSpeechRealTimeTranscriptionResult> sentenceResults =
                            transcription.getWordOrSentenceResult(result.getSentenceOffsetList());

                    bundle.putParcelableArrayList(
                            "RESULTS_WORD_OFFSET", wordResults);
                    bundle.putParcelableArrayList(
                            "RESULTS_SENTENCE_OFFSET", sentenceResults);

                    transcription.mAsrListener.onRecognizingResults(bundle);
                } else {
                    SmartLogger.d(MLSpeechRealTimeTranscription.TAG, "RECOGNIZING result.getText() is null");
                }
                break;
            }

            case 4:
                // Code 4 delivers a bundle with only the partial-final flag set to true and no
                // text or offset lists.
                bundle.putBoolean("RESULTS_PARTIALFINAL", true);
                transcription.mAsrListener.onRecognizingResults(bundle);
                break;

            default:
                SmartLogger.w(MLSpeechRealTimeTranscription.TAG, "!!! other code -->" + result.getRetCode());
                break;
        }
    }

    @Override
    public void onState(int state) {
        SmartLogger.d(MLSpeechRealTimeTranscription.TAG, "status code：" + state);
        if (transcription.mAsrListener == null) {
            return;
        }

        switch (state) {
            // State 1 fires onStartListening and onState, while state 10 fires only
            // onStartingOfSpeech; every other state goes to onState with an empty Bundle.
            case 1:
                // recording was started
                SmartLogger.d(MLSpeechRealTimeTranscription.TAG, "please start speeching");
                transcription.mAsrListener.onStartListening();
                transcription.mAsrListener.onState(state, new Bundle());
                break;

            case 10:
                // user started to speak
                SmartLogger.d(MLSpeechRealTimeTranscription.TAG, "user started to speech");
                transcription.mAsrListener.onStartingOfSpeech();
                break;

            default:
                transcription.mAsrListener.onState(state, new Bundle());
        }
    }

    @Override
    public void onError(AsrError error, String message) {

        String errorMessage = ",errorMessage: " + (error.getMessage() == null ? "no error message" : error.getMessage());

        int errorCode = error.getErrorCode();
        int realCode = transcription.translateErrorCode(errorCode);
        Integer subCode = error.getSubErrorCode();
        String subErrMsg = "";
        // For sub code 5 and message "x" the text is ",subError code: 5,errorMessage: x"; without
        // a sub code it is ",errorMessage: x".
        if (subCode != null) {
            subErrMsg = ",subError code: " + subCode + errorMessage;
        } else {
            subErrMsg += errorMessage;
        }

        if (transcription.mAsrListener != null) {
            // Engine code 7 becomes 13202 and also triggers onState(7) before onError.
            if (realCode == 13202) {
                transcription.mAsrListener.onState(7, new Bundle());
            }
            // 3022 passes translateErrorCode unchanged and is reported to the listener as 13222.
            if (realCode == 3022) {
                transcription.mAsrListener.onError(13222, subErrMsg);
            } else {
                transcription.mAsrListener.onError(realCode, subErrMsg);
            }
        }

        // Logged even when no listener is set.
        SmartLogger.d(MLSpeechRealTimeTranscription.TAG, "onError code:" + realCode + subErrMsg);
    }

    @Override
    public void onEnergy(double energy, byte[] voice, Bundle data) {
        if (transcription.mAsrListener == null) {
            return;
        }
        // The energy is narrowed from double to float for the listener.
        transcription.mAsrListener.onVoiceDataReceived(voice, (float) energy, data);
    }
}
