/*
 * Records WAV audio with a live waveform, or takes an audio file picked on the device, and then
 * sends it over a TCP socket to a computer reached on the same Wi-Fi. Button clicks and lifecycle
 * callbacks move mAudioRecordStatus between STOP, START and PAUSE. A timer thread and the recorder
 * callback post updates to mVoiceFileHandler, which runs on the main thread and also dispatches
 * the connect, transfer and retry steps. RequestToSendAsyncTask sends a request, streams every
 * queued file in segments and reduces the reply to a result string. onPostExecute then ends the
 * transfer, schedules an automatic retry through resendRunnable, or shows a cancel-or-retry
 * dialog. Resend state (GUID, failed segment, last progress) is kept in PreferenceInfoManager, so
 * an interrupted file can resume at the segment where it stopped.
 */
package com.zenvetia.viatalkbt.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.zenvetia.filetransfer.FileTransferDlg;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.enumlib.FocusRegionType;
import com.zenvetia.tipsmanager.targets.ViewTarget;
import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.audio.AudioFileFunc;
import com.zenvetia.viatalkbt.audio.AudioRecordFunc;
import com.zenvetia.viatalkbt.audio.AudioWaveView;
import com.zenvetia.viatalkbt.audio.VoiceRecord;
import com.zenvetia.viatalkbt.listener.SocketServerListener;
import com.zenvetia.viatalkbt.listener.WifiDetectListener;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Define.AudioRecordStatus;
import com.zenvetia.viatalkbt.main.Define.FileTransferResult;
import com.zenvetia.viatalkbt.main.Define.PACKAGE;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.main.MainActivity;
import com.zenvetia.viatalkbt.manager.PacketManager;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.receiver.WiFiBroadcastReceiver;
import com.zenvetia.viatalkbt.service.SocketServerService;
import com.zenvetia.viatalkbt.utility.CommonUtility;
import com.zenvetia.viatalkbt.utility.SocketUtility;
import com.zenvetia.viatalkbt.view.MarqueeTextView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the AudioRecordFunc listener in init, so recorder data arrives in
 * onSoundDataRead and recorder failures in onIOException; both send their view work through
 * runOnUiThread rather than touching views directly.
 */
public class VoiceFileFragment extends Fragment implements AudioRecordFunc.AudioRecordListener {
    private static final String TAG = "VoiceFileFragment_josh";

    /**
     * Request code passed with every picker intent in selectFile; onActivityResult treats a
     * RESULT_OK with this code as a chosen audio file to transfer.
     */
    public static final int KEY_SELECT_FILE = 624;

    /**
     * Static, and reassigned by each init call, so it holds the handler of the most recently
     * created view; runnables, timer ticks and transfer progress are all posted here, and their
     * handleMessage work runs on the main thread.
     */
    public static Handler mVoiceFileHandler;

    /**
     * Millisecond base for every delay and timeout here, e.g. 60 * SECOND is the 60,000 ms socket
     * connect and read timeout.
     */
    private final int SECOND = 1 * 1000;

    /**
     * Message code for refreshing the timer text; msg.obj must carry the elapsed milliseconds as a
     * Long, because the handler unboxes it with a (long) cast.
     */
    private static final int UPDATE_TIME_TEXTVIEW = 878;

    private MainActivity mActivity;

    private List<String> mLangStringList, mLangCodeList;

    private View mActivityRootView;
    private PreferenceInfoManager mPreferenceInfoManager;
    /**
     * Maximum number of automatic retries; once mRetryCounter reaches it, a failed transfer stops
     * retrying and shows the cancel-or-retry dialog.
     */
    private final int RETRY_TIMES_LIMIT = 3;
    private final int RETRY_TIMES_DELAY_TIME = 10 * SECOND;
    /**
     * Zero marks a fresh transfer, which creates and shows a new FileTransferDlg; resendRunnable
     * raises it by one per automatic retry, and sendTaskEnd or resetResendReference put it back to
     * zero.
     */
    private int mRetryCounter = 0;
    private Button mButtonFinish;
    private AudioRecordFunc mAudioRecordFunc;
    private AudioWaveView mAudioWaveView;
    private ArrayAdapter<String> mArrayAdapter;
    private ArrayList<String> mAdapterItem;
    private TextView mTextViewTimer;
    private ImageButton mImageButtonRecordStart, mImageButtonRecordPause, mImageButtonRecordResume,
            mImageButtonSelectFile, mImageButtonRecordingAbort;
    /**
     * Recording state that drives updateRecordButton and guards every record action: recordStart
     * acts only from STOP, recordPause only from START, and resume only from PAUSE.
     */
    private AudioRecordStatus mAudioRecordStatus = AudioRecordStatus.STOP;
    private VoiceRecord mVoiceRecord;
    /**
     * Number of waveform points that fit the screen width, one per dp, used as the cap on the wave
     * view's point list.
     */
    private int mMaxWidthSize;
    /**
     * Wall-clock time at which the current recording stretch began; reset on start and on every
     * resume.
     */
    private long mStartTime;
    /**
     * Total milliseconds of the stretches already finished; each pause adds endTime - mStartTime,
     * and TimerThread adds the running stretch on top.
     */
    private long mRecordDoneTime;
    /**
     * Last total written by TimerThread; the finish button reads it to enforce the minimum length,
     * and deleteRecordVoice and the save task reset it to zero.
     */
    private long mNowTime;
    private Timer mTimer;
    /**
     * Static and public; set true before a recorded or picked audio transfer and false before an
     * image transfer in onActivityResult.
     */
    public static boolean mIsVoice = true;
    private final int ACTIVITY_REQUEST_CODE_GET_IMG = 1;

    private File mProfilePhoto;
    private String mLoadPicturePath;
    private TipsWindow mTipsWindow;
    private TipsManager mTipsManager;
    private String mFileHomePath;
    /**
     * Number of files queued for the current request, returned by parsePathToPrepareTransfer (-1
     * when the path does not exist) and sent in the request packet.
     */
    private int mFileCount;
    /**
     * One-based number of the file now being sent; reset at the start of each request and raised
     * before each file's progress message.
     */
    private int mCurrFileCount;
    private final int VOICE_FILE_SEGMENT_SIZE = 4;
    /**
     * Segment size threshold of 4 MiB (4,194,304 bytes); files shorter than this go in one
     * segment.
     */
    private final int VOICE_FILE_SEGMENT_LENGTH = 4 * 1024 * 1024;
    /**
     * Upper limit of 1,048,576,000 bytes for a picked file; onActivityResult rejects files of this
     * size or larger.
     */
    private final int VOICE_FILE_MAX_LENGTH = 1000 * 1024 * 1024;
    /**
     * Transfer queue built by parsePathToPrepareTransfer; the task always sends the head and
     * removes it only after a SUCCESS result, so a failed file stays queued for a resend.
     */
    private ArrayList<File> mListFilesToBeSend;
    private ArrayList<DocumentFile> mListDocumentFilesToBeSend;

    private final String FILE_EXTENSION = ".wav";
    private String mStrReason;
    /**
     * Free-storage figure read when recording starts, in the units
     * CommonUtility.getSDCardAvailSize returns; onSoundDataRead stops recording once the recorded
     * size comes within 25 of it.
     */
    private double mAvailableExternalMemorySize = 0;
    /**
     * Running size of audio read so far in mebibytes (bytes / 1048576.0), compared with
     * mAvailableExternalMemorySize in onSoundDataRead.
     */
    private double mRecordingSize = 0;
    private Spinner mSpinnerLanguage;
    /**
     * Position in mLangCodeList of the chosen recognition language; the spinner uses the same
     * order, so a spinner position indexes that list directly.
     */
    private int mSpinnerIndex = 0;
    /**
     * True when the file to send came from the picker rather than the recorder; while it is set,
     * the handler and the transfer button keep the prepared queue instead of rebuilding it from
     * the recorder's path.
     */
    private boolean mIsSelectRecordFile = false;
    private boolean mHasVoiceFileNeedResend = false;
    private boolean mIsSelectFilePairBluetooth = false;
    /**
     * Set when the user or the computer aborts, or the file type is rejected; it suppresses saving
     * resend state and retries, and onPostExecute clears it for a failed result.
     */
    private boolean mIsTransferCancel = false;
    /**
     * Set after a successful transfer so the dialog's cancel button just closes it and
     * dismissFileTransferDlg leaves it open.
     */
    private boolean mIsSuccess = false;
    private ProgressDialog mLoadingDialog = null;

    private FileTransferDlg mFileTransferDlg = null;
    private Handler mRunnableHandler = new Handler();

