/*
 * Copies a queued task's text and language and unpacks its options Bundle into the inherited input
 * fields.
 */
package com.huawei.hms.signpal.synthesis;

import android.os.Bundle;

/**
 * Engine input built from a queued task: its text, language and options (enableRiskDetect,
 * faceDataType).
 */
public class SynthesisRequest extends SynthesisInput {
    public final Bundle extras;

    public SynthesisRequest(String text, String language, Bundle options, Bundle extras) {
        this.text = text;
        this.language = language;
        this.enableRiskDetect = options.getBoolean("enableRiskDetect");
        // A missing faceDataType key gives 1, and a missing enableRiskDetect key gives false.
        this.faceDataType = options.getInt("faceDataType", 1);
        this.extras = extras;
    }
}
