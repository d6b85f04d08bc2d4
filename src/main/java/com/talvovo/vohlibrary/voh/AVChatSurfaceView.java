/*
 * Lazily created singleton that owns the peer and local video renderers and wraps the SDK's call
 * controls. init(context) must run before setLocalVideo or setupRemoteVideo, because it creates
 * the renderers they place. setupRemoteVideo renders the account stored in Global.fnimId by
 * AVChatKit, and hangeUp ends the call identified by Global.avChatDataId. closeVideo resets these
 * globals, stops video, RTC and audio playback, and clears AVChatKit's capturer. The peer hang-up
 * observer calls back whichever PcHangUpListener was stored most recently.
 */
package com.talvovo.vohlibrary.voh;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.avchat.model.AVChatSurfaceViewRenderer;
import com.talvovo.vohlibrary.http.inteface.AVChatAudioDevice;
import com.talvovo.vohlibrary.http.inteface.HangUpListener;
import com.talvovo.vohlibrary.http.inteface.PcHangUpListener;
import com.talvovo.vohlibrary.utils.LogSetNative;
import com.talvovo.vohlibrary.value.Global;

/**
 * 本地画面对方
 */

public class AVChatSurfaceView {
    /**
     * volatile lets another thread that passes the unlocked null check see a fully built instance,
     * not a half-constructed one.
     */
    private static volatile AVChatSurfaceView avChatSurfaceView;
    private AVChatSurfaceViewRenderer friendRender;//对方
    private AVChatSurfaceViewRenderer myselfRender;//自己
    private PcHangUpListener pcHangUpListener;

    public static AVChatSurfaceView getInstance() {
        if (avChatSurfaceView == null) {
            synchronized (AVChatSurfaceView.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (avChatSurfaceView == null) {
                    avChatSurfaceView = new AVChatSurfaceView();
                }
            }
        }
        return avChatSurfaceView;
    }

    //初始化
    public void init(Context context) {
        LogSetNative.logInFile("AVChatSurfaceView init");
        // Each init builds new renderers and replaces the earlier ones held here.
        friendRender = new AVChatSurfaceViewRenderer(context);//好友视频
        myselfRender = new AVChatSurfaceViewRenderer(context);//自己视频
    }

    //切换前置后置摄像头
    public void switchCamera() {
        LogSetNative.logInFile("AVChatSurfaceView switchCamera");
        // Depends on AVChatKit.mVideoCapturer being assigned; it is null after closeVideo.
        AVChatKit.mVideoCapturer.switchCamera();
    }

    //设置声音设备（始终使用物理扬声器）
    public void setDevice(int audioDevice) {
        LogSetNative.logInFile("AVChatSurfaceView setDevice:" + audioDevice);
        // The argument is only logged.
        AVChatManager.getInstance().selectAudioDevice(AVChatAudioDevice.SPEAKER_PHONE);
    }

    //开始视频预览
    public void startVideoPreview() {
        LogSetNative.logInFile("AVChatSurfaceView startVideoPreview");
        AVChatManager.getInstance().startVideoPreview();
    }

    //设置本地视频自己
    public void setLocalVideo(LinearLayout linearLayout) {
        LogSetNative.logInFile("AVChatSurfaceView setLocalVideo");
        // The local renderer is bound to the SDK before it is placed in the layout.
        AVChatManager.getInstance().setupLocalVideoRender(myselfRender, false, 1);
        //放置
        addIntoLargeSizePreviewLayout(myselfRender, linearLayout);
    }

    //对方视频
    public void setupRemoteVideo(LinearLayout linearLayout) {
        LogSetNative.logInFile("AVChatSurfaceView setupRemoteVideo");
        // Uses the account set by AVChatKit.onUserJoined, so it must be called after a user has
        // joined; after closeVideo that account is null.
        AVChatManager.getInstance().setupRemoteVideoRender(Global.fnimId, friendRender, false, 2);
        //放置
        addIntoLargeSizePreviewLayout(friendRender, linearLayout);
    }

