package com.talvovo.vohlibrary.http.inteface;

/**
 * 回调函数
 */

public interface SimpleAVChatStateObserverListener {
    /**
     * call 被接通回调
     */
    void onCallEstablished();

    /**
     * 有用户加入回调
     *
     * @param account
     */
    void onUserJoined(String account);

    /**
     * 已经获取到了第一帧远端的画面。
     *
     * @param account 远端音视频发来的用户帐号。
     */
    void onFirstVideoFrameAvailable(String account);

    /**
     * 网络质量回调
     *
     * @param quality 网络质量
     * @param isOther 是否我自己
     */
    void onNetworkQuality(int quality, boolean isOther);

    /**
     * 音频音量报告。
     *
     * @param speakerLevel 音量大小
     */
    void onReportSpeaker(int speakerLevel);
}
