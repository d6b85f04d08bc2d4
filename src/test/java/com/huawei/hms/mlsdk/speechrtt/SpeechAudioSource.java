/*
 * Serves a prebuilt PCM buffer to ShadowAudioRecord reads, advancing a position until the buffer
 * is used up.
 */
package com.huawei.hms.mlsdk.speechrtt;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Microphone input for tests: a 440 Hz tone (16 kHz, 16-bit mono) of toneMs, then silenceMs of
 * silence, then no more data (reads return 0).
 */
public class SpeechAudioSource implements ShadowAudioRecord.AudioRecordSource {
    private final byte[] pcm;
    private int position;

    public SpeechAudioSource(int toneMs, int silenceMs) {
        // 16 samples per millisecond at 16 kHz, and 2 bytes per sample.
        int toneSamples = toneMs * 16;
        pcm = new byte[(toneSamples + silenceMs * 16) * 2];
        for (int i = 0; i < toneSamples; i++) {
            // Amplitude 8000 out of 32767; the silence needs no loop because the array starts
            // zeroed.
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            // Little-endian: low byte first, then the high byte.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
    }

    public int length() {
        return pcm.length;
    }

    @Override
    public synchronized int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        // Returns fewer bytes near the end and 0 once exhausted; isBlocking is ignored, and the
        // synchronized method keeps position consistent across reading threads.
        int n = Math.min(sizeInBytes, pcm.length - position);
        System.arraycopy(pcm, position, audioData, offsetInBytes, n);
        position += n;
        return n;
    }
}
