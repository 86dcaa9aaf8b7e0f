/*
 * Writes raw audio bytes after a reserved 44-byte gap. On close it fills that gap with a PCM WAV
 * header built from the channel count, the sample rate and a running sample count. DecodeToFile
 * joins an AudioDecoder to a WavWriter through a bounded queue. One thread decodes and another
 * writes and hands buffers back to the codec, and both share flags for completion and errors. The
 * decoder is released only after both threads have been joined.
 */
package com.lorsarix.yousiciannative;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Writes audio data to a WAV file.
 */
public class WavWriter {

	/**
	 * Opens the file for writing.
	 * @param path Path to the file.
	 * @throws IOException 
	 */
	public WavWriter(String path, int channels, long sampleRate) throws IOException {
		File file = new File(path);
		if (!file.exists()) {
			file.createNewFile();
		}
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		// Setting the length to 44 cuts off any older content and reserves room for the header,
		// which is written only on close. Seeking there positions the channel, which shares this
		// file pointer, so audio lands after the gap.
		raf.setLength(HEADER_SIZE);
		raf.seek(HEADER_SIZE);
		outputChannel = raf.getChannel();
		this.channels = channels;
		this.sampleRate = sampleRate;
	}

	/**
	 * Writes bytes to the file.
	 * @param buffer Data to write.
	 * @throws IOException 
	 */
	public void writeBytes(ByteBuffer buffer) throws IOException {
		buffer.order(ByteOrder.BIG_ENDIAN);
		int bytes = outputChannel.write(buffer);
		// Counts 2-byte samples across all channels, not frames: a 4096-byte write adds 2048.
		samplesWritten += bytes / BYTES_PER_SAMPLE;
	}

	public void close() throws IOException {
		// The header must be written before the channel closes, because writeHeader seeks this
		// same channel back to 0. Close is meant to be called once, since the channel is null
		// afterwards.
		writeHeader();
		outputChannel.close();
		outputChannel = null;
	}

	/**
	 * Returns true only when both threads end without an error; a failure to open either side
	 * returns false before any thread starts.
	 */
	static public boolean DecodeToFile(String source, String destination) {
		AudioDecoder decoder;
		WavWriter writer;
		try {
			decoder = new AudioDecoder(source);
			writer = new WavWriter(destination, decoder.getChannelCount(), decoder.getSampleRate());
		} catch (IOException ex) {
			return false;
		}
		
		// Capacity 4 limits how many codec output buffers are held before the writer releases
		// them; the decoder waits while the queue is full.
		final BlockingQueue<AudioDecoderReadResult> resultQueue = new LinkedBlockingQueue<AudioDecoderReadResult>(4);
		final AtomicBoolean decodingFinished = new AtomicBoolean(false);
		final AtomicBoolean errorOccurred = new AtomicBoolean(false);
		
		// Loops until decode returns null or either thread flags an error; an exception from
		// decode or an interrupted offer sets the shared error flag.
		class Decoder implements Runnable {
			@Override
			public void run() {

				while (!errorOccurred.get()) {
					try {
						AudioDecoderReadResult result = decoder.decode();
						if (result != null) {
							// Offers in 10 ms steps, so an error in the writer ends the wait.
							while (!resultQueue.offer(result, 10, TimeUnit.MILLISECONDS) && !errorOccurred.get()) {
							}
						} else {
							// Set only after the last result was queued, so an empty queue seen
							// afterwards means nothing more will arrive.
							decodingFinished.set(true);
							break;
						}
					} catch (Exception ex) {
						errorOccurred.set(true);
					}
				}
			}
		}

		Thread decodeThread = new Thread(new Decoder());

		class Writer implements Runnable {

			@Override
			public void run() {
				while (!errorOccurred.get()) {
					try {
						// Checking the flag before the queue ensures results queued just before
						// the flag was set are still drained.
						if (decodingFinished.get() && resultQueue.isEmpty()) {
							writer.close();
							break;
						}
						AudioDecoderReadResult result = resultQueue.poll(10, TimeUnit.MILLISECONDS);
						if (result != null) {
							// Position and limit restrict the write to the region the codec
							// reported as valid. The buffer goes back to the codec only after its
							// bytes are written, since the codec may refill it.
							result.dataBuffer.position(result.dataOffset);
							result.dataBuffer.limit(result.dataOffset + result.dataSize);
							writer.writeBytes(result.dataBuffer);
							decoder.releaseBuffer(result.bufferIndex);
						}
					} catch (Exception ex) {
						errorOccurred.set(true);
					}
				}
				// After an error the file is still closed, with a header for what was written.
				if (errorOccurred.get()) {
					try {
						writer.close();
					} catch (Exception ex) {
					}
				}
			}
		}
		
		Thread writerThread = new Thread(new Writer());
		decodeThread.start();
		writerThread.start();
		
		try {
			decodeThread.join();
			writerThread.join();
			// Released only after both joins, because the writer thread still returns buffers to
			// the codec until it stops.
			decoder.release();
		} catch (Exception ex) {
			return false;
		}
		
		return !errorOccurred.get();
	}

