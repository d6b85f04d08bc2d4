/*
 * Serializable bean with three fields, each null until set. record is a boxed Integer, so it can
 * be absent, and carrying over CallResp's String record requires parsing it.
 */
package com.talvovo.vohlibrary.bean.vo;

import java.io.Serializable;

/**
 * 呼叫时随云信呼叫带给被叫的扩展消息：版本号、会话记录ID与手机信息。
 */
public class DoCallYxMsg implements Serializable {
    private String version;
    private Integer record;
    private String mbl;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Integer getRecord() {
        return record;
    }

    public void setRecord(Integer record) {
        this.record = record;
    }

    public String getMbl() {
        return mbl;
    }

    public void setMbl(String mbl) {
        this.mbl = mbl;
    }
}
