// Stand-in for NetEase NIM (com.netease.nimlib, not served): conversation kinds.
package com.netease.nimlib.sdk.msg.constant;

public enum SessionTypeEnum {
    P2P
}
