/*
 * Mutable, chainable settings for a generator: language, risk-detect flag and face data type.
 * SignGenerator.updateSetting merges a caller's instance into the controller's shared copy through
 * attach, and text2SignMotion copies the current values into each new task.
 */
package com.huawei.hms.signpal;

public class GeneratorSetting {
    /**
     * The null initializer never survives construction, because the constructor replaces it with
     * CN_CSL.
     */
    public String language = null;
    public boolean enableRiskDetect = false;
    /**
     * Starts at 1 and has no setter here, so attach is the only shown path that changes it.
     */
    public int faceDataType = 1;

    public GeneratorSetting() {
        this.language = GeneratorConstants.CN_CSL;
    }

    public int getFaceDataType() {
        return this.faceDataType;
    }

    public GeneratorSetting setLanguage(String language) {
        this.language = language;
        return this;
    }

    public String getLanguage() {
        return this.language;
    }

    public GeneratorSetting enableRisKDetect(boolean enableRisKDetect) {
        this.enableRiskDetect = enableRisKDetect;
        return this;
    }

    /**
     * Ignores its argument and returns this, so it changes no field.
     */
    @Deprecated
    public GeneratorSetting enableFaceBlendShape(Boolean faceBlendShape) {
        return this;
    }

    public boolean isEnableRiskDetect() {
        return this.enableRiskDetect;
    }

    /**
     * A null setting leaves everything unchanged. A null language keeps the current one, while
     * faceDataType and enableRiskDetect are always overwritten, even with defaults.
     */
    public GeneratorSetting attach(GeneratorSetting setting) {
        if (setting == null) {
            return this;
        }
        if (setting.getLanguage() != null) {
            this.language = setting.getLanguage();
        }
        this.faceDataType = setting.getFaceDataType();
        this.enableRiskDetect = setting.isEnableRiskDetect();
        return this;
    }

    @Override
    public String toString() {
        return "GeneratorSetting{language='" + this.language + "', enableRiskDetect=" + this.enableRiskDetect + ",faceDataType=" + this.faceDataType + "}";
    }
}
