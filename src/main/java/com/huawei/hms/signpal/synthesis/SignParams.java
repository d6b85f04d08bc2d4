package com.huawei.hms.signpal.synthesis;

/**
 * 合成参数
 *
 */
public class SignParams {
    public String alias;
    public byte[] nonce;
    public byte[] challenge;
    public byte[] key;
    public int keyLevel;
    public int blockCount;
    public int blockSize;
    public boolean strict;
    public int typeCode;
    public boolean compressed;
    public int maxLength;
    public int rounds;

    /**
     * constructor
     *
     */
    public SignParams(String alias, byte[] nonce, byte[] challenge, byte[] key, int keyLevel, int padding,
        int blockCount, int blockSize, int extra, byte[] digest, boolean useMd, int typeCode, boolean omitIV,
        int maxLength, int rounds, int compressMode) {
        this.alias = alias;
        this.nonce = nonce;
        this.challenge = challenge;
        this.key = key;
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
     * SignParamsBuilder class
     *
     */
    public static class SignParamsBuilder {
        public byte[] challenge;
        public boolean compressed;
        public boolean strict;
        public byte[] digest;
        public byte[] key;
        public int keyLevel;
        public byte[] nonce;
        public String alias;
        public int blockSize;
        public int blockCount;
        public int typeCode;
        public int padding;
        public int maxLength;
        public int rounds;
        public int extra;

        public SignParamsBuilder setChallenge(byte[] challenge) {
            // The copy keeps later changes to the caller's array out of the builder. A null
            // argument throws NullPointerException.
            this.challenge = challenge.clone();
            return this;
        }

        public SignParamsBuilder setDigest(byte[] digest) {
            this.digest = digest.clone();
            return this;
        }

        public SignParamsBuilder setNonce(byte[] nonce) {
            this.nonce = nonce.clone();
            return this;
        }

        /**
         * build method
         *
         * @return SignParams
         */
        public SignParams build() {
            // Arguments go in by position and must follow the constructor order. Only challenge,
            // digest and nonce are copied, so key is shared with the caller.
            return new SignParams(alias, nonce, challenge, key, keyLevel, 0, blockCount, blockSize, padding, digest,
                strict, typeCode, compressed, maxLength, rounds, extra);
        }
    }
}
