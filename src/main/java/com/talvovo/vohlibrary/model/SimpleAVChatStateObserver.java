/*
 * Adapter for AVChatStateObserverLite: every callback shown has an empty body, so a subclass
 * overrides only the ones it needs and the rest do nothing.
 */
package com.talvovo.vohlibrary.model;

import com.netease.nimlib.sdk.avchat.AVChatStateObserverLite;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats;

import java.util.Map;

/**
 * 音视频状态观察者：各回调默认不处理，按需覆盖。
 */
public class SimpleAVChatStateObserver implements AVChatStateObserverLite {
    @Override
    public void onCallEstablished() {
    }

    @Override
    public void onUserJoined(String account) {
    }

    @Override
    public void onFirstVideoFrameAvailable(String account) {
    }

    @Override
    public void onNetworkQuality(String account, int quality, AVChatNetworkStats stats) {
    }

    @Override
    public void onReportSpeaker(Map<String, Integer> speakers, int mixedEnergy) {
    }
}