    //视频质量
    public void setVideoQuality(int quality) {
        LogSetNative.logInFile("AVChatSurfaceView setVideoQuality");
        // The value goes to the SDK unchecked; for example, AVChatVideoQuality.QUALITY_720P sends
        // 5.
        AVChatManager.getInstance().setParameter(AVChatParameters.KEY_VIDEO_QUALITY, quality);
    }

    private void addIntoLargeSizePreviewLayout(SurfaceView avatarRender, LinearLayout largeSizePreviewLayout) {
        // An Android View can have only one parent, and addView on a view that is still attached
        // throws IllegalStateException, so the renderer is detached from its old layout first.
        if (avatarRender.getParent() != null) {
            ViewGroup viewGroup = (ViewGroup) avatarRender.getParent();
            viewGroup.removeView(avatarRender);
        }
        largeSizePreviewLayout.addView(avatarRender);
        // This places the surface above other media surfaces in the window, so the video is not
        // hidden behind another SurfaceView.
        avatarRender.setZOrderMediaOverlay(true);
    }

    //挂断电话
    public void hangeUp(final HangUpListener listener) {
        LogSetNative.logInFile("AVChatSurfaceView hangeUp");
        Log.e("http", Global.avChatDataId + "");
        // The call id comes from Global.avChatDataId, which closeVideo resets to 0, so hang up
        // before closing video.
        AVChatManager.getInstance().hangUp2(Global.avChatDataId, new AVChatCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Success, failure code and exception are each passed unchanged to the caller's
                // listener.
                listener.onSuccess();
                LogSetNative.logInFile("AVChatSurfaceView hangeUp:Success");
            }

            @Override
            public void onFailed(int code) {
                LogSetNative.logInFile("AVChatSurfaceView hangeUp:onFailed" + code);
                listener.onFailed(code);
            }

            @Override
            public void onException(Throwable throwable) {
                LogSetNative.logInFile("AVChatSurfaceView hangeUp:onException" + throwable.getMessage());
                listener.onException(throwable);
            }
        });
    }

    //关闭视频资源
    public void closeVideo() {
        LogSetNative.logInFile("AVChatSurfaceView closeVideo");
        // The globals are cleared before teardown; recordId and fnimId become null rather than
        // their initial empty strings.
        Global.recordId = null;
        Global.fnimId = null;
        Global.avChatDataId = 0;

        AVChatManager.getInstance().stopVideoPreview();
        AVChatManager.getInstance().disableVideo();
        AVChatManager.getInstance().disableRtc();
        AVChatManager.getInstance().stopPlayCapturedAudio();
        // After this, switchCamera has no capturer until one is assigned again.
        AVChatKit.mVideoCapturer = null;
    }


    /**
     * 对方挂断通知
     */

    private Observer<AVChatCommonEvent> callHangupObserver = new Observer<AVChatCommonEvent>() {
        @Override
        public void onEvent(AVChatCommonEvent avChatHangUpInfo) {
            LogSetNative.logInFile("AVChatSurfaceView AVChatCommonEvent");
            // The event details are not used; the listener only learns that a hang-up happened.
            pcHangUpListener.onSuccess();
        }
    };

    public void observeHangUpNotification(PcHangUpListener pcHangUpListener, boolean register) {
        LogSetNative.logInFile("AVChatSurfaceView observeHangUpNotification" + register);
        // The listener is stored before the SDK registration, so an event that arrives right after
        // already finds it; an unregister call also overwrites it with the listener passed in.
        this.pcHangUpListener = pcHangUpListener;
        AVChatManager.getInstance().observeHangUpNotification(callHangupObserver, register);
    }

    /**
     * Getter Setter
     */
    public AVChatSurfaceViewRenderer getFriendRender() {
        return friendRender;
    }

    /**
     * A renderer set here is the one the next setupRemoteVideo binds and places; setMyselfRender
     * does the same for setLocalVideo.
     */
    public void setFriendRender(AVChatSurfaceViewRenderer friendRender) {
        this.friendRender = friendRender;
    }

    public AVChatSurfaceViewRenderer getMyselfRender() {
        return myselfRender;
    }

    public void setMyselfRender(AVChatSurfaceViewRenderer myselfRender) {
        this.myselfRender = myselfRender;
    }
}