	private void writeHeader() throws IOException {
		int bytes_per_sample = BYTES_PER_SAMPLE;
		long sample_rate = sampleRate, nchannels = channels, nsamples = samplesWritten;
		// For 44100 Hz stereo: byte_rate = 44100 * 2 * 2 = 176400 and block_align = 2 * 16 / 8 =
		// 4.
		long byte_rate = sample_rate * nchannels * bytes_per_sample * 8 / 8;
		long subchunk2_size = nsamples * bytes_per_sample * 8 / 8;
		// 4 for WAVE, 8 + 16 for the fmt chunk, and 8 for the data chunk header: one second of
		// that stereo audio gives 36 + 176400 = 176436.
		long chunk_size = 4 + (8 + 16) + (8 + subchunk2_size);
		int dataIndex = 0;
		int bits_per_sample = bytes_per_sample * 8;
		int block_align = (int) (nchannels * bits_per_sample / 8);

		byte[] header = new byte[HEADER_SIZE];

		// RIFF header
		header[dataIndex++] = 'R';
		header[dataIndex++] = 'I';
		header[dataIndex++] = 'F';
		header[dataIndex++] = 'F';

		//file size minus 8 bytes for "RIFF" and length values themselves
		header[dataIndex++] = (byte) (chunk_size & 0xFF);
		// Multi-byte values are stored least significant byte first, as RIFF requires, and only
		// their low 32 bits are written.
		header[dataIndex++] = (byte) ((chunk_size >> 8) & 0xFF);
		header[dataIndex++] = (byte) ((chunk_size >> 16) & 0xFF);
		header[dataIndex++] = (byte) ((chunk_size >> 24) & 0xFF);

		//waveheader
		header[dataIndex++] = 'W';
		header[dataIndex++] = 'A';
		header[dataIndex++] = 'V';
		header[dataIndex++] = 'E';

		//fmt
		header[dataIndex++] = 'f';
		header[dataIndex++] = 'm';
		header[dataIndex++] = 't';
		header[dataIndex++] = ' ';

		header[dataIndex++] = 16; // header size for PCM format
		header[dataIndex++] = 0;
		header[dataIndex++] = 0;
		header[dataIndex++] = 0;

		header[dataIndex++] = 1; // format (WAVE_FORMAT_PCM)
		header[dataIndex++] = 0;

		header[dataIndex++] = (byte) (nchannels & 0xFF);
		header[dataIndex++] = (byte) ((nchannels >> 8) & 0xFF);

		header[dataIndex++] = (byte) (sample_rate & 0xFF);
		header[dataIndex++] = (byte) ((sample_rate >> 8) & 0xFF);
		header[dataIndex++] = (byte) ((sample_rate >> 16) & 0xFF);
		header[dataIndex++] = (byte) ((sample_rate >> 24) & 0xFF);

		header[dataIndex++] = (byte) (byte_rate & 0xFF);
		header[dataIndex++] = (byte) ((byte_rate >> 8) & 0xFF);
		header[dataIndex++] = (byte) ((byte_rate >> 16) & 0xFF);
		header[dataIndex++] = (byte) ((byte_rate >> 24) & 0xFF);

		header[dataIndex++] = (byte) block_align;
		header[dataIndex++] = 0;
		header[dataIndex++] = (byte) bits_per_sample;
		header[dataIndex++] = 0;

		//data chunk
		header[dataIndex++] = 'd';
		header[dataIndex++] = 'a';
		header[dataIndex++] = 't';
		header[dataIndex++] = 'a';

		//size of the audio data in bytes
		header[dataIndex++] = (byte) (subchunk2_size & 0xFF);
		header[dataIndex++] = (byte) ((subchunk2_size >> 8) & 0xFF);
		header[dataIndex++] = (byte) ((subchunk2_size >> 16) & 0xFF);
		header[dataIndex++] = (byte) ((subchunk2_size >> 24) & 0xFF);

		// Rewinding overwrites only the 44 reserved bytes and leaves the audio after them
		// unchanged.
		outputChannel.position(0);
		outputChannel.write(ByteBuffer.wrap(header));
	}

	private static final int HEADER_SIZE = 44;
	/**
	 * Every sample is both counted and declared in the header as 16-bit.
	 */
	private static final int BYTES_PER_SAMPLE = 2;
	private final long sampleRate;
	private final int channels;
	private FileChannel outputChannel;
	private long samplesWritten = 0;
}
