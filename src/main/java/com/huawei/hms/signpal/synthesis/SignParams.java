/*
 * Holds the parameters for one sign-synthesis task. The constructor takes sixteen positional
 * arguments and stores the task id, the three data arrays by reference, and the block, level,
 * start, end, range, length and rounds values. Builder collects values in public fields, and its
 * build method passes them to that constructor, then copies the frame, range-index and quality
 * fields, which the constructor does not take.
 */
package com.huawei.hms.signpal.synthesis;

/**
 * 合成参数
 *
 */
public class SignParams {
    public String taskId;
    public byte[] motionData;
    public byte[] faceData;
    public byte[] emotionData;
    public int keyLevel;
    public int blockCount;
    public int blockSize;
    public boolean start;
    public int endCode;
    public boolean range;
    public int maxLength;
    public int rounds;
    public int fps;
    public int frameCount;
    public int rangeStartIndex;
    public int rangeEndIndex;
    public int totalFrameCount;
    public int quality;
    public int rangeOffset;

    /**
     * constructor
     *
     */
    public SignParams(String taskId, byte[] motionData, byte[] faceData, byte[] emotionData, int keyLevel, int padding,
        int blockCount, int blockSize, int extra, byte[] digest, boolean start, int endCode, boolean range,
        int maxLength, int rounds, int compressMode) {
        this.taskId = taskId;
        this.motionData = motionData;
        this.faceData = faceData;
        this.emotionData = emotionData;
        this.keyLevel = keyLevel;
        this.blockCount = blockCount;
        this.blockSize = blockSize;
        this.start = start;
        this.endCode = endCode;
        this.range = range;
        this.maxLength = maxLength;
        this.rounds = rounds;
    }

    /**
     * The end code -1 marks an interrupted end, so callers can test for it here instead of
     * comparing the number themselves.
     */
    public boolean isEndInterrupted() {
        // An endCode of -1 marks an interrupted end.
        return endCode == -1;
    }

    /**
     * Builder class.
     *
     */
    public static class Builder {
        /**
         * Only faceData, digest and motionData have setters. Every other field, emotionData
         * included, is assigned directly.
         */
        public byte[] faceData;
        public boolean range;
        public boolean start;
        public byte[] digest;
        public byte[] emotionData;
        public int keyLevel;
        public byte[] motionData;
        public String taskId;
        public int blockSize;
        public int blockCount;
        public int endCode;
        public int padding;
        public int maxLength;
        public int rounds;
        public int extra;
        public int fps;
        public int frameCount;
        public int rangeStartIndex;
        public int rangeEndIndex;
        public int totalFrameCount;
        public int quality;
        public int rangeOffset;

        public Builder setFaceData(byte[] faceData) {
            // The clone keeps later changes to the caller's array out of the builder. A null
            // argument throws NullPointerException.
            this.faceData = faceData.clone();
            return this;
        }

        public Builder setDigest(byte[] digest) {
            this.digest = digest.clone();
            return this;
        }

        public Builder setMotionData(byte[] motionData) {
            this.motionData = motionData.clone();
            return this;
        }

        /**
         * build method
         *
         * @return SignParams
         */
        public SignParams build() {
            // Arguments go in by position and must follow the constructor order. Only faceData,
            // digest and motionData are copied, so emotionData is shared with the caller.
            SignParams params = new SignParams(taskId, motionData, faceData, emotionData, keyLevel, padding,
                blockCount, blockSize, extra, digest, start, endCode, range, maxLength, rounds, 0);
            // These seven values are set after construction because the constructor has no
            // parameters for them.
            params.fps = fps;
            params.frameCount = frameCount;
            params.rangeStartIndex = rangeStartIndex;
            params.rangeEndIndex = rangeEndIndex;
            params.totalFrameCount = totalFrameCount;
            params.quality = quality;
            params.rangeOffset = rangeOffset;
            return params;
        }
    }
}
