/*
 * Server base address and endpoint paths held as static strings. BaseUrl takes its starting value
 * from another module's field when the class loads, and only the online address is final.
 */
package com.talvovo.vohlibrary.value;

/**
 * 网路请求地址
 */

public class Config {
    public static String BaseUrl = com.rentedex.changting.common.Util.vohBaseUrl;
    public static final String BaseUrl_ONLINE = "https://api.service.example";
    public static String KEY_REGISTER = "/app/third/client/register";//注册接口
    public static String KEY_LOGIN = "/app/third/client/login";//登陆接口
    public static String KEY_RECORD_LIST = "/record/getRecordList";//会话列表
    public static String KEY_CALL = "/app/third/client/call";//呼叫
    public static String KEY_CANCEL = "/app/third/client/cancelCall";//取消呼叫
}
