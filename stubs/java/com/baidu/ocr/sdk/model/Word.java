// Stand-in for the Baidu OCR SDK (com.baidu.ocr.sdk.model.Word): one field read off a picture.
package com.baidu.ocr.sdk.model;

public class Word {
    private final String words;

    public Word(String words) {
        this.words = words;
    }

    @Override
    public String toString() {
        return words;
    }
}
