/*
 * Serializable reply payload with two strings. record is kept as a String here, while DoCallYxMsg
 * holds its record as an Integer, so moving it across needs a conversion.
 */
package com.talvovo.vohlibrary.bean.resp;

import java.io.Serializable;

/**
 * 呼叫返回：会话记录ID与被叫的云信账号。
 */
public class CallResp implements Serializable {
    private String record;
    private String neteaseid;

    public String getRecord() {
        return record;
    }

    public void setRecord(String record) {
        this.record = record;
    }

    public String getNeteaseid() {
        return neteaseid;
    }

    public void setNeteaseid(String neteaseid) {
        this.neteaseid = neteaseid;
    }
}
