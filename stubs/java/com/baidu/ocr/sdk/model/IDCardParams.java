// Stand-in for the Baidu OCR SDK (com.baidu.ocr.sdk.model.IDCardParams); written from its callers.
package com.baidu.ocr.sdk.model;

import java.io.File;

public class IDCardParams {
    public static final String ID_CARD_SIDE_FRONT = "front";
    public static final String ID_CARD_SIDE_BACK = "back";

    private File imageFile;
    private String idCardSide;

    public File getImageFile() { return imageFile; }

    public void setImageFile(File imageFile) { this.imageFile = imageFile; }

    public String getIdCardSide() { return idCardSide; }

    public void setIdCardSide(String idCardSide) { this.idCardSide = idCardSide; }

    /** tesseract reads the picture as it is: no direction detection, no compression. */
    public void setDetectDirection(boolean detectDirection) { }

    public void setImageQuality(int imageQuality) { }
}
