// Stand-in for the Baidu OCR SDK (com.baidu.ocr.sdk.model.GeneralResult): the raw JSON answer
// holding the lines read off a picture; written from its caller (ocr.RecognizeService).
package com.baidu.ocr.sdk.model;

public class GeneralResult {
    private final String jsonRes;

    public GeneralResult(String jsonRes) {
        this.jsonRes = jsonRes;
    }

    public String getJsonRes() { return jsonRes; }
}
