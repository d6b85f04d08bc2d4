package com.rentedex.standin;

import java.util.Locale;

/**
 * Shared by the speech stand-ins (no served package recognises Chinese speech): splits received
 * PCM (16 kHz, 16-bit, mono, little-endian) into utterances by energy. A 20 ms window whose RMS
 * reaches SPEECH_RMS is voiced; an utterance starts at a voiced window and ends after END_SILENCE_MS
 * without one. Each PARTIAL_EVERY_MS of an utterance gives a partial, its end the final; the text is
 * "第N句 x.x秒" (number and length). Silence outside utterances is reported every silenceNoticeMs.
 */
final class SpeechSplitter {
    interface Listener {
        void partial(String text);

        void fin(String text);

        void silence();
    }

    private static final int WINDOW_SAMPLES = 320;
    private static final double SPEECH_RMS = 500;
    private static final int END_SILENCE_WINDOWS = 25;
    private static final int PARTIAL_EVERY_WINDOWS = 25;

    private final Listener listener;
    private final int silenceNoticeWindows;
    private final short[] window = new short[WINDOW_SAMPLES];
    private int filled;
    private int oddByte = -1;
    private int utterances;
    private boolean inUtterance;
    private int utteranceWindows;
    private int voicedUpTo;
    private int silentWindows;

    SpeechSplitter(Listener listener, int silenceNoticeMs) {
        this.listener = listener;
        this.silenceNoticeWindows = silenceNoticeMs / 20;
    }

    void feed(byte[] pcm) {
        for (byte b : pcm) {
            if (oddByte < 0) {
                oddByte = b & 0xff;
                continue;
            }
            window[filled++] = (short) (oddByte | (b << 8));
            oddByte = -1;
            if (filled == WINDOW_SAMPLES) {
                filled = 0;
                onWindow(rms() >= SPEECH_RMS);
            }
        }
    }

    /**
     * The audio ended: an open utterance gets its final.
     */
    void finish() {
        if (inUtterance) {
            endUtterance();
        }
    }

    private void onWindow(boolean voiced) {
        if (!inUtterance) {
            if (!voiced) {
                if (++silentWindows >= silenceNoticeWindows) {
                    silentWindows = 0;
                    listener.silence();
                }
                return;
            }
            inUtterance = true;
            utterances++;
            utteranceWindows = 0;
            voicedUpTo = 0;
        }
        utteranceWindows++;
        if (voiced) {
            voicedUpTo = utteranceWindows;
        }
        if (utteranceWindows - voicedUpTo >= END_SILENCE_WINDOWS) {
            endUtterance();
        } else if (utteranceWindows % PARTIAL_EVERY_WINDOWS == 0) {
            listener.partial(text(utteranceWindows));
        }
    }

    private void endUtterance() {
        inUtterance = false;
        silentWindows = utteranceWindows - voicedUpTo;
        listener.fin(text(voicedUpTo));
    }

    private String text(int windows) {
        return String.format(Locale.ROOT, "第%d句 %.1f秒", utterances, windows * 0.02);
    }

    private double rms() {
        double sum = 0;
        for (short s : window) {
            sum += (double) s * s;
        }
        return Math.sqrt(sum / WINDOW_SAMPLES);
    }
}
