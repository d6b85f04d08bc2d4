/*
 * Callbacks one real-time transcription session reports to its user: listening, speech start,
 * audio with energy, recognized text, errors and state changes.
 */
package com.huawei.hms.mlsdk.speechrtt;

import android.os.Bundle;

/**
 * What a real-time transcription reports to its user.
 */
public interface MLSpeechRealTimeTranscriptionListener {
    void onStartListening();

    void onStartingOfSpeech();

    void onVoiceDataReceived(byte[] data, float energy, Bundle bundle);

    /**
     * "results_recognizing" text and "RESULTS_PARTIALFINAL" flag; the end signal has the flag only.
     */
    void onRecognizingResults(Bundle partialResults);

    void onError(int error, String errorMessage);

    void onState(int state, Bundle params);
}
