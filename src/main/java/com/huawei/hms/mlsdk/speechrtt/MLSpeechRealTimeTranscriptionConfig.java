package com.huawei.hms.mlsdk.speechrtt;

/**
 * 实时转录配置
 */
public class MLSpeechRealTimeTranscriptionConfig {
    public String language;

    public boolean wordTimeOffsetEnable;

    public boolean sentenceTimeOffsetEnable;

    public boolean punctuationEnable;

    public String scenes;

    /**
     * Copies the factory values once, so later factory changes do not affect this config. The
     * factory must not be null.
     */
    public MLSpeechRealTimeTranscriptionConfig(Factory factory) {
        language = factory.language;
        wordTimeOffsetEnable = factory.wordTimeOffset;
        sentenceTimeOffsetEnable = factory.sentenceTimeOffset;
        punctuationEnable = factory.punctuation;
        scenes = factory.scenes;
    }

    /**
     * get language
     *
     * @return language
     */
    public String getLanguage() {
        return language;
    }

    /**
     * is punctuation enable
     *
     * @return true if punctuationEnable enable
     */
    public boolean isPunctuationEnable() {
        return punctuationEnable;
    }

    /**
     * is sentence offset enable
     *
     * @return true if sentence offset enable
     */
    public boolean isSentenceTimeOffsetEnable() {
        return sentenceTimeOffsetEnable;
    }

    /**
     * is word offset enable
     *
     * @return true if word offset enable
     */
    public boolean isWordTimeOffsetEnable() {
        return wordTimeOffsetEnable;
    }

    /**
     * get scenes
     *
     * @return scenes
     */
    public String getScenes() {
        return scenes;
    }

    /**
     * 用户配置ASR的参数
     */
    public static class Factory {
        /**
         * Language and scenes stay null unless set and are passed to the engine as they are.
         */
        public String language;

        public boolean wordTimeOffset;

        public boolean sentenceTimeOffset;

        /**
         * Punctuation is on by default; both time offset options are off by default.
         */
        public boolean punctuation = true;

        public String scenes;

        /**
         * set language
         *
         * @param language : language
         * @return factory
         */
        public Factory setLanguage(String language) {
            // Each setter returns this, so calls can be chained before create.
            this.language = language;
            return this;
        }

        /**
         * enable word timeoffset
         *
         * @param wordTimeOffset : enable word timeoffset
         * @return factory
         */
        public Factory enableWordTimeOffset(boolean wordTimeOffset) {
            this.wordTimeOffset = wordTimeOffset;
            return this;
        }

        /**
         * enable sentence time offset
         *
         * @param sentenceTimeOffset : enable the timeoffset of each sentence
         * @return factory
         */
        public Factory enableSentenceTimeOffset(boolean sentenceTimeOffset) {
            this.sentenceTimeOffset = sentenceTimeOffset;
            return this;
        }

        /**
         * enable punctuation
         *
         * @param punctuation : enable  punctuation
         * @return factory
         */
        public Factory enablePunctuation(boolean punctuation) {
            this.punctuation = punctuation;
            return this;
        }

        /**
         * set scenes
         *
         * @param scenes : scenes
         * @return factory
         */
        public Factory setScenes(String scenes) {
            this.scenes = scenes;
            return this;
        }

        /**
         * create config
         *
         * @return config
         */
        public MLSpeechRealTimeTranscriptionConfig create() {
            // Each call builds a new config from the factory's current values.
            return new MLSpeechRealTimeTranscriptionConfig(this);
        }
    }
}
