/*
 * Mutable BaseReq subclass with a single extra field; recordId stays null until setRecordId is
 * called.
 */
package com.talvovo.vohlibrary.bean.req;

/**
 * 取消呼叫请求：会话记录ID。
 */
public class CallCancelReq extends BaseReq {
    private String recordId;

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }
}
