package com.huawei.hms.signpal.synthesis;

/**
 * 定制事件的埋点数据
 *
 */
public class EventRecord extends BaseEvent {
    // 语言
    public String language = "";
    // 开始时间
    public long startTime;
    // 结束时间
    public long endTime;
    // 文本长度
    public int textLen;
    // 首帧耗时
    public int firstFrameCost;
    // 本次事件是否播放成功
    public boolean isSuccess;
    // 加载总帧数
    public int downloadFrameTotal = 0;
    // 是否流畅
    public boolean isSmooth = true;
    // 错误码
    public String errCode = "";
    // 语言列表错误码
    public String lanListCode = "";
    // 是否成功获取语言列表
    public boolean isGetLanList;
    // 调用来源
    public String source = "";
    // traceId
    public String traceId = "";
}
