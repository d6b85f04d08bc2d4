// Stand-in for NetEase NIM (com.netease.nimlib, not served): a message as received (or built by MessageBuilder).
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;

public interface IMMessage {
    MsgTypeEnum getMsgType();

    /** The other side of the conversation (the recipient of a message sent). */
    String getSessionId();

    String getFromAccount();

    String getContent();

    MsgAttachment getAttachment();
}
