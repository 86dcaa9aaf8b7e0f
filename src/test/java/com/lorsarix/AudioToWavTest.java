/*
 * Checks AudioDecoder and WavWriter against an MP3 track whose codec copies its bytes straight
 * through, so the decoded stream must equal SAMPLES exactly. decodeToEnd pulls buffers until
 * decode returns null, and assertWavHeader checks the 44-byte PCM header written by DecodeToFile
 * and WavWriter. Two codec shadows change the codec's behaviour to test draining and failure: one
 * holds output back after each input, and the other fails when an output is released.
 */
package com.lorsarix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.lorsarix.yousiciannative.AudioDecoder;
import com.lorsarix.yousiciannative.AudioDecoderReadResult;
import com.lorsarix.yousiciannative.WavWriter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** A file decodes buffer by buffer, then ends, and converts to a WAV file. */
@RunWith(RobolectricTestRunner.class)
public class AudioToWavTest {
    static final String SONG = "/sdcard/song.mp3";
    static final byte[] SAMPLES = new byte[10000];

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The device's part: the file holds one MP3 track of 16-bit stereo at 22050 Hz, and its decoder
     * passes the samples through.
     */
    @Before
    public void addSongAndDecoder() {
        for (int i = 0; i < SAMPLES.length; i++) {
            // Multiplying by 7 repeats every 256 bytes, and adding i / 256 shifts each block by
            // one, so reordered or repeated blocks would differ. For example, byte 1 is 7 and byte
            // 256 is 1.
            SAMPLES[i] = (byte) (i * 7 + i / 256);
        }
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 22050, 2);
        format.setLong(MediaFormat.KEY_DURATION, 226_757);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(SONG), format, SAMPLES);
        // With 4096-byte buffers the 10000 samples take at least three rounds through the codec.
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    }

    private static byte[] decodeToEnd(AudioDecoder decoder) {
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        AudioDecoderReadResult result;
        while ((result = decoder.decode()) != null) {
            byte[] buffer = new byte[result.dataSize];
            // Only dataSize bytes starting at dataOffset belong to the result, so the buffer is
            // positioned before the copy.
            result.dataBuffer.position(result.dataOffset);
            result.dataBuffer.get(buffer);
            decoded.write(buffer, 0, buffer.length);
            // The copy is taken before releaseBuffer, because the buffer behind that index may be
            // reused once it is given back.
            decoder.releaseBuffer(result.bufferIndex);
        }
        return decoded.toByteArray();
    }

    @Test
    public void decodesInOrderUntilTheEnd() throws Exception {
        AudioDecoder decoder = new AudioDecoder(SONG);
        assertEquals(22050, decoder.getSampleRate());
        assertEquals(2, decoder.getChannelCount());
        assertEquals(226_757, decoder.getDurationMicroseconds());
        decoder.seek(0);
        assertArrayEquals(SAMPLES, decodeToEnd(decoder));
        assertNull(decoder.decode());
        decoder.release();
    }

    private static String text(byte[] wav, int offset, int length) {
        return new String(wav, offset, length, StandardCharsets.US_ASCII);
    }

    /** Checks the 44-byte header of 16-bit PCM and that the file holds just the data it names. */
    private static void assertWavHeader(byte[] wav, int channels, int sampleRate, int dataSize) {
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // The file must be the header plus the data and nothing more, so leftover bytes from an
        // older or longer file would fail here.
        assertEquals(44 + dataSize, wav.length);
        assertEquals("RIFF", text(wav, 0, 4));
        // The RIFF size counts everything after its own first 8 bytes: 36 header bytes plus the
        // data.
        assertEquals(36 + dataSize, header.getInt(4));
        assertEquals("WAVEfmt ", text(wav, 8, 8));
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20));
        assertEquals(channels, header.getShort(22));
        assertEquals(sampleRate, header.getInt(24));
        // This is the byte rate for 16-bit samples. For 2 channels at 22050 Hz it is 22050 × 2 × 2
        // = 88200, and the block alignment checked next is 4 bytes.
        assertEquals(sampleRate * channels * 2, header.getInt(28));
        assertEquals(channels * 2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", text(wav, 36, 4));
        assertEquals(dataSize, header.getInt(40));
    }

    private void assertConvertsTheSong() throws Exception {
        File wav = new File(folder.getRoot(), "song.wav");
        assertTrue(WavWriter.DecodeToFile(SONG, wav.getPath()));
        byte[] written = Files.readAllBytes(wav.toPath());
        assertWavHeader(written, 2, 22050, SAMPLES.length);
        assertArrayEquals(SAMPLES, Arrays.copyOfRange(written, 44, written.length));
    }

    @Test
    public void convertsTheSongToWav() throws Exception {
        assertConvertsTheSong();
    }

    /** A decoder that, like a real one, has no output ready at the first poll after an input. */
    @Implements(MediaCodec.class)
    public static class LaggingCodec extends ShadowMediaCodec {
        /**
         * The flag is set by each queued input and cleared by the next output poll, so only the
         * poll right after an input is delayed.
         */
        private boolean inputJustQueued;

        @Override
        @Implementation
        protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
            super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
            inputJustQueued = true;
        }

        @Override
        @Implementation
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            if (inputJustQueued) {
                inputJustQueued = false;
                // Returning try-again means the last input's output comes only at a later poll,
                // after the input has run out.
                return MediaCodec.INFO_TRY_AGAIN_LATER;
            }
            return super.native_dequeueOutputBuffer(info, timeoutUs);
        }
    }

    @Test
    @Config(shadows = LaggingCodec.class)
    public void drainsWhatTheDecoderHoldsAfterTheLastInput() throws Exception {
        AudioDecoder decoder = new AudioDecoder(SONG);
        // Every sample must still come out, so the decoder has to keep polling after its final
        // input instead of stopping there.
        assertArrayEquals(SAMPLES, decodeToEnd(decoder));
        assertNull(decoder.decode());
        decoder.release();
        assertConvertsTheSong();
    }

    @Test
    public void writesMonoOverAnOldFile() throws Exception {
        File wav = folder.newFile("take.wav");
        // The old 1000-byte file must be replaced, not partly overwritten, so the header check
        // expects exactly 50 bytes.
        Files.write(wav.toPath(), new byte[1000]);
        WavWriter writer = new WavWriter(wav.getPath(), 1, 8000);
        // The two writes add up: the header must name 6 data bytes.
        writer.writeBytes(ByteBuffer.wrap(new byte[]{1, 2, 3, 4}));
        writer.writeBytes(ByteBuffer.wrap(new byte[]{5, 6}));
        writer.close();
        byte[] written = Files.readAllBytes(wav.toPath());
        assertWavHeader(written, 1, 8000, 6);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, Arrays.copyOfRange(written, 44, written.length));
    }

    /** A decoder that fails when its first output comes back, once the next outputs wait for the writer. */
    @Implements(MediaCodec.class)
    public static class FailingCodec extends ShadowMediaCodec {
        @Override
        @Implementation
        protected void releaseOutputBuffer(int index, boolean render) {
            try {
                // The delay lets the remaining outputs pile up behind the writer before the
                // release fails.
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            throw new IllegalStateException("codec failed");
        }
    }

    @Test
    @Config(shadows = FailingCodec.class)
    public void answersFalseWhenWritingFailsWhileTheQueueIsFull() throws Exception {
        // Buffers of 1024 bytes split the song into about ten outputs, so more of them are waiting
        // while the first one fails.
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        String wav = new File(folder.getRoot(), "song.wav").getPath();
        // Running the conversion on its own thread lets get time out after 10 seconds, so a
        // conversion stuck on a full queue fails the test instead of blocking it.
        FutureTask<Boolean> conversion = new FutureTask<>(() -> WavWriter.DecodeToFile(SONG, wav));
        new Thread(conversion).start();
        assertFalse(conversion.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void answersFalseForAFileItCannotOpen() {
        File wav = new File(folder.getRoot(), "no-such-folder/song.wav");
        assertFalse(WavWriter.DecodeToFile(SONG, wav.getPath()));
        assertFalse(wav.exists());
    }
}
