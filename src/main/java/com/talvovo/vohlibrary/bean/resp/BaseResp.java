/*
 * Serializable reply envelope. errCode is a String, so success checks compare it as text; data is
 * typed Object, so callers must cast or convert it to the payload type they expect.
 */
package com.talvovo.vohlibrary.bean.resp;

import java.io.Serializable;

/**
 * 接口返回：errCode 为 "0" 表示成功，data 为数据。
 */
public class BaseResp implements Serializable {
    private String errCode;
    private String errMsg;
    private Object data;

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
