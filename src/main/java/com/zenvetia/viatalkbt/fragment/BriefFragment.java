/*
 * Runs the briefing-mode setup screen. The user turns a countdown timer on or off, picks its
 * length and vibration in a number-picker dialog, chooses a 16:9 or 4:3 ratio, and picks a
 * presentation tool from a spinner. Click listeners set in onCreateView change state fields, and
 * the update helpers redraw the views from those fields; onResume applies all of them again. The
 * static mHandler takes remaining-time ticks and tip-dismissal messages. Start packs the fields
 * into intent extras for the BriefSetting activity, but only while Global.mService reports a BLE
 * connection, and onDestroy queues an app-mode exit packet on the shared Global.mCCList.
 */
package com.zenvetia.viatalkbt.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.targets.ViewTarget;
import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.BriefSetting;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.main.MainActivity;
import com.zenvetia.viatalkbt.manager.PacketManager;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.utility.CommonUtility;

import java.lang.reflect.Field;

public class BriefFragment extends BaseFragment {

    public static final boolean DEBUG = false;
    public static final String TAG = "BriefFragment_josh";

    private TextView mTextView16_9, mTextView4_3, mTextViewRemainTime;
    private ImageView mImageViewTimeSwitch, mImageViewTimingClock;
    private LinearLayout mLinearLayoutClock;
    /**
     * mShockOnTmp holds the vibration choice made inside the timer dialog and is copied to
     * mShockOn only when Set is pressed, so Cancel leaves mShockOn unchanged.
     */
    private boolean mIsTiming = false, mShockOn = true, mShockOnTmp;
    /**
     * The starting timer length comes from the last value saved through setLastTimer; it seeds the
     * number picker, whose range is 1 to 99.
     */
    private int mTimingMinute = PreferenceInfoManager.getInstance(getActivity()).getLastTimer();
    /**
     * Zero means no countdown value yet, and updateRemainTime then refills it from mTimingMinute *
     * 60.
     */
    private int mRemainSecond = 0;//seconds
    private boolean mIs16to9Ratio = true;
    /**
     * Position in the spinner's six-entry tool list, passed on as TOOL_SELECT.
     */
    private int mToolSelect = 0;
    private Spinner mSpinnerBriefTools;
    private Button mButtonStart;
    private View mRoot;

    private TipsManager mTipsManager;
    private TipsWindow mTipsWindow;
    /**
     * Static, so it can be reached without a fragment reference. Each onCreate replaces it. It
     * expects R.id.update_time messages with the remaining seconds in arg1.
     */
    public static Handler mHandler;

    private MainActivity mActivity;

