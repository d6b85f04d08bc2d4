package com.huawei.hms.signpal.synthesis;

/**
 * Segment header.
 */
public class SegmentHeader {
    /**
     * error code
     */
    public int errorCode;
    /**
     * data length
     */
    public int dataLength;
    /**
     * last segment flag
     */
    public int lastSegmentFlag;
    /**
     * segment sequence number
     */
    public int sequenceNumber;
    /**
     * channel id
     */
    public int channelId;
    /**
     * reserved data's length
     */
	public int reservedLength;
}
