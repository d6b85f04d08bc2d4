/*
 * Immutable result except for its lists; the one-argument constructor builds signal results with
 * no text, no sentence offsets and isFinal false.
 */
package com.huawei.hms.mlsdk.asr.engine;

import com.huawei.hms.mlsdk.asr.engine.cloud.vo.RttSegment;

import java.util.ArrayList;

/**
 * A result of the engine. retCode 5 and 8 carry text (partial or final), 4 marks the end of a
 * session, 3 carries nothing.
 */
public class AsrResult {
    private final int retCode;

    /**
     * Null for the results the session handler builds, which pass no offsets.
     */
    private final ArrayList<RttSegment> sentenceOffsetList;

    /**
     * Created empty, because no constructor takes word offsets; it fills only if a caller adds to
     * the returned list.
     */
    private final ArrayList<RttSegment> wordOffsetList = new ArrayList<>();

    private final String text;

    private final boolean isFinal;

    public AsrResult(int retCode) {
        this(retCode, null, null, false);
    }

    public AsrResult(int retCode, ArrayList<RttSegment> sentenceOffsetList, String text, boolean isFinal) {
        this.retCode = retCode;
        this.sentenceOffsetList = sentenceOffsetList;
        this.text = text;
        this.isFinal = isFinal;
    }

    public int getRetCode() {
        return retCode;
    }

    public String getText() {
        return text;
    }

    public boolean isFinal() {
        return isFinal;
    }

    public ArrayList<RttSegment> getWordOffsetList() {
        return wordOffsetList;
    }

    public ArrayList<RttSegment> getSentenceOffsetList() {
        return sentenceOffsetList;
    }
}
