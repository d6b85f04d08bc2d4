/*
 * Fluent settings object: each setter stores one value and returns this, so calls chain, and
 * getters read them back unchanged. Defaults are punctuation on, a maximum audio duration of 60000
 * ms, and zero, false or null for everything else. No setter checks its argument, so any value,
 * including a negative duration or a null language, is stored as given.
 */
package com.huawei.hms.mlsdk.asr.engine;

/**
 * Settings of one engine session. Durations are in milliseconds.
 */
public class AsrEngineConfig {
    private String language;

    private boolean enablePunctuation = true;

    private boolean wordTimeOffset;

    private boolean sentenceTimeOffset;

    private String scenes;

    private int recognizerType;

    private int vadEndMuteDuration;

    /**
     * Becomes the WebSocketManager session timeout in AsrProcessor; 60000 ms is one minute.
     */
    private int maxAudioDuration = 60000;

    private int vadStartMuteDuration;

    public AsrEngineConfig setLanguage(String language) {
        this.language = language;
        return this;
    }

    public AsrEngineConfig setEnablePunctuation(boolean enablePunctuation) {
        this.enablePunctuation = enablePunctuation;
        return this;
    }

    public AsrEngineConfig setWordTimeOffset(boolean wordTimeOffset) {
        this.wordTimeOffset = wordTimeOffset;
        return this;
    }

    public AsrEngineConfig setSentenceTimeOffset(boolean sentenceTimeOffset) {
        this.sentenceTimeOffset = sentenceTimeOffset;
        return this;
    }

    public AsrEngineConfig setScenes(String scenes) {
        this.scenes = scenes;
        return this;
    }

    /**
     * 1 is long (real-time) recognition: the session is kept and reconnected after a lost
     * connection.
     */
    public AsrEngineConfig setRecognizerType(int recognizerType) {
        this.recognizerType = recognizerType;
        return this;
    }

    public AsrEngineConfig setVadEndMuteDuration(int vadEndMuteDuration) {
        this.vadEndMuteDuration = vadEndMuteDuration;
        return this;
    }

    public AsrEngineConfig setMaxAudioDuration(int maxAudioDuration) {
        this.maxAudioDuration = maxAudioDuration;
        return this;
    }

    public AsrEngineConfig setVadStartMuteDuration(int vadStartMuteDuration) {
        this.vadStartMuteDuration = vadStartMuteDuration;
        return this;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isEnablePunctuation() {
        return enablePunctuation;
    }

    public boolean isWordTimeOffset() {
        return wordTimeOffset;
    }

    public boolean isSentenceTimeOffset() {
        return sentenceTimeOffset;
    }

    public String getScenes() {
        return scenes;
    }

    public int getRecognizerType() {
        return recognizerType;
    }

    /**
     * Only exactly 1 counts; the default 0 and any other value are not long recognition.
     */
    public boolean isRecognizerLong() {
        return recognizerType == 1;
    }

    public int getVadEndMuteDuration() {
        return vadEndMuteDuration;
    }

    public int getMaxAudioDuration() {
        return maxAudioDuration;
    }

    public int getVadStartMuteDuration() {
        return vadStartMuteDuration;
    }
}
