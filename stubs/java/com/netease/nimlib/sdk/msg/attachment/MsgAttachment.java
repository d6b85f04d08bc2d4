// Stand-in for NetEase NIM (com.netease.nimlib, not served): what a message carries besides text.
package com.netease.nimlib.sdk.msg.attachment;

public interface MsgAttachment {
}
