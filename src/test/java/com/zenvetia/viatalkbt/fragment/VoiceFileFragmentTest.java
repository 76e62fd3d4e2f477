/*
 * Drives the voice-to-text screen through AppSession with a simulated microphone, then checks the
 * file that Finish writes under Global.FileHome. The shadow audio source sleeps in proportion to
 * the bytes asked for, so the on-screen timer advances in real time. The test taps record, waits
 * for the timer to show 04, and taps stop. It then parses the 44-byte WAV header little-endian and
 * checks the first sample. Each test gets a fresh AppSession, and close clears the audio source
 * before ending the session so a later test does not read the constant level.
 */
package com.zenvetia.viatalkbt.fragment;

import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Voice file: recording, then Finish, leaves a 16 kHz 16-bit mono WAV file. */
@RunWith(RobolectricTestRunner.class)
public class VoiceFileFragmentTest {
    private AppSession mApp;

    @Before
    public void start() {
        mApp = new AppSession();
    }

    @After
    public void close() throws InterruptedException {
        ShadowAudioRecord.clearSource();
        mApp.close();
    }

    /**
     * Reads the four-byte chunk tag at offset at as US-ASCII, so a valid header gives RIFF for
     * ascii(wav, 0). b must hold at least at + 4 bytes.
     */
    private static String ascii(byte[] b, int at) {
        return new String(b, at, 4, StandardCharsets.US_ASCII);
    }

    @Test
    public void recordingIsSavedAsAWavFile() throws Exception {
        // Registers block counts for the external storage directory with the StatFs shadow, so any
        // storage-space query the app makes there during recording gets these numbers.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        // The microphone hears a steady level of 1000, in real time (32 bytes a millisecond).
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Sleeping size/32 milliseconds keeps the source at 32000 bytes a second, the
                    // 16 kHz 16-bit mono rate; a 3200-byte read, for example, takes 100 ms. An
                    // interrupt returns 0 bytes instead of throwing, so a shutdown during teardown
                    // simply ends the read.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Writes each 16-bit sample low byte first, so 0xE8 then 0x03 reads back as 1000
                // in little-endian order. The i + 1 bound leaves a trailing odd byte untouched.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i] = (byte) 0xE8;
                    data[i + 1] = 0x03;
                }
                return size;
            }
        });
        View screen = mApp.openTile(R.id.linearLayout_voice_to_text).getView();
        AppSession.tap(screen.findViewById(R.id.imageButton_recordStart));
        TextView timer = screen.findViewById(R.id.textView_timer);
        // Finish keeps only recordings of more than 3 seconds.
        AppSession.until(() -> timer.getText().toString().endsWith("04"), 10000);
        AppSession.tap(screen.findViewById(R.id.button_recordStop));
        // The record button being shown again marks that stopping and saving are done, so the
        // directory listing below sees the finished file.
        AppSession.until(() -> screen.findViewById(R.id.imageButton_recordStart).isShown(), 5000);

        File[] wavs = new File(Global.FileHome).listFiles((dir, name) -> name.endsWith(".wav"));
        assertEquals(1, wavs.length);
        byte[] wav = Files.readAllBytes(wavs[0].toPath());
        ByteBuffer h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", ascii(wav, 0));
        // The RIFF size counts everything after its own 8 bytes, and the data size at 40 counts
        // everything after the 44-byte header, so both tie the header to the real file length.
        assertEquals(wav.length - 8, h.getInt(4));
        assertEquals("WAVE", ascii(wav, 8));
        assertEquals("fmt ", ascii(wav, 12));
        assertEquals(16, h.getInt(16));
        assertEquals(1, h.getShort(20)); // PCM
        assertEquals(1, h.getShort(22)); // mono
        assertEquals(16000, h.getInt(24));
        // The byte rate 32000 is 16000 samples × 1 channel × 2 bytes, and the block align 2 is 1
        // channel × 2 bytes.
        assertEquals(32000, h.getInt(28));
        assertEquals(2, h.getShort(32));
        assertEquals(16, h.getShort(34));
        assertEquals("data", ascii(wav, 36));
        assertEquals(wav.length - 44, h.getInt(40));
        // At 32000 bytes a second, three seconds is 96000 bytes. The timer wait aims at about four
        // seconds, but the bound allows for lag at start and stop.
        assertTrue("about 4 s of samples", wav.length - 44 >= 3 * 32000);
        // The first sample equals the microphone level, showing the data is the recorded PCM,
        // written unchanged and in little-endian order.
        assertEquals(1000, h.getShort(44));
    }
}
