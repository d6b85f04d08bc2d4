/*
 * Static bridge that passes the chat SDK's call-state events to one app listener. init stores the
 * listener, then unregisters and re-registers the same state observer and inbound-message
 * observer, which clears any earlier registration first. Each state callback logs to file and
 * forwards to the stored listener, so init must run before any event arrives. onUserJoined writes
 * the joined account into Global.fnimId, which onNetworkQuality later compares against and
 * AVChatSurfaceView uses to render remote video.
 */
package com.talvovo.vohlibrary.voh;

import android.content.Context;
import android.util.Log;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats;
import com.netease.nimlib.sdk.avchat.video.AVChatCameraCapturer;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.talvovo.vohlibrary.http.inteface.SimpleAVChatStateObserverListener;
import com.talvovo.vohlibrary.model.SimpleAVChatStateObserver;
import com.talvovo.vohlibrary.utils.LogSetNative;
import com.talvovo.vohlibrary.value.Global;

import java.util.List;
import java.util.Map;

/**
 * 音视频聊天类：视频 语音  会话  呼叫  来电
 */
public class AVChatKit {
    /**
     * The only receiver of forwarded events; each init call replaces it, so only the latest caller
     * is notified.
     */
    private static SimpleAVChatStateObserverListener simpleAVChatStateObserverListener;
    private static Context mContext;
    /**
     * Read by AVChatSurfaceView.switchCamera and set to null by its closeVideo; no code in this
     * class assigns it.
     */
    public static AVChatCameraCapturer mVideoCapturer;
    public static String kfCallId;

    // 接收消息（不做处理）
    private static Observer<List<IMMessage>> incomingMessageObserverIm = new Observer<List<IMMessage>>() {
        @Override
        public void onEvent(List<IMMessage> message) {
        }
    };
    /**
     * Overrides log each SDK event and hand a reduced form of it to
     * simpleAVChatStateObserverListener.
     */
    private static SimpleAVChatStateObserver avchatStateObserver = new SimpleAVChatStateObserver() {

        @Override
        public void onCallEstablished() {
            LogSetNative.logInFile("AVChatKit onCallEstablished");
            simpleAVChatStateObserverListener.onCallEstablished();
        }

        @Override
        public void onUserJoined(String account) {
            LogSetNative.logInFile("AVChatKit onUserJoined:" + account);
            // Stored globally for later network-quality checks and for choosing whose remote video
            // to render.
            Global.fnimId = account;
            simpleAVChatStateObserverListener.onUserJoined(account);
        }

        @Override
        public void onFirstVideoFrameAvailable(String account) {
            LogSetNative.logInFile("AVChatKit onFirstVideoFrameAvailable:" + account);
            simpleAVChatStateObserverListener.onFirstVideoFrameAvailable(account);
        }

        @Override
        public void onNetworkQuality(String account, int quality, AVChatNetworkStats stats) {
            LogSetNative.logInFile("AVChatKit onNetworkQuality:" + account + quality + stats.toString());
            // isOther is false only when the reported account matches the last joined account.
            // With fnimId "a", a report for "a" gives false and one for "b" gives true. After
            // closeVideo sets fnimId to null, equals(null) returns false, so every report gives
            // true.
            boolean isOther = true;
            if (account.equals(Global.fnimId)) {
                isOther = false;
            }
            simpleAVChatStateObserverListener.onNetworkQuality(quality, isOther);
        }

        /**
         * map 参会者帐号 与 音量大小
         */
        @Override
        public void onReportSpeaker(Map<String, Integer> map, int speakerLevel) {
            LogSetNative.logInFile("AVChatKit onReportSpeaker:" + speakerLevel);
            // The per-account volume map is dropped; only the single speakerLevel goes on.
            simpleAVChatStateObserverListener.onReportSpeaker(speakerLevel);
        }
    };

    private static void registerAVChatIncomingCallObserver(boolean register) {
        Log.e("云信注册监听", register + "");
        // The one flag registers or unregisters both observers together, so they are always in the
        // same state.
        AVChatManager.getInstance().observeAVChatState(avchatStateObserver, register);
        NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(incomingMessageObserverIm, register);
    }

    public static void init(Context context, SimpleAVChatStateObserverListener streamingListener) {
        LogSetNative.logInFile("AVChatKit init");
        simpleAVChatStateObserverListener = streamingListener;
        // Unregistering first means a repeated init does not leave the same observer objects
        // registered twice.
        remove();
        registerAVChatIncomingCallObserver(true);
        mContext = context;

    }

    public static void remove() {
        LogSetNative.logInFile("AVChatKit remove");
        registerAVChatIncomingCallObserver(false);
    }
}
