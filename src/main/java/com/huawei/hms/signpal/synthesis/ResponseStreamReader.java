/*
 * Parses the synthesis server's octet-stream response as a sequence of segments, read one at a
 * time from a buffered Okio source over the response body. Each readSegment call consumes a
 * 64-byte header and, when its error code is 0, a payload of typed records. The data in those
 * records is copied into the motion, face, emotion and digest fields. These fields persist across
 * calls and are overwritten only by a record of the same type. The returned header carries
 * lastSegmentFlag and sequenceNumber for the caller.
 */
package com.huawei.hms.signpal.synthesis;

import com.huawei.hms.network.httpclient.Response;
import com.huawei.hms.network.httpclient.ResponseBody;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;

import okio.BufferedSource;
import okio.Okio;

/**
 * Read {@link Response#getBody()}.
 */
public class ResponseStreamReader {

    public final Response<ResponseBody> response;

    /**
     * Creates a reader over the response body.
     *
     * @param response response
     * @throws NullPointerException e
     */
    public ResponseStreamReader(Response response) throws NullPointerException {
        // A null response fails here before the body stream is opened; the stream is wrapped once
        // and every segment is read from the same source.
        this.response = Objects.requireNonNull(response);
        source = Okio.buffer(Okio.source(((ResponseBody) response.getBody()).getInputStream()));
    }

    /**
     * Header of the most recent segment, replaced on every readSegment call.
     */
    public SegmentHeader header;

    public byte[] motionData;

    public byte[] faceData;

    /**
     * Length of faceData, updated only when a face record is read.
     */
    public int faceLength;

    public byte[] emotionData;

    public byte[] digest;

    public BufferedSource source;

    /**
     * Read a segment.
     *
     * @return the segment header
     * @throws IOException e
     */
    public SegmentHeader readSegment() throws IOException {
        // The header is a fixed 64 bytes, big-endian: 2 discarded, 4 errorCode, 4 dataLength, 1
        // lastSegmentFlag, 2 sequenceNumber, 2 channelId, 4 reservedLength and 45 reserved
        // (2+4+4+1+2+2+4+45 = 64). Okio throws EOFException if the stream ends first.
        final byte[] boxHeaderArray = source.readByteArray(64);
        final ByteBuffer buffer = ByteBuffer.wrap(boxHeaderArray);
        final byte[] reserve = new byte[45];
        final byte[] b4 = new byte[4];
        final byte[] b2 = new byte[2];
        final byte[] b1 = new byte[1];
        int errorCode;
        int dataLength;
        int lastSegmentFlag;
        int sequenceNumber;
        int channelId;
        int reservedLength;

        buffer.get(b2);
        // The first two bytes are read only to advance the buffer; their value is discarded.
        SignPalUtils.bytesToIntLittleEndian(b2);
        buffer.get(b4);
        errorCode = SignPalUtils.bytesToIntLittleEndian(b4);
        buffer.get(b4);
        dataLength = SignPalUtils.bytesToIntLittleEndian(b4);
        buffer.get(b1);
        lastSegmentFlag = SignPalUtils.bytesToIntLittleEndian(b1);
        buffer.get(b2);
        sequenceNumber = SignPalUtils.bytesToIntLittleEndian(b2);
        buffer.get(b2);
        channelId = SignPalUtils.bytesToIntLittleEndian(b2);
        buffer.get(b4);
        reservedLength = SignPalUtils.bytesToIntLittleEndian(b4);
        buffer.get(reserve);
        // A negative length is rejected before it can reach readByteArray.
        if (dataLength < 0) {
            throw new IOException("invalid segment data length: " + dataLength);
        }
        final SegmentHeader segmentHeader = new SegmentHeader();
        segmentHeader.errorCode = errorCode;
        segmentHeader.dataLength = dataLength;
        segmentHeader.lastSegmentFlag = lastSegmentFlag;
        segmentHeader.sequenceNumber = sequenceNumber;
        segmentHeader.channelId = channelId;
        segmentHeader.reservedLength = reservedLength;
        final byte[] reserveData = reserve.clone();
        this.header = segmentHeader;
        // The payload is read only for errorCode 0; for any other code the header is returned and
        // its dataLength bytes are left unread in the source.
        if (header.errorCode == 0) {
            byte[] payloadArray = source.readByteArray(header.dataLength);
            final ByteBuffer bodyBuffer = ByteBuffer.wrap(payloadArray);
            final byte[] type = new byte[4];
            final byte[] tp = new byte[1];
            boolean hasError = false;
            // The payload is a run of records, each made of 1 type byte, 4 length bytes and then
            // that many data bytes. For example, a 9-byte payload with type 1 and length 4 yields
            // one 4-byte motionData and ends the loop.
            while (bodyBuffer.position() != bodyBuffer.limit()) {
                hasError = false;
                // Fewer than 5 remaining bytes cannot hold a record prefix, so a partial trailing
                // record is reported as an IOException rather than a buffer underflow.
                if (bodyBuffer.remaining() < tp.length + type.length) {
                    throw new IOException("payload data is truncated");
                }
                bodyBuffer.get(tp);
                bodyBuffer.get(type);
                final int tpInt = SignPalUtils.bytesToIntLittleEndian(tp);
                final int payloadDataLength = SignPalUtils.bytesToIntLittleEndian(type);
                // The declared length must fit in the bytes that remain; a zero length is allowed
                // and stores an empty array.
                if (payloadDataLength < 0 || payloadDataLength > bodyBuffer.remaining()) {
                    throw new IOException("invalid payload data length: " + payloadDataLength);
                }
                final byte[] payloadData = new byte[payloadDataLength];
                bodyBuffer.get(payloadData);
                // Each known type copies its data into its own field, replacing any earlier value,
                // so a type repeated within one segment keeps its last record.
                switch (tpInt) {
                    case 1:
                        final byte[] motionFrame = payloadData.clone();
                        this.motionData = motionFrame;
                        break;
                    case 2:
                        final byte[] face = payloadData.clone();
                        this.faceData = face;
                        this.faceLength = this.faceData.length;
                        break;
                    case 3:
                        this.emotionData = payloadData.clone();
                        break;
                    case 4:
                        this.digest = payloadData.clone();
                        break;
                    default:
                       // An unknown type aborts the segment with an IOException after its data has
                       // been consumed, leaving any fields already set by earlier records in this
                       // payload.
                       hasError = true;
                       break;
                }
                if (hasError) {
                    throw new IOException("paload data prase error, data type is " + tpInt);
                }
            }
        }
        return segmentHeader;
    }
}