    /**
     * The cast means the host activity must be a MainActivity; any other host throws
     * ClassCastException here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        log("VoiceFileFragment onAttach()");

        mActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log("VoiceFileFragment onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tells the rest of the app that the main fragment is current again; onCreateView sets
        // this fragment's ID.
        Global.mCurrentFragmentID = Define.Fragment.MainFragment;

        // Drops a tips walkthrough that is still waiting to run, so it cannot fire after the
        // fragment is gone.
        mVoiceFileHandler.removeCallbacks(tipsRunnable);
        mRecordingSize = 0;

        String enableServiceMessage[] = {
                "com.zenvetia.viatalkbt.service.SocketServerService",

        };

        // isServiceRunning returns one flag per name in the array, in the same order, so index 0
        // is the socket server service.
        boolean enableService[] = CommonUtility.isServiceRunning(mActivity, enableServiceMessage);
        if (enableService[0]) {
            log("VoiceFileFragment onDestroy()");

            // Unbinds only when the service is running, matching checkService, which starts it on
            // resume when it is not.
            mActivity.unbindSocketService();

        } else {
            log("VoiceFileFragment onDestroy() !enableService[0]");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        log("VoiceFileFragment onCreateView()");

        View view = inflater.inflate(R.layout.fragment_voice_file, container, false);
        // init must come before initClick, since the click listeners are attached to the buttons
        // init looks up.
        init(view);
        initClick();

        // A new view starts with no finished recording time, so the timer starts from zero.
        mRecordDoneTime = 0;

        Global.mCurrentFragmentID = Define.Fragment.VoiceFileFragment;
        CommonUtility.sendTest(mActivity);

        return view;
    }

    @SuppressLint("HandlerLeak")
    private void init(View view) {

        // Must be set before resetResendReference, which writes the resend flags through this
        // manager.
        mPreferenceInfoManager = PreferenceInfoManager.getInstance(mActivity);
        // Clears any resend state left from an earlier session, so a new visit starts with no
        // pending resend.
        resetResendReference();

        // The loading dialog is created once and reused; it cannot be cancelled by the user, so
        // every path that shows it must dismiss it.
        if (mLoadingDialog == null){
            mLoadingDialog = new ProgressDialog(getActivity(), R.style.transparentDialog);
            mLoadingDialog.setCancelable(false);
        }

        mVoiceRecord = new VoiceRecord(mActivity);

        // Get XML resource.
        mButtonFinish = (Button) view.findViewById(R.id.button_recordStop);
        mAudioWaveView = (AudioWaveView) view.findViewById(R.id.audioWaveView);
        mTextViewTimer = (TextView) view.findViewById(R.id.textView_timer);
        mImageButtonRecordStart = (ImageButton) view.findViewById(R.id.imageButton_recordStart);
        mImageButtonRecordPause = (ImageButton) view.findViewById(R.id.imageButton_recordPause);
        mImageButtonRecordResume = (ImageButton) view.findViewById(R.id.imageButton_recordResume);
        mImageButtonSelectFile = (ImageButton) view.findViewById(R.id.imageButton_select_file);
        mImageButtonRecordingAbort = (ImageButton) view.findViewById(R.id.imageButton_recording_abort);

        mAudioWaveView.setWaveColor(Color.argb(255, 0, 0, 0));

        // Screen width in pixels divided by pixels per dp gives the width in dp; e.g. 1080 px at 3
        // px per dp gives 360 waveform points.
        mMaxWidthSize = CommonUtility.getScreenWidth(mActivity) / CommonUtility.dip2px(mActivity, 1);
        mAudioWaveView.setMaxSize(mMaxWidthSize);

        mAudioRecordFunc = AudioRecordFunc.getInstance(mActivity);
        mAudioRecordFunc.setAudioRecordListener(this);

        mAdapterItem = new ArrayList<>();
        // The device's default language goes first in the code list, and the display strings are
        // built from that list in the same order, so spinner positions and mLangCodeList indexes
        // match.
        mLangCodeList = getCodeListFromSystemLangCode(Global.mVoiceRecognizeManager
                .getDefaultLanguageCode());
        mLangStringList = getLanguageStringListFromCodeList(mLangCodeList);

        mAdapterItem.addAll(mLangStringList);

        // The adapter is created once here and shared by every recording-complete dialog's
        // spinner.
        mArrayAdapter = new ArrayAdapter<>(mActivity,
                R.layout.voice_langs_item, mAdapterItem);
        mArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mVoiceFileHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;

                switch (what) {
                    // Starts the request-and-transfer task on the thread pool, so the socket work
                    // runs off the main thread and in parallel with other tasks.
                    case Define.FileHandleMSG.MSG_SEND_REQUEST_TO_SEND:  // send the request to send to the PC
                        log("VoiceFileFragment Define.FileHandleMSG.MSG_SEND_REQUEST_TO_SEND");
                        RequestToSendAsyncTask requestToSendAsyncTask = new RequestToSendAsyncTask();
                        requestToSendAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    case R.id.show_transfer_voice_file_fail:
                        log("VoiceFileFragment R.id.show_transfer_voice_file_fail 重新連接PC失敗，詢問是否重傳");

                        // A failed reconnect to the computer drops all resend state, so the next
                        // transfer starts fresh.
                        resetResendReference();
                        break;
                    case SocketUtility.UPDATE_DLG_PROGRESSBAR:  // transferred size update
                        // Forwards the byte count posted by SocketUtility to the progress bar of
                        // the current transfer dialog.
                        long transferedSize = msg.getData().getLong(SocketUtility.KEY_TRANSFERED_SIZE);
                        mFileTransferDlg.updateProgress(transferedSize);
                        break;
                    case UPDATE_TIME_TEXTVIEW:  // 更新錄音時間
                        // Formats the elapsed milliseconds as hours, minutes and seconds, e.g.
                        // 75,000 ms shows "00 : 01 : 15".
                        int[] dt_Array = getRecordTime((long) msg.obj);
                        String timeShow = String.format("%02d : %02d : %02d", dt_Array[0], dt_Array[1], dt_Array[2]);
                        mTextViewTimer.setText(timeShow);
                        break;

                    case R.id.update_voice_file_process_percent:
                        // arg1 is the one-based file number, arg2 the file length cast to int, and
                        // obj the file name; the progress then restarts at zero for this file.
                        int fileCount = msg.arg1;
                        int totalBytes = msg.arg2;
                        String fileName = (String) msg.obj;

                        mFileTransferDlg.setFileInfo(fileCount, totalBytes, fileName);
                        mFileTransferDlg.updateProgress(0);
                        break;
                    case R.id.show_transfer_voice_file:
                        log("VoiceFileFragment R.id.show_transfer_voice_file 連結完PC後，show傳輸Dialog");

                        // For a recording, the queue is rebuilt from the recorder's current file
                        // before the request is sent; a picked file keeps the queue already built
                        // in onActivityResult.
                        if (!mIsSelectRecordFile) {
                            mFileCount = 0;
                            mFileCount = parsePathToPrepareTransfer(mAudioRecordFunc.getVoiceFilePath());
                        }
                        mVoiceFileHandler
                                .sendEmptyMessage(Define.FileHandleMSG.MSG_SEND_REQUEST_TO_SEND);
                        break;
                    case R.id.click_tips:
                        // Tapping the tips cancels any pending walkthrough and records that it was
                        // shown, so onResume won't schedule it again.
                        mVoiceFileHandler.removeCallbacks(tipsRunnable);
                        mPreferenceInfoManager.setHasShowVoiceFileTips(true);
                        break;
                    case R.id.test_connect_to_pc_success: {
                        log("VoiceFileFragment R.id.test_connect_to_pc_success polling pc判斷是否需要重新連線");
                        // The old destination is forgotten before the computer is asked to
                        // reconnect; a new address is expected once the connection is set up
                        // again.
                        SocketServerService.setDestinationAddress(null);
                        WifiManager wifiMan = (WifiManager) mActivity.getApplicationContext().getSystemService(
                                Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiMan.getConnectionInfo();

                        // getSSID returns the name in quotes for UTF-8 networks, which is why the
                        // packet below passes it with the first and last characters cut off.
                        String ssid = wifiInfo.getSSID();
                        String wifiCode = mPreferenceInfoManager.getWifiCode();

                        // getIpAddress holds the address with its first octet in the lowest byte,
                        // so the shifts print it in order, e.g. 0x0101A8C0 gives 192.168.1.1.
                        int ipAddress = wifiInfo.getIpAddress();
                        String ipString = String.format(
                                "%d.%d.%d.%d",
                                (ipAddress & 0xff),
                                (ipAddress >> 8 & 0xff),
                                (ipAddress >> 16 & 0xff),
                                (ipAddress >> 24 & 0xff)
                        );
                        log("VoiceFileFragment R.id.test_connect_to_pc_success mobile IP ipStr: " + ipString);

                        byte[] data = PacketManager.createInitialWifiConnectionPacket(ssid.substring(1, ssid.length() - 1),
                                ipString, SocketServerService.SERVER_PORT, wifiCode);
                        // mCCList is shared with other threads, so the packet's BLE-sized chunks
                        // are appended under its lock.
                        synchronized (Global.mCCList) {
                            Global.mCCList.addAll(CommonUtility.splitData(data, Define.BLE.BLE_BUFFER_SIZE));
                        }

                        // Timeout guard for the reconnect: if it is not cancelled within
                        // SOCKET_TIME_OUT_SECONDS, it dismisses the loading dialog and offers
                        // cancel or retry. onInitProcessFinish cancels it when a resend is
                        // pending.
                        mTimer = new Timer();
                        mTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                log("VoiceFileFragment R.id.test_connect_to_pc_success 30 seconds mTimer init timeout");
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (mLoadingDialog!=null && mLoadingDialog.isShowing()) {
                                            mLoadingDialog.dismiss();
                                        }

                                        String aString = mActivity.getResources().getString(R.string.str_respond_timeout);
                                        showSaveFileCheckOrResendDialog(aString);
                                    }
                                });
                            }
                        }, Define.SOCKET_TIME_OUT_SECONDS * SECOND);
                        break;
                    }
                    case R.id.test_connect_to_pc_fail:
                        log("VoiceFileFragment R.id.test_connect_to_pc_fail polling pc判斷是否需要重新連線");

                        // Stops the loading started by resendInitialWifiConnect, then walks the
                        // user through Wi-Fi and the connect dialog again.
                        mLoadingDialog.dismiss();

                        checkOpenWifiFunction(true);
                        break;
                    case R.id.set_wifi_listener:
                        initWifiDetectListener();
                        break;
                    case R.id.get_gps_location:  // recorderBT - getGPSLocationFile
                        // Posted by GPSLocationGetFileNameAsyncTask once the file path is ready;
                        // obj carries the WAV path recording should use.
                        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                            mLoadingDialog.dismiss();
                        }

                        String fileNamePath = (String) msg.obj;
                        recordStart(fileNamePath);
                        break;
                }
            }
        };
    }

    /**
     * Marks the transfer as a resend, so RequestToSendAsyncTask reuses the stored GUID and
     * starting segment, then goes through the connection checks.
     */
    private void resend() {
        mPreferenceInfoManager.setIsNeedResendVoiceFile(true);
        checkResendProcess();
    }

