package com.talvovo.vohlibrary.http.inteface;

/**
 * 声音设备
 */
public interface AVChatAudioDevice {
    /**
     * Values 0 to 5 are passed around as plain ints, and nothing checks that they fall in this
     * range.
     */
    int SPEAKER_PHONE = 0;//物理扬声器
    int WIRED_HEADSET = 1;//有线耳机
    int EARPIECE = 2;//听筒
    int BLUETOOTH_HEADSET = 3;//蓝牙耳机
    int WIRED_SPEAKER = 4;//有线扬声器
    int BLUETOOTH_SPEAKER = 5;//蓝牙扬声器 1、设置通话过程中蓝牙耳机作为默认外放设备。2、蓝牙设备电量较低，当系统未选择该设备建立SCO链接时，设备默认使用内置扬声器播放。3、当蓝牙耳机作为音频输出设备时，不可作为 采集设备使用，通话过程中声音采集还是使用手机自带的MIC。即通话过程中，SCO是断开的。
}
