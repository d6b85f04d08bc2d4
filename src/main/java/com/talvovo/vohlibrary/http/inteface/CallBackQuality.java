/*
 * String status codes, such as "0" for success and "-1" for other errors, shared as constants.
 */
package com.talvovo.vohlibrary.http.inteface;

public interface CallBackQuality {
    //成功
    String CALL_SUCCESS = "0";
    //其他问题
    String CALL_ERROR = "-1";
    //退出登录
    String CALL_LOGOUT = "11";
    //移除
    String CALL_LINE = "29";
    //工作时间
    String CALL_WORK_TIME = "33";
    //绑定
    String CALL_BIND_PHONE = "44";
}
