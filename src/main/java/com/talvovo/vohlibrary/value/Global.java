package com.talvovo.vohlibrary.value;

/**
 * 全局变量
 */

public class Global {
    public static String versionCode = "10000";//版本号
    public static String session = "";//登入成功保存看sessionID
    public static String appKey = "";//appke 渠道
    public static String recordId = "";//会话记录ID
    public static long avChatDataId = 0;//watchId
    public static String filePath;//当前的文件路径
    /**
     * onUserJoined sets this, and closeVideo resets it to null, not to an empty string.
     */
    public static String fnimId = "";//nimId
}
