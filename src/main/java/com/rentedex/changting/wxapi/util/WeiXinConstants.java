/*
 * Holds the WeChat app id that the payment screen uses to register and build its API objects.
 */
package com.rentedex.changting.wxapi.util;

public class WeiXinConstants {
    /**
     * 在微信开放平台申请应用时分配的AppId
     */
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
}
