/*
 * Turns touches on a touchpad image and two button images into 4-byte mouse reports (button code,
 * X delta, Y delta, wheel step) and sends each one through BLEService.sendMousePoint. A gesture
 * detector sees every touchpad event first. It turns taps into press-and-release report pairs and
 * records where each touch starts. Move events then send the change since the last position,
 * clamped to ±127, or, once two fingers are seen, one wheel step per event until the finger lifts.
 * The side buttons store the held button in mCurrentBtnCode so pointer moves carry it while they
 * are down. The lifecycle methods keep Global.mCurrentFragmentID and Global.mIsDelayedMore in
 * step, and onResume sets up the toolbar on the fragment's root view.
 */
package com.zenvetia.viatalkbt.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.DialogFragment;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.BLEService;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.main.MainActivity;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.utility.CommonUtility;

public class MouseFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Debug Usage
     */
    public static final boolean DEBUG = false;
    /**
     * Tag used by log(), which writes only when Global.ismIsCNVersion is false.
     */
    public static final String TAG = "MouseFragment_josh";

    private MainActivity mActivity = null;
    private ImageView mImageViewTouchPad = null;
    private ImageView mImageViewLeft = null;
    private ImageView mImageViewRight = null;
    /**
     * Fragment root view, taken from getView() in onResume; setActionbar does nothing while this
     * is still null.
     */
    private View mActivityRootView = null;
    /**
     * Button held on a side button, or 0 when none; it is copied into every pointer-move report,
     * so moving the pad while holding a button sends a drag.
     */
    private byte mCurrentBtnCode = 0x0;

    private GestureDetectorCompat mGestureDetector;
    private GestureDetector.SimpleOnGestureListener mGestureListener;

    /**
     * Last touch position on the touchpad in view pixels. onDown resets it, so the first move of a
     * new touch is measured from where that touch started, not from where the last one ended.
     */
    private float mMoveX = 0;
    private float mMoveY = 0;
    private int count = 0;
    /**
     * Set when a move event has two pointers and cleared on ACTION_UP; while set, moves send only
     * wheel steps and no pointer movement.
     */
    private boolean mIsWheelMode = false;

    public static MouseFragment newInstance() {
        return new MouseFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        log("MouseFragment onAttach()");
        // The host must be MainActivity or this cast throws; the activity is also used for the
        // detector context, the dialog fragment manager and the popup menu click listener.
        this.mActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("MouseFragment onCreate()");

        // Cleared for as long as this fragment exists; onDestroy sets it back to true.
        Global.mIsDelayedMore = false;

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        log("MouseFragment onCreateView()");

        View rootView = inflater.inflate(R.layout.fragment_mouse, container, false);

        // Returning true consumes every touch that reaches the root, so it goes no further.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mImageViewTouchPad = (ImageView) rootView
                .findViewById(R.id.imageView_touchpad);
        mImageViewLeft = (ImageView) rootView.findViewById(R.id.imageView_left);
        mImageViewRight = (ImageView) rootView
                .findViewById(R.id.imageView_right);

        mGestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                log("Single tap detected");
                // A click is a left-button press report followed by an all-zero report that
                // releases every button.
                putMouse(Define.Mouse.MOUSE_LEFT_BUTTON, (byte) 0x0, (byte) 0x0, (byte) 0x0);
                putMouse((byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                log("Double tap detected");
                // The detector does not confirm a single tap for the first tap of a double tap, so
                // this sends both click pairs itself.
                putMouse(Define.Mouse.MOUSE_LEFT_BUTTON, (byte) 0x0, (byte) 0x0, (byte) 0x0);
                putMouse((byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0);
                putMouse(Define.Mouse.MOUSE_LEFT_BUTTON, (byte) 0x0, (byte) 0x0, (byte) 0x0);
                putMouse((byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0);
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true lets the detector keep tracking the gesture and makes ACTION_DOWN
                // end at the detector check below.
                mMoveX = e.getX();
                mMoveY = e.getY();
                return true;
            }

        };
        mGestureDetector = new GestureDetectorCompat(mActivity.getApplicationContext(), mGestureListener);
        mImageViewTouchPad.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                log("Start touching event");
                float x = event.getX();
                float y = event.getY();
                // Taps and every ACTION_DOWN stop here, because their listener methods return
                // true; scroll and fling are not overridden, so move events return false and reach
                // the switch.
                if (mGestureDetector.onTouchEvent(event)) {
                    // If the gesture detector handles the event, a swipe has
                    // been executed and no more needs to be done.
                    return true;
                }
                // getAction() is not masked, so ACTION_POINTER_DOWN and ACTION_POINTER_UP (which
                // carry a pointer index) match no case and fall to return false.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        int pointCount = event.getPointerCount();
                        // The cast drops the fraction, and the position is saved either way; for
                        // example, x going from 100.0 to 350.4 gives 250, which the clamp below
                        // turns into 127.
                        int byteX = (int) (x - mMoveX);
                        int byteY = (int) (y - mMoveY);
                        mMoveX = x;
                        mMoveY = y;

                        // Each delta is kept in -127..127 so the byte casts below cannot wrap;
                        // -128 is never sent.
                        byteX = byteX > 127 ? 127 : byteX;
                        byteX = byteX < -127 ? -127 : byteX;

                        byteY = byteY > 127 ? 127 : byteY;
                        byteY = byteY < -127 ? -127 : byteY;

                        // Two fingers switch to scroll wheel mode until release
                        if (pointCount == 2) {
                            mIsWheelMode = true;
                        }

                        if (!mIsWheelMode) {
                            putMouse(mCurrentBtnCode, (byte) byteX, (byte) byteY, (byte) 0);
                        } else {
                            // Only the direction is sent, one step per move event: byteY 5 (finger
                            // moving down) gives -1, byteY -3 gives +1, 0 gives 0.
                            int zValue = -1;

                            if (byteY == 0) {
                                zValue = 0;
                            } else {
                                zValue = (byteY > 0) ? -1 : 1;
                            }

                            putMouse(mCurrentBtnCode, (byte) 0, (byte) 0, (byte) zValue);
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        // Wheel mode lasts until the last finger lifts, because a second finger
                        // leaving is a pointer-up action and does not match here.
                        mIsWheelMode = false;
                        return true;
                    }
                }
                return false;
            }
        });

        mImageViewLeft.setOnTouchListener(mMouseButtonTouchListener);
        mImageViewRight.setOnTouchListener(mMouseButtonTouchListener);
        // Marks this fragment as current; putKeyboard returns early unless the ID is
        // KeyboardFragment. onDestroy sets it back to MainFragment.
        Global.mCurrentFragmentID = Define.Fragment.MouseFragment;

        CommonUtility.sendTest(mActivity);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reverses what onCreate and onCreateView set on the shared Global state.
        Global.mCurrentFragmentID = Define.Fragment.MainFragment;
        Global.mIsDelayedMore = true;
    }

    /**
     * Shared by both side buttons; the pressed view's ID selects the button code, and any other ID
     * keeps the left-button default.
     */
    private View.OnTouchListener mMouseButtonTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // 1 = left button, 2 = right button
            byte btnCode = Define.Mouse.MOUSE_LEFT_BUTTON;

            switch (v.getId()) {
                case R.id.imageView_left:
                    break;

                case R.id.imageView_right:
                    btnCode = Define.Mouse.MOUSE_RIGHT_BUTTON;
                    break;
            }

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // Storing the code before sending the press lets touchpad moves during the
                    // hold carry the button.
                    mCurrentBtnCode = btnCode;
                    v.setBackgroundResource(R.color.button_dark_down_color);

                    if (v.getId() == R.id.imageView_left) {
                        ((ImageView) v).setImageResource(R.drawable.mouse_control_mouse_l_d);
                    } else if (v.getId() == R.id.imageView_right) {
                        ((ImageView) v).setImageResource(R.drawable.mouse_control_mouse_r_d);
                    }

                    putMouse(btnCode, (byte) 0x0, (byte) 0x0, (byte) 0x0);
                    break;

                case MotionEvent.ACTION_UP:
                    // Clears the held code and sends an all-zero report, which releases every
                    // button, not only the one lifted.
                    mCurrentBtnCode = 0;
                    v.setBackgroundResource(R.color.button_dark_color);

                    if (v.getId() == R.id.imageView_left) {
                        ((ImageView) v).setImageResource(R.drawable.mouse_control_mouse_l_n);
                    } else if (v.getId() == R.id.imageView_right) {
                        ((ImageView) v).setImageResource(R.drawable.mouse_control_mouse_r_n);
                    }

                    putMouse((byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0);
                    break;
            }
            // Consuming every event makes the view keep receiving the gesture, so the ACTION_UP
            // arrives.
            return true;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        log("MouseFragment onResume()");


        View v = getView();
        if (v != null) {
            // The saved root is kept when getView() returns null, which it does before the view
            // exists.
            mActivityRootView = v;
        }
        // Runs after the root view is saved, since setActionbar returns early while it is null.
        setActionbar();
        updateContent();
    }

    @Override
    public void onPause() {
        super.onPause();
        log("onPause");
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void setMode(int mode) {

        log("MouseFragment setMode");

    }

    @Override
    public void showDialog(int d) {
        // Only App_Exit is handled; any other dialog ID does nothing.
        if (d == Define.Dialog.App_Exit) {
            log("MouseFragment showDialog case Define.Dialog.App_Exit");
            DialogFragment dialog = ExitAppDlg.newInstance();
            if (dialog != null) {
                if (mActivity.getSupportFragmentManager() != null) {
                    dialog.show(mActivity.getSupportFragmentManager(), "dialog");
                }
            }
        }
    }

    @Override
    public void updateContent() {
        log("MouseFragment updateContent()");
    }

    /**
     * Shows the exit dialog when the back key is pressed.
     */
    @Override
    public boolean onKeyDown(int keyCode) {
        // Returns false for every key, including back after the exit dialog is shown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            log("MouseFragment onKeyDown()  showDialog(Define.Dialog.App_Exit)");
            showDialog(Define.Dialog.App_Exit);
        }
        return false;
    }

    @Override
    public void showKeyboard() {
    }

    @Override
    public void setOutText(String s) {
    }

    @Override
    public String getOutText() {
        return "";
    }

    @Override
    public void clearOutputText() {
    }


    /**
     * Packs the report as [button, X delta, Y delta, wheel] and passes it to
     * BLEService.sendMousePoint.
     */
    private void putMouse(byte data1, byte data2, byte data3, byte data4) {
        log("ACTION_MOVE byte:" + data2 + " " + data3);

        byte[] b = new byte[4];
        b[0] = data1;
        b[1] = data2;
        b[2] = data3;
        b[3] = data4;

        BLEService.sendMousePoint(b);
    }

    /**
     * Turns one ASCII key into a 3-byte press report built from the first two converted HID bytes,
     * followed by an all-zero release report.
     */
    private void putKeyboard(byte key) {
        log("KeyboardFragment putKeyboard(byte key)");
        if (Global.mCurrentFragmentID != Define.Fragment.KeyboardFragment) {
            return;
        }


        // 1. Convert ASCII code to HID keyboard code.
        // 2. Put the data object into keyboard queue.
        byte[] hid_code = CommonUtility.convertAsciiToHidCode(key);
        byte[] b = new byte[3];
        b[0] = hid_code[0];
        b[1] = hid_code[1];
        b[2] = 0;
        // Holding the list lock adds the press and its release together and in order for any other
        // thread that reads the shared queue.
        synchronized (Global.mKeyboardList) {
            Global.mKeyboardList.add(b);
            byte[] c = new byte[3];
            c[0] = 0;
            c[1] = 0;
            c[2] = 0;
            Global.mKeyboardList.add(c);
        }
    }

    public void setActionbar() {

        if (mActivityRootView == null) return;

        View setting = mActivityRootView.findViewById(R.id.setting);
        // The settings view is hidden, but its click listener is still set below.
        setting.setVisibility(View.GONE);
        TextView tvFuncName = (TextView) mActivityRootView.findViewById(R.id.textView);
        ImageView ivConnectionState = (ImageView) mActivityRootView.findViewById(R.id.img_connection);
        final ImageView ivMode = (ImageView) mActivityRootView.findViewById(R.id.img_mode);
        RelativeLayout layoutToolbar = (RelativeLayout) mActivityRootView.findViewById(R.id.relativeLayout_toolbar);
        // Consumes all touches on the toolbar so they go no further.
        layoutToolbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        ivMode.setVisibility(View.GONE);

        tvFuncName.setText(R.string.str_function_mouse_control);
        ivConnectionState.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean isConnected = false;
                if (Global.mService != null) {
                    isConnected = Global.mService.isBLEConnected();
                }

                if (isConnected) {
                    // Shows the device name with the last 8 characters of its address after the
                    // colons are removed: a 12-digit address keeps digits 5 to 12, and one of 8 or
                    // fewer keeps the whole string.
                    String address = Global.mDevice.getAddress().replace(":", "");
                    String partOfAddress = address.substring((address.length() > 8) ? address.length() - 8 : 0, address.length());
                    String dongleName = CommonUtility.getDongleName(Global.mDevice.getName());
                    String tmpDongleName = dongleName + "(" + partOfAddress + ")";
                    toast(tmpDongleName);
                } else {
                    toast(getString(R.string.str_device_not_connected));
                }

            }

        });

        setting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPopupMenu(v);
            }

        });

        // The icon reflects the connection state once per call, that is, on each onResume.
        boolean isConnected = false;
        if (Global.mService != null) {
            isConnected = Global.mService.isBLEConnected();
        }
        if (isConnected) {
            ivConnectionState
                    .setImageResource(R.drawable.main_menu_bluetooth_connected_selector);
        } else {
            ivConnectionState
                    .setImageResource(R.drawable.main_menu_bluetooth_g);
        }

    }

    private void showPopupMenu(View view) {
        PreferenceInfoManager prefInstance = PreferenceInfoManager
                .getInstance(mActivity);
        PopupMenu popup = new PopupMenu(mActivity, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.mainfragment_mode_main, popup.getMenu());
        MenuItem forgetDevice = popup.getMenu().findItem(R.id.menu_forget_device);
        MenuItem connectTest = popup.getMenu().findItem(R.id.menu_connect_test);
        String lastDevice = prefInstance.getLastDevice();

        // Connect test is disabled only when the service exists and reports no connection; with no
        // service it stays enabled.
        if (Global.mService != null && Global.mService.isBLEConnected() == false) {
            connectTest.setEnabled(false);
        }
        // Forget device is disabled when no last device is stored; otherwise its title gets the
        // same last-8-characters suffix as the connection toast.
        if (lastDevice == null) {
            forgetDevice.setEnabled(false);
        } else {
            String address = lastDevice.replace(":", "");
            String partOfAddress = address.substring((address.length() > 8) ? address.length() - 8 : 0, address.length());
            forgetDevice.setTitle(forgetDevice.getTitle() + " (" + partOfAddress + ")");
        }
        // Menu clicks go to the activity, so MainActivity must implement the popup's item click
        // listener.
        popup.setOnMenuItemClickListener(mActivity);
        popup.show();
    }

    private void toast(String msg) {
        // Builds the toast from its own TextView: green text on the toast_bg drawable.
        Toast toast = new Toast(mActivity);
        toast.setDuration(Toast.LENGTH_SHORT);

        TextView tv = new TextView(mActivity);
        tv.setText(msg);
        tv.setTextColor(Color.parseColor("#228B22"));

        tv.setBackgroundResource(R.drawable.toast_bg);
        toast.setView(tv);
        toast.show();
    }

    private void log(String msg) {
        if (!Global.ismIsCNVersion) {
            Log.d(TAG, msg);
        }
    }
}
