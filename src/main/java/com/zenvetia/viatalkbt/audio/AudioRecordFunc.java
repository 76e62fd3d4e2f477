/*
 * Singleton microphone recorder at 16 kHz, 16-bit mono. startRecordAndFile opens an AudioRecord
 * and starts a thread that appends each buffer it reads to the scratch file wavPath + ".pcm" and
 * passes the buffer to the listener. pauseRecord clears mIsRecord, joins the thread and releases
 * the recorder, leaving the scratch file in place for a later start with append true. Both stop
 * methods pause first, then either wrap the scratch bytes in a WAV header at wavPath or delete
 * them. mIsRecord is the flag shared between callers and the recording thread.
 */
package com.zenvetia.viatalkbt.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Records 16-bit mono PCM from the microphone with AudioRecord on its own thread. The samples go
 * to a scratch file next to the WAV path (and to the listener as they are read); pause and resume
 * keep appending to it; stopRecordAndCreateFile writes the WAV (header and samples) and
 * stopRecordAndAbortFile drops the unfinished recording.
 */
public class AudioRecordFunc {

    public interface AudioRecordListener {
        /** Called on the recording thread with little-endian 16-bit samples. */
        void onSoundDataRead(byte[] pcm16le, int readSize);

        /** Called on the recording thread when the microphone or the file fails. */
        void onIOException();
    }

    /**
     * Used both for capture and in the WAV header, so the two always agree. At 2 bytes per sample
     * this is 32000 bytes per second.
     */
    private static final int SAMPLE_RATE = 16000;
    private static final String RAW_EXTENSION = ".pcm";

    /**
     * One instance for the whole app. The Context passed to getInstance is not used.
     */
    private static AudioRecordFunc sInstance;

    /**
     * Only one listener is held at a time. The recording thread reads this field on every buffer,
     * so set it before starting.
     */
    private AudioRecordListener mListener;
    private AudioRecord mAudioRecord;
    private Thread mRecordThread;
    /**
     * volatile because the recording thread polls it while pauseRecord clears it from another
     * thread.
     */
    private volatile boolean mIsRecord = false;
    /**
     * Kept across pauses so that a resume with append true keeps writing the same recording. It is
     * null until the first new start.
     */
    private String mWavPath;

    private AudioRecordFunc() {
    }

