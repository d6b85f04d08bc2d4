/*
 * Chaining wrapper around one StringBuilder: create() seeds it, each append() adds and returns the
 * same builder, and toString() gives the text so far.
 */
package com.huawei.hms.mlsdk.asr.processor;

/**
 * Builds one log line.
 */
public final class LogMessageBuilder {
    private final StringBuilder builder;

    private LogMessageBuilder(String start) {
        builder = new StringBuilder(start);
    }

    public static LogMessageBuilder create(String start) {
        return new LogMessageBuilder(start);
    }

    /**
     * Any integer type widens to this overload, and so does a char: 'a' appends 97, not the
     * letter.
     */
    public LogMessageBuilder append(long value) {
        builder.append(value);
        return this;
    }

    /**
     * A null value appends the text null.
     */
    public LogMessageBuilder append(String value) {
        builder.append(value);
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
