package com.lorsarix.yousiciannative;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes the first track of a file with MediaCodec and hands out the codec's own output buffers,
 * which callers must return through releaseBuffer.
 */
public class AudioDecoder
{
	MediaExtractor extractor;
	MediaCodec codec;
	MediaCodec.BufferInfo info;
	ByteBuffer[] codecInputBuffers;
	ByteBuffer[] codecOutputBuffers;
	private long durationMicroseconds;
	private int sampleRate;
	private int channelCount;
	private boolean isInputComplete = false;
	private boolean isOutputComplete = false;

	public long getDurationMicroseconds()
	{
		return this.durationMicroseconds;
	}

	public int getSampleRate()
	{
		return this.sampleRate;
	}

	public int getChannelCount()
	{
		return this.channelCount;
	}

	public AudioDecoder(String dataSourcePath) throws IOException {
		this.extractor = new MediaExtractor();
		this.extractor.setDataSource(dataSourcePath);
		// Only track 0 is read; a file whose first track is not audio is rejected even if a later
		// track is audio.
		final MediaFormat trackFormat = extractor.getTrackFormat(0);
		final String mime = trackFormat.getString(MediaFormat.KEY_MIME);
		if (!mime.startsWith("audio/")) {
			this.extractor.release();
			throw new IllegalArgumentException("AudioDecoder input is not an audio file");
		}

		// These keys are read straight from the track format, so the WAV header later uses the
		// source's sample rate and channel count.
		this.durationMicroseconds = trackFormat.getLong(MediaFormat.KEY_DURATION);
		this.sampleRate = trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		this.channelCount = trackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

		this.codec = MediaCodec.createDecoderByType(mime);
		this.codec.configure(trackFormat, null, null, 0);
		this.codec.start();
		this.codecInputBuffers = codec.getInputBuffers();
		this.codecOutputBuffers = codec.getOutputBuffers();

		// The track is selected only after the codec is started; readSampleData in decode depends
		// on this selection.
		this.extractor.selectTrack(0);
		this.extractor.getCachedDuration();
		this.info = new MediaCodec.BufferInfo();
	}

	public void release() {
		this.codec.stop();
		this.codec.release();
		this.extractor.release();
	}

	public void seek(long timeMicroseconds) {
		// Lands on the sync sample at or before the time, so output may begin slightly earlier
		// than requested.
		this.extractor.seekTo(timeMicroseconds, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

		// cleanup incomplete or invalid data
		this.codec.flush();
		// After the flush the codec takes input again, also once the end of stream was reached.
		this.isInputComplete = false;
		this.isOutputComplete = false;
	}

	/**
	 * Passing false returns the buffer to the codec without rendering it.
	 */
	public void releaseBuffer(int bufferIndex) {
		this.codec.releaseOutputBuffer(bufferIndex, false);
	}

	/**
	 * Decodes until an output buffer is available.
	 * Returns null when the end of stream has been reached, and on every later call until a seek.
	 */
	public AudioDecoderReadResult decode() {
		int inputbufIndex;

		while (!isOutputComplete) {
			// The 5000 microsecond timeouts keep each pass short, so input feeding and output
			// draining alternate in one loop. Once the end of stream is queued, the codec gets no
			// more input and the loop only drains what it still holds.
			inputbufIndex = isInputComplete ? -1 : codec.dequeueInputBuffer(5000);
			if (inputbufIndex >= 0) {
				ByteBuffer buffer = codecInputBuffers[inputbufIndex];
				int sampleSize = extractor.readSampleData(buffer, 0);
				long presentationTimeUs = 0;

				// A negative size means the extractor has no more samples; an empty buffer flagged
				// END_OF_STREAM is queued instead.
				if (sampleSize < 0) {
					isInputComplete = true;
					sampleSize = 0;
				} else {
					presentationTimeUs = extractor.getSampleTime();
				}

				codec.queueInputBuffer(inputbufIndex, 0, sampleSize, presentationTimeUs, isInputComplete ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
				if (!isInputComplete) {
					extractor.advance();
				}
			}

			int outputbufIndex = codec.dequeueOutputBuffer(info, 5000);
			if (outputbufIndex >= 0) {
				ByteBuffer buffer = codecOutputBuffers[outputbufIndex];
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					isOutputComplete = true;
				}
				else {
					return new AudioDecoderReadResult(outputbufIndex, buffer, info);
				}
			} else if (outputbufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				codecOutputBuffers = codec.getOutputBuffers();
			}
		}
		return null;
	}
}
