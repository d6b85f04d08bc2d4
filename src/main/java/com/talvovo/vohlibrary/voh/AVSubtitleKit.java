/*
 * Listens for NetEase IM custom notifications and turns subtitle payloads into SubtitleBean
 * objects for the listener given to init. init registers the notification observer and stores the
 * listener, remove unregisters the observer, and getInstance shares one instance. Each
 * notification's content is split at its first '@' into a type tag and a JSON body. Only tag "3"
 * is parsed and passed on; everything else is dropped.
 */
package com.talvovo.vohlibrary.voh;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.talvovo.vohlibrary.bean.vo.SubtitleBean;
import com.talvovo.vohlibrary.http.inteface.GetSubtitleMessageListener;
import com.talvovo.vohlibrary.utils.LogSetNative;

/**
 * 描述：订阅字幕/翻译消息工具类
 */

public class AVSubtitleKit {
    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile AVSubtitleKit avSubtitleKit;
    /**
     * Read by the notification observer for every accepted subtitle message; remove leaves it set.
     */
    private GetSubtitleMessageListener getSubtitleMessageListener;

    public static AVSubtitleKit getInstance() {
        if (avSubtitleKit == null) {
            synchronized (AVSubtitleKit.class) {
                if (avSubtitleKit == null) {
                    avSubtitleKit = new AVSubtitleKit();
                }
            }
        }
        return avSubtitleKit;
    }

    public AVSubtitleKit() {
    }

    /**
     * 初始化
     *
     * @param getSubtitleMessageListener 接收消息监听器
     */
    public void init(GetSubtitleMessageListener getSubtitleMessageListener) {
        LogSetNative.logInFile("AVSubtitleKit init");
        registerAVChatIncomingCallObserver(true);
        this.getSubtitleMessageListener = getSubtitleMessageListener;
    }

    /**
     * 移除监听
     */
    public void remove() {
        LogSetNative.logInFile("AVSubtitleKit remove");
        registerAVChatIncomingCallObserver(false);
    }

    /**
     * 注册/注销自定义通知
     *
     * @param register
     */
    private void registerAVChatIncomingCallObserver(boolean register) {
        // The same observer instance is used for registering and unregistering.
        NIMClient.getService(MsgServiceObserve.class).observeCustomNotification(incomingMessageObserver, register);
    }

    /**
     * 自定义通知回调
     */
    private Observer<CustomNotification> incomingMessageObserver = new Observer<CustomNotification>() {
        @Override
        public void onEvent(CustomNotification notification) {
            String content = notification.getContent();
            LogSetNative.logInFile("AVSubtitleKit:" + content);
            // Null or empty content has already been logged above and is then ignored.
            if (content == null || content.length() == 0)//判空
                return;
            // Content has the form "type@json". split drops trailing empty strings, so content "@"
            // yields an empty array and returns here, as does content without '@'.
            String[] headArray = content.split("@");//拆分
            if (headArray == null || headArray.length == 0 || content.indexOf('@') < 0) {
                return;
            }
            // headArray[0] is the text before the first '@', so skipping its length plus one drops
            // the tag and separator, and the body, taken from the original content, keeps any
            // later '@'. Example: 3@{"a":"b@c"} gives tag 3 and body {"a":"b@c"}.
            String body = content.substring(headArray[0].length() + 1, content.length());//获取json消息体
            // Only tag "3" is handled; content such as "@x" yields an empty tag and, like any
            // other tag, is ignored without a callback.
            if (headArray[0].equals("3")) {//判断消息类型
                // fastjson maps the JSON body onto SubtitleBean's fields.
                SubtitleBean subTitleBean = JSONObject.parseObject(body, SubtitleBean.class);
                getSubtitleMessageListener.onSuccess(subTitleBean);//回调字幕消息
            }

        }

    };


}