    public static synchronized AudioRecordFunc getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AudioRecordFunc();
        }
        return sInstance;
    }

    public void setAudioRecordListener(AudioRecordListener listener) {
        mListener = listener;
    }

    /**
     * append false starts a new recording for wavPath; (true, null) resumes into the current one.
     */
    public synchronized void startRecordAndFile(boolean append, String wavPath) {
        // While recording, a second start is ignored, so two threads never write the same scratch
        // file.
        if (mIsRecord) {
            return;
        }
        if (!append) {
            mWavPath = wavPath;
            // A new recording deletes any leftover scratch file for this path, so old samples are
            // not written in front of the new ones.
            new File(rawPath()).delete();
        }
        // A resume with no earlier recording, or a new start with a null path, does nothing and
        // calls no listener.
        if (mWavPath == null) {
            return;
        }
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is at least 3200 bytes, which is 1600 samples or 100 ms at 16 kHz. This max
        // also replaces the negative error codes that getMinBufferSize can return.
        bufferSize = Math.max(bufferSize, 3200);
        try {
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // startRecording throws IllegalStateException when the recorder failed to initialise.
            // The catch covers that case as well as the constructor's IllegalArgumentException.
            mAudioRecord.startRecording();
        } catch (RuntimeException e) {
            // No microphone or no permission.
            releaseRecorder();
            if (mListener != null) {
                mListener.onIOException();
            }
            return;
        }
        // The flag is set only after capture has started, so isRecord never reports true for a
        // recorder that failed.
        mIsRecord = true;
        // The thread works on local copies, so it keeps its recorder even after releaseRecorder
        // clears mAudioRecord.
        final AudioRecord audioRecord = mAudioRecord;
        final byte[] buffer = new byte[bufferSize];
        mRecordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                writeSamples(audioRecord, buffer);
            }
        });
        mRecordThread.start();
    }

    private void writeSamples(AudioRecord audioRecord, byte[] buffer) {
        try {
            // Opened in append mode, so every pause and resume adds to the same scratch file
            // instead of rewriting it.
            OutputStream out = new FileOutputStream(rawPath(), true);
            try {
                while (mIsRecord) {
                    // read blocks until data arrives or the recorder stops. A negative value is an
                    // AudioRecord error code and ends the loop.
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    if (read < 0) {
                        mIsRecord = false;
                        break;
                    }
                    if (read > 0) {
                        out.write(buffer, 0, read);
                        if (mListener != null) {
                            // The same buffer is reused for the next read, so the listener must
                            // copy any bytes it wants to keep.
                            mListener.onSoundDataRead(buffer, read);
                        }
                    }
                }
            } finally {
                // close runs even when write throws, and an IOException from close also reaches
                // onIOException.
                out.close();
            }
        } catch (IOException e) {
            mIsRecord = false;
            if (mListener != null) {
                mListener.onIOException();
            }
        }
    }

    /**
     * Stops reading; the samples so far stay in the scratch file for a resume or a stop. The
     * recording thread is joined without holding the lock, since its callbacks may call back in.
     */
    public void pauseRecord() {
        Thread thread;
        synchronized (this) {
            mIsRecord = false;
            thread = mRecordThread;
            mRecordThread = null;
        }
        // A listener callback runs on the recording thread, and joining that thread from itself
        // would never return, so the join is skipped in that case.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (this) {
            // The recorder is released only after the thread has left its read loop, so it is not
            // freed in the middle of a read.
            releaseRecorder();
        }
    }

    /**
     * Stops and writes the WAV file at getVoiceFilePath(). Slow for long recordings: call it off
     * the UI thread.
     */
    public void stopRecordAndCreateFile() {
        // pauseRecord waits for the thread to end, so every sample is in the scratch file before
        // the header measures the file's length.
        pauseRecord();
        synchronized (this) {
            createWavFile();
        }
    }

    private void createWavFile() {
        if (mWavPath == null) {
            return;
        }
        File raw = new File(rawPath());
        if (!raw.exists()) {
            return;
        }
        try {
            InputStream in = new FileInputStream(raw);
            OutputStream out = new FileOutputStream(mWavPath);
            try {
                // The length is taken before copying. It matches the copied bytes because the
                // writing thread has already ended.
                out.write(wavHeader(raw.length()));
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            // The scratch file is deleted only after a full copy. On IOException it stays and the
            // listener is told.
            raw.delete();
        } catch (IOException e) {
            if (mListener != null) {
                mListener.onIOException();
            }
        }
    }

    /**
     * Stops and drops the unfinished recording. A WAV already written stays.
     */
    public void stopRecordAndAbortFile() {
        pauseRecord();
        synchronized (this) {
            if (mWavPath != null) {
                // Only the scratch file is removed. A WAV written earlier at mWavPath stays, and
                // mWavPath itself stays set.
                new File(rawPath()).delete();
            }
        }
    }

    public String getVoiceFilePath() {
        return mWavPath;
    }

    public boolean isRecord() {
        // Reads the volatile flag, so it turns false as soon as a pause begins, even before the
        // thread has finished.
        return mIsRecord;
    }

    private String rawPath() {
        // Example: /x/record.wav gives /x/record.wav.pcm.
        return mWavPath + RAW_EXTENSION;
    }

    private void releaseRecorder() {
        if (mAudioRecord != null) {
            try {
                mAudioRecord.stop();
            } catch (IllegalStateException e) {
                // Never started.
            }
            // release runs whether or not stop succeeded. Clearing the field makes a second call
            // do nothing.
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }

    /** The 44-byte RIFF/WAVE header for dataLength bytes of 16-bit mono PCM. */
    private static byte[] wavHeader(long dataLength) {
        // Field order: RIFF size = data + 36, fmt length 16, format 1, 1 channel, sample rate,
        // byte rate 32000, block align 2, 16 bits, then the data size. Example: 320000 data bytes
        // give a RIFF size of 320036. The sizes are 32-bit, so lengths above Integer.MAX_VALUE
        // wrap.
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (dataLength + 36))
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataLength)
                .array();
    }
}
