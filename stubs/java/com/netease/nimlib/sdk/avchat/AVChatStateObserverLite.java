// Stand-in for NetEase NIM (com.netease.nimlib, not served): the call-state events of a call.
package com.netease.nimlib.sdk.avchat;

import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats;

import java.util.Map;

public interface AVChatStateObserverLite {
    void onCallEstablished();

    void onUserJoined(String account);

    void onFirstVideoFrameAvailable(String account);

    void onNetworkQuality(String account, int quality, AVChatNetworkStats stats);

    void onReportSpeaker(Map<String, Integer> speakers, int mixedEnergy);
}
