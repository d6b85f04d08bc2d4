// Stand-in for NetEase NIM (com.netease.nimlib, not served): the peer's hang-up of a call.
package com.netease.nimlib.sdk.avchat.model;

public class AVChatCommonEvent {
}
