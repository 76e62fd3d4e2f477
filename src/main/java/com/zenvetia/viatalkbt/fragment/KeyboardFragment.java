/*
 * Turns what the user types into data on two shared global queues. In instant mode each key from
 * the custom KeyboardView goes out at once: newline and delete become HID key reports in
 * Global.mKeyboardList, and other text becomes data packets cut into BLE-buffer-sized chunks in
 * Global.mCCList. In sentence mode the system soft keyboard edits the EditText, and the Send
 * button queues the whole text the same chunked way. Every write to a queue happens inside a
 * synchronized block on that list. The last text queued is kept for the Resend button. A layout
 * listener, added in onResume and removed in onPause, shows the keyboard again whenever the window
 * height says it has been hidden.
 */
package com.zenvetia.viatalkbt.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.main.MainActivity;
import com.zenvetia.viatalkbt.manager.PacketManager;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.utility.AnimationUtility;
import com.zenvetia.viatalkbt.utility.CommonUtility;
import com.zenvetia.viatalkbt.view.KeyboardView;

public class KeyboardFragment extends BaseFragment implements
        KeyboardView.OnPPKeyListener,
        View.OnClickListener {

    /**
     * Used by log(), which writes to logcat only while Global.ismIsCNVersion is false.
     */
    public static final String TAG = "KeyboardFragment_sam";
    public static final boolean DEBUG = false;

    private KeyboardView mKeyboardView;
    private EditText mText;
    private Button mSendBtn;
    private Button mClearBtn;
    private Button mResendButton;
    private RelativeLayout mBtnLayout;

    /**
     * Starts as INSTANT, and setMode returns early when asked for the current mode, so
     * setMode(INSTANT) on a new fragment leaves the views as the layout inflated them.
     */
    private int mCurrentMode = Define.Keyboard.Mode.INSTANT;
    /**
     * Set by the cast in onAttach; used for the input method service and the support fragment
     * manager.
     */
    private MainActivity mActivity;

    /**
     * Text the Resend button queues again; storeStrToBeResend keeps the button's enabled state in
     * step with it.
     */
    private String mStrLastSend;

    public static KeyboardFragment newInstance() {
        return new KeyboardFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        log("KeyboardFragment onAttach()");
        // Throws ClassCastException if the fragment is attached to any activity other than
        // MainActivity.
        this.mActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("KeyboardFragment onCreate()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        log("KeyboardFragment onCreateView()");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_keyboard, container, false);

        // Init views.
        mKeyboardView = (KeyboardView) rootView.findViewById(R.id.keyboard_view);
        mText = (EditText) rootView.findViewById(R.id.edt_out);
        mBtnLayout = (RelativeLayout) rootView.findViewById(R.id.btn_layout);
        mSendBtn = (Button) rootView.findViewById(R.id.send_btn);
        mClearBtn = (Button) rootView.findViewById(R.id.clear_btn);
        mResendButton = (Button) rootView.findViewById(R.id.resend_btn);

        // Set listeners.
        mSendBtn.setOnClickListener(this);
        mClearBtn.setOnClickListener(this);
        mText.setOnClickListener(this);
        mKeyboardView.setOnPPKeyListener(this);

        // Resend repeats the Send path on mStrLastSend: each piece of up to 128 chars is wrapped
        // by createDataPacket, cut into BLE_BUFFER_SIZE chunks and appended to mCCList.
        mResendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                byte[] data;
                String[] strings = CommonUtility.splitStringWith128(mStrLastSend, 128);
                if (mStrLastSend != null && mStrLastSend.length() != 0) {
                    for (String string : strings) {
                        data = PacketManager.createDataPacket(string);
                        // Locking the shared list keeps each packet's chunks together, since every
                        // other writer in this class also locks it before adding.
                        synchronized (Global.mCCList) {
                            Global.mCCList.addAll(CommonUtility
                                    .splitData(data, Define.BLE.BLE_BUFFER_SIZE));
                        }
                    }
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        log("KeyboardFragment onResume()");

        View rootView = getView();
        // The button row is shown only for the stored sentence mode; mCurrentMode itself is not
        // changed here.
        if (PreferenceInfoManager.getInstance(getActivity()).getKeyboardMode()
            == Define.Keyboard.Mode.INSTANT) {
            mBtnLayout.setVisibility(View.GONE);
        } else {
            mBtnLayout.setVisibility(View.VISIBLE);
        }

        if (rootView != null) {
            // Paired with the removal in onPause, so resume and pause cycles never leave more than
            // one registration on the tree.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
        }
        // Each resume clears the remembered text, which also disables Resend until something new
        // is sent.
        storeStrToBeResend("");
        updateContent();
    }

    @Override
    public void onPause() {
        super.onPause();
        log("onPause");

        // Drops focus so the EditText does not keep the soft keyboard up while paused.
        mText.clearFocus();
        View rootView = getView();
        if (rootView != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
        }
    }

    @Override
    public void onClick(View view) {

        byte[] data;
        int viewId = view.getId();
        switch (viewId) {
            case R.id.edt_out:
                showKeyboard();
                log("KeyboardFragment onClick()  case R.id.edt_out");
                break;
            case R.id.clear_btn:
                log("KeyboardFragment onClick()  case R.id.clear_btn");
                clearOutputText();
                break;
            case R.id.send_btn:
                /*
                 * Split sentence by 128 length.
                 */
                log("KeyboardFragment onClick()  case R.id.send_btn");
                // Sentence-mode send: the whole field is split into pieces of up to 128 chars and
                // each piece becomes one data packet.
                String[] strings = CommonUtility
                        .splitStringWith128(mText.getText().toString(), 128);

                /*
                 * Split each packet into chunks and put them in mCCList,
                 * which sends them one chunk at a time.
                 */
                for (String string : strings) {
                    data = PacketManager.createDataPacket(string);
                    synchronized (Global.mCCList) {
                        Global.mCCList.addAll(CommonUtility
                                .splitData(data, Define.BLE.BLE_BUFFER_SIZE));
                    }
                }

                // Must run before clearOutputText, which empties mText; in the other order the
                // remembered text would be "".
                storeStrToBeResend(mText.getText().toString());
                clearOutputText();
                // Split sentence with 128 char end.
                break;
            default:
                break;
        }
    }

    private void putKeyboard(byte ascii) {
        log("KeyboardFragment putKeyboard(byte key)");
        // Keys are queued only while the global current-fragment ID names this fragment.
        if (Global.mCurrentFragmentID != Define.Fragment.KeyboardFragment) {
            return;
        }

        // Only the first two bytes of the converted code are used; the third byte of each report
        // is always 0x00.
        byte[] code = CommonUtility.convertAsciiToHidCode(ascii);
        byte[] bytes = new byte[]{code[0], code[1], 0x00};

        synchronized (Global.mKeyboardList) {
            // Each key adds two entries: the report, then an all-zero one, which in HID keyboard
            // reports means no key held. Each character therefore arrives as a press followed by a
            // release.
            Global.mKeyboardList.add(bytes);
            Global.mKeyboardList.add(new byte[]{0x00, 0x00, 0x00});
        }

    }

    @Override
    public void onPPKeyDown(String oriString, byte[] modifiers) {

        log("KeyboardFragment onPPKeyDown()");

        // A single newline (0x0A) or DELETE byte takes the HID path and returns early, so it never
        // reaches the text update below.
        if (modifiers.length == 1
                && (modifiers[0] == (byte) 0x0A
                || modifiers[0] == Define.Keyboard.DELETE)) {

                    log("KeyboardFragment  if (bytes.length == 1 && (bytes[0] == 10 || bytes[0] == Define.Keyboard.DELETE))");

           for (byte b : modifiers) {
                putKeyboard(b);
            }
            return;
        } else if (oriString != null && oriString.length() != 0) {

            log("KeyboardFragment  if (oriString != null && oriString.length() != 0)");

            byte[] data = PacketManager.createDataPacket(oriString);
            int delCount = 0;

            synchronized (Global.mKeyboardList) {
                // Counts queued reports whose second byte is 0x2A. At the tenth, the whole queue
                // is dropped, other keys included. The loop breaks at once after clear(), so the
                // for-each iterator is never advanced over the changed list.
                for (byte[] bytes1 : Global.mKeyboardList) {

                    if (bytes1[1] == (byte) 0x2A) delCount++;
                    if (delCount >= 10) {
                        Global.mKeyboardList.clear();
                        break;
                    }
                }
            }


            synchronized (Global.mCCList) {
                Global.mCCList.addAll(CommonUtility.splitData(data, Define.BLE.BLE_BUFFER_SIZE));
            }
            // Instant-mode text is remembered too, so Resend repeats the last key string sent.
            storeStrToBeResend(oriString);
        }
        /*
            Check the current content.
         */
        if (mText != null) {

            log("KeyboardFragment if (mText != null)");

            // Read before setOutText replaces the field's content.
            String beforeText = mText.getText().toString();
            boolean oriStringToBeShown = oriString != null && oriString.length() != 0;
            if (oriStringToBeShown) {
                // Replaces the whole field with the latest string rather than appending to it.
                setOutText(oriString);
            }
            /*
                If key code is delete, set new text by substring of the text before.
             */
            if (modifiers.length == 1
                    && modifiers[0] == Define.Keyboard.DELETE
                    && beforeText.length() > 0) {
                    setOutText(beforeText.substring(0, beforeText.length() - 1));
            }
            // Keeps the cursor at the end after either update.
            mText.setSelection(mText.getText().length());
        }
    }

    @Override
    public void onPPKeyUp(int keyCode) {

        int delcount = 0;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:

                log("KeyboardFragment onPPKeyUp case KeyEvent.KEYCODE_DEL");

                // Same purge as in onPPKeyDown, run when the delete key is released: ten or more
                // queued 0x2A reports empty the key queue.
                synchronized (Global.mKeyboardList) {
                    for (byte[] bytes1 : Global.mKeyboardList) {
                        if (bytes1[1] == (byte) 0x2A) {

                            log("KeyboardFragment onPPKeyUp if (bytes1[1] == 42)");

                            delcount++;
                        }
                        if (delcount >= 10) {

                            log("KeyboardFragment onPPKeyUp if (delCount >= 10)");

                            Global.mKeyboardList.clear();
                            break;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void setMode(int mode) {

        log("KeyboardFragment setMode");

        // A repeat call is a no-op, so the animations below only run on an actual change.
        if (mode == mCurrentMode) {
            return;
        }

        /* Only switch while the fragment is added into Activity */
        if (!isAdded()) {
            return;
        }

        switch (mode) {
            case Define.Keyboard.Mode.INSTANT:

                log("KeyboardFragment setMode case Define.Keyboard.Mode.INSTANT");

                // Instant mode: the EditText cannot take focus or long-presses, so a tap reaches
                // onClick, which opens the custom keyboard.
                AnimationUtility.startTranslateAnimationToBottom(mBtnLayout);
                mBtnLayout.setVisibility(View.GONE);
                mKeyboardView.setVisibility(View.VISIBLE);

                mText.setFocusable(false);
                mText.setFocusableInTouchMode(false);
                mText.setLongClickable(false);
                mText.setOnClickListener(this);

                mKeyboardView.setOnPPKeyListener(this);

                break;
            case Define.Keyboard.Mode.SENTENCE:

                log("KeyboardFragment setMode case Define.Keyboard.Mode.SENTENCE");

                // Sentence mode: the EditText becomes editable through the system keyboard, and
                // the custom keyboard's listener is detached so its keys no longer reach this
                // fragment.
                mKeyboardView.setVisibility(View.GONE);
                mBtnLayout.setVisibility(View.VISIBLE);
                AnimationUtility.startTranslateAnimationFromBottom(mBtnLayout);

                mText.setLongClickable(true);
                mText.setFocusable(true);
                mText.setFocusableInTouchMode(true);
                mText.setOnClickListener(null);

                mKeyboardView.setOnPPKeyListener(null);

                break;
            default:
                break;
        }

        // Stored even for an unknown mode that matched no case.
        mCurrentMode = mode;
    }

    @Override
    public String getOutText() {

        log("KeyboardFragment getOutText()");

        // Returns "" when detached, so callers never get null.
        if (!isAdded()) {
            return "";
        }
        String strOutPutText = "";
        if (mText != null) {
            strOutPutText = mText.getText().toString();
        }
        return strOutPutText;
    }

    /*
     * Suggested to be called from thread of main UI.
     */
    @Override
    public void setOutText(String outText) {
        log("KeyboardFragment setOutText()");
        // Replaces the text and moves the cursor to its end.
        if (mText != null && isAdded()) {
            mText.setText(outText);
            mText.setSelection(outText.length());
        }

        View view = getView();
        if (view == null || outText == null) {
            return;
        }

        // Exactly this phrase, with this case, rotates the whole fragment view.
        if (outText.equals("do a barrel roll")) {
            AnimationUtility.startRotateAnimation(view);
        }
    }

    @Override
    public void clearOutputText() {
        log("KeyboardFragment clearOutputText()");
        if (mText != null && isAdded()) {
            mText.setText("");
        }
    }

    @Override
    public void showDialog(int dialogId) {

        DialogFragment dlg;

        switch (dialogId) {
            // The IME picker dialog gets mHandler so it can post MSG_SHOW_PICK_IME back here.
            case Define.Dialog.Pick_Ime:
                dlg = PickImeDlg.newInstance(mHandler);
                log("KeyboardFragment showDialog case Define.Dialog.Pick_Ime");
                dlg.show(getFragmentManager(), "dialog");
                break;
            case Define.Dialog.App_Exit:

                log("KeyboardFragment showDialog case Define.Dialog.App_Exit");

                dlg = ExitAppDlg.newInstance();
                // The exit dialog is shown through the host activity's support fragment manager,
                // while the picker uses getFragmentManager().
                if (dlg != null && mActivity.getSupportFragmentManager() != null) {
                    dlg.show(mActivity.getSupportFragmentManager(), "dialog");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void showKeyboard() {
        log("showKeyboard mCurrentMode = " + mCurrentMode);
        switch (mCurrentMode) {
            case Define.Keyboard.Mode.INSTANT:

                log("KeyboardFragment showKeyboard case Define.Keyboard.Mode.INSTANT");

                // Instant mode opens the custom in-app keyboard.
                if (mKeyboardView != null) {
                    mKeyboardView.showKeyboard();
                }
                break;
            case Define.Keyboard.Mode.SENTENCE:

                log("KeyboardFragment showKeyboard case Define.Keyboard.Mode.SENTENCE");

                // Sentence mode focuses the EditText, then asks for the system soft keyboard 200
                // ms later through a Runnable posted on the EditText.
                mText.requestFocus();
                mText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) mActivity
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }, 200);
                break;
            default:
                break;
        }
    }

    @Override
    public void updateContent() {
        log("KeyboardFragment updateContent()");
        if (mSendBtn != null) {
            // Labels are reloaded from string resources, which resolve against the current
            // configuration.
            mSendBtn.setText(R.string.str_send);
        }
        if (mClearBtn != null) {
            mClearBtn.setText(R.string.str_clear);
        }

        if (mResendButton != null) {
            mResendButton.setText(R.string.str_resend);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode) {

        // Back opens the exit dialog. The method always returns false, and its other branch only
        // logs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            log("KeyboardFragment onKeyDown()  showDialog(Define.Dialog.App_Exit)");

            showDialog(Define.Dialog.App_Exit);
        } else if (Global.mCurrentFragmentID
                != Define.Fragment.KeyboardFragment) {

            log("KeyboardFragment onKeyDown()  if (Global.mCurrentFragmentID != Define.Fragment.KeyboardFragment)");
        }
        return false;
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the fragment; showIMEPicker posts its delayed work on it too.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Define.Message.MSG_SHOW_PICK_IME:

                    log("KeyboardFragment mVoiceFileHandler case Define.Message.MSG_SHOW_PICK_IME");

                    showIMEPicker();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * After 200 ms opens the system input method picker, or starts the system language settings
     * activity if the service lookup returned null.
     */
    private void showIMEPicker() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) mActivity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);

                if (imm != null) {
                    imm.showInputMethodPicker();
                } else {
                    // Fall back to the system language settings.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setClassName(
                            "com.android.settings", "com.android.settings.LanguageSettings");
                    startActivity(intent);
                }
            }
        }, 200);
    }

    /**
     * Guesses whether the soft keyboard is up from how much of the window is covered, and shows it
     * again when it seems hidden.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {

            log("KeyboardFragment ViewTreeObserver.OnGlobalLayoutListener onGlobalLayout()");

            int heightDiff;
            float minDiff;
            Rect appRect = new Rect();
            View view = getView();
            if (view == null) {
                return;
            }
            view.getWindowVisibleDisplayFrame(appRect);
            minDiff = getResources()
                    .getDimension(R.dimen.viatalk_bt_keyboard_height_change_offset);
            // Covered height equals the root view height minus the visible frame height. Example:
            // root 1920 px and visible frame 0..1100 gives 820, counted as showing if that reaches
            // the offset dimension. A frame of 0..1850 gives 70, counted as hidden if the offset
            // is larger.
            heightDiff = (view.getRootView().getHeight()) - (appRect.bottom - appRect.top);

            log("heightDiff = " + heightDiff);

            if (heightDiff >= minDiff) {

                log("KeyboardFragment ViewTreeObserver.OnGlobalLayoutListener onGlobalLayout() if (heightDiff <= 100)");

                log("keyboard is showing");
            } else {
                /*
                 * Soft keyboard is hidden: show it again while the keyboard
                 * fragment is current and the tip is not showing.
                 */

                log("KeyboardFragment ViewTreeObserver.OnGlobalLayoutListener onGlobalLayout() if (heightDiff > 100)");

                // The keyboard is shown again only while this fragment is current and no tip is
                // showing, so other screens and tips are not covered by it.
                if (Global.mCurrentFragmentID == Define.Fragment.KeyboardFragment
                        && !Global.mIsTipShowing) {

                    log("KeyboardFragment if (Global.mCurrentFragmentID == Define.Fragment.KeyboardFragment && !Global.mIsTipShowing)");

                    showKeyboard();
                }
            }
        }
    };

    /**
     * Resend is enabled only for a non-null, non-empty string. This needs mResendButton from
     * onCreateView, which runs before onResume.
     */
    private void storeStrToBeResend(String content) {
        mStrLastSend = content;
        if (mStrLastSend != null && mStrLastSend.length() != 0) {
            mResendButton.setEnabled(true);
        } else {
            mResendButton.setEnabled(false);
        }
    }

    /**
     * Debug output is kept off whenever Global.ismIsCNVersion is true.
     */
    private void log(String message) {
        if (!Global.ismIsCNVersion) {
            Log.d(TAG, message);
        }
    }
}
