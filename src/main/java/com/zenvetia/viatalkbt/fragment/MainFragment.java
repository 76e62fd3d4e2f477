/*
 * Runs the main speech-to-text screen. It starts the shared recognizer in Global, shows the
 * recognized text in an edit box, and queues that text as packets for the BLE link. Recognizer
 * callbacks arrive at mListener, which calls updateRecordUI to switch the mic icon, the hint text
 * and five level indicators. In instant mode each result is sent at once; in sentence mode results
 * are appended until Send is pressed. Every outgoing message is built by PacketManager, cut into
 * BLE_BUFFER_SIZE pieces by CommonUtility.splitData and appended to Global.mCCList while holding
 * that list's lock. Views bound in onCreateView are used later by onResume, updateContent and the
 * callbacks.
 */
package com.zenvetia.viatalkbt.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.baiduspeechaar.VoiceRecognizeListener;
import com.zenvetia.baiduspeechaar.VoiceRecognizeManager;
import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.main.MainActivity;
import com.zenvetia.viatalkbt.manager.PacketManager;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.utility.AnimationUtility;
import com.zenvetia.viatalkbt.utility.CommonUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment hosted only by a MainActivity, since onAttach casts to it. The shared recognizer
 * Global.mVoiceRecognizeManager must exist before onCreateView, because updateRecordUI and the
 * language lookup read it without a null check.
 */
public class MainFragment extends BaseFragment {
    /**
     * Tag used only by log(), which writes nothing when Global.ismIsCNVersion is true.
     */
    private static final String TAG = "MainFragment_dana";
    public static final boolean DEBUG = false;

    private TextView mHintText;
    /**
     * Root container whose visible display frame is measured to detect the soft keyboard. onResume
     * looks it up again from getView().
     */
    private View     mActivityRootView;
    /**
     * Holds the recognized or typed text. setOutText and clearOutputText change it only while the
     * fragment is added.
     */
    private EditText mOutText;
    private Spinner  mVoiceLangsSpinner;
    private Button   mSendButton;
    private Button   mClearButton;
    private Button   mUndoButton;
    /**
     * Enabled only while mStrLastSend is non-empty; storeStrToBeResend keeps the two in step.
     */
    private Button mResendButton;


    private ImageButton mVoiceStartBtn;
    private ImageButton mVoiceEnableBtn;

    private ImageView mVoiceLevel1;
    private ImageView mVoiceLevel2;
    private ImageView mVoiceLevel3;
    private ImageView mVoiceLevel4;
    private ImageView mVoiceLevel5;

    /**
     * Last text sent by Send or by an instant-mode result, replayed by Resend. onResume resets it
     * to "", so Resend only replays text sent since the latest resume.
     */
    private String mStrLastSend;

    /**
     * These codes share one int parameter of updateRecordUI with the volume levels from
     * onRmsChanged. A value from 100 to 102 therefore goes through the status switch and can also
     * fall into a level band.
     */
    private final int RECORD_STATUS_READY     = 100;
    private final int RECORD_STATUS_END       = 101;
    private final int RECORD_STATUS_RECOGNIZE = 102;

    /**
     * Starts at -1 so the first setMode call with any real mode gets past the equality check and
     * applies the button layout.
     */
    private int     mCurrentMode  = -1;
    private int     mSpinnerIndex = 0;
    /**
     * Set in onPause and cleared in onResume. While true, notifyLanguage queues nothing.
     */
    private boolean mIsAppPause   = false;
    /**
     * Set by the first press of the start button and reset only in onCreate. setMode reads it to
     * decide whether the undo button should appear.
     */
    private boolean mIsStart      = false;
    /**
     * Keeps updateContent from refilling the spinner before onCreateView has created the adapter
     * and the spinner.
     */
    private boolean mIsViewCreated = false;

    private ArrayAdapter<String> mLangAdapter;

    /**
     * Backing list of mLangAdapter. It is always cleared and refilled in place, so the adapter
     * keeps the same list and notifyDataSetChanged is enough to refresh it.
     */
    private ArrayList<String> mSpinnerItem = new ArrayList<>();

    /**
     * Typed reference to the host, used for dialogs, system services, the display and the
     * activity's hide-keyboard runnable.
     */
    private MainActivity mActivity;

    //For soft keyboard shown/hidden
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new MyGlobalListenerClass();

    public MainFragment() {
    }

    /**
     * Creates a new MainFragment instance.
     */
    public static MainFragment newInstance() {
        return new MainFragment();
    }

    //region Fragment Lifecycle
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        log("MainFragment onAttach()");
        // Throws ClassCastException if the host activity is not a MainActivity.
        this.mActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The instance is kept across configuration changes. Its fields, such as mIsStart and
        // mStrLastSend, survive, and onCreate runs only once, while onCreateView runs again for
        // each new view.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
        log("MainFragment onCreate()");

        Log.d("20180207danaLog", "check: " + CommonUtility.getSDCardAvailSize());

