/*
 * Rebuilds MLSpeechRealTimeTranscriptionResult objects from a Parcel and allocates typed arrays of
 * them, so offset results can travel inside Bundles.
 */
package com.huawei.hms.mlsdk.speechrtt.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.mlsdk.speechrtt.MLSpeechRealTimeTranscriptionResult;

/**
 * parcel result
 */
public final class ResultCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel in) {
        return new MLSpeechRealTimeTranscriptionResult(in);
    }

    @Override
    public Object[] newArray(int size) {
        return new MLSpeechRealTimeTranscriptionResult[size];
    }
}
