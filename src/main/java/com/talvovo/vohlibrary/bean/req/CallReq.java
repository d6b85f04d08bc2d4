/*
 * Mutable BaseReq subclass with two string fields; both start null, and recordId is only filled
 * when the caller has one to pass.
 */
package com.talvovo.vohlibrary.bean.req;

/**
 * 呼叫请求：被叫账号，以及排队（29）时得到的会话记录ID。
 */
public class CallReq extends BaseReq {
    private String code;
    private String recordId;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }
}
