// Stand-in for the Baidu OCR SDK (com.baidu.ocr.sdk.model.GeneralBasicParams): general text
// recognition of one picture; written from its caller (ocr.RecognizeService).
package com.baidu.ocr.sdk.model;

import java.io.File;

public class GeneralBasicParams {
    private File imageFile;

    public File getImageFile() { return imageFile; }

    public void setImageFile(File imageFile) { this.imageFile = imageFile; }

    /** tesseract reads the picture as it is: no direction detection. */
    public void setDetectDirection(boolean detectDirection) { }
}
