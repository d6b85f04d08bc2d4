/*
 * Parcelable transcription segment holding three strings. The Parcel constructor reads them in the
 * same order writeToParcel writes them (start, end, text), so the two must change together or
 * fields swap. CREATOR, a ResultCreator, is what Android uses to rebuild instances from a Parcel.
 */
package com.huawei.hms.mlsdk.speechrtt;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.mlsdk.speechrtt.internal.ResultCreator;

/**
 * A word or sentence with its start and end time (milliseconds, as text).
 */
public class MLSpeechRealTimeTranscriptionResult implements Parcelable {
    public static final Creator CREATOR = new ResultCreator();

    private final String startTime;

    private final String endTime;

    private final String text;

    public MLSpeechRealTimeTranscriptionResult(String startTime, String endTime, String text) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.text = text;
    }

    public MLSpeechRealTimeTranscriptionResult(Parcel in) {
        // Parcel.readString returns null for a null that was written, so null fields survive the
        // round trip.
        this(in.readString(), in.readString(), in.readString());
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getText() {
        return text;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, hence 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeString(text);
    }
}
