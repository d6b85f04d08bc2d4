/*
 * Captures microphone audio on a background thread and feeds it to an AsrProcessor, relaying the
 * processor's results, states and errors to one Callback. create() builds the processor and starts
 * the thread. record() opens the recorder, reports state 1, then starts the socket connection, so
 * audio read while connecting is queued by the processor rather than lost. Three volatile flags
 * are shared between threads: recording ends the read loop, destroyed silences every callback, and
 * processor is shared between the caller and the recording thread. An error from the microphone or
 * the processor clears recording; destroy() is still needed to set destroyed.
 */
package com.huawei.hms.mlsdk.asr.engine;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;

import com.huawei.hms.mlsdk.asr.engine.utils.SmartLogger;
import com.huawei.hms.mlsdk.asr.processor.AsrProcessor;
import com.huawei.hms.mlsdk.asr.processor.AsrResultListener;

import java.util.Arrays;

/**
 * The recognition engine: after create() it records 16 kHz 16-bit mono from the microphone,
 * reports each buffer with its energy (RMS of the samples) through onEnergy and streams it through
 * an AsrProcessor to the speech server, whose answers come back as onResult. States: 1 recording
 * started, 10 speech started. destroy() stops all; nothing is reported after it.
 */
public class AsrEngine implements AsrResultListener {
    private static final String TAG = "AsrEngine";

    private static final int SAMPLE_RATE = 16000;

    /**
     * 80 ms of audio per read: two of RtAsrClient's 1280-byte frames, so its slicing pads nothing.
     */
    private static final int BUFFER_SIZE = 2560;

    /**
     * RMS above which a buffer counts as speech.
     */
    private static final double SPEECH_ENERGY = 500;

    private final AsrEngineConfig config;

    private final Callback callback;

    /**
     * Written in create() on the caller's thread and read on the recording thread and in
     * destroy(), hence volatile.
     */
    private volatile AsrProcessor processor;

    /**
     * Loop condition of record(); cleared by destroy(), microphoneError() and onError().
     */
    private volatile boolean recording;

    /**
     * Checked before each report, so once set no callback reaches the client, even from a read
     * already in progress.
     */
    private volatile boolean destroyed;

    public AsrEngine(AsrEngineConfig config, Callback callback) {
        this.config = config;
        this.callback = callback;
    }

    /**
     * The processor is assigned before the thread starts, so record() never sees it null.
     */
    public void create() {
        processor = new AsrProcessor(config, this);
        recording = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, TAG).start();
    }

    /**
     * destroyed is set before recording, so a loop that wakes from a read breaks at its destroyed
     * check without reporting that buffer. Called before create(), it only sets the flags.
     */
    public void destroy() {
        destroyed = true;
        recording = false;
        if (processor != null) {
            processor.release();
        }
    }

    private void record() {
        // At least two reads' worth (5120 bytes). getMinBufferSize returns a negative code on
        // failure, and max() still yields 5120 then.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), BUFFER_SIZE * 2);
        AudioRecord audioRecord;
        try {
            // The AudioRecord constructor throws IllegalArgumentException on bad parameters; any
            // runtime failure becomes error 3 and ends the thread.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        } catch (RuntimeException e) {
            microphoneError("microphone unavailable: " + e.getMessage());
            return;
        }
        // A recorder that failed to initialise, for example without microphone permission, must
        // still be released to free its native resources.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            microphoneError("microphone unavailable");
            return;
        }
        try {
            // Recording starts before the connection is requested, so the first syllables are
            // captured while the socket opens.
            audioRecord.startRecording();
            if (!destroyed) {
                callback.onState(1);
            }
            processor.start();
            boolean speaking = false;
            byte[] buffer = new byte[BUFFER_SIZE];
            while (recording) {
                // Negative results are AudioRecord error codes; fewer than BUFFER_SIZE bytes can
                // come back.
                int read = audioRecord.read(buffer, 0, BUFFER_SIZE);
                if (read < 0) {
                    microphoneError("microphone read failed: " + read);
                    break;
                }
                if (read == 0) {
                    // Avoids spinning when the recorder delivers nothing.
                    Thread.sleep(10);
                    continue;
                }
                // A copy of exactly the bytes read, because buffer is reused while the processor
                // may keep the array in its pending queue.
                byte[] voice = Arrays.copyOf(buffer, read);
                double energy = energy(voice);
                if (destroyed) {
                    break;
                }
                // Reported once per session: the first buffer with RMS at least 500. A steady
                // sample of 600 gives RMS 600 and state 10; a steady 400 never does.
                if (!speaking && energy >= SPEECH_ENERGY) {
                    speaking = true;
                    callback.onState(10);
                }
                callback.onEnergy(energy, voice, new Bundle());
                processor.sendAudio(voice);
            }
        } catch (InterruptedException e) {
            SmartLogger.w(TAG, "recording interrupted");
        } finally {
            // Runs on every exit, including the error break, so the recorder is always stopped and
            // released.
            audioRecord.stop();
            audioRecord.release();
        }
    }

    /**
     * Stops the loop, releases the processor and reports code 3 unless destroyed.
     */
    private void microphoneError(String message) {
        SmartLogger.e(TAG, message);
        recording = false;
        if (processor != null) {
            processor.release();
        }
        if (!destroyed) {
            callback.onError(new AsrError(3, message, new Bundle()), message);
        }
    }

    /**
     * Root mean square of the little-endian 16-bit samples.
     */
    private static double energy(byte[] pcm) {
        // An odd trailing byte is ignored: 5 bytes give 2 samples.
        int samples = pcm.length / 2;
        if (samples == 0) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < samples; i++) {
            // The low byte is masked to unsigned and the high byte shifted with its sign; the cast
            // keeps 16 bits. Bytes 0x00, 0xFF give -256.
            short sample = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            sum += (double) sample * sample;
        }
        // Samples 300 and -400: (90000 + 160000) / 2 = 125000, and its square root is about 353.6.
        return Math.sqrt(sum / samples);
    }

    /**
     * Called from the processor's side, not the recording thread, so the client may receive
     * reports on several threads.
     */
    @Override
    public void onResult(AsrResult result) {
        if (!destroyed) {
            callback.onResult(result);
        }
    }

    @Override
    public void onStatus(int status) {
        if (!destroyed) {
            callback.onState(status);
        }
    }

    /**
     * An error ends the recording; the client still calls destroy().
     */
    @Override
    public void onError(AsrError error) {
        // Only ends the loop; record()'s finally releases the recorder once the current read
        // returns.
        recording = false;
        if (!destroyed) {
            callback.onError(error, error.getMessage());
        }
    }

    /**
     * What the engine reports.
     */
    public interface Callback {
        void onResult(AsrResult result);

        void onState(int state);

        void onError(AsrError error, String message);

        /**
         * energy is the RMS in sample units, at most 32768; voice holds exactly the bytes read.
         */
        void onEnergy(double energy, byte[] voice, Bundle data);
    }
}
