/*
 * Base for synthesis engines. It holds the listener, a language allow list and a quality value. It
 * turns one parsed response chunk into a SignParams data segment for listener.onSegment.
 * Subclasses supply stopSynthesis.
 */
package com.huawei.hms.signpal.synthesis;

import com.huawei.hms.signpal.GeneratorConstants;
import com.huawei.hms.signpal.SignPalWarning;

import java.util.ArrayList;
import java.util.List;

public abstract class SynthesisEngine {
    private static final String TAG = "SynthesisEngine";
    public SynthesisListener listener;
    public List<String> allowList = new ArrayList<>();
    public int quality = 45;

    public abstract void stopSynthesis();

    /**
     * False when the list is null or does not contain the language; the match uses equals.
     */
    public boolean isAllowed(String language) {
        return allowList != null && allowList.contains(language);
    }

    public void sendSynthesisRequest(QueuedTask qTask, SegmentHeader header, ResponseStreamReader responseStreamReader) {
        if (listener == null) {
            LogUtil.logWarn(TAG, "Listener has been clear");
            return;
        }
        long requestBeginTime = System.currentTimeMillis();
        long requestDuration = System.currentTimeMillis() - requestBeginTime;
        // 100 * 1000 / 30 in long division is 3333 ms. A request duration above this raises
        // warning 100001, and the segment is still delivered.
        long videoDuration = 100 * 1000L / 30L;
        boolean notLag = requestDuration <= videoDuration;
        if (!notLag) {
            LogUtil.logWarn(TAG, "The current bandwidth is insufficient." +
                    "Duration[" + videoDuration + "]," +
                    "requestDuration[" + requestDuration + "]");
        }

        if (!notLag) {
            SynthesisListener tmpListener = listener;
            if (tmpListener != null) {
                String taskId = qTask.taskId;
                tmpListener.onEngineWarn(taskId, new SignPalWarning.Builder()
                        .setWarningId(100001)
                        .setWarningMsg("Insufficient network bandwidth")
                        .setExtension(null)
                        .build());
            }
        }

        SignParams.Builder builder = new SignParams.Builder();
        builder.taskId = qTask.taskId;
        // Motion and emotion bytes go through halfBytesToFloats and then floatsToBytes; face data
        // is copied unchanged.
        byte[] realMotionByte = SignPalUtils.floatsToBytes(SignPalUtils.halfBytesToFloats(responseStreamReader.motionData.clone()));
        byte[] realFaceByte = responseStreamReader.faceData.clone();
        builder.setMotionData(realMotionByte).setFaceData(realFaceByte);
        byte[] emotionData = responseStreamReader.emotionData;
        // A null emotionData becomes an empty array.
        byte[] realEmotionByte = SignPalUtils.floatsToBytes(SignPalUtils.halfBytesToFloats(emotionData != null ? emotionData.clone() : new byte[0])).clone();
        builder.emotionData = realEmotionByte;
        // The frame rate is fixed at FPS_30. Quality comes from the engine field, which is 45
        // unless changed.
        builder.fps = GeneratorConstants.FPS_30;
        builder.frameCount = responseStreamReader.faceLength;
        builder.totalFrameCount = header.reservedLength;
        builder.quality = quality;
        byte[] digest = responseStreamReader.digest.clone();
        builder.setDigest(digest);
        // The header's sequenceNumber and channelId become the segment's range start and end,
        // which SignController passes to the callback as its range pair.
        builder.rangeStartIndex = header.sequenceNumber;
        builder.rangeEndIndex = header.channelId;
        builder.rangeOffset = 0;
        SignParams signParams = builder.build();
        listener.onSegment(signParams);
    }
}
