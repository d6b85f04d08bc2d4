/*
 * Holds one text waiting for synthesis together with the settings fixed when it was queued. The
 * two option values travel in a Bundle that SynthesisRequest later reads back under the same keys.
 */
package com.huawei.hms.signpal.synthesis;

import android.os.Bundle;

/**
 * A text waiting for synthesis, with the setting captured when it was queued. Its id is also the
 * trace key of every engine callback. Requests are not run in parallel.
 */
public class QueuedTask {
    public final String text;
    public final String language;
    public final String taskId;
    public final String traceKey;
    public final boolean flushMode;
    public final boolean allowParallel = false;
    public final Bundle options = new Bundle();
    public final Bundle extras;

    public QueuedTask(String text, Bundle extras, String language, String taskId, boolean flushMode,
            boolean enableRiskDetect, int faceDataType) {
        this.text = text;
        this.extras = extras;
        this.language = language;
        this.taskId = taskId;
        // traceKey is always the same string as taskId, so a callback traced by key can be matched
        // to its task by id.
        this.traceKey = taskId;
        this.flushMode = flushMode;
        // These keys must match the ones SynthesisRequest reads; a mismatched key makes the reader
        // fall back to false or 1.
        options.putBoolean("enableRiskDetect", enableRiskDetect);
        options.putInt("faceDataType", faceDataType);
    }

    public String getTaskId() {
        return taskId;
    }

    @Override
    public String toString() {
        // Only the text's length is logged, never its content.
        return "QueuedTask{taskId=" + taskId + ", language=" + language + ", textLen=" + text.length()
                + ", flushMode=" + flushMode + ", options=" + options + "}";
    }
}
