// Stand-in for NetEase NIM (com.netease.nimlib, not served): the kind of call.
package com.netease.nimlib.sdk.avchat.constant;

public enum AVChatType {
    VIDEO
}