        // Resets the start and view flags for a fresh instance. mIsViewCreated becomes true only
        // at the end of onCreateView.
        mIsStart = false;
        mIsViewCreated = false;

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        log("MainFragment onCreateView()");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_main, container, false);

        mHintText = (TextView) view.findViewById(R.id.tv_hint);
        mActivityRootView = view.findViewById(R.id.activityRoot);
        mVoiceLangsSpinner = (Spinner) view.findViewById(R.id.voice_langs_spinner);
        mVoiceStartBtn = (ImageButton) view.findViewById(R.id.voice_start_btn);
        mVoiceEnableBtn = (ImageButton) view.findViewById(R.id.voice_enable_btn);
        mVoiceLevel1 = (ImageView) view.findViewById(R.id.voice_mic_level_1a);
        mVoiceLevel2 = (ImageView) view.findViewById(R.id.voice_mic_level_2a);
        mVoiceLevel3 = (ImageView) view.findViewById(R.id.voice_mic_level_3a);
        mVoiceLevel4 = (ImageView) view.findViewById(R.id.voice_mic_level_4a);
        mVoiceLevel5 = (ImageView) view.findViewById(R.id.voice_mic_level_5a);

        mOutText = (EditText) view.findViewById(R.id.edit_out);
        mSendButton = (Button) view.findViewById(R.id.send_btn);
        mClearButton = (Button) view.findViewById(R.id.clear_btn);
        mUndoButton = (Button) view.findViewById(R.id.undo_btn);
        mResendButton = (Button)view.findViewById(R.id.resend_btn);

        // Debug button that queues a fixed text through sendHardCode.
        Button tstBtn = (Button)view.findViewById(R.id.test_btn);
        tstBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("MainFragment tstBtn onClick");
                sendHardCode();
            }
        });

        Point point = new Point();
        mActivity.getWindowManager().getDefaultDisplay().getSize(point);

        // Routes recognizer callbacks to this fragment. onResume registers the listener again in
        // case another listener was set while the fragment was away.
        if (Global.mVoiceRecognizeManager != null) {
            Global.mVoiceRecognizeManager.setListener(mListener);
        }

        // Start button: begins recording and reveals the stop button and level indicators
        mVoiceStartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("MainFragment mVoiceStartBtn onClick");
                // Marks that recording has been requested at least once, so later switches to
                // instant mode also show the undo button.
                mIsStart = true;
                // The engine is applied before the isListening check, so a change of
                // Global.mWhichSpeechEngine takes effect on the next start. If the recognizer is
                // already listening, nothing starts and only the undo-button step below runs.
                Global.mVoiceRecognizeManager.setSpeechEngine(Global.mWhichSpeechEngine);
                if (!Global.mVoiceRecognizeManager.isListening()) {
                    log("MainFragment mVoiceEnableBtn onClick if (!Global.mVoiceRecognizeManager.isListening())");
                    switch (Global.mWhichSpeechEngine) {
                        // Engine 0 starts without checking connectivity or offline packages.
                        case 0:
                            // mIsStopRecord must be cleared before recording starts.
                            // updateRecordUI checks it first and would otherwise keep showing the
                            // stopped state whatever status arrives.
                            Global.mVoiceRecognizeManager.mIsStopRecord = false;
                            Global.mVoiceRecognizeManager.startRecord();
                            // Hides the start button and shows the stop button and level
                            // indicators. The enable button then acts as the start/stop control.
                            v.setVisibility(View.INVISIBLE);
                            mVoiceEnableBtn.setVisibility(View.VISIBLE);
                            mVoiceLevel1.setVisibility(View.VISIBLE);
                            mVoiceLevel2.setVisibility(View.VISIBLE);
                            mVoiceLevel3.setVisibility(View.VISIBLE);
                            mVoiceLevel4.setVisibility(View.VISIBLE);
                            mVoiceLevel5.setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            PreferenceInfoManager preferenceInfoManager = PreferenceInfoManager.getInstance(mActivity);
                            // If both offline package files exist and the device is online, the
                            // first-use flag for the offline package is cleared in preferences.
                            if (checkOfflinePackage()) {
                                if (CommonUtility.checkInternetConnection(mActivity)) {
                                    preferenceInfoManager.setIsFirstUseBaiduOfflinePackage(false);
                                }
                            }
                            // Online, engine 1 starts for any selected language.
                            if (CommonUtility.checkInternetConnection(mActivity)) {
                                Global.mVoiceRecognizeManager.mIsStopRecord = false;
                                Global.mVoiceRecognizeManager.startRecord();
                                v.setVisibility(View.INVISIBLE);
                                mVoiceEnableBtn.setVisibility(View.VISIBLE);
                                mVoiceLevel1.setVisibility(View.VISIBLE);
                                mVoiceLevel2.setVisibility(View.VISIBLE);
                                mVoiceLevel3.setVisibility(View.VISIBLE);
                                mVoiceLevel4.setVisibility(View.VISIBLE);
                                mVoiceLevel5.setVisibility(View.VISIBLE);
                            } else {
                                // Offline: only the language at position 1 is supported
                                if (mVoiceLangsSpinner.getSelectedItemPosition() != 1) {
                                    new AlertDialog.Builder(mActivity)
                                            .setTitle(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC ? R.string.app_name : CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN ? R.string.app_name_signking : -1)
                                            .setIcon(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC ? R.mipmap.app_icon : CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN ? R.mipmap.fonesign : -1)
                                            .setMessage(getString(R.string.Com_baidu_offline_package_only_support_chinese))
                                            .setPositiveButton(getString(R.string.Com_switch), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    mVoiceLangsSpinner.setSelection(1);
                                                }
                                            })
                                            .setCancelable(false)
                                            .setNegativeButton(getString(R.string.str_no), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            }).show();
                                } else {
                                    // Position 1 is already selected, so the offline language is
                                    // in use and recording starts.
                                    Global.mVoiceRecognizeManager.mIsStopRecord = false;
                                    Global.mVoiceRecognizeManager.startRecord();
                                    v.setVisibility(View.INVISIBLE);
                                    mVoiceEnableBtn.setVisibility(View.VISIBLE);
                                    mVoiceLevel1.setVisibility(View.VISIBLE);
                                    mVoiceLevel2.setVisibility(View.VISIBLE);
                                    mVoiceLevel3.setVisibility(View.VISIBLE);
                                    mVoiceLevel4.setVisibility(View.VISIBLE);
                                    mVoiceLevel5.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                    }
                }
                // In instant mode, undo is shown after any press of start, including a press that
                // only opened the offline dialog.
                if (PreferenceInfoManager.getInstance(getActivity()).getKeyboardMode() == Define.Keyboard.Mode.INSTANT) {
                    log("MainFragment mVoiceStartBtn onClick if (PreferenceInfoManager.getInstance(getActivity()).getKeyboardMode() == Define.Keyboard.Mode.INSTANT)");
                    mUndoButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // Starting layout: only the start button is visible. The stop button, level bars and undo
        // stay hidden until start is pressed.
        mVoiceEnableBtn.setVisibility(View.INVISIBLE);
        mVoiceLevel1.setVisibility(View.INVISIBLE);
        mVoiceLevel2.setVisibility(View.INVISIBLE);
        mVoiceLevel3.setVisibility(View.INVISIBLE);
        mVoiceLevel4.setVisibility(View.INVISIBLE);
        mVoiceLevel5.setVisibility(View.INVISIBLE);
        mUndoButton.setVisibility(View.INVISIBLE);

        // Sets the mic icon and hint for the idle state. It reads Global.mVoiceRecognizeManager,
        // so that manager must not be null here.
        updateRecordUI(RECORD_STATUS_END);


        // Fill upper language spinner
        List<String> langs = null;
        // Each engine has its own language list. Any engine value other than 0 or 1 leaves langs
        // null, which gives an empty spinner.
        switch (Global.mWhichSpeechEngine) {
            case 0:
                langs = Global.mVoiceRecognizeManager.getSupportedLanguages();
                break;
            case 1:
                langs = Global.mVoiceRecognizeManager.getSupportedBaiduLanguages();
                break;
        }
        if (langs == null) {
            log("MainFragment onCreateView if (langs == null)");
            langs = new ArrayList<>();
        }
        // The list is refilled before the adapter is built, so the spinner starts with the active
        // engine's languages.
        mSpinnerItem.clear();
        mSpinnerItem.addAll(langs);
        mLangAdapter = new ArrayAdapter<>(mActivity, R.layout.voice_langs_item, mSpinnerItem);
        mLangAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mVoiceLangsSpinner.setAdapter(mLangAdapter);
        // A selection passes the displayed language string to setLang. When the BLE service is
        // connected and the activity is not finishing, notifyLanguage also queues a language
        // packet so the remote side learns of the change. A Spinner also reports its first
        // selection once it is laid out.
        mVoiceLangsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                log("MainFragment mVoiceLangsSpinner onItemSelected");
                log("MainFragment onItemSelected onItemSelected: " + mSpinnerItem.get(i));
                if (Global.mVoiceRecognizeManager != null) {
                    // mSpinnerIndex is written only when a recognizer exists, the same condition
                    // as setLang.
                    mSpinnerIndex = i;
                    log("MainFragment mVoiceLangsSpinner onItemSelected if (Global.mVoiceRecognizeManager != null)");
                    Global.mVoiceRecognizeManager.setLang(mSpinnerItem.get(i));
                }
                if (getActivity() != null && !getActivity().isFinishing() &&
                        Global.mService != null && Global.mService.isBLEConnected()) {
                    log("MainFragment mVoiceLangsSpinner onItemSelected if (Global.mBleManager.isConnect())");
                    notifyLanguage();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // By default invisible in Instant mode
        mSendButton.setVisibility(View.INVISIBLE);
        // Send splits the edit text using a limit of 128 and queues a language packet before each
        // piece's data packet. For example, text that yields three pieces queues language, data,
        // language, data, language, data, each cut into BLE_BUFFER_SIZE chunks.
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOutText != null) {
                    log("MainFragment mSendButton  onClick if (mOutText != null)");
                    String whole = mOutText.getText().toString();
                    String[] str = CommonUtility.splitStringWith128(whole, 128);
                    // Empty text queues nothing and leaves mStrLastSend as it was, but the box is
                    // still cleared below.
                    if (whole != null && whole.length() != 0) {
                        for (String s: str) {
                            byte[] total = PacketManager.createDataPacket(s);
                            // Holding the lock keeps each piece's language chunks and data chunks
                            // next to each other in the queue relative to other locked writers.
                            synchronized (Global.mCCList) {
                                Global.mCCList.addAll(CommonUtility.splitData(PacketManager.createLanguagePacket(Global.mVoiceRecognizeManager.getCurrentLanguageCode()), Define.BLE.BLE_BUFFER_SIZE));
                                Global.mCCList.addAll(CommonUtility.splitData(total, Define.BLE.BLE_BUFFER_SIZE));
                            }
                        }
                        // Saves the whole text, not the pieces, so Resend splits it again in the
                        // same way.
                        storeStrToBeResend(whole);
                    }
                    // Clears the box and also Global.mTextToBeSend, so sentence-mode text is not
                    // kept after a send.
                    clearOutputText();
                }
            }
        });

        // By default invisible in Instant mode
        mClearButton.setVisibility(View.INVISIBLE);
        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("MainFragment mClearButton  onClick");
                // setOutText("") also disables undo. clearOutputText then resets
                // Global.mTextToBeSend, which setOutText does not touch.
                setOutText("");
                clearOutputText();
            }
        });

        // Start/stop toggle shown after the first start. Each press first sets Send and Clear
        // visibility from the keyboard mode. It then starts recording, with the same engine and
        // offline rules as the start button but without changing which controls are visible, or
        // stops recording if the recognizer is listening.
        mVoiceEnableBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                log("MainFragment mVoiceEnableBtn onClick Global.mVoiceRecognizeManager.isListening(): " + Global.mVoiceRecognizeManager.isListening());

                // In sentence mode, Send and Clear appear here for the first time, because they
                // start hidden in onCreateView.
                if (PreferenceInfoManager.getInstance(getActivity()).getKeyboardMode() == Define.Keyboard.Mode.INSTANT) {
                    log("MainFragment onClick if (PreferenceInfoManager.getInstance(getActivity()).getKeyboardMode() == Define.Keyboard.Mode.INSTANT)");
                    mSendButton.setVisibility(View.INVISIBLE);
                    mClearButton.setVisibility(View.INVISIBLE);
                } else {
                    mSendButton.setVisibility(View.VISIBLE);
                    mClearButton.setVisibility(View.VISIBLE);
                }
                if (!Global.mVoiceRecognizeManager.isListening()) {
                    log("MainFragment mVoiceEnableBtn onClick if (!Global.mVoiceRecognizeManager.isListening())");
                    log("MainFragment mVoiceEnableBtn Global.mWhichSpeechEngine: " + Global.mWhichSpeechEngine);
                    switch (Global.mWhichSpeechEngine) {
                        case 0:
                            Global.mVoiceRecognizeManager.mIsStopRecord = false;
                            Global.mVoiceRecognizeManager.startRecord();
                            break;
                        case 1:

                            PreferenceInfoManager preferenceInfoManager = PreferenceInfoManager.getInstance(mActivity);

                            if (checkOfflinePackage()) {
                                if (CommonUtility.checkInternetConnection(mActivity)) {
                                    preferenceInfoManager.setIsFirstUseBaiduOfflinePackage(false);
                                }
                            }

                             // Same online/offline split as the start button: online starts any
                             // language, offline requires spinner position 1.
                             if (CommonUtility.checkInternetConnection(mActivity)) {
                                Global.mVoiceRecognizeManager.mIsStopRecord = false;
                                Global.mVoiceRecognizeManager.startRecord();
                            } else {
                                // Offline: only the language at position 1 is supported
                                if (mVoiceLangsSpinner.getSelectedItemPosition() != 1) {
                                    new AlertDialog.Builder(mActivity)
                                            .setTitle(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC ? R.string.app_name : CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN ? R.string.app_name_signking : -1)
                                            .setIcon(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC ? R.mipmap.app_icon : CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN ? R.mipmap.fonesign : -1)
                                            .setMessage(getString(R.string.Com_baidu_offline_package_only_support_chinese))
                                            .setPositiveButton(getString(R.string.Com_switch), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    mVoiceLangsSpinner.setSelection(1);
                                                }
                                            })
                                            .setCancelable(false)
                                            .setNegativeButton(getString(R.string.str_no), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            }).show();
                                } else {
                                    Global.mVoiceRecognizeManager.mIsStopRecord = false;
                                    Global.mVoiceRecognizeManager.startRecord();
                                }
                            }
                            break;
                        }
                } else {
                    log("MainFragment mVoiceEnableBtn onClick if (Global.mVoiceRecognizeManager.isListening())");
                    // An ordinary stop. onPause uses forceStopRecord instead when the fragment
                    // leaves the screen.
                    Global.mVoiceRecognizeManager.stopRecord();
                }
            }
        });

        // Undo clears the local box and queues only an Undo media command, with no language
        // packet, so the remote side reverts its last input.
        mUndoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearOutputText();
                log("MainFragment mUndoButton onClick");
                byte[] packet = PacketManager.createMediaCommandPacket(Define.Protocol.MediaCommand.Undo);
                synchronized (Global.mCCList) {
                    Global.mCCList.addAll(CommonUtility.splitData(packet, Define.BLE.BLE_BUFFER_SIZE));
                }
            }
        });

        // Resend replays mStrLastSend with the same piece-by-piece language plus data layout as
        // Send. An empty stored string queues nothing.
        mResendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("EvanDebug20200323", "\u8981\u6c42\u91cd\u9001, mStrLastSend = " + mStrLastSend);
                String[] str = CommonUtility.splitStringWith128(mStrLastSend, 128);
                if (mStrLastSend != null && mStrLastSend.length() != 0) {
                    for (String s: str) {
                        byte[] total = PacketManager.createDataPacket(s);
                        synchronized (Global.mCCList) {
                            Global.mCCList.addAll(CommonUtility.splitData(PacketManager.createLanguagePacket(Global.mVoiceRecognizeManager.getCurrentLanguageCode()), Define.BLE.BLE_BUFFER_SIZE));
                            Global.mCCList.addAll(CommonUtility.splitData(total, Define.BLE.BLE_BUFFER_SIZE));
                        }
                    }
                }
            }
        });

        // The box starts empty. The view flag is set last, so updateContent refills the spinner
        // only after every view and the adapter exist.
        clearOutputText();
        mIsViewCreated = true;
        return view;
    }

    /**
     * True only when both files s_1 and s_2_InputMethod exist under MainActivity.mDirectoryPath.
     * It is used only to clear the first-use preference flag.
     */
    private boolean checkOfflinePackage() {
        File sPackOne = new File(MainActivity.mDirectoryPath + "/s_1");
        File sPackTwo = new File(MainActivity.mDirectoryPath + "/s_2_InputMethod");
        return sPackOne.exists() && sPackTwo.exists();
    }

    @Override
    public void onResume() {
        super.onResume();
        log("MainFragment onResume()");
        mIsAppPause = false;

        // Looks up the root view again from the current fragment view, because a retained instance
        // may have a newer view than the one first bound.
        View root = getView();
        if (root != null) {
            log("MainFragment onResume() if(root != null)");
            mActivityRootView = root.findViewById(R.id.activityRoot);
        }

        // Added on each resume and removed in onPause, so exactly one listener is attached while
        // the fragment is in the foreground.
        mActivityRootView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);

        if (Global.mVoiceRecognizeManager != null) {
            Global.mVoiceRecognizeManager.setListener(mListener);
        }

        // Send and Clear visibility follows the stored keyboard mode. This covers a mode changed
        // elsewhere while mCurrentMode blocked setMode.
        if (PreferenceInfoManager.getInstance(getActivity()).getKeyboardMode() == Define.Keyboard.Mode.INSTANT) {
            log("MainFragment onResume()  if(PreferenceInfoManager.getInstance(getActivity()).getKeyboardMode() == Define.Keyboard.Mode.INSTANT)");
            mSendButton.setVisibility(View.INVISIBLE);
            mClearButton.setVisibility(View.INVISIBLE);
        } else {
            log("MainFragment onResume()  if(PreferenceInfoManager.getInstance(getActivity()).getKeyboardMode() != Define.Keyboard.Mode.INSTANT)");
            mSendButton.setVisibility(View.VISIBLE);
            mClearButton.setVisibility(View.VISIBLE);
        }
        // Clears the resend text on every resume, which also disables Resend.
        storeStrToBeResend("");
        // Refills languages, restores the selection and resets button labels, so a change of app
        // or system language made while paused shows up.
        updateContent();
    }


    @Override
    public void onPause() {
        super.onPause();
        log("MainFragment onPause()");
        // Set before recording is force-stopped, so a language change arriving during the pause is
        // not queued.
        mIsAppPause = true;
        if (mActivityRootView != null) {
            log("MainFragment onPause() if(mActivityRootView != null)");
            mActivityRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
        }
        // Recording is force-stopped so the microphone is not held after the fragment leaves the
        // screen.
        if (Global.mVoiceRecognizeManager != null && Global.mVoiceRecognizeManager.isListening()) {
            log("MainFragment onPause() if(Global.mVoiceRecognizeManager.isListening())");
            Global.mVoiceRecognizeManager.forceStopRecord();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("MainFragment onDestroy()");
    }
    //endregion

    @Override
    public boolean onKeyDown(final int keyCode) {
        log("MainFragment onKeyDown() speech keyCode = " + keyCode);
        // Back opens the exit dialog. The method always returns false, and other keys are only
        // logged.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            log("MainFragment onKeyDown() if (keyCode == KeyEvent.KEYCODE_BACK)");
            showDialog(Define.Dialog.App_Exit);
        } else if (Global.mCurrentFragmentID != Define.Fragment.KeyboardFragment) {
            log("MainFragment onKeyDown()  if(keyCode != KeyEvent.KEYCODE_BACK) if (Global.mCurrentFragmentID != Define.Fragment.KeyboardFragment)");
        }

        return false;
    }

    @Override
    public void setMode(final int mode) {
        // Repeating the current mode does nothing, which avoids replaying the slide animations.
        if (mode == mCurrentMode) {
            log("MainFragment setMode if (mode == mCurrentMode)");
            return;
        }
        mCurrentMode = mode;
        // The mode is stored even when the fragment is not added. A later call with the same mode
        // then returns early, and onResume sets the visibility from preferences instead.
        if (isAdded()) {
            log("MainFragment setMode if (isAdded())");
            switch (mode) {
                case Define.Keyboard.Mode.INSTANT:
                    log("MainFragment setMode case Define.Keyboard.Mode.INSTANT");
                    // Instant: Send slides out left and Clear slides out right, and both are
                    // hidden. Undo slides in only if recording was started at least once.
                    AnimationUtility.startTranslateAnimationToRight(mClearButton);
                    AnimationUtility.startTranslateAnimationToLeft(mSendButton);
                    mSendButton.setVisibility(View.INVISIBLE);
                    mClearButton.setVisibility(View.INVISIBLE);
                    if (mIsStart) {
                        AnimationUtility.startTranslateAnimationFromRight(mUndoButton);
                        mUndoButton.setVisibility(View.VISIBLE);
                    }
                    break;
                case Define.Keyboard.Mode.SENTENCE:
                    log("MainFragment setMode case Define.Keyboard.Mode.SENTENCE");
                    // Sentence: Send and Clear become visible before their slide-in starts, so the
                    // animation is seen. Undo is hidden whether or not its slide-out ran.
                    mSendButton.setVisibility(View.VISIBLE);
                    mClearButton.setVisibility(View.VISIBLE);
                    AnimationUtility.startTranslateAnimationFromRight(mClearButton);
                    AnimationUtility.startTranslateAnimationFromLeft(mSendButton);
                    if (mIsStart) {
                        log("MainFragment setMode case Define.Keyboard.Mode.SENTENCE  if (mIsStart)");
                        AnimationUtility.startTranslateAnimationToRight(mUndoButton);
                    }
                    mUndoButton.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Shows the exit dialog or the recording warning dialog. The warning dialog gets mHandler so
     * it can ask for the input method picker.
     */
    @Override
    public void showDialog(int dialogType) {
        // Show according to dialog type.
        switch (dialogType) {
            case Define.Dialog.App_Exit:
                log("MainFragment showDialog case Define.Dialog.App_Exit");
                if (getFragmentManager() != null) {
                    log("MainFragment showDialog case Define.Dialog.App_Exit if (getFragmentManager() != null)");
                    ExitAppDlg.newInstance().show(getFragmentManager(), "ExitAppDlg");
                }
                break;
            case Define.Dialog.Warning_Recording:
                log("MainFragment showDialog case Define.Dialog.Warning_Recording");
                if (getFragmentManager() != null) {
                    RecordingWarningDlg.newInstance(mHandler).show(getFragmentManager(), "RecordingWarningDlg");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Refills the spinner for the current engine, restores the saved selection, and reapplies
     * every label from resources. The label steps check each view for null, so they can run before
     * onCreateView.
     */
    @Override
    public void updateContent() {
        log("MainFragment updateContent mIsViewCreated: " + mIsViewCreated);
        if (mIsViewCreated) {
            log("MainFragment updateContent if (mIsViewCreated)");
            mSpinnerItem.clear();
            List<String> langs = null;
            switch (Global.mWhichSpeechEngine) {
                case 0:
                    langs = Global.mVoiceRecognizeManager.getSupportedLanguages();
                    break;
                case 1:
                    log("updateContent() getSupportedBaiduLanguages()");
                    langs = Global.mVoiceRecognizeManager.getSupportedBaiduLanguages();
                    break;
            }
            if (langs == null) {
                log("MainFragment updateContent if (mIsViewCreated) if (list == null)");
                langs = new ArrayList<>();
            }
            mSpinnerItem.addAll(langs);
            // The adapter still holds mSpinnerItem, so a data-set-changed notice is enough after
            // the in-place refill.
            if (mLangAdapter != null) {
                log("MainFragment updateContent if (mIsViewCreated) if (mLangAdapter != null)");
                mLangAdapter.notifyDataSetChanged();
            }
            // Runs after the refill so indexOf searches the current engine's languages.
            restoreVoiceRecognizeLang();
        }

        if (mSendButton != null) {
            log("MainFragment updateContent if (mIsViewCreated) if (mSendButton != null)");
            mSendButton.setText(R.string.str_send);
        }
        if (mClearButton != null) {
            log("MainFragment updateContent if (mIsViewCreated) if (mClearButton != null)");
            mClearButton.setText(R.string.str_clear);
        }

        if (mHintText != null) {
            mHintText.setText(R.string.str_touch_to_start);
        }

        if (mUndoButton != null) {
            mUndoButton.setText(R.string.str_undo);
        }

        if (mResendButton != null) {
            mResendButton.setText(R.string.str_resend);
        }
    }

    /**
     * Returns "" when the fragment is detached or the box is missing, never null.
     */
    @Override
    public String getOutText() {
        log("MainFragment getOutText()");
        if (!isAdded()) {
            return "";
        }
        if (mOutText != null) {
            return mOutText.getText().toString();
        } else {
            return "";
        }
    }

    @Override
    public void setOutText(final String str) {
        log("MainFragment setOutText()");
        Log.d("EvanDebug20200323", "MainFragment setOutText(), str = " + str);
        Log.d("EvanDebug20200323", "MainFragment setOutText(), mOutText = " + mOutText);
        Log.d("EvanDebug20200323", "MainFragment setOutText(), isAdded() = " + isAdded());
        // Undo is enabled only when the box holds non-empty text. A null or "" string disables it.
        if (mOutText != null && isAdded()) {
            mOutText.setText(str);
            if (str != null && str.length() != 0) {
                mUndoButton.setEnabled(true);
            } else {
                mUndoButton.setEnabled(false);
            }
        }

        View root = getView();
        if (root != null && str != null) {
            // An exact match on this phrase rotates the whole fragment view. Any other text has no
            // side effect.
            if (str.equals("do a barrel roll")) {
                AnimationUtility.startRotateAnimation(root);
            }
        }
    }

    /**
     * Does nothing unless the box exists and the fragment is added. In that case
     * Global.mTextToBeSend is not cleared either.
     */
    @Override
    public void clearOutputText() {
        if (mOutText != null && isAdded()) {
            log("clearOutputText() if (mOutText != null && isAdded())");
            Log.d("EvanDebug20200323", "clearOutputText() if (mOutText != null && isAdded())");
            mOutText.setText("");
            Global.mTextToBeSend = "";
            mUndoButton.setEnabled(false);
        }
    }

    /**
     * Updates the record button, hint text and level indicators.
     *
     * @param status record status or current volume level
     */
    private void updateRecordUI(int status) {
        // Works in two stages: first the icon, hint and undo state from the stop flag or status
        // code, then, while listening, the level bars from the same value read as a volume.
        log("MainFragment updateRecordUI() status: " + status);
        // A stopped recognizer always shows the idle state, whatever status is passed.
        if (Global.mVoiceRecognizeManager.mIsStopRecord) {
            mVoiceEnableBtn.setImageResource(R.drawable.voice_mic_stop_selector);
            mHintText.setText(R.string.str_touch_to_start);
            mUndoButton.setEnabled(true);
            mVoiceLevel1.setVisibility(View.INVISIBLE);
            mVoiceLevel2.setVisibility(View.INVISIBLE);
            mVoiceLevel3.setVisibility(View.INVISIBLE);
            mVoiceLevel4.setVisibility(View.INVISIBLE);
            mVoiceLevel5.setVisibility(View.INVISIBLE);
        } else {
            // Only the three status codes match here. Volume values fall to default and only
            // change the level bars below.
            switch (status) {
                case RECORD_STATUS_READY:
                    log("MainFragment updateRecordUI case RECORD_STATUS_READY");
                    mVoiceEnableBtn.setImageResource(R.drawable.voice_mic_ready_selector);
                    mUndoButton.setEnabled(false);
                    mHintText.setText(R.string.str_touch_to_pause);
                    break;
                case RECORD_STATUS_END:
                    log("MainFragment updateRecordUI case RECORD_STATUS_END");
                    mVoiceEnableBtn.setImageResource(R.drawable.voice_mic_stop_selector);
                    mHintText.setText(R.string.str_touch_to_start);
                    mUndoButton.setEnabled(true);
                    mVoiceLevel1.setVisibility(View.INVISIBLE);
                    mVoiceLevel2.setVisibility(View.INVISIBLE);
                    mVoiceLevel3.setVisibility(View.INVISIBLE);
                    mVoiceLevel4.setVisibility(View.INVISIBLE);
                    mVoiceLevel5.setVisibility(View.INVISIBLE);
                    break;
                case RECORD_STATUS_RECOGNIZE:
                    log("MainFragment updateRecordUI case RECORD_STATUS_RECOGNIZE");
                    mVoiceEnableBtn.setImageResource(R.drawable.voice_mic_stop_selector);
                    mHintText.setText(R.string.str_recognizing);
                    mUndoButton.setEnabled(false);
                    mVoiceLevel1.setVisibility(View.INVISIBLE);
                    mVoiceLevel2.setVisibility(View.INVISIBLE);
                    mVoiceLevel3.setVisibility(View.INVISIBLE);
                    mVoiceLevel4.setVisibility(View.INVISIBLE);
                    mVoiceLevel5.setVisibility(View.INVISIBLE);
                    break;

                default:
                    break;
            }
        }
        // While listening, show the volume level with the indicators
        if (Global.mVoiceRecognizeManager.isListening()) {
            switch (Global.mWhichSpeechEngine) {
                // Engine 0 uses bands two units wide from 0 to 10. For example, a level of 5
                // passes the checks for 0, 2 and 4, stops at 6, and shows three bars.
                case 0:
                    if (status <= 0) {
                        log("MainFragment updateRecordUI Global.mVoiceRecognizeManager.isListening() if (status <= 0): " + status);
                        mVoiceLevel1.setVisibility(View.INVISIBLE);
                        mVoiceLevel2.setVisibility(View.INVISIBLE);
                        mVoiceLevel3.setVisibility(View.INVISIBLE);
                        mVoiceLevel4.setVisibility(View.INVISIBLE);
                        mVoiceLevel5.setVisibility(View.INVISIBLE);

                    } else if (status <= 2) {
                        log("MainFragment updateRecordUI Global.mVoiceRecognizeManager.isListening() else if (status <= 2): " + status);
                        mVoiceLevel1.setVisibility(View.VISIBLE);
                        mVoiceLevel2.setVisibility(View.INVISIBLE);
                        mVoiceLevel3.setVisibility(View.INVISIBLE);
                        mVoiceLevel4.setVisibility(View.INVISIBLE);
                        mVoiceLevel5.setVisibility(View.INVISIBLE);
                    } else if (status <= 4) {
                        log("MainFragment updateRecordUI Global.mVoiceRecognizeManager.isListening() else if (status <= 4): " + status);
                        mVoiceLevel1.setVisibility(View.VISIBLE);
                        mVoiceLevel2.setVisibility(View.VISIBLE);
                        mVoiceLevel3.setVisibility(View.INVISIBLE);
                        mVoiceLevel4.setVisibility(View.INVISIBLE);
                        mVoiceLevel5.setVisibility(View.INVISIBLE);
                    } else if (status <= 6) {
                        log("MainFragment updateRecordUI Global.mVoiceRecognizeManager.isListening() else if (status <= 6): " + status);
                        mVoiceLevel1.setVisibility(View.VISIBLE);
                        mVoiceLevel2.setVisibility(View.VISIBLE);
                        mVoiceLevel3.setVisibility(View.VISIBLE);
                        mVoiceLevel4.setVisibility(View.INVISIBLE);
                        mVoiceLevel5.setVisibility(View.INVISIBLE);
                    } else if (status <= 8) {
                        log("MainFragment updateRecordUI Global.mVoiceRecognizeManager.isListening() else if (status <= 8): " + status);
                        mVoiceLevel1.setVisibility(View.VISIBLE);
                        mVoiceLevel2.setVisibility(View.VISIBLE);
                        mVoiceLevel3.setVisibility(View.VISIBLE);
                        mVoiceLevel4.setVisibility(View.VISIBLE);
                        mVoiceLevel5.setVisibility(View.INVISIBLE);
                    } else if (status <= 10) {
                        log("MainFragment updateRecordUI Global.mVoiceRecognizeManager.isListening() else if (status <= 10): " + status);
                        mVoiceLevel1.setVisibility(View.VISIBLE);
                        mVoiceLevel2.setVisibility(View.VISIBLE);
                        mVoiceLevel3.setVisibility(View.VISIBLE);
                        mVoiceLevel4.setVisibility(View.VISIBLE);
                        mVoiceLevel5.setVisibility(View.VISIBLE);
                    }
                    break;

                // Engine 1 uses bands 16 units wide above 20, up to 100. For example, 45 is over
                // 36 and at most 52, so two bars show. RECORD_STATUS_READY, which is 100, lands in
                // the top band and shows all five bars.
                case 1:
                    if (status <= 20) {
                        log("MainFragment updateRecordUI Global.mVoiceRecognizeManager.isListening() if (status <= 0): " + status);
                        mVoiceLevel1.setVisibility(View.INVISIBLE);
                        mVoiceLevel2.setVisibility(View.INVISIBLE);
                        mVoiceLevel3.setVisibility(View.INVISIBLE);
                        mVoiceLevel4.setVisibility(View.INVISIBLE);
                        mVoiceLevel5.setVisibility(View.INVISIBLE);

                    } else if (status <= 36) {
                        log("MainFragment updateRecordUI Global.mVoiceRecognizeManager.isListening() else if (status <= 2): " + status);
                        mVoiceLevel1.setVisibility(View.VISIBLE);
                        mVoiceLevel2.setVisibility(View.INVISIBLE);
                        mVoiceLevel3.setVisibility(View.INVISIBLE);
                        mVoiceLevel4.setVisibility(View.INVISIBLE);
                        mVoiceLevel5.setVisibility(View.INVISIBLE);
                    } else if (status <= 52) {
                        log("MainFragment updateRecordUI Global.mVoiceRecognizeManager.isListening() else if (status <= 4): " + status);
                        mVoiceLevel1.setVisibility(View.VISIBLE);
                        mVoiceLevel2.setVisibility(View.VISIBLE);
                        mVoiceLevel3.setVisibility(View.INVISIBLE);
                        mVoiceLevel4.setVisibility(View.INVISIBLE);
                        mVoiceLevel5.setVisibility(View.INVISIBLE);
                    } else if (status <= 68) {
                        log("MainFragment updateRecordUI Global.mVoiceRecognizeManager.isListening() else if (status <= 6): " + status);
                        mVoiceLevel1.setVisibility(View.VISIBLE);
                        mVoiceLevel2.setVisibility(View.VISIBLE);
                        mVoiceLevel3.setVisibility(View.VISIBLE);
                        mVoiceLevel4.setVisibility(View.INVISIBLE);
                        mVoiceLevel5.setVisibility(View.INVISIBLE);
                    } else if (status <= 84) {
                        log("MainFragment updateRecordUI Global.mVoiceRecognizeManager.isListening() else if (status <= 8): " + status);
                        mVoiceLevel1.setVisibility(View.VISIBLE);
                        mVoiceLevel2.setVisibility(View.VISIBLE);
                        mVoiceLevel3.setVisibility(View.VISIBLE);
                        mVoiceLevel4.setVisibility(View.VISIBLE);
                        mVoiceLevel5.setVisibility(View.INVISIBLE);
                    } else if (status <= 100) {
                        log("MainFragment updateRecordUI Global.mVoiceRecognizeManager.isListening() else if (status <= 10): " + status);
                        mVoiceLevel1.setVisibility(View.VISIBLE);
                        mVoiceLevel2.setVisibility(View.VISIBLE);
                        mVoiceLevel3.setVisibility(View.VISIBLE);
                        mVoiceLevel4.setVisibility(View.VISIBLE);
                        mVoiceLevel5.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    }

    /**
     * Shows the input method picker, or the language settings if it is unavailable.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Define.Message.MSG_SHOW_PICK_IME:
                    InputMethodManager imeManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    log("mVoiceFileHandler MSG_SHOW_PICK_IME");
                    if (imeManager != null) {
                        log("mVoiceFileHandler MSG_SHOW_PICK_IME if (imeManager != null)");
                        imeManager.showInputMethodPicker();
                    } else {
                        log("mVoiceFileHandler MSG_SHOW_PICK_IME if (imeManager == null)");
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.setClassName("com.android.settings",
                                "com.android.settings.LanguageSettings");
                        startActivity(intent);
                    }
                    break;
            }
        }
    };

    /**
     * Restores the spinner selection from the stored language, or falls back to the
     * system default language when the system language has changed.
     */
    private void restoreVoiceRecognizeLang() {
        // Picks the spinner item for the voice language and stores the current system language
        // code. The next call compares against that code to see whether the system language has
        // changed.
        log("MainFragment restoreVoiceRecognizeLang");
        PreferenceInfoManager manager = PreferenceInfoManager.getInstance(mActivity);
        String previousDefaultLang = manager.getSystemLangCode();
        String currentDefaultLang = Global.mVoiceRecognizeManager.getDefaultLanguageCode();
        log("previousDefaultLang: " + previousDefaultLang);
        log("currentDefaultLang: " + currentDefaultLang);
        // Without a default language code, the selection and the stored system code are left
        // unchanged.
        if (currentDefaultLang == null) return;
        log("previousDefaultLang = " + previousDefaultLang);
        log("currentDefaultLang = " + currentDefaultLang);
        log("Global.mVoiceRecognizeManager.getLangFromSharePreference() = " + Global.mVoiceRecognizeManager.getLangFromSharePreference());
        Global.mVoiceRecognizeManager.getLangFromSharePreference();

        int index = -1;
        // If the system language is the same as last time, the user's stored voice language is
        // kept. Otherwise the new system default is mapped to a voice language name. A null stored
        // code counts as a change.
        if (previousDefaultLang != null && previousDefaultLang.equals(currentDefaultLang)) {
            // System language unchanged: use the stored language
            index = mSpinnerItem.indexOf(Global.mVoiceRecognizeManager.getLangFromSharePreference());
        } else {
            // System language changed: use the new default language
            index = mSpinnerItem.indexOf(Global.mVoiceRecognizeManager.convertLocaleToVoiceLang(currentDefaultLang));
        }
        log("index = " + index);

        // A match is selected, and the current system code is saved for the next comparison.
        if (index != -1) {
            mVoiceLangsSpinner.setSelection(index);
            manager.setSystemLangCode(currentDefaultLang);
        } else {

            // Engine 1 fallback: the stored language code, or the system default if none is
            // stored, is converted with coverGoogleLangCodeToBaiduLangCode and then
            // convertLocaleToVoiceLang. If that also has no match, the first item is selected.
            if (Global.mWhichSpeechEngine == 1) {
                String googleLangCode = Global.mVoiceRecognizeManager.getLangCodeFromSharePreference();
                String baiduLangCode;
                if (googleLangCode != null) {
                    baiduLangCode = Global.mVoiceRecognizeManager.coverGoogleLangCodeToBaiduLangCode(googleLangCode);
                } else {
                    baiduLangCode = Global.mVoiceRecognizeManager.coverGoogleLangCodeToBaiduLangCode(currentDefaultLang);
                }

                index = mSpinnerItem.indexOf(Global.mVoiceRecognizeManager.convertLocaleToVoiceLang(baiduLangCode));
                if (index != -1) {
                    mVoiceLangsSpinner.setSelection(index);
                } else {
                    mVoiceLangsSpinner.setSelection(0);
                }
            } else {
                // Engine 0 with no match falls back to the first spinner item.
                mVoiceLangsSpinner.setSelection(0);
            }
            // The system code is saved on the fallback path too, so the next resume treats the
            // language as unchanged and uses the stored preference.
            manager.setSystemLangCode(currentDefaultLang);
        }
    }

    /**
     * Queues a packet carrying the current language code. It does nothing while paused or when
     * PacketManager returns null for that code.
     */
    private void notifyLanguage() {
        log("MainFragment notifyLanguage");
        if (mIsAppPause) {
            log("MainFragment notifyLanguage() if (mIsAppPause)");
            return;
        }
        log("notifyLanguage");
        byte[] total = PacketManager.createLanguagePacket(Global.mVoiceRecognizeManager.getCurrentLanguageCode());
        if (total == null) {
            log("MainFragment notifyLanguage() if (total == null)");
            return;
        }
        synchronized (Global.mCCList) {
            Global.mCCList.addAll(CommonUtility.splitData(total, Define.BLE.BLE_BUFFER_SIZE));
        }
    }

    /**
     * Keeps the Resend button enabled only for non-empty text. mResendButton must be bound first,
     * which holds because callers run after onCreateView.
     */
    private void storeStrToBeResend(String str) {
        mStrLastSend = str;
        Log.d("EvanDebug20200323", "\u9001\u51fa\u5b57\u4e32: storeStrToBeResend: str = " + mStrLastSend);
        if (mStrLastSend != null && mStrLastSend.length() != 0) {
            mResendButton.setEnabled(true);
        } else {
            mResendButton.setEnabled(false);
        }
    }

    /**
     * Queues a fixed long text as one data packet. Unlike Send, it is not split with the 128 limit
     * and no language packet goes before it. It only goes through the BLE_BUFFER_SIZE chunking.
     */
    public void sendHardCode() {
        byte[] total = PacketManager.createDataPacket("[[[windows\u7cfb\u7d71\u4e0b\u7684\u7de8\u7a0b\uff0c\u6d88\u606fmessage\u7684\u50b3\u905e\u662f\u8cab\u7a7f\u5176\u59cb\u7d42\u7684\u3002\u9019\u500b\u6d88\u606f\u6211\u5011\u53ef\u4ee5\u7c21\u55ae\u7406\u89e3\u70ba\u4e00\u500b\u6709\u7279\u5b9a\u610f\u7fa9\u7684\u6574\u6578\uff0c\u6b63\u5982\u6211\u5011\u770b\u904e\u7684\u8001\u6545\u4e8b\u7247\u4e2d\u7684\u201c\u9577\u6c5f\u9577\u6c5f\uff0c\u6211\u662f\u9ec3\u6cb3\u201d\u4e00\u500b\u542b\u7fa9\u3002windows\u4e2d\u5b9a\u7fa9\u7684\u6d88\u606f\u7d66\u521d\u5b78\u8005\u7684\u5370\u8c61\u4f3c\u4e4e\u662f\u201c\u4e0d\u8a08\u5176\u6578\u201d\u7684\uff0c\u5e38\u898b\u7684\u4e00\u90e8\u5206\u6d88\u606f\u5728winuser.h\u982d\u6587\u4ef6\u4e2d\u5b9a\u7fa9\u3002hook\u8207\u6d88\u606f\u6709\u8457\u975e\u5e38\u5bc6\u5207\u7684\u806f\u7cfb\uff0c\u5b83\u7684\u4e2d\u6587\u542b\u7fa9\u662f\u201c\u9264\u5b50\u201d\uff0c\u9019\u6a23\u7406\u89e3\u8d77\u4f86\u6211\u5011\u4e0d\u96e3\u5f97\u51fa\u201chook\u662f\u6d88\u606f\u8655\u7406\u4e2d\u7684\u4e00\u500b\u74b0\u7bc0\uff0c\u7528\u65bc\u76e3\u63a7\u6d88\u606f\u5728\u7cfb\u7d71\u4e2d\u7684\u50b3\u905e\uff0c\u4e26\u5728\u9019\u4e9b\u6d88\u606f\u5230\u9054\u6700\u7d42\u7684\u6d88\u606f\u8655\u7406\u904e\u7a0b\u524d\uff0c\u8655 \u7406\u67d0\u4e9b\u7279\u5b9a\u7684\u6d88\u606f\u201d\u3002\u9019\u4e5f\u662fhook\u5206\u70ba\u4e0d\u540c\u7a2e\u985e\u7684\u539f\u56e0\u3002\n\n\u3000\u3000hook\u7684\u9019\u500b\u672c\u9818\uff0c\u4f7f\u5b83\u80fd\u5920\u5c07\u81ea\u8eab\u7684\u4ee3\u78bc\u201c\u878d\u5165\u201d\u88abhook\uff0c\u6210\u70ba\u76ee\u6a19\u9032\u7a0b\u7684\u4e00\u500b\u90e8\u5206\u3002\u6211\u5011\u4e5f\u77e5\u9053\uff0c\u5728windows2000\u4ee5\u5f8c\u7684\u7cfb\u7d71\u4e2d\uff0c\u666e\u901a\u7528\u6236\u7a0b\u5e8f\u7684\u9032\u7a0b\u7a7a\u9593\u90fd\u662f\u7368\u7acb\u7684\uff0c\u7a0b\u5e8f\u7684\u904b\u884c\u5f7c\u6b64\u9593\u90fd\u4e0d\u53d7\u5e79\u64fe\u3002\u9019\u5c31\u4f7f\u6211\u5011\u5e0c\u671b\u901a\u904e\u4e00\u500b\u7a0b\u5e8f\u6539\u8b8a\u5176\u4ed6\u7a0b\u5e8f\u7684\u67d0\u4e9b\u884c\u70ba\u7684\u60f3\u6cd5\u4e0d\u80fd\u76f4\u63a5\u5be6\u73fe\uff0c\u4f46\u662fhook\u7684\u51fa\u73fe\u7d66\u6211\u5011\u958b\u62d3\u4e86\u89e3\u6c7a\u6b64\u985e\u554f\u984c\u7684\u9053\u8def\u3002]]] [[[Android 4.3 (API Level 18) introduces built-in platform support for Bluetooth Low Energy in the central role and provides APIs that apps can use to discover devices, query for services, and read/write characteristics. In contrast to Classic Bluetooth, Bluetooth Low Energy (BLE) is designed to provide significantly lower power consumption. This allows Android apps to communicate with BLE devices that have low power requirements, such as proximity sensors, heart rate monitors, fitness devices, and so on]]]");
        synchronized (Global.mCCList) {
            Global.mCCList.addAll(CommonUtility.splitData(total, Define.BLE.BLE_BUFFER_SIZE));
            // The logged size counts every chunk waiting in the shared queue, not just the ones
            // added here.
            log("Global.mCCList.size = " + Global.mCCList.size());
        }
    }

    /**
     * Short toast with a custom view: green text on the toast_bg drawable.
     */
    private void toast(String text) {
        Toast toast = new Toast(mActivity);
        toast.setDuration(Toast.LENGTH_SHORT);

        TextView tv = new TextView(mActivity);
        tv.setText(text);
        tv.setTextColor(Color.parseColor("#228B22"));
        tv.setBackgroundResource(R.drawable.toast_bg);
        toast.setView(tv);
        toast.show();
    }

    /**
     * The main screen has no keyboard to show, so this override does nothing.
     */
    @Override
    public void showKeyboard() {

    }

    /**
     * Maps recognizer events to the UI state. READY, END and RECOGNIZE go to updateRecordUI,
     * volumes become level bars, results go to the box and, in instant mode, to the BLE queue.
     */
    private VoiceRecognizeListener mListener = new VoiceRecognizeListener() {
        @Override
        public void onReadyForSpeech() {
            log("VoiceRecognizeListener onReadyForSpeech");
            updateRecordUI(RECORD_STATUS_READY);
        }

        @Override
        public void onEndOfSpeech() {
            log("VoiceRecognizeListener onEndOfSpeech");
            updateRecordUI(RECORD_STATUS_END);
        }

        @Override
        public void onRmsChanged(float rmsDb) {
            log("VoiceRecognizeListener onRmsChanged");
            // The cast truncates toward zero, so 3.7 becomes 3 and -0.5 becomes 0, which hides all
            // bars for engine 0.
            int rmsDbTodInt = (int)rmsDb;
            log("rmsDb: " + rmsDb + " rmsDb(int): " + rmsDbTodInt);
            log("rmsDb: " + rmsDb + " Global.mWhichSpeechEngine: " + Global.mWhichSpeechEngine);
            switch (Global.mWhichSpeechEngine) {
                case 0:
                    updateRecordUI(rmsDbTodInt);
                    break;
                case 1:
                    // Only show levels while recording; reset to ready once stopped
                    if (mHintText.getText().equals(getString(R.string.str_touch_to_pause))) {
                        updateRecordUI(rmsDbTodInt);
                    }
                    if (mHintText.getText().equals(getString(R.string.str_touch_to_start))) {
                        updateRecordUI(RECORD_STATUS_READY);
                    }
                    break;
            }
        }

        @Override
        public void onRecognize() {
            log("VoiceRecognizeListener onRecognize");
            updateRecordUI(RECORD_STATUS_RECOGNIZE);
        }

        @Override
        public void onResult(String results) {
            log("VoiceRecognizeListener onResult result=" + results);
            // The results string is split on semicolons and only the first candidate is used. An
            // empty first candidate is ignored.
            String[] result = results.split(";");
            if (result == null || result.length <= 0 || result[0].length() <= 0) {
                return;
            }
            // Instant mode shows the candidate, queues language plus data packets at once, and
            // saves the candidate for Resend.
            if (PreferenceInfoManager.getInstance(getActivity()).getKeyboardMode() == Define.Keyboard.Mode.INSTANT) {
                setOutText(result[0]);
                byte[] total = PacketManager.createDataPacket(result[0]);
                synchronized (Global.mCCList) {
                    Global.mCCList.addAll(CommonUtility.splitData(PacketManager.createLanguagePacket(Global.mVoiceRecognizeManager.getCurrentLanguageCode()), Define.BLE.BLE_BUFFER_SIZE));
                    Global.mCCList.addAll(CommonUtility.splitData(total, Define.BLE.BLE_BUFFER_SIZE));
                }
                storeStrToBeResend(result[0]);
            } else {
                // Sentence mode appends the candidate to the current box text, with no separator.
                // The combined text is mirrored into Global.mTextToBeSend until Send or Clear.
                setOutText(mOutText.getText() + result[0]);
                Global.mTextToBeSend = getOutText();
            }
        }

        @Override
        public void onError(int errorCode, String message) {
            // Codes 3, 8 and 9 only reset the UI to idle. Code 4 shows the message, as a dialog
            // for engine 0 or a toast otherwise, and then resets. Code 5 is ignored, and any other
            // code only shows a toast without changing the record UI.
            switch (errorCode) {
                case 3:
                    updateRecordUI(RECORD_STATUS_END);
                    break;
                case 4:
                    if (Global.mWhichSpeechEngine == 0) {
                        new AlertDialog.Builder(mActivity)
                                .setTitle(R.string.str_warning)
                                .setMessage(message)
                                .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();
                    } else {
                        toast(message);
                    }
                    updateRecordUI(RECORD_STATUS_END);
                    break;
                case 5:
                    break;
                case 8:
                case 9:
                    updateRecordUI(RECORD_STATUS_END);
                    break;
                default:
                    toast(message);
                    break;
            }
        }

        @Override
        public void onBeginningOfSpeech() {
        }
    };

    // Hides the soft keyboard when it pops up on the main fragment
    class MyGlobalListenerClass implements ViewTreeObserver.OnGlobalLayoutListener {
        public void onGlobalLayout() {
            log("ViewTreeObserver.OnGlobalLayoutListener onGlobalLayout");
            Rect r = new Rect();
            mActivityRootView.getWindowVisibleDisplayFrame(r);

            int heightDiff = mActivityRootView.getRootView().getHeight() - (r.bottom - r.top);
            if (heightDiff <= 100) {
                log("ViewTreeObserver.OnGlobalLayoutListener if (heightDiff <= 100)");
            } else {
                // if more than 100 pixels, its probably a keyboard...
                log("ViewTreeObserver.OnGlobalLayoutListener if (heightDiff > 100)");
                if (Global.mCurrentFragmentID == Define.Fragment.TextInputFragment) {
                    if (!Global.mIsTipShowing) {
                        mActivity.runOnUiThread(mActivity.mHideIMERunnable);
                    }
                }
            }
        }
    }


    /**
     * Logs only when Global.ismIsCNVersion is false.
     */
    private void log(String msg) {
        if (!Global.ismIsCNVersion)
            Log.d(TAG, msg);
    }
}
