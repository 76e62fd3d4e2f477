/*
 * Hosts a pager of input pages built from the shared Global.mFragmentList, with a microphone
 * button and a keyboard button that switch pages, and a toolbar that shows the connection state
 * and the input mode. Selecting a page stores its position in Global.mCurrentFragmentID.
 * updateFunctionImage and setActionbar read that value to redraw the buttons and the label. In
 * sentence mode the pending text is carried from the keyboard page to the next page. setActionbar,
 * the layout listener and mHideIMERunnable all work on the root view found in onResume, so
 * setActionbar and the runnable do nothing before then. onPause detaches the listener and stops
 * recording. onDestroy resets the current id and queues an exit packet onto Global.mCCList.
 */
package com.zenvetia.viatalkbt.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.adapter.PPFragmentAdapter;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.main.MainActivity;
import com.zenvetia.viatalkbt.manager.PacketManager;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.utility.CommonUtility;
import com.zenvetia.viatalkbt.view.CustomizedViewPager;

public class TextInputFragment extends Fragment {
    private static final String TAG = "TextInputFragment_josh";
    public static final boolean DEBUG = false;

    private ImageView mImageKeyboard;
    private ImageView mImageRec;
    private View mActivityRootView;

    private CustomizedViewPager mViewPager;
    private PPFragmentAdapter mFragmentAdapter;

    private MainActivity mActivity;

