// Stand-in for the Baidu OCR SDK (com.baidu.ocr.sdk.model.GeneralResult): the lines read off a
// picture and the raw JSON answer; written from its caller (ocr.RecognizeService).
package com.baidu.ocr.sdk.model;

import java.util.List;

public class GeneralResult {
    private final List<Word> wordList;
    private final String jsonRes;

    public GeneralResult(List<Word> wordList, String jsonRes) {
        this.wordList = wordList;
        this.jsonRes = jsonRes;
    }

    public List<Word> getWordList() { return wordList; }

    public String getJsonRes() { return jsonRes; }
}
