package com.huawei.hms.signpal.synthesis;

/**
 * 合成参数
 *
 */
public class SignParams {
    public String alias;
    public byte[] nonceData;
    public byte[] extraData;
    public byte[] keyFrameData;
    public int keyLevel;
    public int blockCount;
    public int blockSize;
    public boolean strict;
    public int typeCode;
    public boolean compressed;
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
    public SignParams(String alias, byte[] nonce, byte[] challenge, byte[] key, int keyLevel, int padding,
        int blockCount, int blockSize, int extra, byte[] digest, boolean useMd, int typeCode, boolean omitIV,
        int maxLength, int rounds, int compressMode) {
        this.alias = alias;
        this.nonceData = nonce;
        this.extraData = challenge;
        this.keyFrameData = key;
        this.keyLevel = keyLevel;
        this.blockCount = blockCount;
        this.blockSize = blockSize;
        // strict comes from useMd and compressed from omitIV, by position.
        this.strict = useMd;
        this.typeCode = typeCode;
        this.compressed = omitIV;
        this.maxLength = maxLength;
        this.rounds = rounds;
    }

    public boolean isEmptyType() {
        // A typeCode of -1 marks that no type is set.
        return typeCode == -1;
    }

    /**
     * Builder class. taskId becomes alias, start strict, range compressed and endCode typeCode.
     *
     */
    public static class Builder {
        public byte[] extraData;
        public boolean range;
        public boolean start;
        public byte[] digest;
        public byte[] keyFrameData;
        public int keyLevel;
        public byte[] nonceData;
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

        public Builder setExtraData(byte[] extraData) {
            // The copy keeps later changes to the caller's array out of the builder. A null
            // argument throws NullPointerException.
            this.extraData = extraData.clone();
            return this;
        }

        public Builder setDigest(byte[] digest) {
            this.digest = digest.clone();
            return this;
        }

        public Builder setNonceData(byte[] nonceData) {
            this.nonceData = nonceData.clone();
            return this;
        }

        /**
         * build method
         *
         * @return SignParams
         */
        public SignParams build() {
            // Arguments go in by position and must follow the constructor order. Only extraData,
            // digest and nonceData are copied, so keyFrameData is shared with the caller.
            SignParams params = new SignParams(taskId, nonceData, extraData, keyFrameData, keyLevel, padding,
                blockCount, blockSize, extra, digest, start, endCode, range, maxLength, rounds, 0);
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
