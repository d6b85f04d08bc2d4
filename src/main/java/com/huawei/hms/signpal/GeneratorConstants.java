/*
 * Shared int and string values: event ids passed to GeneratorCallback.onEvent, the queue and flush
 * modes for text2SignMotion, language-availability results, the "interrupted" bundle key, and the
 * default language.
 */
package com.huawei.hms.signpal;

public class GeneratorConstants {
    public static final int EVENT_DOWNLOADING = 1;
    public static final int EVENT_START = 0;
    public static final int EVENT_STOP = 2;
    public static final String EVENT_STOP_INTERRUPTED = "interrupted";
    public static final int FLUSH_MODE = 1;
    public static final int FPS_30 = 30;
    public static final int LANGUAGE_AVAILABLE = 0;
    public static final int LANGUAGE_NOT_SUPPORT = 1;
    public static final int LANGUAGE_UPDATING = 2;
    public static final int QUEUE_MODE = 0;
    public static final String CN_CSL = "CN_CSL";
}
