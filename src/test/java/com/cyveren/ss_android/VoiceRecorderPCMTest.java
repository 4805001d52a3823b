/*
 * Records until at least 100000 bytes have been fed and stops, then checks that the raw file holds
 * every fed byte in order. It then runs that file through a fake AAC encoder and parses the ADTS
 * output. Recorder threads are watched for uncaught exceptions.
 */
package com.cyveren.ss_android;

import static org.junit.Assert.*;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import com.cyveren.ss_android.applib.controller.VoiceRecorderPCM;
import com.easemob.util.PathUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

/** The second recorder: raw PCM to a file, then that file through MediaCodec's AAC encoder into ADTS frames. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderPCMTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aRecordingStopsIntoItsWholeFileWhichEncodesToOneWholeAdtsFramePerChunk() throws Exception {
        // Prepares the library's storage folders before recording.
        PathUtil.getInstance().initDirs(context);
        AtomicInteger fed = new AtomicInteger();
        // Each read takes 5 ms and fills the buffer from a running counter, so byte k of the file
        // must equal (byte) k. An interrupted read returns 0 bytes.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = off; i < off + len; i++) b[i] = (byte) fed.getAndIncrement();
                return len;
            }
        });
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // An exception on a recorder thread is stored, not printed, and the previous handler is
        // restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash.set(e));
        File raw;
        try {
            VoiceRecorderPCM recorder = new VoiceRecorderPCM(new Handler(Looper.getMainLooper()));
            raw = new File(recorder.startRecording("10003", "10001", context));
            while (fed.get() < 100000) Thread.sleep(10);
            recorder.stopRecording();
            // Waits up to 5 s for the file to hold every byte fed, then 300 ms more for any late
            // failure.
            for (long end = System.currentTimeMillis() + 5000; raw.length() != fed.get() && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
            }
            Thread.sleep(300);
            assertNull(crash.get());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        byte[] pcm = Files.readAllBytes(raw.toPath());
        assertEquals(fed.get(), pcm.length);
        for (int i = 0; i < pcm.length; i++) assertEquals((byte) i, pcm[i]);

        // An encoder whose input buffers take more than 48000 bytes, each chunk's "frame" its first 100 bytes.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(64000, 64000, (in, out) -> {
            // Each input buffer yields at most its first 100 bytes as its frame.
            byte[] frame = new byte[Math.min(100, in.remaining())];
            in.get(frame);
            out.put(frame);
        }));
        byte[] adts = Files.readAllBytes(new File(VoiceRecorderPCM.convert2AAC(raw.getPath())).toPath());
        ByteArrayOutputStream frames = new ByteArrayOutputStream(), expected = new ByteArrayOutputStream();
        for (int i = 0; i < adts.length; ) {
            // 0xFFF1 is the ADTS sync word with no CRC, so each header is 7 bytes. The 13-bit
            // frame length is built from the low 2 bits of byte 3, all of byte 4 and the top 3
            // bits of byte 5. A 100-byte payload gives 107: byte 4 is 13 and byte 5 starts 011.
            assertEquals(0xFFF1, ((adts[i] & 0xFF) << 8) | (adts[i + 1] & 0xFF));
            int length = ((adts[i + 3] & 3) << 11) | ((adts[i + 4] & 0xFF) << 3) | ((adts[i + 5] & 0xFF) >> 5);
            frames.write(adts, i + 7, length - 7);
            i += length;
        }
        // The expected data takes the first 100 bytes of each 64000-byte chunk; 100000 bytes give
        // chunks at 0 and 64000, so 200 bytes.
        for (int chunk = 0; chunk < pcm.length; chunk += 64000) expected.write(pcm, chunk, Math.min(100, pcm.length - chunk));
        assertArrayEquals(expected.toByteArray(), frames.toByteArray());
    }
}
