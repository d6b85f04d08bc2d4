// Stand-in for NetEase NIM (com.netease.nimlib, not served): the audio/video call manager. It keeps
// whether RTC is on; calls and their events go through com.netease.nimlib.NimCloud,
// where a test plays the callee (NimCloud.peer).
package com.netease.nimlib.sdk.avchat;

import com.netease.nimlib.NimCloud;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.avchat.model.AVChatSurfaceViewRenderer;
import com.netease.nimlib.sdk.avchat.video.AVChatCameraCapturer;

public class AVChatManager {
    private static final AVChatManager INSTANCE = new AVChatManager();

    boolean rtcEnabled;

    public static AVChatManager getInstance() {
        return INSTANCE;
    }

    public void enableRtc() {
        rtcEnabled = true;
    }

    public void disableRtc() {
        rtcEnabled = false;
    }

    // There is no camera, microphone or screen here: the media settings below change nothing.

    public void enableVideo() {
    }

    public void disableVideo() {
    }

    public void startVideoPreview() {
    }

    public void stopVideoPreview() {
    }

    public void stopPlayCapturedAudio() {
    }

    public void setupVideoCapturer(AVChatCameraCapturer capturer) {
    }

    public void selectAudioDevice(int device) {
    }

    public <T> void setParameter(AVChatParameters.Key<T> key, T value) {
    }

    public void setupLocalVideoRender(AVChatSurfaceViewRenderer render, boolean mirror, int scalingType) {
    }

    /** The peer's video: its first frame is reported once its render is set up in a live call. */
    public void setupRemoteVideoRender(String account, AVChatSurfaceViewRenderer render, boolean mirror, int scalingType) {
        NimCloud.get().remoteRenderReady(account);
    }

    /** Places a call; needs RTC enabled (else failed with NimCloud.CODE_RTC_OFF). */
    public void call2(String account, AVChatType type, AVChatNotifyOption option, AVChatCallback<AVChatData> callback) {
        // Ignores the call type, which NIM's call2 uses to choose an audio or a video call.
        NimCloud.get().call(account, rtcEnabled, option == null ? null : option.extendMessage, callback);
    }

    public void hangUp2(long chatId, AVChatCallback<Void> callback) {
        NimCloud.get().hangUp(chatId, callback);
    }

    public void observeCalleeAckNotification(Observer<AVChatCalleeAckEvent> observer, boolean register) {
        NimCloud.register(NimCloud.get().ackObservers, observer, register);
    }

    public void observeAVChatState(AVChatStateObserverLite observer, boolean register) {
        NimCloud.register(NimCloud.get().stateObservers, observer, register);
    }

    public void observeHangUpNotification(Observer<AVChatCommonEvent> observer, boolean register) {
        NimCloud.register(NimCloud.get().hangUpObservers, observer, register);
    }
}