    /**
     * Splits milliseconds into hours, minutes within the hour and seconds within the minute; e.g.
     * 3,725,000 ms gives {1, 2, 5}.
     */
    private int[] getRecordTime(long nowTime) {
        int[] dt_Array = new int[3];
        dt_Array[0] = (int) (nowTime / (60 * 60 * 1000));
        dt_Array[1] = (int) ((nowTime / (60 * 1000)) % 60);
        dt_Array[2] = (int) ((nowTime / SECOND) % 60);
        return dt_Array;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pairs with onPause, which calls setStatus(true) on a showing transfer dialog; resuming
        // sets it back to false.
        if (mFileTransferDlg != null && mFileTransferDlg.getShowsDialog())
            mFileTransferDlg.setStatus(false);

        // Listeners are static hooks on the receiver and the service, so they are re-registered on
        // every resume to point at this fragment.
        initWifiDetectListener();

        // Starts the socket server service if it is not running, since the transfer path needs it.
        checkService();

        log("VoiceFileFragment onResume()");

        View view = getView();
        if (view != null){
            mActivityRootView = view.findViewById(R.id.fragmentVoiceFile_root);

            // Returning true consumes every touch on the root, so touches don't fall through to
            // views laid out behind this fragment.
            mActivityRootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
        }

        // Needs mActivityRootView, which is only set above when getView() is not null; otherwise
        // setActionbar returns at once.
        setActionbar();

        initSocketConnectionListener();

        // Redraws the buttons from mAudioRecordStatus, which onPause has reset to STOP.
        updateRecordButton();
        getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener on its first call makes this block run once per resume,
                // after the layout has sizes.
                getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The wave view is started only after layout, once its size is known.
                mAudioWaveView.startView();

                if (!mPreferenceInfoManager.getHasShowVoiceFileTips()) {
                    // The 500 ms delay gives the tip targets time to appear; onDestroy and the
                    // tips click cancel the post.
                    mVoiceFileHandler.postDelayed(tipsRunnable, 500);
                }
            }
        });

        // Asks the user to turn on location when location-based file naming is enabled but GPS is
        // off.
        if (mPreferenceInfoManager.getIsOpenOrCloseLocation() && !CommonUtility.isOpenGps(mActivity)){
            showOpenGPSDialog();
        }

        // Both flags are needed: showDialogNoWifi sets the first when it sends the user to Wi-Fi
        // settings, so returning from there resumes the pending resend.
        if (mPreferenceInfoManager.getIsResendFileSetWifiOnResume() && mPreferenceInfoManager.getIsNeedResendVoiceFile()){
            checkResendProcess();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        log("VoiceFileFragment onPause");

        // Marks a showing transfer dialog as paused; onResume reverses it.
        if (mFileTransferDlg != null && mFileTransferDlg.getShowsDialog())
            mFileTransferDlg.setStatus(true);

        mAudioWaveView.stopView();
        // Leaving the screen discards any unfinished recording: the file is aborted, the state
        // returns to STOP and the timer and waveform are cleared.
        deleteRecordVoice();
        // Calls the main menu fragment's onResume directly.
        Global.mMainMenuFragment.onResume();
    }

    @Override
    public void onSoundDataRead(byte[] aAudioData, int aReadSize) {
        // Audio is handled only while the wave view has a point list.
        if (mAudioWaveView.getRecList() != null) {
            // Stops once the recorded size comes within 25 of the free space read at start; e.g.
            // with 100 free, recording stops after 75.x has been recorded.
            if (mRecordingSize > mAvailableExternalMemorySize - 25) {

                // The status check makes sure only the first overflowing read stops recording and
                // starts one save, even if more reads arrive before the UI thread runs.
                if (mAudioRecordStatus != AudioRecordStatus.STOP) {
                    mAudioRecordStatus = AudioRecordStatus.STOP;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toast(getString(R.string.menu_voice_file_size_limit));

                            SaveWavFileAsyncTask saveWavFileAsyncTask = new SaveWavFileAsyncTask();
                            saveWavFileAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });
                }
            } else {
                //bit to signed short 聲音部分畫面
                //用來顯示波浪(Amplitude)是從 ByteArray To ShortArray
                short[] audioData = new short[aAudioData.length / 2];

                //第一次把bytes聲音丟給shorts[]
                ByteBuffer.wrap(aAudioData).order(
                        ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                        .get(audioData);
                // Bytes per waveform point: each point covers cutSize / 2 = 150 16-bit samples,
                // which is 300 bytes of the buffer.
                short cutSize = 300;
                short maxVolume = 0;
                short minVolume = 1000;
                short blockMaxVolume;
                // The loop runs aReadSize / 300 times, so leftover bytes add no point; e.g. 3,200
                // bytes give 10 points from the first 1,500 samples, and the last 200 bytes are
                // skipped.
                int sum = aReadSize;
                int buffer;

                // Converts to volume: one point per block of 150 samples; a block without a
                // positive peak repeats the previous point.
                for (int index = 0; index < sum / cutSize; index++) {
                    // Resets the peak for each block; maxVolume is not reset, so it keeps the last
                    // positive peak found.
                    blockMaxVolume = 0;
                    minVolume = 1000;

                    // Block index times 150 gives the first sample of the block; e.g. block 2
                    // reads samples 300 to 449.
                    for (int index2 = index * (cutSize / 2); index2 < (index + 1)
                            * (cutSize / 2); index2++) {
                        if (audioData[index2] > blockMaxVolume) {
                            buffer = audioData[index2];
                            maxVolume = (short) buffer;
                            blockMaxVolume = maxVolume;
                        } else if (audioData[index2] < minVolume) {
                            buffer = audioData[index2];
                            minVolume = (short) buffer;
                        }
                    }

                    // Drops the oldest point once the list exceeds mMaxWidthSize, so after the add
                    // it holds at most mMaxWidthSize + 1 points and scrolls left.
                    if (mAudioWaveView.getRecList().size() > mMaxWidthSize) {
                        mAudioWaveView.getRecList().remove(0);
                    }
                    mAudioWaveView.getRecList().add(maxVolume);
                }

                log("VoiceFileFragment onSoundDataRead() aAudioData.length: " + aAudioData.length);
                log("VoiceFileFragment onSoundDataRead() aReadSize: " + aReadSize);
                // Adds this read in mebibytes; e.g. 3,200 bytes add about 0.00305.
                mRecordingSize += (aReadSize) / 1048576.0;
                log("VoiceFileFragment onSoundDataRead() mRecordingSize: " + mRecordingSize);
            }
        }
    }

    @Override
    public void onIOException() {
        log("VoiceFileFragment onIOException()");

        // A write failure discards the file being recorded; only the toast goes to the UI thread.
        mAudioRecordFunc.stopRecordAndAbortFile();

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toast(mActivity.getResources().getString(R.string.str_audio_file_error));
            }
        });
    }

    private void initClick() {
        mButtonFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // stop record
                int[] dt_Array = getRecordTime(mNowTime);

                //音檔錄音停止後，要大於3秒，如果小於3秒就不儲存
                if (dt_Array[0] > 0 || dt_Array[1] > 0 || dt_Array[2] > 3) {
                    // The state becomes STOP before the save task runs, matching what the
                    // storage-limit stop does in onSoundDataRead.
                    mAudioRecordStatus = AudioRecordStatus.STOP;

                    SaveWavFileAsyncTask saveWavFileAsyncTask_ = new SaveWavFileAsyncTask();
                    saveWavFileAsyncTask_.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // A recording that is too short is paused instead of saved, so the user can
                    // resume and make it longer.
                    recordPause();
                    CommonUtility.toast(mActivity, getString(R.string.Menu_record_min_limit));
                }
            }
        });

        mImageButtonRecordStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Free space is read on each start and kept for the storage-limit check in
                // onSoundDataRead; below 20 the recording is refused.
                mAvailableExternalMemorySize = CommonUtility.getSDCardAvailSize();
                if (mAvailableExternalMemorySize < 20) {
                    toast(getString(R.string.menu_storage_not_enough));
                    return;
                }

                if (mPreferenceInfoManager.getIsOpenOrCloseLocation()) {
                    // With location-based naming on, the file path is found in a background task
                    // and recording starts later from the handler's get_gps_location case.
                    GPSLocationGetFileNameAsyncTask gPSLocationGetFileNameAsyncTask = new GPSLocationGetFileNameAsyncTask();
                    gPSLocationGetFileNameAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } else {
                    // Null lets recordStart choose the default WAV path.
                    recordStart(null);
                }
            }
        });

        mImageButtonRecordPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordPause();
            }
        });

        mImageButtonRecordResume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAudioRecordStatus == AudioRecordStatus.PAUSE) {
                    // Only a paused recording resumes; the stretch clock restarts here, and
                    // mRecordDoneTime keeps the earlier total.
                    mAudioRecordStatus = AudioRecordStatus.START;

                    mStartTime = System.currentTimeMillis();
                    mLoadingDialog.show();
                    mAudioRecordFunc.startRecordAndFile(true, null);
                    // A new TimerThread is started on each resume, since the previous one exits
                    // its loop once isRecord() is false.
                    new Thread(new TimerThread()).start(); // start timer
                    updateRecordButton();
                    mLoadingDialog.dismiss();
                }
            }
        });

        mImageButtonSelectFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pauses an active recording before leaving for the picker, so time stops counting
                // while the picker is open.
                if (mAudioRecordStatus == AudioRecordStatus.START) {
                    recordPause();
                }

                selectFile();
            }
        });

        mImageButtonRecordingAbort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mAudioRecordStatus != AudioRecordStatus.STOP) {
                    // An active recording is first paused the same way as recordPause, adding its
                    // time and refreshing the timer, so the confirm dialog appears over a stopped
                    // clock.
                    if (mAudioRecordStatus == AudioRecordStatus.START) {
                        mAudioRecordStatus = AudioRecordStatus.PAUSE;

                        long endTime = System.currentTimeMillis();
                        mAudioRecordFunc.pauseRecord();

                        mRecordDoneTime += endTime - mStartTime;

                        Message mS = new Message();
                        mS.obj = mRecordDoneTime;
                        mS.what = UPDATE_TIME_TEXTVIEW;
                        mVoiceFileHandler.sendMessage(mS); // send message
                        updateRecordButton();
                    }

                    // Only the dialog's give-up button deletes the recording; its cancel button
                    // leaves it paused.
                    showDeleteRecordFileDialog();
                }
            }
        });
    }

    private void recordStart(String filePathName) {
        // Only a stopped recorder starts a new file; a click while recording or paused does
        // nothing.
        if (mAudioRecordStatus == AudioRecordStatus.STOP) {
            mAudioRecordStatus = AudioRecordStatus.START;

            mStartTime = System.currentTimeMillis();

            // A null path, from the start button with location naming off, gets the default WAV
            // path from AudioFileFunc.
            if (filePathName == null) {
                filePathName = AudioFileFunc
                        .getWavFilePath(mActivity);
                mAudioRecordFunc.startRecordAndFile(false, filePathName);
            } else {
                mAudioRecordFunc.startRecordAndFile(false, filePathName);
            }

            // Starts the one-second timer thread, which runs while the recorder reports isRecord()
            // as true.
            new Thread(new TimerThread()).start(); // start timer
            updateRecordButton();
        }
    }

    private void recordPause() {
        // Only an active recording can pause; a call in any other state does nothing.
        if (mAudioRecordStatus == AudioRecordStatus.START) {
            mAudioRecordStatus = AudioRecordStatus.PAUSE;

            long endTime = System.currentTimeMillis();
            mAudioRecordFunc.pauseRecord();

            // Adds the finished stretch to the total; e.g. 40,000 ms done and a 25,000 ms stretch
            // give 65,000 ms.
            mRecordDoneTime += endTime - mStartTime;

            Message mS = new Message();
            mS.obj = mRecordDoneTime;
            mS.what = UPDATE_TIME_TEXTVIEW;
            // Posts the new total so the timer text shows the exact paused time rather than the
            // last one-second tick.
            mVoiceFileHandler.sendMessage(mS); // send message
            updateRecordButton();
        }
    }

    private void selectFile() {

        int is_recogize_end = 0;

        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        intent.setType("audio/*");

        // First try: an audio pick from the media store, limited to audio types.
        if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
            startActivityForResult(intent, KEY_SELECT_FILE);
            is_recogize_end = 1;
        } else {
            // Second try: the same pick without a type filter, for devices where no app handles
            // the typed intent.
            Intent intent2 = new Intent(Intent.ACTION_PICK,
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            if (intent2.resolveActivity(mActivity.getPackageManager()) != null) {
                startActivityForResult(intent2, KEY_SELECT_FILE);
                is_recogize_end = 1;
            } else {
                // Last try: a generic content picker for audio; if this also has no handler,
                // is_recogize_end stays 0.
                Intent intent3 = new Intent();
                intent3.setType("audio/*");
                intent3.setAction(Intent.ACTION_GET_CONTENT);
                if (intent3.resolveActivity(mActivity.getPackageManager()) != null) {
                    startActivityForResult(intent3, KEY_SELECT_FILE);
                    is_recogize_end = 1;
                }
            }
        }

        // Tells the user no picker could be opened.
        if (is_recogize_end == 0) {
            Toast.makeText(mActivity,
                    getString(R.string.voice_recognize_error_client),
                    Toast.LENGTH_SHORT).show();
        }
    }

    public void setActionbar() {
        // Returns early until onResume has found the root view.
        if(mActivityRootView == null)
            return;
        mActivityRootView.findViewById(R.id.setting);
        Button button_loadPic=(Button)mActivityRootView.findViewById(R.id.loadpic_button);
        // The picture button is hidden, so its click listener below only runs if something makes
        // it visible again.
        button_loadPic.setVisibility(View.GONE);
        TextView textView_title = (TextView) mActivityRootView
                .findViewById(R.id.textView);

        ImageView imageView_wifi = (ImageView) mActivityRootView
                .findViewById(R.id.img_connection_wifi);

        RelativeLayout relativeLayout_toolbar = (RelativeLayout) mActivityRootView.findViewById(R.id.relativeLayout_toolbar);
        // Consuming touches on the toolbar keeps them from reaching views behind it.
        relativeLayout_toolbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        textView_title.setText(R.string.main_menu_voice_file_to_text);

        // The Wi-Fi icon shows one drawable when a computer address is known and another when it
        // is not.
        if (SocketServerService.getDestinationAddress() != null)
            imageView_wifi.setImageResource(R.drawable.ic_action_bar_wifi_d);
        else
            imageView_wifi.setImageResource(R.drawable.ic_action_bar_wifi_g);

        imageView_wifi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With an address, the click shows it; InetSocketAddress.toString() puts a slash
                // before the IP, so slashes are removed.
                if (SocketServerService.getDestinationAddress() != null) {
                    String aRemoteIp = "IP: "
                            + SocketServerService.getDestinationAddress().toString()
                            .replace("/", "");
                    toast(aRemoteIp);
                } else if (!CommonUtility.isWifiConnected(mActivity) && !CommonUtility.isApEnabled(mActivity)) {
                    showDialogNoWifi();
                } else {
                    // With Wi-Fi or a hotspot on and no address yet, the click opens the connect
                    // dialog.
                    if (SocketServerService.getDestinationAddress() == null) {
                        SocketServerService.showConnectToPcDialog(mActivity);
                    }
                }
            }
        });

        button_loadPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPicture();
            }
        });
    }

    private void loadPicture() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Starts the image picker; its result arrives in onActivityResult under
        // ACTIVITY_REQUEST_CODE_GET_IMG.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_GET_IMG);
    }

    private void showDialogNoWifi() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_warning_nowifi, null);
        final MarqueeTextView btn_Cancel = (MarqueeTextView) dialogView.findViewById(R.id.btn_cancel);
        final MarqueeTextView btn_SwtichOn = (MarqueeTextView) dialogView.findViewById(R.id.btn_switch_on);
        btn_Cancel.setMarqueeEnable(true);
        btn_SwtichOn.setMarqueeEnable(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        btn_Cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancelling here drops any pending resend, since the transfer cannot go on
                // without Wi-Fi.
                resetResendReference();
                dialog.dismiss();
            }
        });

        btn_SwtichOn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

                //very important record this, when resume will resend file if need
                mPreferenceInfoManager.setIsResendFileSetWifiOnResume(true);

                // go to setting show ui for user can open quickly
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                // The flag set just above makes onResume call checkResendProcess when the user
                // returns from the settings screen.
                startActivityForResult(intent, MainActivity.KEY_INTENT_WIFI_REQUEST);
            }
        });

        dialog.show();
    }

    /**
     * Finishes a recording: the file is written on a pool thread while the loading dialog blocks
     * the UI, then the recorder UI is reset and the send dialog opens.
     */
    private class SaveWavFileAsyncTask extends AsyncTask<Void, Integer, String> {
        @Override
        protected void onPreExecute() {
            // Zeroes the size counter before the next recording, so the storage limit starts from
            // scratch.
            mRecordingSize = 0;

            if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
                mLoadingDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // Closes the recording and writes the WAV file; this work runs off the main thread.
            mAudioRecordFunc.stopRecordAndCreateFile();

            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            // The task always returns "ok", so this reset and the recording-complete dialog always
            // run.
            if (result.equals("ok")) {
                updateRecordButton();
                mAudioWaveView.getRecList().clear();
                mAudioWaveView.setMaxSize(mMaxWidthSize);
                mRecordDoneTime = 0;
                mTextViewTimer.setText("00 : 00 : 00");
                mNowTime = 0;
                showRecordingCompleteDialog();
            }

            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }

             // Shows the saved file's full path from the recorder, followed by the save-complete
             // text.
             toast(mAudioRecordFunc.getVoiceFilePath() + " "
                     + getResources()
                     .getString(R.string.str_save_complete));
        }
    }

    /**
     * Ticks the timer about once a second while the recorder runs; it waits one second first so
     * the first tick shows at least one second.
     */
    private class TimerThread implements Runnable {
        @Override
        public void run() {

            try {
                Thread.sleep(SECOND);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Exits once the recorder stops or pauses, so each resume needs a new thread.
            while (mAudioRecordFunc.isRecord() == true) {
                // Elapsed time is the running stretch plus earlier stretches, e.g. 10,000 ms since
                // resume plus 65,000 ms done gives 75,000 ms.
                long mFinalTime = (System.currentTimeMillis() - mStartTime)
                        + mRecordDoneTime;

                Message m = new Message();
                // Kept in mNowTime so the finish button can check the minimum length without
                // reading the timer text.
                mNowTime = mFinalTime;
                m.obj = mFinalTime;
                m.what = UPDATE_TIME_TEXTVIEW;
                mVoiceFileHandler.sendMessage(m); // send message
                try {
                    Thread.sleep(SECOND);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void updateRecordButton() {

        // STOP shows only the start button and disables finish and abort; PAUSE swaps in resume;
        // START swaps in pause. Only STOP and START change the timer color.
        if (mAudioRecordStatus == AudioRecordStatus.STOP) {
            mImageButtonRecordStart.setVisibility(View.VISIBLE);
            mImageButtonRecordPause.setVisibility(View.GONE);
            mImageButtonRecordResume.setVisibility(View.GONE);
            mButtonFinish.setClickable(false);
            mButtonFinish.setTextColor(Color.GRAY);
            mImageButtonRecordingAbort.setClickable(false);
            mTextViewTimer.setTextColor(getResources().getColor(
                    R.color.timer_stop_text));
        } else if (mAudioRecordStatus == AudioRecordStatus.PAUSE) {
            mImageButtonRecordStart.setVisibility(View.GONE);
            mImageButtonRecordPause.setVisibility(View.GONE);
            mImageButtonRecordResume.setVisibility(View.VISIBLE);
            mButtonFinish.setClickable(true);
            mButtonFinish.setTextColor(Color.BLACK);
            mImageButtonRecordingAbort.setClickable(true);
        } else if (mAudioRecordStatus == AudioRecordStatus.START) {
            mImageButtonRecordStart.setVisibility(View.GONE);
            mImageButtonRecordPause.setVisibility(View.VISIBLE);
            mImageButtonRecordResume.setVisibility(View.GONE);
            mButtonFinish.setClickable(true);
            mButtonFinish.setTextColor(Color.BLACK);
            mImageButtonRecordingAbort.setClickable(true);
            mTextViewTimer.setTextColor(getResources().getColor(
                    R.color.timer_start_text));
        }
    }

    /**
     * 依照當國手機語系設置在語系選項上
     *
     * @param aLangSpinner the spinner to select the language in, may be null
     */
    private void setSpinner(Spinner aLangSpinner) {

        // A local manager shadows the field; both come from getInstance with the same activity.
        PreferenceInfoManager mPreferenceInfoManager = PreferenceInfoManager
                .getInstance(mActivity);
        String language = mPreferenceInfoManager.getVoiceFileLanguageCode();
        // Converts the stored code to its index in the protocol order array, or -1 when it is
        // missing or not in the array.
        int language_value = getProtocolLanguageValueFromSystemCode(language);

        // Falls back to the recognizer's default language when the stored one is unknown.
        if (language_value == -1) {
            String mInitLanguage = Global.mVoiceRecognizeManager
                    .getDefaultLanguageCode();
            language_value = getProtocolLanguageValueFromSystemCode(mInitLanguage);
        }

        // Fall back to en-GB when no matching language was found.
        log("VoiceFileFragment a setSpinner() language value: " + language_value);
        if (language_value == -1) {
            // Last fallback: en-GB, which getProtocolLanguageValueFromSystemCode maps to en-US or
            // yue-Hant-HK depending on the speech engine.
            language_value = getProtocolLanguageValueFromSystemCode("en-GB");
        }
        log("VoiceFileFragment b setSpinner() language value: " + language_value);

        // Maps the index back to a normalized code; e.g. a stored "zh-TW" becomes "cmn-Hant-TW",
        // which is saved below so later reads get the normalized form.
        language = getLanguageCodeFromProtocolValue2(language_value);
        String lang = getLanguageStringFromCode(language);

        mPreferenceInfoManager.setVoiceFileLanguageCode(language);

        if (aLangSpinner != null) {

            // Finds the display string in the shared adapter and selects it, or the first entry
            // when it is not listed.
            mSpinnerIndex = ((ArrayAdapter<String>) aLangSpinner.getAdapter()).getPosition(lang);
            if (mSpinnerIndex != -1) {
                aLangSpinner.setSelection(mSpinnerIndex);
            } else {
                mSpinnerIndex = 0;
                aLangSpinner.setSelection(0);
            }
        }
    }

    /**
     * showRecordingCompleteDialog
     * for recorder
     */
    private void showRecordingCompleteDialog() {
        log("VoiceFileFragment showRecordingCompleteDialog()");

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View dialogView = inflater.inflate(R.layout.dialog_recording_complete, null);
        Button saveBT = (Button) dialogView.findViewById(R.id.button_save);
        final MarqueeTextView transferBT = (MarqueeTextView) dialogView.findViewById(R.id.button_transfer_to_pc);
        final MarqueeTextView cancelBT = (MarqueeTextView) dialogView.findViewById(R.id.button_cancel);
        Spinner recogLangSpinner = (Spinner) dialogView.findViewById(R.id.spinner_recog_lang);
        transferBT.setMarqueeEnable(true);
        cancelBT.setMarqueeEnable(true);

        // The shared adapter lists languages in mLangCodeList order, so the listener below can map
        // a position straight to a code.
        recogLangSpinner.setAdapter(mArrayAdapter);
        setSpinner(recogLangSpinner);

        // The save button is hidden, so its click listener only runs if something makes it visible
        // again.
        saveBT.setVisibility(View.GONE);

        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();

        cancelBT.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                resetResendReference();

                alertDialog.dismiss();
            }
        });

        saveBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // rename the file into the file home folder
                String fileOldPath = mAudioRecordFunc.getVoiceFilePath();
                String fileName = CommonUtility.getFileName(mActivity,
                        FILE_EXTENSION);
                String fileNewPath = Global.FileHome
                        + File.separator + fileName;

                File file = new File(fileOldPath);

                File newFile = new File(fileNewPath);
                if (file.exists()) {
                    if (file.renameTo(newFile) == false) {
                        log("VoiceFileFragment showRecordingCompleteDialog() saveBT fileNewPath:" + fileNewPath);
                        log("VoiceFileFragment showRecordingCompleteDialog() saveBT create file failed");
                        toast(getResources().getString(
                                R.string.Com_fail));
                    } else {
                        CommonUtility.writeWAVFileInfoToSystemDB(mActivity,
                                newFile.length(), fileNewPath, fileName);

                        toast(fileName + " "
                                + getResources().getString(
                                R.string.str_save_complete));
                    }
                }
            }
        });

        if (SocketServerService.getDestinationAddress() != null) {
            log("VoiceFileFragment showRecordingCompleteDialog() isSameSSID(): " + isSameSSID() +
                    "SocketServerService.getDestinationAddress(): " + SocketServerService.getDestinationAddress() +
                    " Global.mIsConnect: " + Global.mIsConnect);
        } else {
            log("VoiceFileFragment showRecordingCompleteDialog() isSameSSID(): " + isSameSSID() +
                    "SocketServerService.getDestinationAddress(): null" +
                    " Global.mIsConnect: " + Global.mIsConnect);
        }

        // Counts as BLE-connected only when the global service exists and reports a connection.
        boolean isBleConnected = (Global.mService != null) ? Global.mService.isBLEConnected() : false;

        // With the same Wi-Fi, a known computer address and BLE connected, the transfer button
        // sends at once; otherwise it leads the user through BLE or Wi-Fi setup.
        if (isSameSSID() && SocketServerService.getDestinationAddress() != null && isBleConnected) {
            transferBT.setTextColor(Color.BLACK);
            transferBT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    alertDialog.dismiss();

                    // Checks the network again at click time, since Wi-Fi may have changed while
                    // the dialog was open.
                    if (isSameSSID()) {
                        if (!mIsSelectRecordFile) {
                            mFileCount = 0;
                            mFileCount = parsePathToPrepareTransfer(mAudioRecordFunc.getVoiceFilePath());
                        }
                        // Marks the transfer as audio, then posts the request so the socket task
                        // runs off the main thread.
                        mIsVoice = true;
                        mVoiceFileHandler.sendEmptyMessage(Define.FileHandleMSG.MSG_SEND_REQUEST_TO_SEND);

                    }else {
                        checkOpenWifiFunction(true);
                    }
                }
            });
        } else {
            transferBT.setTextColor(Color.BLACK);
            transferBT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();

                    boolean tempBandIsBleConnected = (Global.mService != null) ? Global.mService.isBLEConnected() : false;

                    // Without BLE, the scan dialog is shown again from the start and any pending
                    // resend is dropped; with BLE, the user is led through Wi-Fi and connecting.
                    if (!tempBandIsBleConnected){
                        mIsSelectRecordFile = false;

                        if (mActivity.mScanBleDialog.isShowing()){
                            mActivity.mScanBleDialog.dismiss();
                        }
                        mActivity.mScanBleDialog.show();

                        resetResendReference();
                    }else {
                        checkOpenWifiFunction(true);
                    }
                }
            });
        }

        recogLangSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {

                        // Saves the chosen code at once, so the transfer task and later dialogs
                        // use it through mSpinnerIndex and the preferences.
                        mSpinnerIndex = position;
                        String language_code = mLangCodeList.get(position);
                        PreferenceInfoManager.getInstance(mActivity).setVoiceFileLanguageCode(language_code);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // Do nothing.
                    }
                });

        alertDialog.show();
    }

    /**
     * A running hotspot counts as the same network; otherwise the current SSID, quotes included,
     * must equal the stored one exactly.
     */
    private boolean isSameSSID(){
        WifiManager wifiMan = null;
        WifiInfo wifiInfo = null;
        String SSID = "";

        if (CommonUtility.isApEnabled(mActivity)){
            return true;
        } else {
            wifiMan = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiInfo = wifiMan.getConnectionInfo();
            SSID = wifiInfo.getSSID();

            return (SSID.equals(mPreferenceInfoManager.getWifiSSID()));
        }
    }

    /**
     * The first Wi-Fi use shows the setup tips, and otherwise the no-Wi-Fi dialog or the right
     * connect dialog. The result is false on every branch, so callers act through the dialogs it
     * opens.
     */
    private boolean isConnectingToPc(boolean showTransferVoiceFile){
        boolean aResult = false;
        if (PreferenceInfoManager.getInstance(mActivity).getIsFirstWifiFunction()) {
            showWifiTips(showTransferVoiceFile);
            aResult = false;
        } else if (!CommonUtility.isWifiConnected(mActivity)
                && !CommonUtility.isApEnabled(mActivity)) {
            showDialogNoWifi();
            aResult = false;
        } else {
            if (showTransferVoiceFile){
                SocketServerService.showConnectToPcDialogForTransfer(mActivity, mVoiceFileHandler);
            }else {
                SocketServerService.showConnectToPcDialog(mActivity);
            }
            aResult = false;
        }

        return aResult;
    }

    /**
     * Without Wi-Fi or a hotspot, the user is sent to enable one; otherwise the connect flow takes
     * over.
     */
    private void checkOpenWifiFunction(boolean showTransferVoiceFile){
        log("VoiceFileFragment checkOpenWifiFunction() CommonUtility.isWifiConnected(mActivity): " + CommonUtility.isWifiConnected(mActivity));

        if (!CommonUtility.isWifiConnected(mActivity) && !CommonUtility.isApEnabled(mActivity)) {
            showDialogNoWifi();
        } else {
            isConnectingToPc(showTransferVoiceFile);
        }
    }

    /**
     * Show wifi setup tips, this dialog only shows once.
     */
    private void showWifiTips(final boolean aIsNeedShowTransferDialog) {
        final WifiTipsDlg wifiTipsDlg = new WifiTipsDlg(mActivity);
        wifiTipsDlg
                .setOnStartButtonClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        wifiTipsDlg.dismiss();

                        // Clearing the first-use flag makes isConnectingToPc skip these tips from
                        // now on.
                        PreferenceInfoManager
                                .getInstance(mActivity)
                                .setFirstWifiFunction(false);

                        if (!CommonUtility.isWifiConnected(mActivity) && !CommonUtility.isApEnabled(mActivity)) {
                            showDialogNoWifi();
                        } else {
                            // The connect dialog opens only when no computer address is known; the
                            // transfer version gets the handler so it can post results back.
                            if (SocketServerService.getDestinationAddress() == null) {

                                if (aIsNeedShowTransferDialog){
                                    SocketServerService.showConnectToPcDialogForTransfer(mActivity, mVoiceFileHandler);
                                }else {
                                    SocketServerService.showConnectToPcDialog(mActivity);
                                }
                            }
                        }
                    }
                });
        wifiTipsDlg.show();
    }

    private int parsePathToPrepareTransfer(String passedSelectedFileName) {
        int counter = 0;

        // Replaces the queue with a new list each call, so a reference held by earlier work keeps
        // its old contents.
        mListFilesToBeSend = new ArrayList<>();
        mListFilesToBeSend.clear();

        File selectedFile = new File(passedSelectedFileName);
        // A missing path returns -1 and leaves the queue empty; the -1 then becomes mFileCount.
        if (!selectedFile.exists()) {
            return -1;
        }

        // The parent folder becomes mFileHomePath, so names sent keep only the part after it; e.g.
        // /sdcard/Rec/a.wav is sent as "/a.wav".
        File f = selectedFile.getParentFile();
        if (f != null) {
            mFileHomePath = f.getAbsolutePath();
        } else {
            mFileHomePath = "";
        }

        // A folder queues every file below it; a single file is queued and counted as 1.
        if (selectedFile.isDirectory()) {
            counter += traceDirToPrepareTransfer(selectedFile);
        } else {
            counter++;
            mListFilesToBeSend.add(selectedFile);
        }

        return counter;
    }

    /**
     * Walks the folder depth first, queuing plain files and counting them; a missing path or a
     * non-folder adds 0.
     */
    private int traceDirToPrepareTransfer(final File dir) {
        int c = 0;

        if (dir != null && dir.exists() && dir.isDirectory()) {
            File[] fileList = dir.listFiles();
            for (File f : fileList) {
                if (f.isDirectory()) {
                    c += traceDirToPrepareTransfer(f);
                } else {
                    mListFilesToBeSend.add(f);
                    c++;
                }
            }
        } else {
            return 0;
        }

        return c;
    }

    private int parseDocumentFileToPrepareTransfer(DocumentFile passedSelectedFileName) {
        mListDocumentFilesToBeSend = new ArrayList<>();
        mListDocumentFilesToBeSend.clear();

        DocumentFile selectedFile = passedSelectedFileName;
        if (!selectedFile.exists()) {
            return -1;
        }

        selectedFile.getParentFile();

        return -1;
    }

    int getProtocolLanguageValueFromSystemCode(String languageCode) {
        int languageValue = -1;
        // Find the converted code.
        if (languageCode == null){
            return languageValue;
        }

        // Android locale codes use underscores, e.g. "en_US" becomes "en-US" before lookup.
        String convertedLangCode = languageCode.replace("_", "-");

        // These equality checks test the original string, so only hyphenated inputs match; e.g.
        // "zh_CN" skips them and falls through to the "zh" rule, becoming "cmn-Hant-TW".
        if (languageCode.equals("zh-CN")) {
            convertedLangCode = "cmn-Hans-CN";
        }else if (languageCode.equals("zh-TW")) {
            convertedLangCode = "cmn-Hant-TW";
        }else if (languageCode.equals("en-GB")) {
            // 百度-廣東話、百度-英文-美國
            if (Global.mWhichSpeechEngine == 0) {
                convertedLangCode = "en-US";
            } else {
                convertedLangCode = "yue-Hant-HK";
            }
        }else if (convertedLangCode.toLowerCase().contains("zh")) {
            convertedLangCode = "cmn-Hant-TW";
        }

        log("VoiceFileFragment getProtocolLanguageValueFromSystemCode Global.mWhichSpeechEngine: " + Global.mWhichSpeechEngine);
        log("VoiceFileFragment getProtocolLanguageValueFromSystemCode convertedLangCode: " + convertedLangCode);

        // Get the language value.
        String[] tmp = getResources().getStringArray(R.array.language_code_protocol_order_for_pc_baidu);
        List<String> languageValueList = new ArrayList<>(Arrays.asList(tmp));
        // The position in the protocol order array is the language value; a code not in the array
        // returns -1.
        return languageValueList.indexOf(convertedLangCode);
    }

    String getLanguageCodeFromProtocolValue(int languageValue) {
        String[] tmp = getResources().getStringArray(R.array.language_code_protocol_order_for_pc_baidu);
        List<String> languageValueList = new ArrayList<>(Arrays.asList(tmp));

        // Treats the value as one-based, e.g. 3 reads index 2; values of 1 or less, and the last
        // entry, return "".
        languageValue--;
        if (languageValue > 0 && languageValue + 1 < languageValueList.size()) {
            return languageValueList.get(languageValue);
        } else {
            return "";
        }
    }

    String getLanguageCodeFromProtocolValue2(int languageValue) {
        String[] tmp = getResources().getStringArray(R.array.language_code_protocol_order_for_pc_baidu);
        List<String> languageValueList = new ArrayList<>(Arrays.asList(tmp));

        // Direct index lookup; an index outside the array, including -1, throws
        // IndexOutOfBoundsException.
        return languageValueList.get(languageValue);
    }

    String getLanguageStringFromCode(String languageCode) {
        // Any code not listed below, such as one the resources don't cover, returns "Unknown".
        String lang = "Unknown";
        if (languageCode.equals("af-ZA")) {
            lang = mActivity.getString(R.string.voice_recognize_af_za);
        } else if (languageCode.equals("id-ID")) {
            lang = mActivity.getString(R.string.voice_recognize_id_id);
        } else if (languageCode.equals("ms-MY")) {
            lang = mActivity.getString(R.string.voice_recognize_ms_my);
        } else if (languageCode.equals("ca-ES")) {
            lang = mActivity.getString(R.string.voice_recognize_ca_es);
        } else if (languageCode.equals("cs-CZ")) {
            lang = mActivity.getString(R.string.voice_recognize_cs_cz);
        } else if (languageCode.equals("da-DK")) {
            lang = mActivity.getString(R.string.voice_recognize_da_dk);
        } else if (languageCode.equals("de-DE")) {
            lang = mActivity.getString(R.string.voice_recognize_de_de);
        } else if (languageCode.equals("el-GR")) {
            lang = mActivity.getString(R.string.voice_recognize_el_gr);
        } else if (languageCode.equals("en-AU")) {
            lang = mActivity.getString(R.string.voice_recognize_en_au);
        } else if (languageCode.equals("en-CA")) {
            lang = mActivity.getString(R.string.voice_recognize_en_ca);
        } else if (languageCode.equals("en-IN")) {
            lang = mActivity.getString(R.string.voice_recognize_en_in);
        } else if (languageCode.equals("en-NZ")) {
            lang = mActivity.getString(R.string.voice_recognize_en_nz);
        } else if (languageCode.equals("en-ZA")) {
            lang = mActivity.getString(R.string.voice_recognize_en_za);
        } else if (languageCode.equals("en-GB")) {
            lang = mActivity.getString(R.string.voice_recognize_en_gb);
        } else if (languageCode.equals("en-US")) {
            lang = mActivity.getString(R.string.voice_recognize_en_us);
        } else if (languageCode.equals("en-IE")) {
            lang = mActivity.getString(R.string.voice_recognize_en_ie);
        } else if (languageCode.equals("en-PH")) {
            lang = mActivity.getString(R.string.voice_recognize_en_ph);
        } else if (languageCode.equals("es-AR")) {
            lang = mActivity.getString(R.string.voice_recognize_es_ar);
        } else if (languageCode.equals("es-BO")) {
            lang = mActivity.getString(R.string.voice_recognize_es_bo);
        } else if (languageCode.equals("es-CL")) {
            lang = mActivity.getString(R.string.voice_recognize_es_cl);
        } else if (languageCode.equals("es-CO")) {
            lang = mActivity.getString(R.string.voice_recognize_es_co);
        } else if (languageCode.equals("es-CR")) {
            lang = mActivity.getString(R.string.voice_recognize_es_cr);
        } else if (languageCode.equals("es-EC")) {
            lang = mActivity.getString(R.string.voice_recognize_es_ec);
        } else if (languageCode.equals("es-US")) {
            lang = mActivity.getString(R.string.voice_recognize_es_us);
        } else if (languageCode.equals("es-SV")) {
            lang = mActivity.getString(R.string.voice_recognize_es_sv);
        } else if (languageCode.equals("es-ES")) {
            lang = mActivity.getString(R.string.voice_recognize_es_es);
        } else if (languageCode.equals("es-GT")) {
            lang = mActivity.getString(R.string.voice_recognize_es_gt);
        } else if (languageCode.equals("es-HN")) {
            lang = mActivity.getString(R.string.voice_recognize_es_hn);
        } else if (languageCode.equals("es-MX")) {
            lang = mActivity.getString(R.string.voice_recognize_es_mx);
        } else if (languageCode.equals("es-NI")) {
            lang = mActivity.getString(R.string.voice_recognize_es_ni);
        } else if (languageCode.equals("es-PA")) {
            lang = mActivity.getString(R.string.voice_recognize_es_pa);
        } else if (languageCode.equals("es-PY")) {
            lang = mActivity.getString(R.string.voice_recognize_es_py);
        } else if (languageCode.equals("es-PE")) {
            lang = mActivity.getString(R.string.voice_recognize_es_pe);
        } else if (languageCode.equals("es-PR")) {
            lang = mActivity.getString(R.string.voice_recognize_es_pr);
        } else if (languageCode.equals("es-DO")) {
            lang = mActivity.getString(R.string.voice_recognize_es_do);
        } else if (languageCode.equals("es-UY")) {
            lang = mActivity.getString(R.string.voice_recognize_es_uy);
        } else if (languageCode.equals("es-VE")) {
            lang = mActivity.getString(R.string.voice_recognize_es_ve);
        } else if (languageCode.equals("eu-ES")) {
            lang = mActivity.getString(R.string.voice_recognize_eu_es);
        } else if (languageCode.equals("fil-PH")) {
            lang = mActivity.getString(R.string.voice_recognize_fil_ph);
        } else if (languageCode.equals("fr-FR")) {
            lang = mActivity.getString(R.string.voice_recognize_fr_fr);
        } else if (languageCode.equals("gl-ES")) {
            lang = mActivity.getString(R.string.voice_recognize_gl_es);
        } else if (languageCode.equals("hr-HR")) {
            lang = mActivity.getString(R.string.voice_recognize_hr_hr);
        } else if (languageCode.equals("zu-ZA")) {
            lang = mActivity.getString(R.string.voice_recognize_zu_za);
        } else if (languageCode.equals("is-IS")) {
            lang = mActivity.getString(R.string.voice_recognize_is_is);
        } else if (languageCode.equals("it-IT")) {
            lang = mActivity.getString(R.string.voice_recognize_it_it);
        } else if (languageCode.equals("hu-HU")) {
            lang = mActivity.getString(R.string.voice_recognize_hu_hu);
        } else if (languageCode.equals("nl-NL")) {
            lang = mActivity.getString(R.string.voice_recognize_nl_nl);
        } else if (languageCode.equals("nb-NO")) {
            lang = mActivity.getString(R.string.voice_recognize_nb_no);
        } else if (languageCode.equals("fa-IR")) {
            lang = mActivity.getString(R.string.voice_recognize_fa_ir);
        } else if (languageCode.equals("pl-PL")) {
            lang = mActivity.getString(R.string.voice_recognize_pl_pl);
        } else if (languageCode.equals("pt-BR")) {
            lang = mActivity.getString(R.string.voice_recognize_pt_br);
        } else if (languageCode.equals("pt-PT")) {
            lang = mActivity.getString(R.string.voice_recognize_pt_pt);
        } else if (languageCode.equals("ro-RO")) {
            lang = mActivity.getString(R.string.voice_recognize_ro_ro);
        } else if (languageCode.equals("sk-SK")) {
            lang = mActivity.getString(R.string.voice_recognize_sk_sk);
        } else if (languageCode.equals("sl-SI")) {
            lang = mActivity.getString(R.string.voice_recognize_sl_si);
        } else if (languageCode.equals("fi-FI")) {
            lang = mActivity.getString(R.string.voice_recognize_fi_fi);
        } else if (languageCode.equals("fr-CA")) {
            lang = mActivity.getString(R.string.voice_recognize_fr_ca);
        } else if (languageCode.equals("sv-SE")) {
            lang = mActivity.getString(R.string.voice_recognize_sv_se);
        } else if (languageCode.equals("th-TH")) {
            lang = mActivity.getString(R.string.voice_recognize_th_th);
        } else if (languageCode.equals("vi-VN")) {
            lang = mActivity.getString(R.string.voice_recognize_vi_vn);
        } else if (languageCode.equals("tr-TR")) {
            lang = mActivity.getString(R.string.voice_recognize_tr_tr);
        } else if (languageCode.equals("bg-BG")) {
            lang = mActivity.getString(R.string.voice_recognize_bg_bg);
        } else if (languageCode.equals("ru-RU")) {
            lang = mActivity.getString(R.string.voice_recognize_ru_ru);
        } else if (languageCode.equals("sr-RS")) {
            lang = mActivity.getString(R.string.voice_recognize_sr_rs);
        } else if (languageCode.equals("uk-UA")) {
            lang = mActivity.getString(R.string.voice_recognize_uk_ua);
        } else if (languageCode.equals("he-IL")) {
            lang = mActivity.getString(R.string.voice_recognize_he_il);
        } else if (languageCode.equals("hi-IN")) {
            lang = mActivity.getString(R.string.voice_recognize_hi_in);
        } else if (languageCode.equals("ar-DZ")) {
            lang = mActivity.getString(R.string.voice_recognize_ar_dz);
        } else if (languageCode.equals("ar-IL")) {
            lang = mActivity.getString(R.string.voice_recognize_ar_il);
        } else if (languageCode.equals("ar-JO")) {
            lang = mActivity.getString(R.string.voice_recognize_ar_jo);
        } else if (languageCode.equals("ar-AE")) {
            lang = mActivity.getString(R.string.voice_recognize_ar_ae);
        } else if (languageCode.equals("ar-BH")) {
            lang = mActivity.getString(R.string.voice_recognize_ar_bh);
        } else if (languageCode.equals("ar-SA")) {
            lang = mActivity.getString(R.string.voice_recognize_ar_sa);
        } else if (languageCode.equals("ar-KW")) {
            lang = mActivity.getString(R.string.voice_recognize_ar_kw);
        } else if (languageCode.equals("ar-OM")) {
            lang = mActivity.getString(R.string.voice_recognize_ar_om);
        } else if (languageCode.equals("ar-PS")) {
            lang = mActivity.getString(R.string.voice_recognize_ar_ps);
        } else if (languageCode.equals("ar-QA")) {
            lang = mActivity.getString(R.string.voice_recognize_ar_qa);
        } else if (languageCode.equals("ar-LB")) {
            lang = mActivity.getString(R.string.voice_recognize_ar_lb);
        } else if (languageCode.equals("ar-EG")) {
            lang = mActivity.getString(R.string.voice_recognize_ar_eg);
        } else if (languageCode.equals("ar-IQ")) {
            lang = mActivity.getString(R.string.voice_recognize_ar_iq);
        } else if (languageCode.equals("ar-MA")) {
            lang = mActivity.getString(R.string.voice_recognize_ar_ma);
        } else if (languageCode.equals("ar-TN")) {
            lang = mActivity.getString(R.string.voice_recognize_ar_tn);
        } else if (languageCode.equals("ko-KR")) {
            lang = mActivity.getString(R.string.voice_recognize_ko_kr);
        } else if (languageCode.equals("lt-LT")) {
            lang = mActivity.getString(R.string.voice_recognize_lt_lt);
        } else if (languageCode.equals("cmn-Hans-CN")) {
            lang = mActivity.getString(R.string.voice_recognize_cmn_hans_cn);
        } else if (languageCode.equals("cmn-Hans-HK")) {
            lang = mActivity.getString(R.string.voice_recognize_cmn_hans_hk);
        } else if (languageCode.equals("cmn-Hant-TW")) {
            lang = mActivity.getString(R.string.voice_recognize_cmn_hans_tw);
        } else if (languageCode.equals("yue-Hant-HK")) {
            lang = mActivity.getString(R.string.voice_recognize_yue_hant_hk);
        } else if (languageCode.equals("ja-JP")) {
            lang = mActivity.getString(R.string.voice_recognize_ja_jp);
        } else if (languageCode.equals("la")) {
            lang = mActivity.getString(R.string.voice_recognize_la);
        }
        return lang;
    }

    private List<String> getCodeListFromSystemLangCode(String systemLanguageCode) {
        List<String> languageCodeList = new ArrayList<>(Arrays.asList(getResources()
                .getStringArray(R.array.language_code_for_pc_baidu)));

        List<String> returnList = new ArrayList<>();
        // Finds the system language's place in the protocol order array and reads back its
        // normalized code; -1 leaves the default empty.
        int ret = getProtocolLanguageValueFromSystemCode(systemLanguageCode);
        String defaultLanguageCode = "";
        if (ret != -1) {
            defaultLanguageCode = getLanguageCodeFromProtocolValue2(ret);
        }

        // Find the default.
        if (!defaultLanguageCode.equals("")) {
            // The default moves to the front and the others keep their resource order; e.g. with
            // list {en-US, ja-JP, cmn-Hant-TW} and default ja-JP, the result is {ja-JP, en-US,
            // cmn-Hant-TW}. A default found in the protocol array but missing from this list adds
            // nothing, and the result is empty.
            if (languageCodeList.contains(defaultLanguageCode)) {
                returnList.add(defaultLanguageCode);
                for (String item : languageCodeList) {
                    if (!item.equals(defaultLanguageCode)) {
                        returnList.add(item);
                    }
                }
            }
        } else {
            // No default found: the list is kept in resource order.
            returnList.addAll(languageCodeList);
        }
        return returnList;
    }

    private List<String> getLanguageStringListFromCodeList(List<String> languageCodeList) {
        List<String> returnList = new ArrayList<>();
        for (String item : languageCodeList) {
            String langStr = getLanguageStringFromCode(item);
            returnList.add(langStr);
        }

        return returnList;
    }

    private void showFileTransferDlg(final Socket aSocket) {
        // Needs both a dialog created by RequestToSendAsyncTask and the socket the cancel button
        // will close; otherwise nothing is shown.
        if (mFileTransferDlg == null || (aSocket == null))
            return;

        mFileTransferDlg.show(getFragmentManager(), "FileTransferDlg");
        mFileTransferDlg.setCancelOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a successful transfer, cancel only closes the dialog and clears the flag,
                // so the next transfer starts clean.
                if (mIsSuccess){
                    mFileTransferDlg.dismiss();
                    mIsSuccess = false;
                    return;
                }

                // Closing the socket makes the running transfer's read or write fail;
                // mIsTransferCancel then stops the failure from saving resend state or retrying.
                try {
                    if (aSocket.isConnected())
                        aSocket.close();

                    log("VoiceFileFragment showFileTransferDlg");
                    mIsTransferCancel = true;

                    // Also tells the computer side the mobile aborted.
                    SocketServerService.mobileAbort();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mFileTransferDlg.dismiss();
                }
            }
        });
    }

    /**
     * Puts the recorder and UI back to a clean STOP: the file being written is aborted, and the
     * size counter, waveform, total time and timer text are cleared.
     */
    private void deleteRecordVoice(){
        mAudioRecordStatus = AudioRecordStatus.STOP;
        mRecordingSize = 0;
        mAudioRecordFunc.stopRecordAndAbortFile();
        updateRecordButton();
        mAudioWaveView.getRecList().clear();
        mAudioWaveView.setMaxSize(mMaxWidthSize);
        mRecordDoneTime = 0;
        mTextViewTimer.setText("00 : 00 : 00");
        mNowTime = 0;
    }

    private void showDeleteRecordFileDialog() {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_simple_quest, null);

        TextView textView_title = (TextView) dialogView.findViewById(R.id.textView_title);
        TextView textView_message = (TextView) dialogView.findViewById(R.id.textView_message);
        final MarqueeTextView btn_yes = (MarqueeTextView) dialogView.findViewById(R.id.btn_yes);
        final MarqueeTextView btn_no = (MarqueeTextView) dialogView.findViewById(R.id.btn_no);
        btn_yes.setMarqueeEnable(true);
        btn_no.setMarqueeEnable(true);

        // The title depends on the package: the app name for PHONE2PC, the other app name for
        // FONESIGN, and -1 for any other package.
        textView_title.setText((CommonUtility.getPackageId() == PACKAGE.PHONE2PC) ? R.string.app_name :
                ((CommonUtility.getPackageId() == PACKAGE.FONESIGN) ? R.string.app_name_signking : -1) );
        textView_message.setText(R.string.menu_delete_voice_file);
        btn_yes.setText(R.string.Com_give_up);
        btn_no.setText(R.string.str_cancel);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteRecordVoice();
            }
        });
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void showOpenGPSDialog() {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_simple_quest, null);

        TextView textView_title = (TextView) dialogView.findViewById(R.id.textView_title);
        TextView textView_message = (TextView) dialogView.findViewById(R.id.textView_message);
        final MarqueeTextView btn_yes = (MarqueeTextView) dialogView.findViewById(R.id.btn_yes);
        final MarqueeTextView btn_no = (MarqueeTextView) dialogView.findViewById(R.id.btn_no);
        btn_yes.setMarqueeEnable(true);
        btn_no.setMarqueeEnable(true);

        textView_title.setText((CommonUtility.getPackageId() == PACKAGE.PHONE2PC) ? R.string.app_name :
                ((CommonUtility.getPackageId() == PACKAGE.FONESIGN) ? R.string.app_name_signking : -1) );
        textView_message.setText(R.string.menu_open_gps);
        btn_yes.setText(R.string.menu_settings);
        btn_no.setText(R.string.str_cancel);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                Intent mIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(mIntent, 0);
            }
        });
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Declining turns off location-based file naming, so onResume stops asking and the
                // start button uses the default path.
                mPreferenceInfoManager.setIsOpenOrCloseLocation(false);
            }
        });

        dialog.show();
    }

    /**
     * Moves the recorder's last file into Global.FileHome under a newly generated name; if the
     * rename fails, nothing is toasted.
     */
    private void showSaveFileCheckDialog(String fileName) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_simple_quest, null);

        TextView textView_title = (TextView) dialogView.findViewById(R.id.textView_title);
        TextView textView_message = (TextView) dialogView.findViewById(R.id.textView_message);
        final MarqueeTextView btn_yes = (MarqueeTextView) dialogView.findViewById(R.id.btn_yes);
        final MarqueeTextView btn_no = (MarqueeTextView) dialogView.findViewById(R.id.btn_no);
        btn_yes.setMarqueeEnable(true);
        btn_no.setMarqueeEnable(true);

        textView_title.setText((CommonUtility.getPackageId() == PACKAGE.PHONE2PC) ? R.string.app_name :
                ((CommonUtility.getPackageId() == PACKAGE.FONESIGN) ? R.string.app_name_signking : -1) );
        textView_message.setText(fileName);
        btn_yes.setText(R.string.str_save);
        btn_no.setText(R.string.str_cancel);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // rename the file into the file home folder
                String fileOldPath = mAudioRecordFunc.getVoiceFilePath();
                String fileName = CommonUtility.getFileName(mActivity, FILE_EXTENSION);
                String fileNewPath = Global.FileHome
                        + File.separator + fileName;

                File file = new File(fileOldPath);

                File newFile = new File(fileNewPath);
                if (file.exists()) {
                    if (file.renameTo(newFile) == false) {
                        log("fileNewPath:" + fileNewPath);
                        log("create file failed");
                        return;
                    }
                }

                toast( fileName
                        + getResources().getString(
                        R.string.str_save_complete));
            }
        });
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void showSaveFileCheckOrResendDialog(String fileName) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_simple_quest2, null);

        TextView textView_title = (TextView) dialogView.findViewById(R.id.textView_title);
        TextView textView_message = (TextView) dialogView.findViewById(R.id.textView_message);
        final MarqueeTextView btn_left = (MarqueeTextView) dialogView.findViewById(R.id.btn_left);
        final MarqueeTextView btn_middle = (MarqueeTextView) dialogView.findViewById(R.id.btn_middle);
        final MarqueeTextView btn_right = (MarqueeTextView) dialogView.findViewById(R.id.btn_right);
        btn_left.setMarqueeEnable(true);
        btn_middle.setMarqueeEnable(true);
        btn_right.setMarqueeEnable(true);

        textView_title.setText((CommonUtility.getPackageId() == PACKAGE.PHONE2PC) ? R.string.app_name :
                ((CommonUtility.getPackageId() == PACKAGE.FONESIGN) ? R.string.app_name_signking : -1) );
        textView_message.setText(fileName);
        // Only cancel and retry are shown; the save button is hidden.
        btn_middle.setVisibility(View.GONE);
        btn_middle.setText(R.string.str_save);
        btn_left.setText(R.string.str_cancel);
        btn_right.setText(R.string.general_retry);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        // Not cancellable, so the user must pick cancel or retry, and every exit resets or
        // resends.
        dialog.setCancelable(false);
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel tells the computer to abort and drops all resend state.
                SocketServerService.mobileAbort();

                resetResendReference();

                dialog.dismiss();
            }
        });
        btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Retry sets the resend flag and runs checkResendProcess, which reconnects before
                // sending.
                resend();
            }
        });

        dialog.show();
    }

    private void checkResendProcess(){

        boolean isBleConnected = (Global.mService != null) ? Global.mService.isBLEConnected() : false;

        // With Wi-Fi or a hotspot and BLE both up, the computer is asked to reconnect before the
        // resend.
        if ((CommonUtility.isWifiConnected(mActivity) || CommonUtility.isApEnabled(mActivity)) && isBleConnected) {
            resendInitialWifiConnect();
        }else if (!isBleConnected && (CommonUtility.isWifiConnected(mActivity) || CommonUtility.isApEnabled(mActivity))) {

            // Without BLE the resend can't go on, so its state is dropped and the BLE scan dialog
            // is shown again.
            resetResendReference();

            if (mActivity.mScanBleDialog.isShowing()){
                mActivity.mScanBleDialog.dismiss();
            }
            mActivity.mScanBleDialog.show();
        } else {
            showDialogNoWifi();
        }
    }

    private void checkService(){
        String enableServiceMessage[] = {
                "com.zenvetia.viatalkbt.service.SocketServerService",
        };

        boolean enableService[] = CommonUtility.isServiceRunning(mActivity, enableServiceMessage);
        log("VoiceFileFragment checkService() com.zenvetia.viatalkbt.service.SocketServerService");
        log("VoiceFileFragment checkService() enableService[0]: " + enableService[0]);
        // The argument 1 is passed to MainActivity.initService when the socket server service is
        // not running.
        if (!enableService[0]){
            mActivity.initService(1);
        }
    }

    private void resendInitialWifiConnect(){

        if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }

        // Pauses the service's periodic connection check during the reconnect; sendTaskEnd and
        // onInitProcessFinish resume it.
        SocketServerService.pauseConnectionCheck();
        // Gives the service this fragment's handler for its replies.
        SocketServerService.checkConnecting(mVoiceFileHandler);
    }

    private void dismissFileTransferDlg()
    {
        log("VoiceFileFragment dismissFileTransferDlg()");
        // Leaves the dialog open after a success, so the user sees the result and closes it
        // through the cancel button.
        if (!mIsSuccess){
            if (mFileTransferDlg != null)
                mFileTransferDlg.closeDlg();
            mFileTransferDlg = null;
        }
    }

    /**
     * Custom toast whose view is a green-text TextView on the toast background drawable.
     */
    private void toast(final String aString) {
        Toast toast = new Toast(mActivity);
        toast.setDuration(Toast.LENGTH_SHORT);
        TextView view = new TextView(mActivity);
        view.setText(aString);
        view.setTextColor(Color.parseColor("#228B22"));
        view.setBackgroundResource(R.drawable.toast_bg);
        toast.setView(view);
        toast.show();
    }

    /**
     * Clears every piece of resend state, in memory and in preferences: queue, retry count, flags,
     * start segment, last percent and GUID. It also clears mIsSelectRecordFile, so the next
     * transfer rebuilds the queue from the recorder.
     */
    private void resetResendReference(){
        if (mListFilesToBeSend != null){
            mListFilesToBeSend.clear();
        }
        mRetryCounter = 0;
        mPreferenceInfoManager.setIsNeedResendVoiceFile(false);
        mPreferenceInfoManager.setIsResendFileSetWifiOnResume(false);
        mPreferenceInfoManager.setResendVoiceFileStartSegment(0);
        mPreferenceInfoManager.setResendFileLastPercent(0);
        mPreferenceInfoManager.setVoiceFileGuid("");
        mIsSelectRecordFile = false;
    }

    private final Runnable tipsRunnable = new Runnable() {
        @Override
        public void run() {
            // The tips manager is built only once per fragment, so a second run of this runnable
            // shows nothing.
            if (mTipsManager == null) {
                mTipsManager = new TipsManager(mVoiceFileHandler);
                String[] tips = new String[] { getString(R.string.Tip_voice_file_wifi_status),
                        getString(R.string.Tip_voice_file_send_local_record_file),
                        getString(R.string.Tip_voice_file_delete_record_file)};
                // Each tip is paired by index with the view it points at: Wi-Fi icon, file picker
                // button and abort button.
                int[] ids = new int[] { R.id.img_connection_wifi, R.id.imageButton_select_file, R.id.imageButton_recording_abort };

                for (int i = 0; i < tips.length; i++) {
                    mTipsWindow = new TipsWindow(mActivity);
                    mTipsWindow.setDescription(tips[i]);
                    // The first tip, on the round Wi-Fi icon, uses a circular highlight; the
                    // others use rectangles.
                    if (i == 0) {
                        mTipsWindow.setDrawType(FocusRegionType.CIRCLE);
                    } else {
                        mTipsWindow.setDrawType(FocusRegionType.RECT);
                    }

                    mTipsWindow.setMainTarget(new ViewTarget(ids[i], mActivity));
                    mTipsWindow.setMainTargetVisible(true);
                    mTipsWindow.setButtonDismiss(true);
                    mTipsManager.add(mTipsWindow);
                }
                mTipsManager.play();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        File currentPhoto = null;
        // Handles a picked audio file; a cancelled pick or another request code skips this block.
        if (requestCode == KEY_SELECT_FILE && resultCode == Activity.RESULT_OK) {
            Uri uri = null;

            if (data != null && data.getData() != null) {
                uri = data.getData();
                // Asks the media store for the file's path column, since the transfer works on
                // File paths, not URIs.
                String[] proj = {
                        MediaStore.Audio.Media.DATA
                };
                ContentResolver cr = mActivity.getContentResolver();
                Cursor cursor = cr.query(uri, proj, null, null, null);
                // When the query returns no row, the URI's own path is decoded and used as the
                // file path.
                if (cursor != null && cursor.getCount() >= 1) {
                    cursor.moveToFirst();
                    int column_index = cursor.getColumnIndex(proj[0]);
                    if (column_index >= 0) {
                        String path = cursor.getString(column_index);
                        currentPhoto = new File(path);
                        log("VoiceFileFragment onActivityResult() b currentPhoto: " + currentPhoto.getAbsolutePath());

                        // If mProfilePhoto holds a path, the file it names is deleted, with any
                        // "/external_storage_root" segment removed from the path first.
                        if (mProfilePhoto != null && mProfilePhoto.getPath() != null && mProfilePhoto.getPath().length() > 0) {
                            String fileDeletePath = mProfilePhoto.getPath().replace("/external_storage_root", "");
                            File outputImage = new File(fileDeletePath);

                            if (outputImage.exists()) {
                                outputImage.delete();
                            }
                        }
                    }
                } else {
                    String filePath = Uri.decode(data.getData().getEncodedPath());
                    currentPhoto = new File(filePath);
                    log("VoiceFileFragment onActivityResult() a currentPhoto: " + currentPhoto.getAbsolutePath());

                    if (mProfilePhoto != null && mProfilePhoto.getPath() != null && mProfilePhoto.getPath().length() > 0) {
                        String fileDeletePath = mProfilePhoto.getPath().replace("/external_storage_root", "");
                        File outputImage = new File(fileDeletePath);

                        if (outputImage.exists()) {
                            outputImage.delete();
                        }
                    }
                }

                // The cursor is closed here on both paths, when it is not null.
                if (cursor != null)
                    cursor.close();

            }

            if (currentPhoto != null) {
                // Rejects a path that doesn't exist or a file of 1,048,576,000 bytes or more;
                // otherwise the picked file is queued at once.
                if (!currentPhoto.exists() || currentPhoto.length() >= VOICE_FILE_MAX_LENGTH) {
                    toast(getString(R.string.str_error_file_too_large));
                } else {
                    mFileCount = 0;
                    mFileCount = parsePathToPrepareTransfer(currentPhoto.getAbsolutePath());
                    // Marks the queue as a picked file, so the dialog's transfer button and the
                    // handler don't replace it with the recorder's file.
                    mIsSelectRecordFile = true;
                    showRecordingCompleteDialog();
                }
            }
        }

        // Handles a picked image; there is no result-code check, so any result with data goes on.
        if (requestCode == ACTIVITY_REQUEST_CODE_GET_IMG && data != null && data.getData() != null) {
            Uri uri = data.getData();
            mLoadPicturePath=getImagePath(uri);
            boolean isBleConnected = (Global.mService != null) ? Global.mService.isBLEConnected() : false;

            // Same network gate as the transfer button in showRecordingCompleteDialog, but with
            // mIsVoice set false.
            if (isSameSSID() && SocketServerService.getDestinationAddress() != null && isBleConnected) {
                if (isSameSSID()) {
                    if (!mIsSelectRecordFile) {
                        mFileCount = 0;
                        mFileCount = parsePathToPrepareTransfer(mLoadPicturePath);
                    }
                    mIsVoice=false;
                    mVoiceFileHandler
                            .sendEmptyMessage(Define.FileHandleMSG.MSG_SEND_REQUEST_TO_SEND);

                }else {
                    checkOpenWifiFunction(true);
                }
            } else {
                if (!isBleConnected){
                    mIsSelectRecordFile = false;

                    if (mActivity.mScanBleDialog.isShowing()){
                        mActivity.mScanBleDialog.dismiss();
                    }
                    mActivity.mScanBleDialog.show();

                    resetResendReference();
                }else {
                    checkOpenWifiFunction(true);
                }
            }
        }
    }

    private String getImagePath (Uri uri){
        String[] projection = {MediaStore.Images.Media.DATA};
        String path = null;

        // Content URIs are looked up in the media store; other URIs, such as file URIs, use their
        // path directly.
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = mActivity.managedQuery(uri, projection, null, null, null);
            if (cursor != null) {
                // 如果是quest cursor不是null
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // The cursor starts before the first row, so it must move to the first row before
                // getString can read the path.
                cursor.moveToFirst();   // 這行不能省
                path = cursor.getString(column_index);
            }
        } else {
            path = uri.getPath();
        }
        return path;
    }

    @SuppressLint("StaticFieldLeak")
    private class GPSLocationGetFileNameAsyncTask extends AsyncTask<Void, Integer, String> {
        String fileName = "";
        @Override
        protected void onPreExecute() {
            if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
                mLoadingDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... param) {

            // Gets the file path off the main thread; the loading dialog shown in onPreExecute
            // stays up until the handler starts recording.
            fileName = AudioFileFunc
                    .getWavFilePath(mActivity);

            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            // doInBackground always returns "ok", so the handler always gets the path.
            if(result.equals("ok")) {
                 Message mS = new Message();
                mS.obj = fileName;
                mS.what = R.id.get_gps_location;
                mVoiceFileHandler.sendMessage(mS); // send message
            }
        }
    }

    /**
     * One request-and-send cycle: opens a socket to the computer, sends a request for all queued
     * files, then streams each file in segments and reduces the outcome to one of the result
     * strings below for onPostExecute.
     */
    private class RequestToSendAsyncTask extends AsyncTask<Void, Integer, String> {
        private final String OK = "ok";
        private final String REFUSE = "refuse";
        private final String ERROR_AND_BUSY = "errorAndBusy";
        private final String TIMEOUT = "timeout";
        private final String TRANSFER_FAILED = "transfer_failed";
        private final String CHECK_MODE = "checkMode";
        private final String CONVERTING = "converting";
        private final String EDITING = "editing";
        private final String TRANSFER_ABORT = "transfer_abort";
        private final String EHOSTUNREACH = "EhostUnreach";
        private final String FILE_TYPE_ERROR = "fileTypeError";
        /**
         * A single Message is reused for every file's progress update in the loop.
         */
        private Message mMsg;
        /**
         * Segment index reported by a failed file transfer; the finally block saves it as the next
         * resend's start segment.
         */
        private int failedSegment = 0;
        /**
         * Set when a file fails, which ends the file loop and lets the finally block save resend
         * state.
         */
        private boolean receiveError = false;

        @Override
        protected void onPreExecute() {
            mMsg = new Message();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            String returnString = "";
            String uuid = "";
            byte[] guid = null;

            // A resend reuses the stored GUID so the computer can match it to the earlier attempt;
            // a new send makes and stores a fresh one.
            boolean isNeedResend = mPreferenceInfoManager.getIsNeedResendVoiceFile();

            if (isNeedResend){
                uuid = mPreferenceInfoManager.getVoiceFileGuid();
                guid = uuid.getBytes();
            }else {
                uuid = CommonUtility.getUUID();
                guid = uuid.getBytes();
                mPreferenceInfoManager.setVoiceFileGuid(uuid);
            }

            // Total bytes of the queue, sent in the request packet.
            long totalSize = 0;
            for (File file: mListFilesToBeSend){
                totalSize += file.length();
            }
            log("VoiceFileFragment RequestToSendAsyncTask totalSize: " + totalSize + " isNeedResend: " + isNeedResend);

            // A fresh transfer always gets a new dialog registered with SocketUtility; a retry
            // reuses the old one, or creates one when it was dismissed, and updates its file
            // count.
            if (mRetryCounter == 0){
                mFileTransferDlg = FileTransferDlg.newInstance(
                        mFileCount, FileTransferDlg.TYPE_CURRENT_FILE);

                if (isNeedResend){
                    mFileTransferDlg.setIsNeedResend(true);
                }

                SocketUtility.setFileTransferDlg(mFileTransferDlg);
            }else {
                if (mFileTransferDlg == null){
                    mFileTransferDlg = FileTransferDlg.newInstance(
                            mFileCount, FileTransferDlg.TYPE_CURRENT_FILE);
                }

                if (isNeedResend){
                    mFileTransferDlg.setIsNeedResend(true);
                }

                if (mFileTransferDlg != null) {
                    mFileTransferDlg.setInfo(mFileCount, FileTransferDlg.TYPE_CURRENT_FILE);
                }
            }

            // File numbering restarts for each request, including retries.
            mCurrFileCount = 0;
            // Request packet: GUID, file count, total size and the byte 2.
            byte[] byteToPc = PacketManager.createRequestToSend(guid,
                    mFileCount ,totalSize,(byte) 2);
            Socket mSocket = new Socket();
            try {
                // The dialog is shown only on the first attempt; retries update the one already
                // open.
                if (mRetryCounter == 0){
                    showFileTransferDlg(mSocket);
                }

                log("VoiceFileFragment RequestToSendAsyncTask 60 seconds SocketServerService.getDestinationAddress(): " + SocketServerService.getDestinationAddress());
                // A null destination makes connect throw IllegalArgumentException, which the
                // general catch turns into TRANSFER_FAILED.
                mSocket.connect(SocketServerService.getDestinationAddress(), 60 * SECOND);
                mSocket.setSoTimeout(60 * SECOND);

                DataOutputStream outToPC = new DataOutputStream(
                        mSocket.getOutputStream());

                outToPC.write(byteToPc);
                outToPC.flush();

                // Stops the service's periodic connection check during the transfer; sendTaskEnd
                // resumes it.
                SocketServerService.pauseConnectionCheck();

                SocketUtility.ProtocolHeader pHeader = SocketUtility.readNextHeader(mSocket);

                log("VoiceFileFragment RequestToSendAsyncTask header.mCategory: " + pHeader.mCategory);

                // Only a status notification is read as a reply; any other category counts as OK
                // without sending files.
                if (pHeader.mCategory == Define.Protocol.Category.StatusNotification) {  // respond

                    byte[] toByte = SocketUtility.readData(mSocket, pHeader.mDataSize);
                    byte subject = toByte[0];
                    // Error code from two little-endian bytes; e.g. bytes 0x02 and 0x01 give 258.
                    int errCode = (toByte[1] & 0xFF) + ((toByte[2] & 0xFF) << 8);

                    log("VoiceFileFragment RequestToSendAsyncTask subject: " + subject);
                    if (subject == Define.StatusNotification.Subject.Accept) {  // accept
                        returnString = OK;

                        // Sends the head of the queue until it is empty or a file fails; a SUCCESS
                        // removes the head, so the loop moves to the next file.
                        while (mListFilesToBeSend.size() != 0 && receiveError == false) {
                            File aFileToBeSent = mListFilesToBeSend.get(0);
                            String aFileName = aFileToBeSent.getAbsolutePath();

                            // Strips the folder prefix, so the computer gets the name relative to
                            // the picked folder.
                            if (mFileHomePath.length() > 0 && aFileName.startsWith(mFileHomePath)) {
                                aFileName = aFileName.substring(mFileHomePath.length());
                            }

                            mCurrFileCount++;

                            // UI update for file sending process UI
                            mMsg.what = R.id.update_voice_file_process_percent;
                            // Posts the file number, size and name so the dialog resets its
                            // progress for this file on the main thread.
                            mMsg.arg1 = mCurrFileCount;
                            mMsg.arg2 = (int) aFileToBeSent.length();
                            mMsg.obj = aFileToBeSent.getName();
                            mVoiceFileHandler.sendMessage(mMsg);

                            String mSelectedLanguageCode;
                            mSelectedLanguageCode = mLangCodeList.get(mSpinnerIndex);

                            // Any code not listed below gets the default value 36.
                            int language_value = 36; // default 是英文
                            switch (mSelectedLanguageCode) {
                                case "en-US": //百度（粵語、英文（美國））
                                    language_value = 36;
                                    break;
                                case "yue-Hant-HK": //百度（廣東話）
                                    language_value = 22;
                                    break;
                                case "cmn-Hant-TW": //百度（台灣正體）
                                    language_value = 23;
                                    break;
                                case "cmn-Hans-CN": //百度（普通話、中文簡體、中國）
                                    language_value = 20;
                                    break;
                            }

                            log("VoiceFileFragment RequestToSendAsyncTask subject == Define.StatusNotification.Subject.Accept langCode: " + mSelectedLanguageCode);
                            log("VoiceFileFragment RequestToSendAsyncTask subject == Define.StatusNotification.Subject.Accept value: " + String.valueOf(language_value));

                            // send for N bytes for one time
                            int segmentSize = 0;
                            // The file is sent in segmentSize pieces of perSegment bytes each,
                            // except that the last piece is finalSegment bytes when finalSegment
                            // is not zero.
                            int perSegment = 0;
                            int finalSegment = 0;
                            // Under 4 MiB: one segment holding the whole file.
                            if (aFileToBeSent.length() < VOICE_FILE_SEGMENT_LENGTH) {
                                segmentSize = 1;
                                perSegment = (int) aFileToBeSent.length();
                            } else {
                                // Number of whole 4 MiB blocks, e.g. 10,485,760 bytes gives 2; 2
                                // divides the length evenly, so two 5,242,880-byte segments are
                                // sent.
                                segmentSize = (int) (aFileToBeSent.length() / VOICE_FILE_SEGMENT_LENGTH);

                                // Between 4 and 8 MiB: one 4 MiB segment plus the rest, e.g.
                                // 6,291,456 bytes gives 4,194,304 + 2,097,152.
                                if (segmentSize == 1) {
                                    segmentSize += 1;
                                    perSegment = VOICE_FILE_SEGMENT_LENGTH;
                                    finalSegment = (int) aFileToBeSent.length() -
                                            VOICE_FILE_SEGMENT_LENGTH;
                                } else if (aFileToBeSent.length() % segmentSize == 0) {
                                    perSegment = (int) (aFileToBeSent.length() / segmentSize);
                                } else {
                                    // Uneven split: one more segment carries the remainder, e.g.
                                    // 9,437,185 bytes gives segmentSize 3, perSegment 4,718,592
                                    // and a final segment of 1 byte.
                                    segmentSize += 1;
                                    perSegment = (int) (aFileToBeSent.length() /
                                            (segmentSize - 1));
                                    finalSegment = (int) aFileToBeSent.length() -
                                            perSegment * (segmentSize - 1);
                                }
                            }

                            SocketUtility.FileTransferSegmentResult fileTransferResult;
                            log("VoiceFileFragment RequestToSendAsyncTask subject == Define.StatusNotification.Subject.Accept segmentSize: " + segmentSize);
                            log("VoiceFileFragment RequestToSendAsyncTask isNeedResend: " + isNeedResend);
                            // A resend starts from the stored failed segment, and the progress bar
                            // starts from those segments' bytes; e.g. start segment 2 with
                            // 4,718,592-byte segments starts at 9,437,184.
                            if (isNeedResend){
                                int failStart = mPreferenceInfoManager.getResendVoiceFileStartSegment();
                                log("VoiceFileFragment RequestToSendAsyncTask failStartSegment: " +
                                        String.valueOf(failStart) + " perSegment: " + String.valueOf(perSegment) +
                                        " finalSegment: " + String.valueOf(finalSegment));

                                mFileTransferDlg.setResendLastProgressCount(mPreferenceInfoManager.getResendFileLastPercent());
                                mFileTransferDlg.setResendProgressCount(failStart * perSegment);

                                fileTransferResult = SocketUtility.transferOneFileWithSegment(
                                        mActivity, mSocket, guid, aFileToBeSent, aFileName,
                                        segmentSize, failStart, perSegment, finalSegment,
                                        language_value, mVoiceFileHandler);
                            }else {
                                log("VoiceFileFragment RequestToSendAsyncTask perSegment: " + String.valueOf(perSegment) +
                                        " finalSegment: " + String.valueOf(finalSegment));
                                fileTransferResult = SocketUtility.transferOneFileWithSegment(
                                        mActivity, mSocket, guid, aFileToBeSent, aFileName,
                                        segmentSize, 0, perSegment, finalSegment,
                                        language_value, mVoiceFileHandler);
                            }

                            log("VoiceFileFragment RequestToSendAsyncTask fileTransferResult.mFileTransferResult: " + fileTransferResult.mFileTransferResult);
                            // Success removes the file and drops the resend state, so an
                            // interruption of the next file starts its own resend record.
                            if (fileTransferResult.mFileTransferResult == FileTransferResult.SUCCESS){
                                mListFilesToBeSend.remove(0);

                                resetResendReference();
                            }else if (fileTransferResult.mFileTransferResult == FileTransferResult.FILE_TYPE_ERROR){
                                // A rejected file type ends the loop and counts as a cancel, so no
                                // resend state is saved and no retry is made.
                                receiveError = true;
                                returnString = FILE_TYPE_ERROR;

                                mIsTransferCancel = true;
                                resetResendReference();
                            }else if (fileTransferResult.mFileTransferResult == FileTransferResult.ERROR){
                                // Errors and timeouts both keep the file queued and record the
                                // failed segment for the resend.
                                receiveError = true;
                                failedSegment = fileTransferResult.mFailedSegment;
                                returnString = TRANSFER_FAILED;
                            }else if (fileTransferResult.mFileTransferResult == FileTransferResult.TIME_OUT){
                                receiveError = true;
                                failedSegment = fileTransferResult.mFailedSegment;
                                returnString = TRANSFER_FAILED;
                            }
                        }
                    } else if (subject == Define.StatusNotification.Subject.Refuse) {  // refuse
                        returnString = REFUSE;
                    } else if (subject == Define.StatusNotification.Subject.Error && errCode == Define.StatusNotification.Error.Busy) {  // error: busy
                        returnString = ERROR_AND_BUSY;
                    } else if (subject == Define.StatusNotification.Subject.Error && errCode == Define.StatusNotification.Error.Busy_CheckMode) {  // error: check mode
                        returnString = CHECK_MODE;
                    } else if (subject == Define.StatusNotification.Subject.Error && errCode == Define.StatusNotification.Error.Busy_Converting) {  // error: converting
                        returnString = CONVERTING;
                    } else if (subject == Define.StatusNotification.Subject.Error && errCode == Define.StatusNotification.Error.Busy_Editing) {  // error: editing
                        returnString = EDITING;
                    } else if (subject == Define.StatusNotification.Subject.Error) {  // other error
                        returnString = TRANSFER_FAILED;
                    }else if (subject == Define.StatusNotification.Subject.Abort) {  // abort
                        returnString = TRANSFER_ABORT;
                    } else {
                        // A subject not listed above counts as OK.
                        returnString = OK;
                    }
                } else {
                    returnString = OK;
                }
            } catch (SocketException ex) {
                // A SocketException, such as a reset or a socket closed by the cancel button,
                // counts as a failed transfer, which can be retried.
                log("VoiceFileFragment RequestToSendAsyncTask SocketException 60 seconds timeout exception: " + ex.toString());
                returnString = TRANSFER_FAILED;
            } catch (SocketTimeoutException ex) {
                ex.printStackTrace();
                // SocketTimeoutException extends InterruptedIOException rather than
                // SocketException, so connect and read timeouts both reach this branch.
                log("VoiceFileFragment RequestToSendAsyncTask SocketException 60 seconds response timeout");
                returnString = TIMEOUT;
            } catch (Exception e) {
                e.printStackTrace();
                log("VoiceFileFragment RequestToSendAsyncTask SocketException 60 seconds connect error");
                returnString = TRANSFER_FAILED;
            } finally {
                // Progress and failed segment are saved only for a failure the user didn't cancel,
                // so the next resend picks up there.
                if (receiveError && !mIsTransferCancel) {
                    mPreferenceInfoManager.setResendFileLastPercent(mFileTransferDlg.getProgressBarFileLength());
                    mPreferenceInfoManager.setResendVoiceFileStartSegment(failedSegment);
                }

                // Clears the per-run fields, since a retry runs a new task instance anyway.
                receiveError = false;
                failedSegment = 0;

                try {
                    // The socket is closed on every path, unless the cancel button already closed
                    // it.
                    if (!mSocket.isClosed()) {
                        mSocket.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return returnString;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(String result) {

            // Returns when the fragment has no activity.
            if (mActivity == null)
                return;

            log("VoiceFileFragment RequestToSendAsyncTask onPostExecute result: " + result);

            if (!result.equals(OK)) {
                int message = -1;
                String strMessage = "";
                boolean isRetry = true;

                // Maps the result string to a message index; FILE_TYPE_ERROR also turns off
                // retrying here.
                switch (result) {
                    case REFUSE:
                        message = 0;
                        break;
                    case ERROR_AND_BUSY:
                        message = 1;
                        break;
                    case TIMEOUT:
                        message = 2;
                        break;
                    case TRANSFER_FAILED:
                        message = 3;
                        break;
                    case CHECK_MODE:
                        message = 4;
                        break;
                    case CONVERTING:
                        message = 5;
                        break;
                    case EDITING:
                        message = 6;
                        break;
                    case TRANSFER_ABORT:
                        message = 7;
                        break;
                    case EHOSTUNREACH:
                        message = 8;
                        break;
                    case FILE_TYPE_ERROR:
                        message = 9;
                        isRetry = false;
                        break;
                }

                // Picks the text shown to the user and whether an automatic retry is allowed;
                // busy, mode, converting, editing, abort and file-type errors never retry, while
                // timeouts and transfer failures can.
                switch (message) {
                    case 0:  // refuse
                        strMessage = "";
                        isRetry = false;

                        toast(mActivity.getResources().getString(
                                R.string.str_error_busy));
                        mIsSelectRecordFile = false;
                        break;
                    case 1:  // error and busy
                        strMessage = mActivity.getResources().getString(
                                R.string.str_error_busy);
                        isRetry = false;
                        break;
                    case 2:  // timeout
                        strMessage = mActivity.getResources().getString(
                                R.string.str_respond_timeout);
                        break;
                    case 3:  // transfer failed
                        strMessage = mActivity.getResources().getString(
                                R.string.str_transfer_failed);
                        break;
                    case 4:  // check mode
                        strMessage = mActivity.getResources().getString(
                                R.string.str_transfer_pc_mode_error);
                        isRetry = false;
                        break;
                    case 5:  // converting
                        strMessage = mActivity.getResources().getString(
                                R.string.str_transfer_pc_converting_error);
                        isRetry = false;
                        break;
                    case 6:  // editing
                        strMessage = mActivity.getResources().getString(
                                R.string.str_transfer_pc_edting_error);
                        isRetry = false;
                        break;
                    case 7:  // transfer abort
                        strMessage = mActivity.getResources().getString(
                                R.string.str_transfer_failed);
                        isRetry = false;
                        break;
                    case 8:  // host unreachable
                        strMessage = mActivity.getResources().getString(
                                R.string.str_transfer_router_cant_find_pc_error);
                        break;
                    case 9:  // file type error
                        strMessage = mActivity.getResources().getString(
                                R.string.str_error_file_type_error);
                        isRetry = false;
                        break;
                    default:
                        strMessage = "";
                        isRetry = false;
                        break;
                }

                // A refusal, already toasted above, and a user or computer cancel end the transfer
                // without a dialog or a retry.
                if (!result.equals(REFUSE) && !mIsTransferCancel) {

                    log("VoiceFileFragment RequestToSendAsyncTask onPostExecute retry mIsTransferCancel: " + mIsTransferCancel);

                    // After RETRY_TIMES_LIMIT automatic retries the transfer ends and the user can
                    // retry by hand.
                    if (mRetryCounter >= RETRY_TIMES_LIMIT){

                        sendTaskEnd();
                        showSaveFileCheckOrResendDialog(strMessage);
                    }else {
                        // Errors that won't clear by retrying end at once with the cancel-or-retry
                        // dialog.
                        if (!isRetry){

                            sendTaskEnd();
                            showSaveFileCheckOrResendDialog(strMessage);
                        }else {
                            // Keeps the reason for resendRunnable, which shows it if Wi-Fi is gone
                            // when the retry runs; the retry waits 9 seconds.
                            mStrReason = strMessage;
                            mVoiceFileHandler.postDelayed(resendRunnable, (SECOND * 9));
                        }
                    }
                }
                else {
                    log("VoiceFileFragment RequestToSendAsyncTask onPostExecute mIsTransferCancel: " + mIsTransferCancel);
                    // Ends without a retry; for a cancel, dismissFileTransferDlg closes the
                    // dialog.
                    sendTaskEnd();
                }

                // Clears the cancel flag so it doesn't carry into the next transfer.
                mIsTransferCancel = false;
            }
            else {
                log("VoiceFileFragment RequestToSendAsyncTask onPostExecute success");
                // Set before sendTaskEnd, so dismissFileTransferDlg leaves the dialog open to show
                // the success.
                mIsSuccess = true;
                mFileTransferDlg.setCancelTansSucess();
                sendTaskEnd();
            }
        }
    }

    /**
     * Common end of a transfer: the resend flag is cleared, the service's connection checks
     * restart, the retry count resets and the dialog is closed unless it shows a success.
     */
    private void sendTaskEnd(){
        mPreferenceInfoManager.setIsNeedResendVoiceFile(false);
        SocketServerService.resumeConnectionCheck();
        SocketServerService.refreshConnectionCheck();
        mRetryCounter = 0;
        dismissFileTransferDlg();
    }

    /**
     * Runs 9 seconds after a retryable failure: without Wi-Fi it ends the transfer and asks the
     * user, otherwise it counts a retry and posts a new request a second later.
     */
    private Runnable resendRunnable = new Runnable() {
        @Override
        public void run() {

            boolean isWifiConnected = (CommonUtility.isWifiConnected(mActivity) || CommonUtility.isApEnabled(mActivity));
            if (!isWifiConnected){
                log("VoiceFileFragment resendRunnable !isWifiConnected mRetryCounter: " + mRetryCounter);
                SocketServerService.resumeConnectionCheck();
                SocketServerService.refreshConnectionCheck();
                showSaveFileCheckOrResendDialog(mStrReason);
                mRetryCounter = 0;
                dismissFileTransferDlg();
            }else {
                log("VoiceFileFragment resendRunnable isWifiConnected mRetryCounter: " + mRetryCounter);
                // Setting the resend flag makes the next task reuse the GUID and resume from the
                // saved segment instead of starting over.
                mPreferenceInfoManager.setIsNeedResendVoiceFile(true);
                mRetryCounter++;
                mVoiceFileHandler.sendEmptyMessageDelayed(Define.FileHandleMSG.MSG_SEND_REQUEST_TO_SEND, SECOND);
            }
        }
    };

    /**
     * Closes the transfer dialog when run, through dismissFileTransferDlg, which leaves a success
     * dialog open.
     */
    private Runnable dismissTransferRunnable = new Runnable() {
        @Override
        public void run() {
            log("running dismissTransferRunnable mRetryCounter: " + mRetryCounter);

            dismissFileTransferDlg();
        }
    };

    private void initSocketConnectionListener(){
        SocketServerService.setSocketServerListener(new SocketServerListener() {
            @Override
            public void onRequestToSendReceive(Socket aSocket,
                                               byte[] aCategory, int aFileCount, long aFileLength, byte aPackage) {

            }

            @Override
            public void onStatusNotificationReceive(Socket aSocket,
                                                    byte[] aCategory, byte aSubject, int aAdditionInformation) {

                log("VoiceFileFragment initSocketConnectionListener() onStatusNotificationReceive() aSubject: " + aSubject);
                // An abort from the computer marks the transfer as cancelled and drops resend
                // state, so the failing task won't retry.
                if (aSubject == Define.StatusNotification.Subject.Abort) {  // abort
                    mIsTransferCancel = true;
                    resetResendReference();
                }
            }

            @Override
            public void onErrorReceive(byte[] aCategory, int aError) {

                log("VoiceFileFragment initSocketConnectionListener() onErrorReceive()");

                log("VoiceFileFragment onErrorReceive()");
                // Closes the dialog only once automatic retries are used up; earlier errors leave
                // it open for the retry.
                if (mFileTransferDlg != null && mRetryCounter >= RETRY_TIMES_LIMIT) {
                    mFileTransferDlg.closeDlg();
                }

                SocketServerService.toastTransferError(mActivity, aError);
            }

            @Override
            public void onInitProcessFinish() {

                log("VoiceFileFragment initSocketConnectionListener() onInitProcessFinish()");

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When a resend is pending, a finished reconnect cancels the timeout
                        // timer, rebuilds the queue and sends the request at once.
                        if (mPreferenceInfoManager.getIsNeedResendVoiceFile()){
                            if (mTimer != null){
                                mTimer.cancel();
                            }

                            mLoadingDialog.dismiss();

                            mFileCount = 0;
                            // A picked file is requeued from the queue head's path, and a
                            // recording from the recorder's path.
                            if (mIsSelectRecordFile){
                                if (mListFilesToBeSend!=null && !mListFilesToBeSend.isEmpty()) {
                                    mFileCount = parsePathToPrepareTransfer(mListFilesToBeSend.get(0).getAbsolutePath());
                                }
                            }else{
                                mFileCount =parsePathToPrepareTransfer(mAudioRecordFunc.getVoiceFilePath());
                            }

                            // The connection checks paused by resendInitialWifiConnect restart,
                            // and the connect dialog closes before sending.
                            SocketServerService.resumeConnectionCheck();
                            SocketServerService.refreshConnectionCheck();
                            SocketServerService.dismissConnectToPCWifiDialog();
                            mVoiceFileHandler.sendEmptyMessage(Define.FileHandleMSG.MSG_SEND_REQUEST_TO_SEND);
                        }

                        setActionbar();
                    }
                });
            }

            @Override
            public void onConnectCheckFailed() {

                log("VoiceFileFragment initSocketConnectionListener() onConnectCheckFailed()");

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toast(mActivity.getResources().getString(R.string.str_lost_connection_with_pc));
                        setActionbar();
                    }
                });
            }
        });
    }

    private void initWifiDetectListener(){
        WiFiBroadcastReceiver.setWifiDetectListener(new WifiDetectListener() {
            @Override
            public void onWifiDisconnect() {
                log("VoiceFileFragment initWifiDetectListener() onWifiDisconnect()");
                // Losing Wi-Fi forgets the computer address, and the toolbar icon switches to its
                // not-connected drawable.
                SocketServerService.setDestinationAddress(null);
                setActionbar();
            }

            @Override
            public void onWifiConnect(String aSSID) {
                log("VoiceFileFragment initWifiDetectListener() onWifiConnect()");
            }
        });
    }

    private void log(String aMessage){
        // Every debug line here goes to logcat under one tag.
        Log.d(TAG, aMessage);
    }
}
