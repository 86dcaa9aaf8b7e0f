/*
 * Holds one decoded codec output buffer. The no-argument form fills every field with -1, null or
 * 0. The other copies size, offset and time out of the BufferInfo at construction, because
 * AudioDecoder reuses one BufferInfo on every decode call.
 */
package com.lorsarix.yousiciannative;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public class AudioDecoderReadResult {
    public final int bufferIndex;
    public final ByteBuffer dataBuffer;
    public final int dataSize;
    public final int dataOffset;
    public final long presentationTimeInMicroseconds;

    public AudioDecoderReadResult() {
        this.bufferIndex = -1;
        this.dataBuffer = null;
        this.dataSize = 0;
        this.dataOffset = -1;
        this.presentationTimeInMicroseconds = -1;
    }

    public AudioDecoderReadResult(int bufferIndex, ByteBuffer dataBuffer, MediaCodec.BufferInfo info) {
        this.bufferIndex = bufferIndex;
        this.dataBuffer = dataBuffer;
        this.dataSize = info.size;
        this.dataOffset = info.offset;
        this.presentationTimeInMicroseconds = info.presentationTimeUs;
    }
}
