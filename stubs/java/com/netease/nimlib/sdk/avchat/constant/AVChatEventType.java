// Stand-in for NetEase NIM (com.netease.nimlib, not served): what a callee answered to a call.
package com.netease.nimlib.sdk.avchat.constant;

public enum AVChatEventType {
    CALLEE_ACK_BUSY, CALLEE_ACK_REJECT, CALLEE_ACK_AGREE, CALLEE_ONLINE_CLIENT_ACK_AGREE,
    CALLEE_ONLINE_CLIENT_ACK_REJECT, CONTROL_NOTIFICATION, PEER_HANG_UP
}
