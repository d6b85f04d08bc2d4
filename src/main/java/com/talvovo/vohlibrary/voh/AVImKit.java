/*
 * Wraps the NetEase IM message service for a single peer. sendMsgText and sendMsgPic build
 * peer-to-peer messages addressed to Global.fnimId and pass each send outcome to a
 * RequestSendImListener. init registers an observer for incoming messages and remove unregisters
 * it. Each received batch is filtered to text and image messages, converted to ImMsg objects and
 * handed to the listener stored by init. getInstance shares one instance, so that observer and
 * listener are process-wide state.
 */
package com.talvovo.vohlibrary.voh;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.talvovo.vohlibrary.bean.vo.ImMsg;
import com.talvovo.vohlibrary.http.inteface.GetImMessageListener;
import com.talvovo.vohlibrary.http.inteface.RequestSendImListener;
import com.talvovo.vohlibrary.utils.LogSetNative;
import com.talvovo.vohlibrary.value.Global;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 描述：IM通信工具类
 */
public class AVImKit  {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile AVImKit avImKit;

    /**
     * Set by init and read by the incoming-message observer for every received batch; remove
     * leaves it set.
     */
    private GetImMessageListener imMessageListener;

    public static AVImKit getInstance() {
        // The first check skips locking once the instance exists; the second check inside the lock
        // stops two threads that both saw null from each creating an instance.
        if (avImKit == null) {
            synchronized (AVImKit.class) {
                if (avImKit == null) {
                    avImKit = new AVImKit();
                }
            }
        }
        return avImKit;
    }

    /**
     * Being public, callers can still create separate instances apart from the shared one, each
     * with its own observer and listener.
     */
    public AVImKit() {
    }


    /**
     * 初始化
     *
     * @param imMessageListener 接收消息监听器
     */
    public void init(GetImMessageListener imMessageListener) {
        LogSetNative.logInFile("AVImKit init");
        // Repeated calls pass the same observer object, so what changes between calls is the
        // stored listener.
        registerAVChatIncomingCallObserver(true);
        this.imMessageListener = imMessageListener;
    }

    /**
     * 移除监听
     */
    public void remove() {
        LogSetNative.logInFile("AVImKit remove");
        // Unregisters the same observer instance that init registered; the stored listener stays
        // in the field.
        registerAVChatIncomingCallObserver(false);
    }

    /**
     * 注册/注销Im消息
     *
     * @param register
     */
    private void registerAVChatIncomingCallObserver(boolean register) {
        // The same field instance is passed both when registering and when unregistering, which
        // lets the SDK pair the two calls.
        NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(incomingMessageObserverIm, register);
    }

    /**
     * 发送IM text消息
     * text  消息内容
     * listener 结果监听
     */
    public void sendMsgText(String text, final RequestSendImListener listener) {
        LogSetNative.logInFile("AVImKit:" + text);
        SessionTypeEnum sessionType = SessionTypeEnum.P2P;
        // The recipient is read from Global.fnimId at call time, so it follows whatever value was
        // last stored there, including the null that VohSdk.logOut writes.
        IMMessage message = MessageBuilder.createTextMessage(Global.fnimId, sessionType, text);
        // Sends with false as the second argument and maps the SDK's three callback outcomes
        // one-to-one onto the listener, logging each first.
        NIMClient.getService(MsgService.class).sendMessage(message, false).setCallback(
                new RequestCallback<Void>() {

                    @Override
                    public void onSuccess(Void result) {
                        LogSetNative.logInFile("AVImKit:sendSuccess");
                        listener.onSuccess();
                    }

                    @Override
                    public void onFailed(int code) {
                        LogSetNative.logInFile("AVImKit:sendError" + code);
                        listener.onFailed(code);
                    }

                    @Override
                    public void onException(Throwable exception) {
                        LogSetNative.logInFile("AVImKit:sendError" + exception.getMessage());
                        listener.onException(exception);
                    }
                });
    }
    /**
     * 发送IM pic消息
     * file  消息内容
     * listener 结果监听
     */
    public void sendMsgPic(File file, final RequestSendImListener listener) {
        LogSetNative.logInFile("AVImKit:" + file.getPath() + "," + file.getName());
        SessionTypeEnum sessionType = SessionTypeEnum.P2P;
        // The file's own name is passed as the image's display name, alongside the file itself.
        IMMessage message = MessageBuilder.createImageMessage(Global.fnimId, sessionType, file, file.getName());
        NIMClient.getService(MsgService.class).sendMessage(message, false).setCallback(
                new RequestCallback<Void>() {

                    @Override
                    public void onSuccess(Void result) {
                        LogSetNative.logInFile("AVImKit:sendSuccess");
                        listener.onSuccess();
                    }

                    @Override
                    public void onFailed(int code) {
                        LogSetNative.logInFile("AVImKit:sendError" + code);
                        listener.onFailed(code);
                    }

                    @Override
                    public void onException(Throwable exception) {
                        LogSetNative.logInFile("AVImKit:sendError" + exception.getMessage());
                        listener.onException(exception);
                    }
                });
    }

    /**
     * Im消息更新回调
     */
    private Observer<List<IMMessage>> incomingMessageObserverIm = new Observer<List<IMMessage>>() {

        @Override
        public void onEvent(List<IMMessage> imMessages) {
            // Each batch builds a fresh list, and messages of any other type are dropped, so a
            // batch with nothing left still reaches onSuccess as an empty list.
            ArrayList<ImMsg> imMsgs = new ArrayList<>();
            for (int i = 0; i < imMessages.size(); i++) {
                if (imMessages.get(i).getMsgType() == MsgTypeEnum.image || imMessages.get(i).getMsgType() == MsgTypeEnum.text) {
                    ImMsg imMsg = new ImMsg();
                    imMsg.setSendFrom(imMessages.get(i).getFromAccount());
                    imMsg.setContext(imMessages.get(i).getContent());
                    MsgTypeEnum type = imMessages.get(i).getMsgType();
                    // Type value 1 marks the entry as a picture and copies the URL by casting the
                    // attachment to ImageAttachment; value 0 marks it as not a picture and leaves
                    // the URL unset.
                    if (type.getValue() == 1) {
                        imMsg.setPic(true);
                        imMsg.setPicUrl(((ImageAttachment) imMessages.get(i).getAttachment()).getUrl());
                    } else if (type.getValue() == 0) {
                        imMsg.setPic(false);
                    }
                    imMsgs.add(imMsg);
                    LogSetNative.logInFile("AVImKit:" + imMsg.toString());
                }
            }
            // The listener gets one call per batch, with messages in the order the SDK delivered
            // them.
            imMessageListener.onSuccess(imMsgs);
        }

    };

}
