/*
 * Immutable start, end and text triple; the times are kept and returned as strings and are never
 * parsed, so callers needing numbers must parse them.
 */
package com.huawei.hms.mlsdk.asr.engine.cloud.vo;

/**
 * One timed piece of a transcription (a word or a sentence); times in milliseconds as text.
 */
public class RttSegment {
    private final String startTime;

    private final String endTime;

    private final String text;

    public RttSegment(String startTime, String endTime, String text) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.text = text;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getText() {
        return text;
    }
}
