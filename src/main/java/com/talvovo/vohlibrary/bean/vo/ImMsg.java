/*
 * Serializable bean for one received message, filled through setters and printed whole by
 * toString.
 */
package com.talvovo.vohlibrary.bean.vo;

import java.io.Serializable;

/**
 * 收到的IM消息：发送方、文本内容、是否图片及图片地址。
 */
public class ImMsg implements Serializable {
    private String sendFrom;
    private String context;
    private boolean pic;
    private String picUrl;

    public String getSendFrom() {
        return sendFrom;
    }

    public void setSendFrom(String sendFrom) {
        this.sendFrom = sendFrom;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    /**
     * Named getPic rather than isPic; the field is primitive, so it reads false until set.
     */
    public boolean getPic() {
        return pic;
    }

    public void setPic(boolean pic) {
        this.pic = pic;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    @Override
    public String toString() {
        return "ImMsg{sendFrom=" + sendFrom + ", context=" + context + ", pic=" + pic + ", picUrl=" + picUrl + "}";
    }
}
