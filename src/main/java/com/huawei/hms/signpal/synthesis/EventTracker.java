/*
 * Collects one analytics record per event key while tracking is enabled, and sends it when the
 * event ends. start creates an EventRecord under a key with a fresh random trace id, replacing any
 * record already stored under that key. update changes fields on that record according to an
 * integer type code. stop sets that trace id as HaLogProvider's transId and reports the same
 * record twice, with codes 3 and then 1. Tracking is off until enabled is set to true. stop does
 * not remove the record, so later updates under the same key still change it.
 */
package com.huawei.hms.signpal.synthesis;

import android.os.Bundle;
import android.text.TextUtils;

import com.huawei.hms.signpal.common.agc.SignPalApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 事件打点和统计数据等
 *
 */
public class EventTracker {
    // 事件开关
    public boolean enabled = false;
    // 记录各个事件统计数据
    public Map<String, EventRecord> records;

    public EventTracker() {
        records = new HashMap<>();
    }

    /**
     * 开始记录
     *
     */
    public void start(String column, String source) {
        // An empty key or a disabled tracker means no record is created, so every later update or
        // stop for that key does nothing.
        if (TextUtils.isEmpty(column) || !this.enabled) {
            return;
        }
        EventRecord record = new EventRecord();
        record.source = source;
        record.traceId = UUID.randomUUID().toString();
        records.put(column, record);
    }

    /**
     * 埋点统计事件结束
     *
     */
    public void stop(String column) {
        // stop only sends a record that start created. The transId is set before reporting so that
        // both reports carry this event's trace id.
        if (!TextUtils.isEmpty(column) && this.enabled && records.containsKey(column)) {
            HaLogProvider.instance.transId = records.get(column).traceId;
            LogUtil.logInfo("HaAdapter", "Post Event [" + column + "]");
            HaLogProvider.instance.reportEvent(
                    SignPalApplication.getInstance().getAppContext(), 3, records.get(column));
            HaLogProvider.instance.reportEvent(
                    SignPalApplication.getInstance().getAppContext(), 1, records.get(column));
        }
    }

    /**
     * 设置各项属性，根据不同事件进行处理
     *
     */
    public void update(String column, int type, Bundle data) {
        // Types 1, 2 and 3 never read data, so null is accepted there. The other handled types
        // need a non-null Bundle.
        if (TextUtils.isEmpty(column) || !this.enabled || !records.containsKey(column)) {
            return;
        }
        EventRecord current = records.get(column);
        switch (type) {
            case 0:
                current.language = data.getString("language");
                current.textLen = data.getInt("textLen");
                break;
            case 1:
                current.startTime = System.currentTimeMillis();
                break;
            case 2:
                current.endTime = System.currentTimeMillis();
                break;
            case 3:
                // This relies on type 1 having set startTime first. For example, a start at 1000
                // ms and this call at 1250 ms store 250.
                current.firstFrameCost = (int) (System.currentTimeMillis() - current.startTime);
                LogUtil.logInfo("HaAdapter", "FIRST_FRAME cost = " + current.firstFrameCost);
                break;
            case 4:
                int downloadFrameCount = data.getInt("downloadFrame");
                // The count adds up across calls: reports of 3 and then 5 frames give a total of
                // 8.
                current.downloadFrameTotal += downloadFrameCount;
                break;
            case 5:
                current.isSmooth = data.getBoolean("isSmooth");
                break;
            case 6:
                current.isSuccess = data.getBoolean("isSuccess");
                break;
            case 8:
                current.errCode = data.getString("errCode");
                break;
            case 9:
                // Each key is copied only when present, so a Bundle that carries only isGetLanList
                // leaves an earlier lanListCode as it was.
                if (data.containsKey("isGetLanList")) {
                    current.isGetLanList = data.getBoolean("isGetLanList");
                }
                if (data.containsKey("lanListCode")) {
                    current.lanListCode = data.getString("lanListCode");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Holder idiom: the JVM creates the shared tracker when this class is first used, and the
     * language-list callback reaches it through here.
     */
    public static class TrackerHolder {
        public static final EventTracker instance = new EventTracker();
    }
}
