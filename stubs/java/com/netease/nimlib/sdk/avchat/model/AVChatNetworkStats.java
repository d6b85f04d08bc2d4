// Stand-in for NetEase NIM (com.netease.nimlib, not served): network statistics of a call (the stand-in reports none).
package com.netease.nimlib.sdk.avchat.model;

public class AVChatNetworkStats {
}
