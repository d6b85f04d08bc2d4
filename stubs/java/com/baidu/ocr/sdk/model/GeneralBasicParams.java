// Stand-in for the Baidu OCR SDK (com.baidu.ocr.sdk.model.GeneralBasicParams): general text
// recognition of one picture; written from its caller (ocr.RecognizeService).
package com.baidu.ocr.sdk.model;

import java.io.File;

public class GeneralBasicParams {
    private File imageFile;
    private boolean detectDirection;

    public File getImageFile() { return imageFile; }

    public void setImageFile(File imageFile) { this.imageFile = imageFile; }

    public boolean isDetectDirection() { return detectDirection; }

    public void setDetectDirection(boolean detectDirection) { this.detectDirection = detectDirection; }
}
