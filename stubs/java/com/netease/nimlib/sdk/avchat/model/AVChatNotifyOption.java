// Stand-in for NetEase NIM (com.netease.nimlib, not served): what a call carries to the callee.
package com.netease.nimlib.sdk.avchat.model;

public class AVChatNotifyOption {
    public String extendMessage;
    public boolean forceKeepCalling;
}
