// Stand-in for NetEase NIM (com.netease.nimlib, not served): builds text and image messages.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.NimCloud;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.File;

public class MessageBuilder {
    public static IMMessage createTextMessage(String sessionId, SessionTypeEnum sessionType, String text) {
        return new NimCloud.Message(MsgTypeEnum.text, sessionId, sessionType, null, text, null);
    }

    public static IMMessage createImageMessage(String sessionId, SessionTypeEnum sessionType, File file, String displayName) {
        return new NimCloud.Message(MsgTypeEnum.image, sessionId, sessionType, null, null,
                new ImageAttachment(file.getPath(), displayName));
    }
}
