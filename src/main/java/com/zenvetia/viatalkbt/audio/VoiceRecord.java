/*
 * Records microphone audio to a single fixed 3GPP file and plays that same file back, with one
 * MediaRecorder and one MediaPlayer held by the instance. The flags mIsRecord, mIsPlay and
 * mIsPause track state, and every start path first stops whatever is active, so recording and
 * playback never overlap. stareRecord and playMediaFile are toggles: the first call starts, and a
 * second call stops recording or pauses playback. destory must be the last call, because it
 * releases the player for good.
 */
package com.zenvetia.viatalkbt.audio;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VoiceRecord {
    private final boolean DEBUG = false;
    /** Filename extensions for supported file types. */
    private final String MP3 = ".mp3";
    private final String THREE_GPP = ".3gpp";
    private final String WAV = ".wav";

    public static final int RECORD_MODE = 0;
    public static final int PLAY_MODE = 1;

    /** The Log tag for this class. */
    private final String TAG = "VoiceRecord_josh";
    private final Handler mHandler = new Handler();
    /** MediaRecorder reference. */
    private MediaRecorder mRecorder;
    private MediaPlayer mMPlayer;
    private Activity mActivity;
    private String mFilePath;
    private int mCurrentMode;
    private boolean mIsPlay = false;
    private boolean mIsPause = false;
    private boolean mIsRecord = false;
    private Handler mVoiceRecordHandler;
    private static final int RECORD_STATUS_START = 0;
    private static final int RECORD_STATUS_STOP = 1;
    private static final int PLAYER_STATUS_START = 2;
    private static final int PLAYER_STATUS_STOP = 3;
    private static final int PLAYER_STATUS_READY = 4;
    private static final int PLAYER_STATUS_PAUSE = 5;

    /**
     * The recorder made here is replaced in prepareRecord before each recording, so only the
     * player carries over between sessions.
     */
    public VoiceRecord(Activity activity){
        mRecorder = new MediaRecorder();
        mMPlayer = new MediaPlayer();
        mActivity = activity;
    }

    /**
     * The mode set here only affects finishRecord.
     */
    public void setCurrentMode(int mode){
        mCurrentMode = mode;
    }

    /**
     * Toggles recording. When idle it stops playback, clears the old file, prepares and starts. An
     * IOException from prepareRecord, such as a folder that cannot be created or a prepare
     * failure, shows a toast. An IllegalStateException is only logged.
     */
    public void stareRecord(){
        if(!mIsRecord){
            stopRecordAndPlayer();
            try {
                deleteTmpFile();
                mFilePath = "/sdcard/testRecord" + THREE_GPP;
                prepareRecord(mFilePath);
                startRecord();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(mActivity, "Mic disable", Toast.LENGTH_SHORT).show();
            }
        }
        else{
            stopRecord(true);
        }
    }

    private void startRecord() throws RuntimeException{
        stopRecordAndPlayer();
        mRecorder.start();
        mIsRecord = true;
    }

    /**
     * A fresh MediaRecorder is built each time because stopRecord releases the old one and sets it
     * to null. The setters run in the order MediaRecorder requires: source, then format, then
     * encoder, then output file, then prepare.
     */
    private void prepareRecord(String fullFilename) throws IllegalStateException, IOException {
        stopRecordAndPlayer();
        File file = new File(fullFilename);
        File directory = file.getParentFile();
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Path to file could not be created.");
        }
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
        Log.d("20170609joshLog","a");
        mRecorder.setOutputFile(fullFilename);
        mRecorder.prepare();
    }

    /**
     * Deletes only when the path lists as a directory with an entry whose name contains "3gpp".
     * For each such entry it deletes the same fixed recording path.
     */
    private void deleteTmpFile() {
        File file = new File("sdcard/testRecord" + THREE_GPP);
        String[] children = file.list();

        if (children != null && children.length != 0){
            for (String audioFile : children) {
                if (audioFile.indexOf("3gpp") != -1)
                    new File("sdcard/testRecord" + THREE_GPP).delete();
            }
        }
    }

    public void stopRecordAndPlayer(){
        if (mIsRecord)
            stopRecord(true);

        if (mIsPlay || mIsPause)
            stopPlay();
    }

    /**
     * Toggles playback. If the player is not playing it starts or resumes; otherwise it pauses. On
     * a start failure, stopPlay resets the player so the next attempt sets the data source again.
     */
    public void playMediaFile(){
        if(!mMPlayer.isPlaying()){
            try {
                startPlay();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                stopPlay();
            } catch (IOException e) {
                e.printStackTrace();
                stopPlay();
            }
        }
        else{
            pauseRecord();   //play pause
        }
    }

    private void startPlay() throws IllegalStateException, IOException {
        if (mIsRecord)
            stopRecord(true);

        if (mIsPlay)
            stopPlay();

        // After a pause the player is still prepared, so it resumes without reloading. Otherwise
        // it loads mFilePath, which is only set once a recording has been started.
        if (!mIsPause) {
            mMPlayer.setDataSource(mFilePath);
            mMPlayer.prepare();
        }
        mMPlayer.start();
        mIsPlay = true;
        mIsPause = false;
    }

    /**
     * reset returns the player to its idle state, so mIsPause is cleared as well. That makes the
     * next startPlay set the data source and prepare again.
     */
    private void stopPlay() {
        mMPlayer.reset();
        mIsPlay = false;
        mIsPause = false;
    }

    /**
     * Despite its name, this pauses playback. It has no effect unless the player is playing.
     */
    public void pauseRecord(){
        if (mIsPlay) {
            mMPlayer.pause();
            mIsPlay = false;
            mIsPause = true;
        }
    }

    public void stopRecord(boolean keep) {
        if (mIsRecord) {
            if (mRecorder != null) {
                try {
                    // stop can throw a RuntimeException, for example when too little audio was
                    // captured. The exception is caught so that release still runs and the flag
                    // still clears.
                    mRecorder.stop();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                mRecorder.release();
                mRecorder = null;
            }
            mIsRecord = false;
        }
    }

    /**
     * In PLAY_MODE it stops playback if active, otherwise it stops any recording. In RECORD_MODE
     * it stops both.
     */
    public void finishRecord(){
        if(mCurrentMode == PLAY_MODE){
            if(mIsPlay || mIsPause){
                stopPlay();
            }
            else{
                stopRecordAndPlayer();
            }
        }

        if(mCurrentMode == RECORD_MODE){
            stopRecordAndPlayer();
        }
    }

    public void destory(){
        stopRecordAndPlayer();
        deleteTmpFile();
        mMPlayer.release();
        if (mRecorder != null)
            mRecorder.release();
    }

    /**
     * Keeps a start timestamp and formats the elapsed milliseconds as "mm:ss". close zeroes the
     * stored start time.
     */
    class WorkTimer {
        private long startRecordTime;

        private void showWorkTime(){
            long workTime = System.currentTimeMillis() - startRecordTime;
            SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");
            String timeStr = timeFormat.format(new Date(workTime));
        }

        private void init() {
            startRecordTime = System.currentTimeMillis();
        }

        private void close() {
            startRecordTime = 0;
        }
    }

    private boolean isFileExist(String fullFilename){
        File file = new File(fullFilename);
        return file.exists();
    }

}