    /**
     * Keys under which showBriefFullScreenDialog packs this screen's state into the intent extras.
     */
    public static final String IS_16_TO_9_RATIO = "IS_16_TO_9_RATIO";
    public static final String IS_TIMING = "IS_TIMING";
    public static final String REMAIN_SECOND = "REMAIN_SECOND";
    public static final String TIMING_MINUTE = "TIMING_MINUTE";
    public static final String IS_SHOCK_ON = "IS_SHOCK_ON";
    public static final String TOOL_SELECT = "TOOL_SELECT";

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment BriefFragment.
     */
    public static BriefFragment newInstance() {
        return new BriefFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        log("BriefFragment onAttach()");
        mActivity = (MainActivity) activity;
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared while this screen exists and set back to true in onDestroy.
        Global.mIsDelayedMore = false;
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Ticks are applied only while timing is on; when it is off they are dropped
                    // and mRemainSecond is left as it was.
                    case R.id.update_time:
                        if (mIsTiming) {
                            mRemainSecond = msg.arg1;
                            updateRemainTime();
                        }
                        break;
                    // Clears the first-set-timing flag, so the tip block in the timer switch
                    // listener is skipped from then on.
                    case R.id.click_tips:
                        PreferenceInfoManager.getInstance(mActivity).setIsFirstSetTiming(false);
                        break;
                }
            }
        };
        log("BriefFragment onCreate()");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        log("BriefFragment onCreateView()");
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_brief, container, false);

        mRoot = rootView;
        // Returning true consumes every touch on the root, so touches do not pass through to views
        // underneath this fragment.
        mRoot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mImageViewTimeSwitch = (ImageView) rootView.findViewById(R.id.imageView_timeSwitch);
        mLinearLayoutClock = (LinearLayout) rootView.findViewById(R.id.linearLayout_time_icon);
        mImageViewTimingClock = (ImageView) rootView.findViewById(R.id.imageView_timingClock);
        mTextViewRemainTime = (TextView) rootView.findViewById(R.id.textView_remainTime);
        mTextView16_9 = (TextView) rootView.findViewById(R.id.imageView_ratio16_9);
        mTextView4_3 = (TextView) rootView.findViewById(R.id.imageView_ratio4_3);
        mSpinnerBriefTools = (Spinner) rootView.findViewById(R.id.spinner_briefTools);
        mButtonStart = (Button) rootView.findViewById(R.id.button_startBrief);

        mImageViewTimeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle: turning off hides the remaining time; turning on shows it, filling it
                // from the minute setting if mRemainSecond is still 0.
                if (mIsTiming) {
                    mIsTiming = false;
                    updateTimeSettingView(mIsTiming);
                    updateRemainTime();
                } else {
                    mIsTiming = true;
                    updateTimeSettingView(mIsTiming);

                    boolean isFirstSetTiming = PreferenceInfoManager.getInstance(mActivity).getIsFirstSetTiming();
                    updateRemainTime();
                    // The tip pointing at the clock icon is built only when the preference still
                    // says first time and this instance has no manager yet, so repeated toggles do
                    // not stack tips.
                    if (isFirstSetTiming && mTipsManager == null) {
                        mTipsManager = new TipsManager(mHandler);

                        final String []overlayTips = new String[]{
                                getString(R.string.Click_to_set_time)
                        };

                        final int []overlayTipViewId = new int[]{
                                R.id.imageView_timingClock
                        };

                        mTipsWindow = new TipsWindow(mActivity);
                        mTipsWindow.setDescription(overlayTips[0]);
                        mTipsWindow.setMainTarget(new ViewTarget(overlayTipViewId[0], mActivity));
                        mTipsWindow.setMainTargetVisible(true);
                        mTipsWindow.setButtonDismiss(true);

                        mTipsManager.add(mTipsWindow);
                        mTipsManager.play();
                    }
                }
            }
        });
        mLinearLayoutClock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                minuteSelectDialog();
            }
        });
        mTextView16_9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIs16to9Ratio = true;
                updateRatioSettingView();
            }
        });
        mTextView4_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIs16to9Ratio = false;
                updateRatioSettingView();
            }
        });

        // This order fixes the spinner positions stored in mToolSelect: position 0 is the first
        // entry and 5 is Keynote.
        String[] values = new String[]{
                getResources().getString(R.string.Power_point_win),
                getResources().getString(R.string.Power_point_mac),
                getResources().getString(R.string.Google_presentation_win),
                getResources().getString(R.string.Google_presentation_Mac),
                getResources().getString(R.string.PDF_AdobeReader),
                getResources().getString(R.string.Keynote),
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.pp_spinner_dropdown_item, values);
        mSpinnerBriefTools.setAdapter(adapter);
        mSpinnerBriefTools.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mToolSelect = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        mButtonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null service counts as disconnected; in that case only a toast is shown and no
                // activity starts.
                boolean isConnected = Global.mService != null && Global.mService.isBLEConnected() ? true : false;

                if (isConnected) {
                    showBriefFullScreenDialog();
                }
                else
                    toast(getString(R.string.str_device_not_connected));
            }
        });

        // Records this screen as current; putKeyboard checks this value, and onDestroy sets it
        // back to MainFragment.
        Global.mCurrentFragmentID = Define.Fragment.BriefFragment;

        CommonUtility.sendTest(mActivity);

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        log("BriefFragment onResume()");
        updateTimeSettingView(mIsTiming);
        updateRemainTime();
        updateRatioSettingView();
        // Puts back the stored tool position and redraws the toggle, time and ratio views from the
        // fields, since the views may be new.
        mSpinnerBriefTools.setSelection(mToolSelect);
        setActionbar();
        updateContent();
    }

    @Override
    public void onPause() {
        super.onPause();
        log("onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Global.mCurrentFragmentID = Define.Fragment.MainFragment;
        Global.mIsDelayedMore = true;

        // The exit packet is split into BLE_BUFFER_SIZE chunks and appended under the list's lock,
        // so the chunks go in as one run relative to other code that locks Global.mCCList.
        byte[] cc = PacketManager.createAppModePacket(Define.AppMode.Exit);
        synchronized (Global.mCCList) {

            Global.mCCList.addAll(CommonUtility.splitData(cc, Define.BLE.BLE_BUFFER_SIZE));
        }
    }

    /********************* UI *********************/

    @Override
    public void setMode(int mode) {
        log("BriefFragment setMode");
    }

    @Override
    public void showDialog(int which) {
        // Only App_Exit is handled; any other value does nothing.
        switch (which) {
            case Define.Dialog.App_Exit:
                log("BriefFragment showDialog case Define.Dialog.App_Exit");
                DialogFragment exitAppDlg = ExitAppDlg.newInstance();
                if (exitAppDlg != null && mActivity.getSupportFragmentManager() != null)
                    exitAppDlg.show(mActivity.getSupportFragmentManager(), "dialog");
                break;
        }
    }

    @Override
    public void updateContent() {
        log("BriefFragment updateContent()");
    }

    @Override
    public boolean onKeyDown(int keyCode) {
        // Back opens the exit dialog; the method returns false for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            log("BriefFragment onKeyDown()" + "  showDialog(Define.Dialog.App_Exit)");
            showDialog(Define.Dialog.App_Exit);
        }
        return false;
    }


    private void log(String message) {
        // Log output is suppressed when Global.ismIsCNVersion is true; the DEBUG constant is not
        // checked here.
        if (!Global.ismIsCNVersion)
            Log.d(TAG, message);
    }

    /******************* Helper *******************/

    private void putKeyboard(byte key) {
        log("KeyboardFragment putKeyboard(byte key)");
        // Does nothing unless the current fragment is KeyboardFragment; this screen sets
        // BriefFragment as current in onCreateView.
        if (Global.mCurrentFragmentID != Define.Fragment.KeyboardFragment)
            return;

        byte[] asciiCode = CommonUtility.convertAsciiToHidCode(key);
        // Each entry is three bytes: the first two bytes of the converted HID code followed by a
        // zero byte.
        byte[] kc = {asciiCode[0], asciiCode[1], 0x00};
        // The press entry and the all-zero release entry are added under one lock so they stay
        // next to each other in the queue.
        synchronized (Global.mKeyboardList) {
            Global.mKeyboardList.add(kc);
            // key release
            byte[] ke = {0x00, 0x00, 0x00};
            Global.mKeyboardList.add(ke);
        }
    }

    private void updateTimeSettingView(boolean isTiming) {
        if (isTiming) {
            mImageViewTimeSwitch.setImageResource(R.drawable.switch_on_n);
            mImageViewTimingClock.setImageResource(R.drawable.briefing_mode_time_setting_finished_d);
            // The clock row is clickable only while timing is on, so the minute dialog cannot be
            // opened while the timer is off.
            mLinearLayoutClock.setClickable(true);
        } else {
            mImageViewTimeSwitch.setImageResource(R.drawable.switch_off_n);
            mImageViewTimingClock.setImageResource(R.drawable.briefing_mode_time_setting_n);
            mLinearLayoutClock.setClickable(false);
        }
    }

    private void minuteSelectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        TextView myMsg = new TextView(mActivity);
        myMsg.setText(R.string.Timing_set);
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        myMsg.setPadding(0, 32, 0, 32);
        myMsg.setTextSize(20);
        builder.setCustomTitle(myMsg);

        LayoutInflater inflater = getLayoutInflater(null);
        View view = inflater.inflate(R.layout.dialog_pick_minute, null);

        final NumberPicker numberPicker = (NumberPicker) view.findViewById(R.id.numberPicker1);
        // The limits are in minutes, so the longest countdown is 99 * 60 = 5940 seconds, shown as
        // "99:00".
        numberPicker.setMinValue(1);
        numberPicker.setMaxValue(99);
        numberPicker.setValue(mTimingMinute);

        mShockOnTmp = mShockOn;

        // recolor the picker's selection divider via reflection
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(numberPicker, new ColorDrawable(0xFF88DEDC));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        final ImageView imageView_vibration = (ImageView) view.findViewById(R.id.imageView_vibration);
        if (mShockOn)
            imageView_vibration.setImageResource(R.drawable.switch_on_n);
        else
            imageView_vibration.setImageResource(R.drawable.switch_off_n);
        imageView_vibration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the pending copy changes here; mShockOn stays the same until the positive
                // button runs.
                if (mShockOnTmp) {
                    mShockOnTmp = false;
                    imageView_vibration.setImageResource(R.drawable.switch_off_n);
                } else {
                    mShockOnTmp = true;
                    imageView_vibration.setImageResource(R.drawable.switch_on_n);
                }
            }
        });

        builder.setView(view).setPositiveButton(R.string.Com_set, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Set always restarts the countdown: picking 5 gives mTimingMinute 5 and
                // mRemainSecond 300, saves 5 as the last timer, and displays "05:00".
                mTimingMinute = numberPicker.getValue();
                mRemainSecond = mTimingMinute * 60;
                PreferenceInfoManager.getInstance(getActivity()).setLastTimer(mTimingMinute);
                updateRemainTime();
                mShockOn = mShockOnTmp;
                // The vibration explanation dialog appears on the first Set only, because the flag
                // is cleared right after it is shown.
                if (PreferenceInfoManager.getInstance(mActivity).getIsShowVibrationTip()) {
                    VibrationExplainDlg.newInstance(99).show(getFragmentManager(), "VibrationExplainDlg");
                    PreferenceInfoManager.getInstance(mActivity).setIsShowVibrationTip(false);
                }
            }
        }).setNegativeButton(R.string.str_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.create().show();
    }

    private void showBriefFullScreenDialog() {


        // The TIMING_MINUTE entry carries seconds: 10 minutes is put as 600. REMAIN_SECOND carries
        // mRemainSecond, which stays 0 if timing was never turned on.
        int timingSecond = mTimingMinute * 60;
        Intent intent = new Intent();

        Bundle bundle = new Bundle();
        bundle.putBoolean(IS_16_TO_9_RATIO, mIs16to9Ratio);
        bundle.putBoolean(IS_TIMING, mIsTiming);
        bundle.putInt(REMAIN_SECOND, mRemainSecond);
        bundle.putInt(TIMING_MINUTE, timingSecond);
        bundle.putBoolean(IS_SHOCK_ON, mShockOn);
        bundle.putInt(TOOL_SELECT, mToolSelect);

        intent.putExtras(bundle);
        intent.setClass(mActivity, BriefSetting.class);

        startActivity(intent);
    }


    private void updateRemainTime() {
        if (mIsTiming) {
            mTextViewRemainTime.setVisibility(View.VISIBLE);
            // Zero is treated as unset and replaced by the full length; for example, 125 seconds
            // gives minute 2 and second 5, shown as "02:05".
            if (mRemainSecond == 0)
                mRemainSecond = mTimingMinute * 60;

            int minute = mRemainSecond / 60;
            int second = mRemainSecond % 60;
            String timeString = String.format("%02d:%02d", minute, second);
            mTextViewRemainTime.setText(timeString);
        } else {
            mTextViewRemainTime.setVisibility(View.INVISIBLE);
        }
    }

    private void updateRatioSettingView() {
        // Exactly one of the two ratio labels gets the active background at any time.
        if (mIs16to9Ratio) {
            mTextView16_9.setBackgroundResource(R.drawable.background_ratio_active_selector);
            mTextView4_3.setBackgroundResource(R.drawable.background_ratio_selector);
        } else {
            mTextView16_9.setBackgroundResource(R.drawable.background_ratio_selector);
            mTextView4_3.setBackgroundResource(R.drawable.background_ratio_active_selector);
        }
    }

    @Override
    public void setOutText(String outText) {
        // The interface method has no effect on this screen.
        return;
    }

    @Override
    public String getOutText() {
        // This screen has no output text, so an empty string is returned.
        return "";
    }

    @Override
    public void clearOutputText() {
        return;
    }

    @Override
    public void showKeyboard() {
        return;
    }

    public void setActionbar() {

        // Runs only after onCreateView has set mRoot; the toolbar views are looked up inside this
        // fragment's own layout.
        if (mRoot == null)
            return;

        final View settingButton = mRoot.findViewById(R.id.setting);
        settingButton.setVisibility(View.GONE);
        TextView textView = (TextView) mRoot.findViewById(R.id.textView);
        final ImageView connectionImage = (ImageView) mRoot.findViewById(R.id.img_connection);
        ImageView modeImage = (ImageView) mRoot.findViewById(R.id.img_mode);
        RelativeLayout relativeLayout_toolbar = (RelativeLayout) mRoot.findViewById(R.id.relativeLayout_toolbar);

        // The toolbar consumes touches so they do not reach views under it.
        relativeLayout_toolbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        modeImage.setVisibility(View.GONE);
        textView.setText(R.string.str_function_brief);

        connectionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isConnected = Global.mService != null && Global.mService.isBLEConnected() ? true : false;

                if (isConnected) {
                    // The address is shortened to its last 8 hex characters: "AA:BB:CC:DD:EE:FF"
                    // becomes "AABBCCDDEEFF" and then "CCDDEEFF"; a shorter string is kept whole.
                    String addr = Global.mDevice.getAddress();
                    addr = addr.replace(":", "");

                    int addrIndex = addr.length() > 8 ? addr.length() - 8 : 0;
                    addr = addr.substring(addrIndex, addr.length());

                    String name = Global.mDevice.getName();
                    name = CommonUtility.getDongleName(name);

                    toast(name + "(" + addr + ")");
                } else {
                    toast(getString(R.string.str_device_not_connected));
                }
            }
        });
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v);
            }
        });

        // The icon shows the connection state only as of this call; onResume calls this method
        // again.
        boolean isConnected = Global.mService != null && Global.mService.isBLEConnected() ? true : false;

        if (isConnected)
            connectionImage.setImageResource(R.drawable.main_menu_bluetooth_connected_selector);
        else
            connectionImage.setImageResource(R.drawable.main_menu_bluetooth_g);
    }

    private void showPopupMenu(View v) {

        final PreferenceInfoManager preferenceInfoManager = PreferenceInfoManager.getInstance(mActivity);
        PopupMenu popup = new PopupMenu(mActivity, v);

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.mainfragment_mode_main, popup.getMenu());
        MenuItem item = popup.getMenu().findItem(R.id.menu_forget_device);
        MenuItem cTest = popup.getMenu().findItem(R.id.menu_connect_test);


        String device = preferenceInfoManager.getLastDevice();

        // Connect-test is disabled only when a service exists and is not connected; a null service
        // leaves it enabled.
        if (Global.mService != null && !Global.mService.isBLEConnected()) {
            cTest.setEnabled(false);
        }
        // With no saved device, forget-device is disabled; otherwise its title gets the same
        // last-8-character form used in the connection toast.
        if (device == null) {
            item.setEnabled(false);
        } else {


            String devAddr = device;

            devAddr = devAddr.replace(":", "");

            int index = devAddr.length() > 8 ? devAddr.length() - 8 : 0;
            devAddr = devAddr.substring(index, devAddr.length());

            item.setTitle(item.getTitle() + " (" + devAddr + ")");
        }
        // Menu item clicks are handled by MainActivity, which is passed in as the click listener.
        popup.setOnMenuItemClickListener(mActivity);
        popup.show();
    }

    private void toast(String msg) {
        // Skipped when the activity is null or finishing. Otherwise it shows a short toast whose
        // custom view has green text on the toast_bg background.
        if (mActivity != null && !mActivity.isFinishing()) {
            Toast toast = new Toast(mActivity);
            toast.setDuration(Toast.LENGTH_SHORT);

            TextView textView = new TextView(mActivity);
            textView.setText(msg);
            textView.setTextColor(Color.parseColor("#228B22"));
            textView.setBackgroundResource(R.drawable.toast_bg);

            toast.setView(textView);
            toast.show();
        }
    }

}
