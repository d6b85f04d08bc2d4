package com.huawei.hms.signpal.synthesis;

import com.huawei.hms.signpal.SignPalWarning;

import java.util.ArrayList;
import java.util.List;

/**
 * Base engine. A null listener means it is detached. sendSynthesisRequest turns one response chunk
 * into one segment.
 */
public abstract class SynthesisEngine {
    private static final String TAG = "SynthesisEngine";
    public SynthesisListener listener;
    public List<String> allowList = new ArrayList<>();
    public int quality = 45;

    public abstract void stopSynthesis();

    public boolean isAllowed(String language) {
        // A null or empty allowList allows no language.
        return allowList != null && allowList.contains(language) ? true : false;
    }

    public void sendSynthesisRequest(QueuedTask qTask, SegmentHeader secondWords, ResponseStreamReader responseStreamReader) {
        if (listener == null) {
            LogUtil.logWarn(TAG, "Listener has been clear");
            return;
        }
        long requestBeginTime = System.currentTimeMillis();
        long requestDuration = System.currentTimeMillis() - requestBeginTime;
        // Integer division: 100 * 1000 / 30 = 3333 ms. A duration above this raises the bandwidth
        // warning.
        long vedioDuration = 100 * 1000L / 30L;
        boolean notLag = requestDuration <= vedioDuration;
        if (!notLag) {
            LogUtil.logWarn(TAG, "The current bandwidth is insufficient." +
                    "Duration[" + vedioDuration + "]," +
                    "requestDuration[" + requestDuration + "]");
        }

        if (!notLag) {
            // A local copy, so a listener cleared after the null check is not called.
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
        byte[] realMouthByte = SignPalUtils.floatsToBytes(SignPalUtils.halfBytesToFloats(responseStreamReader.audioData.clone()));
        // Cloned so the segment does not share buffers with the reader.
        byte[] realFaceByte = responseStreamReader.extraData.clone();
        SignParams.Builder qTask2 = builder.setNonceData(realMouthByte).setExtraData(realFaceByte);
        byte[] type3Data = responseStreamReader.type3Data;
        // A null type3Data becomes an empty array.
        byte[] realEmotionByte = SignPalUtils.floatsToBytes(SignPalUtils.halfBytesToFloats(type3Data != null ? type3Data.clone() : new byte[0])).clone();
        qTask2.keyFrameData = realEmotionByte;
        // The rate is fixed at 30 fps, the same 30 used in the lag threshold.
        qTask2.fps = 30;
        qTask2.frameCount = responseStreamReader.extraLength;
        qTask2.totalFrameCount = secondWords.reservedLength;
        qTask2.quality = quality;
        byte[] digest = responseStreamReader.type4Data.clone();
        SignParams.Builder qTask3 = qTask2.setDigest(digest);
        // The range start comes from sequenceNumber and the range end from channelId.
        qTask3.rangeStartIndex = secondWords.sequenceNumber;
        qTask3.rangeEndIndex = secondWords.channelId;
        qTask3.rangeOffset = 0;
        SignParams signParams = qTask3.build();
        listener.onSegment(signParams);
    }
}