    /**
     * Handed to RecordingWarningDlg in showDialog. It acts only on MSG_SHOW_PICK_IME and ignores
     * every other message.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 1: show the input method picker
            if (msg.what == Define.Message.MSG_SHOW_PICK_IME) {
                // If the input method service is available, the system input method picker opens.
                // If the lookup returns null, the system language settings activity is opened by
                // explicit component, so the user can still change the input method there.
                InputMethodManager imeManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                log("mVoiceFileHandler MSG_SHOW_PICK_IME");
                if (imeManager != null) {
                    log("mVoiceFileHandler MSG_SHOW_PICK_IME if (imeManager != null)");
                    imeManager.showInputMethodPicker();
                } else {
                    log("mVoiceFileHandler MSG_SHOW_PICK_IME if (imeManager == null)");
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    ComponentName cn =
                        new ComponentName("com.android.settings", "com.android.settings.LanguageSettings");
                    intent.setComponent(cn);
                    startActivity(intent);
                }
            }
        }
    };

    /**
     * Guesses whether a soft keyboard is open by comparing the full root height with the visible
     * window frame. For example, a root 1920 px tall with a visible frame 1100 px tall gives a
     * difference of 820, which is above 100 and counts as a keyboard. A difference of 100 or less
     * only logs.
     */
    private ViewTreeObserver.OnGlobalLayoutListener
        mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                log("ViewTreeObserver.OnGlobalLayoutListener onGlobalLayout");
                Rect r = new Rect();
                //r will be populated with the coordinates of your view that area still visible.
                mActivityRootView.getWindowVisibleDisplayFrame(r);
                int heightDiff = mActivityRootView.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff <= 100) { // if more than 100 pixels, its probably a keyboard...
                    log("ViewTreeObserver.OnGlobalLayoutListener if (heightDiff <= 100)");
                } else {
                    log("ViewTreeObserver.OnGlobalLayoutListener if (heightDiff > 100)");
                    // The keyboard is hidden only while the stored current id is
                    // TextInputFragment's id and no tip is showing. Other pages, or an open tip,
                    // keep the keyboard up.
                    if (Global.mCurrentFragmentID == Define.Fragment.TextInputFragment && !Global.mIsTipShowing) {
                        mActivity.runOnUiThread(mActivity.mHideIMERunnable);
                    }
                }
            }
        };

    /**
     * Hides the soft keyboard tied to the root view's window token. It is posted to the UI thread
     * from the layout listener and from page changes, and does nothing until onResume has set
     * mActivityRootView.
     */
    public Runnable mHideIMERunnable = new Runnable() {

        @Override
        public void run() {
            if (mActivityRootView != null) {
                InputMethodManager inputMgr =
                        (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMgr.hideSoftInputFromWindow(mActivityRootView.getWindowToken(), 0);
            }
        }
    };

    public TextInputFragment() {
    }

    public static TextInputFragment newInstance() {
        return new TextInputFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        log("TextInputFragment onAttach()");
        // The host must be a MainActivity. Any other host throws ClassCastException here, and
        // later code relies on MainActivity members such as mHideIMERunnable.
        mActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("TextInputFragment onCreate()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("TextInputFragment onCreateView()");
        View root = inflater.inflate(R.layout.fragment_text_input, container, false);
        mViewPager = (CustomizedViewPager) root.findViewById(R.id.viewpager_viaTalk);
        mImageRec = (ImageView) root.findViewById(R.id.btn_mode_viatalk);
        mImageKeyboard = (ImageView) root.findViewById(R.id.btn_mode_keyboard);

        // Marks this fragment as current before initView runs, because initView opens the pager at
        // the page whose position equals this id.
        Global.mCurrentFragmentID = Define.Fragment.TextInputFragment;

        initView();

        CommonUtility.sendTest(mActivity);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        log("TextInputFragment onResume()");
        View root = getView();
        if (root != null) {
            log("TextInputFragment onResume() if(root != null)");
            // The same root view is used by setActionbar for the toolbar, by the layout listener
            // for height checks and by mHideIMERunnable for the window token.
            mActivityRootView = root.findViewById(R.id.activityRoot);
        }
        // Added on every resume and removed in onPause, so the listener only runs while the
        // fragment is in the foreground.
        mActivityRootView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);

        updateFunctionImage();
        setActionbar();
    }

    @Override
    public void onPause() {
        super.onPause();
        log("TextInputFragment onPause()");
        if (mActivityRootView != null) {
            log("TextInputFragment onPause() if(mActivityRootView != null)");
            mActivityRootView.getViewTreeObserver().removeOnGlobalLayoutListener(
                    mGlobalLayoutListener);
        }
        // Stops any recording in progress so it does not keep running while this screen is paused.
        if (Global.mVoiceRecognizeManager != null && Global.mVoiceRecognizeManager.isListening()) {
            log("TextInputFragment onPause() if(Global.mVoiceRecognizeManager.isListening())");
            Global.mVoiceRecognizeManager.forceStopRecord();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("TextInputFragment onDestroy()");
        // Hands the shared current id back to MainFragment. Then it builds an exit app-mode
        // packet, splits it into chunks of at most BLE_BUFFER_SIZE bytes and appends them to the
        // shared queue while holding the queue's own lock.
        Global.mCurrentFragmentID = Define.Fragment.MainFragment;
        byte[] bytAppMode = PacketManager.createAppModePacket(Define.AppMode.Exit);
        synchronized (Global.mCCList) {
            Global.mCCList.addAll(CommonUtility.splitData(bytAppMode, Define.BLE.BLE_BUFFER_SIZE));
        }
    }
    /**
     * Opens one of three dialogs by id; any other id does nothing. The two dialog fragments are
     * shown only when a fragment manager is available. The third dialog asks before a switch to
     * instant mode would throw away pending text.
     */
    public void showDialog(int dialogID) {
        switch (dialogID) {
        case Define.Dialog.App_Exit:
            log("TextInputFragment showDialog case Define.Dialog.App_Exit");
            if (getFragmentManager() != null) {
                log("TextInputFragment showDialog case Define.Dialog.App_Exit if (getFragmentManager() != null)");
                ExitAppDlg exitAppDlg = ExitAppDlg.newInstance();
                exitAppDlg.show(getFragmentManager(), "ExitAppDlg");
            }
            break;
        case Define.Dialog.Warning_Recording:
            log("TextInputFragment showDialog case Define.Dialog.Warning_Recording");
            if (getFragmentManager() != null) {
                RecordingWarningDlg dlg = RecordingWarningDlg.newInstance(mHandler);
                dlg.show(getFragmentManager(), "RecordingWarningDlg");
            }
            break;
        case Define.Dialog.Warning_Text_Not_empty:
            // The title string is chosen from the package id.
            int mipmap;
            if(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC){
               mipmap = R.string.app_name;
            } else if(CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN){
               mipmap = R.string.app_name_signking;
            } else {
               mipmap = -1;
            }

            AlertDialog.Builder dlg = new AlertDialog.Builder(mActivity)
                .setTitle(getString(mipmap))
                .setMessage(R.string.str_text_not_empty)
                .setPositiveButton(R.string.Com_switch, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        // Confirming the switch clears the output of every page and sets each page
                        // to instant mode. It then saves the mode and redraws the toolbar so the
                        // mode icon shows instant.
                        for (BaseFragment fragment : Global.mFragmentList) {
                            fragment.clearOutputText();
                            fragment.setMode(Define.Keyboard.Mode.INSTANT);
                        }
                        PreferenceInfoManager.getInstance(mActivity).setKeyboardMode(Define.Keyboard.Mode.INSTANT);
                        setActionbar();
                    }
                })
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {

                // Cancelling leaves the mode and the text as they are. Because the dialog is not
                // cancelable, the back key cannot close it, so only the two buttons close it.
                public void onClick(DialogInterface dialog, int which) {
                }
                }).setCancelable(false).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                    }
                });

            AlertDialog dialog = dlg.create();
            dialog.show();
            break;
        default:
            break;
        }
    }

    /**
     * Builds the pager over Global.mFragmentList through the child fragment manager, so the pages
     * are nested inside this fragment. It then wires page-change handling and the two mode
     * buttons.
     */
    private void initView() {
        FragmentManager fragmentManager = this.getChildFragmentManager();
        mFragmentAdapter = new PPFragmentAdapter(fragmentManager, Global.mFragmentList);
        mViewPager.setAdapter(mFragmentAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {
                // No-op
            }
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // No-op
            }
            @Override
            public void onPageSelected(int position) {
                log("initView() mViewPager.setOnPageChangeListener : onPageSelected = " + position);
                // The previous id is saved before it is overwritten, so the text of the page being
                // left can still be read below.
                int previousFragmentID = Global.mCurrentFragmentID;

                // The pager position is stored directly as the fragment id. The order of
                // Global.mFragmentList must therefore match the Define.Fragment ids, and the list
                // is also indexed by previousFragmentID below.
                Global.mCurrentFragmentID = position;
                updateFunctionImage();
                mActivity.runOnUiThread(mHideIMERunnable);

                PreferenceInfoManager manager = PreferenceInfoManager.getInstance(mActivity);
                BaseFragment fragment = Global.getCurrentFragment();
                Global.getNonCurrentFragment();

                // The mode, text and keyboard handling runs only when Global reports that every
                // page exists. Hiding the keyboard, redrawing the buttons and the action bar
                // happen on every page change.
                if (Global.isAllFragmentExists()) {
                    if (Global.mVoiceRecognizeManager != null && Global.mVoiceRecognizeManager.isListening())
                        Global.mVoiceRecognizeManager.forceStopRecord();

                    fragment.setMode(manager.getKeyboardMode());
                    fragment.showKeyboard();

                    if (fragment instanceof MouseFragment) {
                        //disable the parent viewPager intercept
                        mViewPager.setPagingEnabled(false);

                    } else {
                        //revert back to parent viewPager intercept
                        mViewPager.setPagingEnabled(true);
                    }

                    // Leaving the keyboard page saves its text into Global.mTextToBeSend. In
                    // sentence mode the new page then shows that same pending text; in instant
                    // mode the new page is cleared instead.
                    if (previousFragmentID == Define.Fragment.KeyboardFragment) {
                        Global.mTextToBeSend = Global.mFragmentList.get(previousFragmentID).getOutText();
                    }

                    if (manager.getKeyboardMode() == Define.Keyboard.Mode.INSTANT) {
                        fragment.clearOutputText();
                    } else {
                        fragment.setOutText(Global.mTextToBeSend);
                    }

                    if(fragment instanceof KeyboardFragment){
                        // On the first visit to the keyboard page, the picker dialog is offered if
                        // CommonUtility reports a particular input method installed but not in
                        // use. The flag is cleared in every case, so the check runs only once.
                        if(manager.isFirstUsingKeyboard()){
                            if(CommonUtility.hasInstallFreeWriter(mActivity) && !CommonUtility.isUsingFreeWriter(mActivity)){
                                fragment.showDialog(Define.Dialog.Pick_Ime);
                                manager.setIsFirstUsingKeyboard(false);
                            }
                            //the first keyboard use has been handled
                            manager.setIsFirstUsingKeyboard(false);
                        }
                    }
                }
                setActionbar();
            }
        });
        // Opens the page whose position equals the stored current id.
        mViewPager.setCurrentItem(Global.mCurrentFragmentID);

        mImageRec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The microphone button goes to page 0. It draws itself pressed and restores the
                // keyboard button's selector, the same look updateFunctionImage gives the voice
                // page.
                mViewPager.setCurrentItem(0);
                mImageRec.setBackgroundResource(R.drawable.bg_function_bt_down);
                mImageRec.setImageResource(R.drawable.mic_down);

                mImageKeyboard.setBackgroundResource(R.drawable.function_btn_selector);
                mImageKeyboard.setImageResource(R.drawable.btn_keyboard_bg_selector);
            }
        });

        mImageKeyboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard button mirrors the microphone button: it goes to page 1, draws
                // itself pressed and resets the microphone button.
                mViewPager.setCurrentItem(1);
                mImageKeyboard.setBackgroundResource(R.drawable.bg_function_bt_down);
                mImageKeyboard.setImageResource(R.drawable.keyboard_down);

                mImageRec.setBackgroundResource(R.drawable.function_btn_selector);
                mImageRec.setImageResource(R.drawable.btn_mic_bg_selector);
            }
        });
        // On a fresh fragment mActivityRootView is still null here, so this call returns early.
        // onResume calls setActionbar again once the root view is known.
        setActionbar();
    }

    /**
     * Refreshes the toolbar's mode icon, page label and connection icon, and installs new click
     * handlers on every call. It returns early if onResume has not yet found the root view.
     */
    public void setActionbar() {
        // set action bar
        PreferenceInfoManager manager = PreferenceInfoManager.getInstance(mActivity);
        if(mActivityRootView == null){
            return;
        }
        TextView tvLabel = (TextView) mActivityRootView.findViewById(R.id.textView);
        final ImageView imgConnection = (ImageView) mActivityRootView.findViewById(R.id.img_connection);
        final ImageView imgMode = (ImageView) mActivityRootView.findViewById(R.id.img_mode);
        RelativeLayout mainMenuRela = (RelativeLayout) mActivityRootView.findViewById(R.id.relativeLayout_toolbar);
        // Consumes any touch on the toolbar background that its child views do not take, so those
        // touches never reach views behind the toolbar.
        mainMenuRela.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        if (manager.getKeyboardMode() == Define.Keyboard.Mode.INSTANT) {
            imgMode.setImageResource(R.drawable.instant_mode);
        } else {
            imgMode.setImageResource(R.drawable.non_instant_mode);
        }

        // The label is set only for the voice and keyboard ids. Any other id leaves the previous
        // text in place.
        if (Global.mCurrentFragmentID == Define.Fragment.TextInputFragment) {
            tvLabel.setText(R.string.str_function_voice_input);
        } else if (Global.mCurrentFragmentID == Define.Fragment.KeyboardFragment) {
            tvLabel.setText(R.string.str_function_keyboard_input);
        }

        imgConnection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                boolean isBleConnect = false;
                if (Global.mService != null) {
                    isBleConnect = Global.mService.isBLEConnected();
                }

                if (isBleConnect) {
                    // Shows the device name with the last 8 characters of its address after the
                    // colons are removed. A 12-character result starts at index 4; a result
                    // shorter than 8 characters is kept whole.
                    String str = Global.mDevice.getAddress().replace(":", "");
                    int length = str.length() > 8 ? str.length() - 8 : 0;
                    str = str.substring(length, str.length());
                    String name = Global.mDevice.getName();
                    name = CommonUtility.getDongleName(name);
                    toast(name + "(" + str + ")");
                } else {
                    toast(getString(R.string.str_device_not_connected));
                }
            }
        });
        imgMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching from instant to sentence mode shows a notice, and shows the
                // explanation dialog only the first time. It then saves sentence mode and clears
                // every page.
                if (manager.getKeyboardMode() == Define.Keyboard.Mode.INSTANT) {
                    toastWithG(getString(R.string.str_non_auto_send));

                    if (manager.getIsFirstChangeMode() == true) {
                        manager.setIsFirstChangeMode(false);
                        AlertChangeModeDlg notificationDlg = AlertChangeModeDlg.newInstance();
                        notificationDlg.show(mActivity.getSupportFragmentManager(), "dialog");
                    }

                    manager.setKeyboardMode(Define.Keyboard.Mode.SENTENCE);

                    imgMode.setImageResource(R.drawable.non_instant_mode);

                    for (BaseFragment frag : Global.mFragmentList) {
                        frag.setMode(Define.Keyboard.Mode.SENTENCE);
                        frag.clearOutputText();
                    }
                } else {
                    toastWithG(getString(R.string.str_auto_send));

                    // Switching from sentence to instant mode stops here if the current page has
                    // pending text, and the Warning_Text_Not_empty dialog performs the switch on
                    // confirm. Otherwise the switch happens at once.
                    BaseFragment fragment = Global.getCurrentFragment();
                    //if it has output text, ask user if want to switch or not
                    if (fragment != null && !fragment.getOutText().isEmpty()) {
                        showDialog(Define.Dialog.Warning_Text_Not_empty);
                        return;
                    }

                    for (BaseFragment frag : Global.mFragmentList) {
                        frag.clearOutputText();
                        frag.setMode(Define.Keyboard.Mode.INSTANT);
                    }
                    manager.setKeyboardMode(Define.Keyboard.Mode.INSTANT);
                    imgMode.setImageResource(R.drawable.instant_mode);
                }
            }
        });
        // The connected icon is shown only when the service exists and reports a BLE connection.
        // In every other case the grey icon is shown.
        if (Global.mService != null) {
            boolean isBleConnect = Global.mService.isBLEConnected();
            if (isBleConnect) {
                imgConnection.setImageResource(R.drawable.main_menu_bluetooth_connected_selector);
            } else {
                imgConnection.setImageResource(R.drawable.main_menu_bluetooth_g);
            }
        } else {
            imgConnection.setImageResource(R.drawable.main_menu_bluetooth_g);
        }
    }

    /**
     * Highlights the button that matches Global.mCurrentFragmentID. Any other id leaves both
     * buttons as they are.
     */
    private void updateFunctionImage() {
        switch (Global.mCurrentFragmentID) {
        case Define.Fragment.TextInputFragment:
            mImageRec.setBackgroundResource(R.drawable.bg_function_bt_down);
            mImageRec.setImageResource(R.drawable.mic_down);

            mImageKeyboard.setBackgroundResource(R.drawable.function_btn_selector);
            mImageKeyboard.setImageResource(R.drawable.btn_keyboard_bg_selector);
            break;
        case Define.Fragment.KeyboardFragment:
            mImageKeyboard.setBackgroundResource(R.drawable.bg_function_bt_down);
            mImageKeyboard.setImageResource(R.drawable.keyboard_down);

            mImageRec.setBackgroundResource(R.drawable.function_btn_selector);
            mImageRec.setImageResource(R.drawable.btn_mic_bg_selector);
            break;
        default:
            break;
        }
    }

    /**
     * The test-connection item is disabled when a service exists but is not connected. The forget
     * item is disabled when no device is saved; otherwise its title gets the last 8 characters of
     * the saved address without colons. Clicks go to the activity, which the setter requires to be
     * a PopupMenu.OnMenuItemClickListener.
     */
    private void showPopupMenu(View anchor) {
        PreferenceInfoManager manager = PreferenceInfoManager.getInstance(mActivity);
        PopupMenu popupMenu = new PopupMenu(mActivity, anchor);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.mainfragment_mode_main, popupMenu.getMenu());

        MenuItem m1 = popupMenu.getMenu().findItem(R.id.menu_forget_device);
        MenuItem m2 = popupMenu.getMenu().findItem(R.id.menu_connect_test);

        String lastMacAddr = manager.getLastDevice();

        if (Global.mService != null) {
            if (!Global.mService.isBLEConnected()) {
                m2.setEnabled(false);
            }
        }

        if (lastMacAddr == null) {
            m1.setEnabled(false);
        } else {
            String MAC = lastMacAddr.replace(":", "");
            int length = MAC.length() > 8 ? MAC.length() - 8 : 0;
            MAC = MAC.substring(length, MAC.length());

            String newTitle = m1.getTitle() + " (" + MAC + ")";
            m1.setTitle(newTitle);
        }

        popupMenu.setOnMenuItemClickListener(mActivity);
        popupMenu.show();
    }

    /**
     * Shows a styled toast near the top-end corner. px is 48dp rounded, for example 144 at density
     * 3.0. measure(0, 0) gives the text's unconstrained width w, and the x offset is 2 * px - w; a
     * width of 200 gives 88.
     */
    private void toastWithG(String str) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        Toast toast = new Toast(mActivity);
        toast.setDuration(Toast.LENGTH_SHORT);
        TextView tv = new TextView(mActivity);
        tv.setText(str);

        int px = (int) (48 * metrics.density + 0.5f);
        tv.measure(0, 0);
        int tvW = tv.getMeasuredWidth();

        int offsetX = px - (tvW - px);

        log("tv.getMeasuredWidth() =: " + tv.getMeasuredWidth());

        tv.setTextColor(Color.parseColor("#228B22"));
        tv.setBackgroundResource(R.drawable.toast_bg);
        toast.setGravity(Gravity.END | Gravity.TOP, offsetX, px);
        toast.setView(tv);
        toast.show();
    }

    /**
     * Shows the same styled text view as toastWithG, but at the toast's default position.
     */
    private void toast(String str) {
        Toast toast = new Toast(mActivity);
        toast.setDuration(Toast.LENGTH_SHORT);
        TextView tv = new TextView(mActivity);
        tv.setText(str);
        tv.setTextColor(Color.parseColor("#228B22"));
        tv.setBackgroundResource(R.drawable.toast_bg);
        toast.setView(tv);
        toast.show();
    }

    /**
     * Messages are written only when Global.ismIsCNVersion is false.
     */
    private void log(String str) {
        if (!Global.ismIsCNVersion) {
            Log.d(TAG, str);
        }
    }
}
