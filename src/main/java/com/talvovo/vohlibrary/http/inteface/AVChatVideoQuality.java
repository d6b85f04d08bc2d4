package com.talvovo.vohlibrary.http.inteface;

/**
 * 视频质量
 */
public interface AVChatVideoQuality {
    /**
     * setVideoQuality passes these values unchanged to the SDK's video quality parameter.
     */
    int QUALITY_DEFAULT = 0;//默认
    int QUALITY_LOW = 1;//低
    int QUALITY_MEDIUM = 2;//中
    int QUALITY_HIGH = 3;//高
    int QUALITY_480P = 4;//大窗480
    int QUALITY_720P = 5;//高清720
    int QUALITY_540P = 6;//超清540
}
