/*
 * Immutable piece of synthesized output assembled through Builder. The constructor converts the
 * motion and emotion bytes to floats once with SignPalUtils.bytesToFloats. Getters hand out clones
 * or freshly built arrays, so callers cannot change the stored floats. getSignMotionDataMap splits
 * the flat motion array evenly across frameCount frames.
 */
package com.huawei.hms.signpal;

import com.huawei.hms.signpal.synthesis.SignPalUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One piece of synthesized motion. Motion and blend shapes arrive as big-endian float32 bytes, the
 * face data as one byte per frame.
 */
public class SignMotionFragment {
    private final float[] motion;
    private final float[] blendShapes;
    private final byte[] faceData;
    private final int fps;
    private final int frameCount;

    private SignMotionFragment(Builder builder) {
        motion = SignPalUtils.bytesToFloats(builder.signMotion);
        blendShapes = SignPalUtils.bytesToFloats(builder.emotion);
        faceData = builder.faceData;
        fps = builder.fps;
        frameCount = builder.frameCount;
    }

    public float[] getSignMotionDataArray() {
        return motion.clone();
    }

    /**
     * The motion split by frame: frame index to that frame's values.
     */
    public Map<Integer, float[]> getSignMotionDataMap() {
        Map<Integer, float[]> frames = new LinkedHashMap<>();
        // Values per frame use integer division, so trailing values are dropped: 10 values over 3
        // frames gives 3 per frame, indices 0 to 8, and index 9 is ignored. A frameCount of 0 or
        // less, or fewer values than frames, gives an empty map.
        int perFrame = frameCount > 0 ? motion.length / frameCount : 0;
        for (int i = 0; perFrame > 0 && i < frameCount; i++) {
            float[] frame = new float[perFrame];
            System.arraycopy(motion, i * perFrame, frame, 0, perFrame);
            frames.put(i, frame);
        }
        return frames;
    }

    public int[] getFaceMotion() {
        int[] face = new int[faceData.length];
        for (int i = 0; i < face.length; i++) {
            // Masking with 0xFF reads each byte as unsigned, so byte -1 becomes 255.
            face[i] = faceData[i] & 0xFF;
        }
        return face;
    }

    public float[] getFaceBlendShapeArray() {
        return blendShapes.clone();
    }

    public int getFps() {
        return fps;
    }

    public static class Builder {
        /**
         * Unset arrays default to empty, so build works with no setters called and yields empty
         * arrays.
         */
        private byte[] signMotion = new byte[0];
        private byte[] emotion = new byte[0];
        private byte[] faceData = new byte[0];
        private int fps;
        private int frameCount;

        public Builder setSignMotionByte(byte[] signMotion) {
            this.signMotion = signMotion;
            return this;
        }

        public Builder setFPS(int fps) {
            this.fps = fps;
            return this;
        }

        public Builder setFrameCount(int frameCount) {
            this.frameCount = frameCount;
            return this;
        }

        public Builder setEmotionBytes(byte[] emotion) {
            this.emotion = emotion;
            return this;
        }

        public Builder setFaceDateBytes(byte[] faceData) {
            this.faceData = faceData;
            return this;
        }

        public SignMotionFragment build() {
            return new SignMotionFragment(this);
        }
    }
}
