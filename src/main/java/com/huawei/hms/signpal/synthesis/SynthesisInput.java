/*
 * Plain mutable fields, filled by SynthesisRequest's constructor from a queued task.
 */
package com.huawei.hms.signpal.synthesis;

/**
 * What the engine sends to the server for one text.
 */
public class SynthesisInput {
    public String text;
    public String language;
    public boolean enableRiskDetect;
    public int faceDataType;
}
