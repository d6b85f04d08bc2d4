/*
 * Serializable bean with three strings, each null until set; nothing here requires them to be
 * filled together, so a reader may see content without a translation.
 */
package com.talvovo.vohlibrary.bean.vo;

import java.io.Serializable;

/**
 * 字幕/翻译消息（自定义通知 "3@json" 的 json）：说话人、原文与译文。
 */
public class SubtitleBean implements Serializable {
    private String account;
    private String content;
    private String translation;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTranslation() {
        return translation;
    }

    public void setTranslation(String translation) {
        this.translation = translation;
    }
}
