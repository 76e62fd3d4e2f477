/*
 * A full-screen presentation remote that turns touches into commands for the presentation tool
 * picked by mToolSelect. Keyboard commands go onto Global.mKeyboardList and pointer and mode
 * packets onto Global.mCCList, and each list is locked on itself while it is filled. On the first
 * layout the pad is sized to 16:9 or 4:3 and a present-mode switch packet with that size is
 * queued. A serial background runnable then waits for mCCList to drain before queuing the tool's
 * start key. TimingTask counts mRemainSeconds down once a second, driving the label, progress bar
 * and vibration alerts. onStop queues the quit keys, reports the remaining seconds to
 * BriefFragment, and queues a zero-size switch packet once the keyboard list drains.
 */
package com.zenvetia.viatalkbt.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.enumlib.FocusRegionType;
import com.zenvetia.tipsmanager.targets.ViewTarget;
import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.fragment.BriefFragment;
import com.zenvetia.viatalkbt.listener.BriefNoticeDialogListener;
import com.zenvetia.viatalkbt.manager.PacketManager;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.utility.CommonUtility;

public class BriefSetting extends Activity {

    public final static String TAG = "BriefDialog_josh";
    private BriefNoticeDialogListener mBriefNoticeDialogListener;

    private RelativeLayout mRelativeLayoutFlipArea;
    private ImageView mImageViewPointPad;
    private ImageView mImageViewBlackScreen;
    private ImageView mImageViewQuit;
    private ImageView mImageViewPlayIcon;
    private ProgressBar mProgressBar;

    /**
     * Picks the pad's height ratio in mLayoutListenerPointing: 9/16 of the width when true, 3/4
     * otherwise.
     */
    private boolean mIs16to9Ratio;
    /**
     * Last pointer position in pad pixels. It is passed to onPointingAction, which clamps only its
     * own copies, so these fields can hold values outside the pad.
     */
    private int mPointingNodeX;
    private int mPointingNodeY;
    /**
     * Down point and down time are written by the onDown of both gesture listeners; the long-press
     * tests measure the current point and the elapsed time against them.
     */
    private int mDownLocationX;
    private int mDownLocationY;
    private int mCurrentX;
    private int mCurrentY;
    private long mDownTime;
    /**
     * True while the laser pointer is active. A long press sets it, ACTION_UP clears it, and both
     * onFling handlers ignore flings while it is set.
     */
    private boolean mIsPointingMode;
    /**
     * Set by the pad's onDown and cleared on ACTION_UP; PointingTask reads it for its hold test.
     */
    private boolean mIsPointingAreaOnDown;
    /**
     * Set at the start of every pad touch event and cleared after each PointingTask pass, so that
     * loop resends the position only when no touch arrived since its last pass.
     */
    private boolean mIsOnTouchCalling;

    private PointingTask mPointingTask;
    private TimingTask mTimingTask;

    /**
     * Loop condition of TimingTask's background thread. It starts from IS_TIMING, is toggled by
     * the play icon and is set false in onStop.
     */
    private boolean mIsTimeRunning;
    /**
     * Decremented on TimingTask's background thread and read on the main thread in
     * onProgressUpdate and onStop.
     */
    private int mRemainSeconds;
    /**
     * Filled by mLayoutListenerPointing and used as the clamp bounds for pointer packets. They
     * stay zero until the first layout.
     */
    private int mTouchPadWidth;
    private int mTouchPadHeight;
    private boolean mIsTiming;
    /**
     * Used as the progress bar's maximum while mRemainSeconds is its progress, so both must be in
     * the same unit.
     */
    private int mSetSeconds;
    private boolean mIsShockOn;
    /**
     * Selects the tool in every switch: 0 PowerPoint Windows, 1 PowerPoint Mac, 2 Google
     * Presentation, 3 WPS Mac (it reuses the PowerPointMac keys), 4 Adobe Reader, 5 Keynote. Any
     * other value queues no keys.
     */
    private int mToolSelect;
    /**
     * While true, both flip gestures are ignored.
     */
    private boolean mIsBlackScreen;

    private GestureDetectorCompat mGestureDetectorFlipArea;
    private GestureDetectorCompat mGestureDetectorPointing;
    private GestureDetector.SimpleOnGestureListener mGestureListenerFlipArea;
    private GestureDetector.SimpleOnGestureListener mGestureListenerPointing;
    private Vibrator mVibrator;

    private TipsWindow mTipsWindow;
    private TipsManager mTipsManager;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * handleMessage runs on the main thread. mHandler is given to TipsManager.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            // When the tip reports a click, the first-brief flag is cleared so later sessions skip
            // the tip, and any pending tip runnable is dropped.
            if (msg.what == R.id.click_tips) {
                PreferenceInfoManager.getInstance(BriefSetting.this).setIsFirstBrief(false);
                mHandler.removeCallbacks(mPointingPadRunnable);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_brief);
        Bundle bundle = this.getIntent().getExtras();

        if (getWindow() != null) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Keep screen on when in briefing mode
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        mIsPointingMode = false;
        mIsOnTouchCalling = false;

        // The extras are read without a default check, so every launch must supply these keys.
        mIs16to9Ratio = bundle.getBoolean("IS_16_TO_9_RATIO");
        mIsTiming = bundle.getBoolean("IS_TIMING");

        // The countdown starts out running only when timing is enabled. Otherwise TimingTask's
        // loop exits at once.
        mIsTimeRunning = bundle.getBoolean("IS_TIMING");
        mRemainSeconds = bundle.getInt("REMAIN_SECOND");
        mSetSeconds = bundle.getInt("TIMING_MINUTE");

        mIsShockOn = bundle.getBoolean("IS_SHOCK_ON");
        mToolSelect = bundle.getInt("TOOL_SELECT");
        mIsBlackScreen = false;

        mVibrator = (Vibrator) BriefSetting.this.getSystemService(VIBRATOR_SERVICE);

        // init must run first: initClick attaches listeners to the views that init looks up.
        init();
        initClick();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A task exists here only if a previous one was never started. onStop and
        // TimingTask.onPostExecute null the field, so a new task is built after either.
        if (mTimingTask == null) {
            mTimingTask = new TimingTask();
        }

        // A task that ran or was cancelled by the pause button cannot run again.
        if (mTimingTask.getStatus() == AsyncTask.Status.PENDING) {
            mTimingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // The tip runnable reads the pad's height and its position on screen, so it is posted
        // after a delay rather than run during resume.
        mHandler.postDelayed(mPointingPadRunnable, 300);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the flag ends TimingTask's loop at its next check. Nulling the field lets
        // onResume build a fresh task.
        mIsTimeRunning = false;
        mTimingTask = null;

        // Send remaining time back to BriefFragment when exit
        Message msg = new Message();
        msg.what = R.id.update_time;
        msg.arg1 = mRemainSeconds;

        // BriefFragment.mHandler is reached statically; the remaining seconds travel in arg1 under
        // R.id.update_time.
        BriefFragment.mHandler.sendMessage(msg);
        // The quit keys are queued before the runnable below starts waiting for mKeyboardList to
        // empty, so the zero-size switch packet is queued only after they have been taken.
        // SERIAL_EXECUTOR runs one task at a time across the process.
        onQuitButtonClick(mRemainSeconds);
        // The wait for the keyboard list runs off the main thread, behind the start keys.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                sendEndingPresentMode();
            }
        });
        // The presentation has ended, so the screen closes with it; a rotation rebuilds it.
        if (!isChangingConfigurations()) {
            finish();
        }
    }

    private void init() {
        mRelativeLayoutFlipArea = findViewById(R.id.relativeLayout_flipArea);
        mImageViewPointPad = findViewById(R.id.imageView_pointingPad);
        mImageViewBlackScreen = findViewById(R.id.imageView_black);
        mImageViewQuit = findViewById(R.id.imageView_quit);
        mImageViewPlayIcon = findViewById(R.id.imageView_playIcon);
        mProgressBar = findViewById(R.id.progressBar);

        // Without timing, the progress bar keeps its layout defaults.
        if (mIsTiming) {
            // Show count down time at process bar.
            mProgressBar.setMax(mSetSeconds);
            mProgressBar.setProgress(mRemainSeconds);

        }

        // The listener removes itself after its first call, so the pad sizing, the switch packet
        // and the start key happen once per activity instance.
        mImageViewPointPad.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListenerPointing);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initClick() {
        // onDown returns true so the detector keeps getting the rest of the gesture; without it,
        // onFling would never fire for this area.
        mGestureListenerFlipArea = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {

                mDownLocationX = (int) e.getX();
                mDownLocationY = (int) e.getY();
                mCurrentX = mDownLocationX;
                mCurrentY = mDownLocationY;
                mDownTime = System.currentTimeMillis();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (mIsPointingMode) {
                    return false;
                }

                if (!mIsBlackScreen) {
                    // A rightward fling longer than 30 dp goes to the previous page, and a
                    // leftward one to the next. At a density of 2.0, dp2px(30) is 60 px, so the
                    // finger must travel more than 60 px between down and up.
                    if (velocityX > 0 && e2.getX() - e1.getX() > dp2px(30)) {
                        onPageChangedGesture(false);
                    } else if (velocityX < 0 && e2.getX() - e1.getX() < -dp2px(30)) {
                        onPageChangedGesture(true);
                    }
                }
                return false;
            }
        };

        mRelativeLayoutFlipArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetectorFlipArea.onTouchEvent(event);
            }
        });

        // Same as the flip-area listener, but it also marks the pad as held and needs 60 dp of
        // travel before a fling turns the page.
        mGestureListenerPointing = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mIsPointingAreaOnDown = true;
                mDownLocationX = (int) e.getX();
                mDownLocationY = (int) e.getY();
                mCurrentX = mDownLocationX;
                mCurrentY = mDownLocationY;
                mDownTime = System.currentTimeMillis();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (mIsPointingMode) {
                    return false;
                }

                if (!mIsBlackScreen) {
                    if (velocityX > 0 && e2.getX() - e1.getX() > dp2px(60)) {
                        onPageChangedGesture(false);
                    } else if (velocityX < 0 && e2.getX() - e1.getX() < -dp2px(60)) {
                        onPageChangedGesture(true);
                    }
                }
                return false;
            }
        };

        mImageViewPointPad.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                mIsOnTouchCalling = true;

                // Only ACTION_DOWN is consumed here, since onDown returns true. onFling returns
                // false, as do the inherited scroll and tap callbacks, so moves and the release
                // fall through to the switch below.
                if (mGestureDetectorPointing.onTouchEvent(event)) {
                    return true;
                } else {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_MOVE:
                            mCurrentX = (int) event.getX();
                            mCurrentY = (int) event.getY();

                            if (mIsPointingMode) {

                                mPointingNodeX = mCurrentX;
                                mPointingNodeY = mCurrentY;
                                onPointingAction(mTouchPadWidth, mTouchPadHeight,
                                        mPointingNodeX, mPointingNodeY);
                            } else {
                                // Long press without moving enters pointing mode
                                if (System.currentTimeMillis() - mDownTime > 1000 &&
                                        Math.abs(mCurrentX - mDownLocationX) < dp2px(50) &&
                                        Math.abs(mCurrentY - mDownLocationY) < dp2px(50)) {

                                    if (!mIsPointingMode) {
                                        mImageViewPointPad.setBackground(getResources()
                                                .getDrawable(R.drawable.bg_laser_pen));
                                        mImageViewPointPad.setImageDrawable(getResources()
                                                .getDrawable(R.drawable.icon_laser_pen));
                                        mRelativeLayoutFlipArea.setBackgroundResource(0);
                                    }

                                    // The first pointer packet goes out at once rather than
                                    // waiting for the next move.
                                    mIsPointingMode = true;
                                    mPointingNodeX = mCurrentX;
                                    mPointingNodeY = mCurrentY;
                                    onPointingAction(mTouchPadWidth, mTouchPadHeight,
                                            mPointingNodeX, mPointingNodeY);
                                }
                            }
                            return true;

                        case MotionEvent.ACTION_UP:
                            // Releasing always leaves pointing mode and restores the page-control
                            // look, whether or not pointing had started.
                            mIsPointingMode = false;
                            mImageViewPointPad.setBackground(getResources().getDrawable(R.drawable.pointing_pad_border));
                            mImageViewPointPad.setImageDrawable(getResources().getDrawable(R.drawable.icon_page_control));
                            mRelativeLayoutFlipArea.setBackground(getResources().getDrawable(R.drawable.bg_page));
                            mIsPointingAreaOnDown = false;
                            return true;
                    }
                    return false;
                }
            }
        });

        mImageViewBlackScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Black screen is offered only for tools 0, 1 and 5; every other tool gets a
                // toast.
                if (mToolSelect == 0 || mToolSelect == 1 || mToolSelect == 5) {
                    // The icon shows normal_screen_selector while black screen is on and
                    // black_screen_selector while it is off. It is set before the flag flips, from
                    // the state being left.
                    if (mIsBlackScreen) {
                        mImageViewBlackScreen.setImageResource(R.drawable.black_screen_selector);
                    } else {
                        mImageViewBlackScreen.setImageResource(R.drawable.normal_screen_selector);
                    }
                    mIsBlackScreen = !mIsBlackScreen;
                    onBlackButtonClick(mIsBlackScreen);

                } else {
                    CommonUtility.toast(BriefSetting.this, getResources().getString(
                            R.string.Not_support_black_screen));
                }
            }
        });
        mImageViewQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing leads to onStop, which queues the quit keys and reports the remaining
                // time.
                finish();
            }
        });

        mImageViewPlayIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsTimeRunning) {
                    mIsTimeRunning = false;

                    // cancel(true) interrupts the sleeping thread. The helper sleep swallows the
                    // interrupt, and the isCancelled checks in doInBackground then stop the loop
                    // without taking off another second.
                    mTimingTask.cancel(true);
                    mImageViewPlayIcon.setImageDrawable(getResources().getDrawable(R.drawable.brief_play_selector));
                } else {
                    mIsTimeRunning = true;
                    mImageViewPlayIcon.setImageDrawable(getResources().getDrawable(R.drawable.brief_pause_selector));

                    // An AsyncTask can execute only once, so resuming builds a new task that
                    // continues from the current mRemainSeconds.
                    mTimingTask = null;
                    mTimingTask = new TimingTask();
                    if (mTimingTask.getStatus() != AsyncTask.Status.RUNNING) {
                        mTimingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        });
        // Both detectors are created last, but before any touch can arrive; the touch listeners
        // read these fields only when events come in.
        mGestureDetectorFlipArea = new GestureDetectorCompat(this, mGestureListenerFlipArea);
        mGestureDetectorPointing = new GestureDetectorCompat(this, mGestureListenerPointing);
    }

    /**
     * For PowerPoint Windows, turning black screen on first queues an app-mode packet, split into
     * BLE_BUFFER_SIZE chunks, and then BLACK three times followed by emptyKey. Turning it off
     * queues QUIT once. PowerPoint Mac and Keynote queue the same BLACK key for both states.
     */
    private void onBlackButtonClick(boolean isBlackScreenOn) {
        byte[] emptyKey = new byte[]{0, 0, 0};

        switch (mToolSelect) {
            case 0:
                // PPT Win
                if (isBlackScreenOn) {
                    // STEP.1 Set App to focus mode
                    byte[] packet = PacketManager.createAppModePacket(Define.AppMode.BlackScreen);
                    // Each shared list is locked on itself while entries are added, and the same
                    // lock is taken wherever this activity writes to it.
                    synchronized (Global.mCCList) {
                        Global.mCCList.addAll(CommonUtility.splitData(packet, Define.BLE.BLE_BUFFER_SIZE));
                    }

                    synchronized (Global.mKeyboardList) {
                        // STEP.2 Send blackout signal
                        Global.mKeyboardList.add(Define.BriefFunction.PowerPointWin.BLACK);
                        Global.mKeyboardList.add(Define.BriefFunction.PowerPointWin.BLACK);
                        Global.mKeyboardList.add(Define.BriefFunction.PowerPointWin.BLACK);
                        Global.mKeyboardList.add(emptyKey);
                    }
                } else {
                    synchronized (Global.mKeyboardList) {
                        // Normal mode > quit blackout screen
                        Global.mKeyboardList.add(Define.BriefFunction.PowerPointWin.QUIT);
                        Global.mKeyboardList.add(emptyKey);
                    }
                }
                break;

            case 1:
                // PPT Mac
                synchronized (Global.mKeyboardList) {
                    Global.mKeyboardList.add(Define.BriefFunction.PowerPointMac.BLACK);
                    Global.mKeyboardList.add(emptyKey);
                }
                break;

            case 5:
                // Keynote
                synchronized (Global.mKeyboardList) {
                    Global.mKeyboardList.add(Define.BriefFunction.Keynote.BLACK);
                    Global.mKeyboardList.add(emptyKey);
                }
                break;
        }
    }

    /**
     * Tools 0, 1, 3 and 5 get their quit key twice, and tools 2 and 4 get theirs once. Each key is
     * followed by the three-byte emptyKey entry. The remainSeconds argument is not read.
     */
    private void onQuitButtonClick(int remainSeconds) {
        byte[] emptyKey = new byte[]{0, 0, 0};

        switch (mToolSelect) {
            case 0:
                // PPT Win > Send quit twice
                synchronized (Global.mKeyboardList) {
                    Global.mKeyboardList.add(Define.BriefFunction.PowerPointWin.QUIT);
                    Global.mKeyboardList.add(emptyKey);
                    Global.mKeyboardList.add(Define.BriefFunction.PowerPointWin.QUIT);
                    Global.mKeyboardList.add(emptyKey);
                }
                break;

            case 1:
                // PPT Mac > Send quit twice
                synchronized (Global.mKeyboardList) {
                    Global.mKeyboardList.add(Define.BriefFunction.PowerPointMac.QUIT);
                    Global.mKeyboardList.add(emptyKey);
                    Global.mKeyboardList.add(Define.BriefFunction.PowerPointMac.QUIT);
                    Global.mKeyboardList.add(emptyKey);
                }
                break;
            case 2:
                // Google Presentation
                synchronized (Global.mKeyboardList) {
                    Global.mKeyboardList.add(Define.BriefFunction.GooglePresentation.QUIT);
                    Global.mKeyboardList.add(emptyKey);
                }
                break;
            case 3:
                // WPS mac
                synchronized (Global.mKeyboardList) {
                    Global.mKeyboardList.add(Define.BriefFunction.PowerPointMac.QUIT);
                    Global.mKeyboardList.add(emptyKey);
                    Global.mKeyboardList.add(Define.BriefFunction.PowerPointMac.QUIT);
                    Global.mKeyboardList.add(emptyKey);
                }
                break;
            case 4:
                // Adobe Reader
                synchronized (Global.mKeyboardList) {
                    Global.mKeyboardList.add(Define.BriefFunction.AdobeReader.QUIT);
                    Global.mKeyboardList.add(emptyKey);
                }
                break;
            case 5:
                // Keynote
                synchronized (Global.mKeyboardList) {
                    Global.mKeyboardList.add(Define.BriefFunction.Keynote.QUIT);
                    Global.mKeyboardList.add(emptyKey);
                    Global.mKeyboardList.add(Define.BriefFunction.Keynote.QUIT);
                    Global.mKeyboardList.add(emptyKey);
                }
                break;
        }
    }

    /**
     * isPageInc true queues the tool's NEXT key and false its PREV key, each followed by the
     * three-byte enableString entry. Tool 3 reuses the PowerPointMac keys.
     */
    private void onPageChangedGesture(boolean isPageInc) {
        byte[] enableString = new byte[]{0, 0, 0};

        switch (mToolSelect) {
            case 0:
                if (isPageInc) {
                    synchronized (Global.mKeyboardList) {
                        Global.mKeyboardList.add(Define.BriefFunction.PowerPointWin.NEXT);
                        Global.mKeyboardList.add(enableString);
                    }
                } else {
                    synchronized (Global.mKeyboardList) {
                        Global.mKeyboardList.add(Define.BriefFunction.PowerPointWin.PREV);
                        Global.mKeyboardList.add(enableString);
                    }
                }
                break;

            case 1:
                if (isPageInc) {
                    synchronized (Global.mKeyboardList) {
                        Global.mKeyboardList.add(Define.BriefFunction.PowerPointMac.NEXT);
                        Global.mKeyboardList.add(enableString);
                    }
                } else {
                    synchronized (Global.mKeyboardList) {
                        Global.mKeyboardList.add(Define.BriefFunction.PowerPointMac.PREV);
                        Global.mKeyboardList.add(enableString);
                    }
                }
                break;
            case 2:
                if (isPageInc) {
                    synchronized (Global.mKeyboardList) {
                        Global.mKeyboardList.add(Define.BriefFunction.GooglePresentation.NEXT);
                        Global.mKeyboardList.add(enableString);
                    }
                } else {
                    synchronized (Global.mKeyboardList) {
                        Global.mKeyboardList.add(Define.BriefFunction.GooglePresentation.PREV);
                        Global.mKeyboardList.add(enableString);
                    }
                }
                break;
            case 3:
                // WPS Mac
                if (isPageInc) {
                    synchronized (Global.mKeyboardList) {
                        Global.mKeyboardList.add(Define.BriefFunction.PowerPointMac.NEXT);
                        Global.mKeyboardList.add(enableString);
                    }
                } else {
                    synchronized (Global.mKeyboardList) {
                        Global.mKeyboardList.add(Define.BriefFunction.PowerPointMac.PREV);
                        Global.mKeyboardList.add(enableString);
                    }
                }
                break;
            case 4:
                // Adobe Reader
                if (isPageInc) {
                    synchronized (Global.mKeyboardList) {
                        Global.mKeyboardList.add(Define.BriefFunction.AdobeReader.NEXT);
                        Global.mKeyboardList.add(enableString);
                    }
                } else {
                    synchronized (Global.mKeyboardList) {
                        Global.mKeyboardList.add(Define.BriefFunction.AdobeReader.PREV);
                        Global.mKeyboardList.add(enableString);
                    }
                }
                break;
            case 5:
                // Keynote
                if (isPageInc) {
                    synchronized (Global.mKeyboardList) {
                        Global.mKeyboardList.add(Define.BriefFunction.Keynote.NEXT);
                        Global.mKeyboardList.add(enableString);
                    }
                } else {
                    synchronized (Global.mKeyboardList) {
                        Global.mKeyboardList.add(Define.BriefFunction.Keynote.PREV);
                        Global.mKeyboardList.add(enableString);
                    }
                }
                break;
        }
    }

    private class PointingTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {

            while (!isCancelled()) {
                if (mIsPointingMode && Global.mCCList.isEmpty() && !mIsOnTouchCalling) {

                    onPointingAction(mTouchPadWidth, mTouchPadHeight, mPointingNodeX, mPointingNodeY);
                } else if (!mIsPointingMode && mIsPointingAreaOnDown &&
                        System.currentTimeMillis() - mDownTime >= 500 &&
                        (Math.abs(mCurrentX - mDownLocationX) < dp2px(50)) &&
                        (Math.abs(mCurrentY - mDownLocationY) < dp2px(50))) {
                    mIsPointingMode = true;
                    mPointingNodeX = mCurrentX;
                    mPointingNodeY = mCurrentY;
                    onPointingAction(mTouchPadWidth, mTouchPadHeight, mPointingNodeX, mPointingNodeY);
                }
                mIsOnTouchCalling = false;
                sleep(150);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            mImageViewPointPad.setBackground(getResources().getDrawable(R.drawable.bg_laser_pen));
            mImageViewPointPad.setImageDrawable(getResources().getDrawable(R.drawable.icon_laser_pen));
            mRelativeLayoutFlipArea.setBackgroundResource(0);
        }

        @Override
        protected void onPostExecute(Void aVoid) {

        }
    }

    /**
     * Clamps the point into [0, width] and [0, height] before building the packet. With a pad 1080
     * wide, x = 1200 becomes 1080 and y = -15 becomes 0.
     */
    private void onPointingAction(int touchPadWidth, int touchPadHeight, int pointingX, int pointingY) {
        if (pointingX < 0) {
            pointingX = 0;
        } else if (pointingX > touchPadWidth) {
            pointingX = touchPadWidth;
        }

        if (pointingY < 0) {
            pointingY = 0;
        } else if (pointingY > touchPadHeight) {
            pointingY = touchPadHeight;
        }

        // #. Pointing mode
        byte[] packet = PacketManager.createPresentModePacketV2(pointingX, pointingY);
        synchronized (Global.mCCList) {
            // Clearing drops whatever is still queued, so at most this one pointer packet waits
            // and a slow link never replays old positions. Unlike the switch packets, this packet
            // is queued whole and not split.
            if (!Global.mCCList.isEmpty()) {
                Global.mCCList.clear();
            }
            Global.mCCList.add(packet);
        }
    }

    /**
     * Counts mRemainSeconds down on a pool thread and shows it as mm:ss. A paused task is
     * cancelled, and a new instance continues from the current value.
     */
    public class TimingTask extends AsyncTask<Void, Integer, Void> {
        TextView mTextViewRemainTime;

        @Override
        protected void onPreExecute() {
            mImageViewPlayIcon.setImageDrawable(getResources().getDrawable(R.drawable.brief_pause_selector));

            mTextViewRemainTime = findViewById(R.id.textView_remain_time);

            // Formats the starting value right away: 125 seconds shows as "02:05".
            int minute = mRemainSeconds / 60;
            int seconds = mRemainSeconds % 60;
            String timeFormat = "%02d:%02d";
            String timeString = String.format(timeFormat, minute, seconds);

            mTextViewRemainTime.setText(timeString);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each pass sleeps first and then takes off one second, so the first change shows one
            // second after the start and the last pass leaves exactly 0.
            while (mRemainSeconds > 0 && mIsTimeRunning && !isCancelled()) {
                sleep(1000);
                if (!isCancelled()) {
                    mRemainSeconds -= 1;

                    int minute = mRemainSeconds / 60;
                    int seconds = mRemainSeconds % 60;
                    publishProgress(minute, seconds);
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            String timeFormat = "%02d:%02d";
            String timeString = String.format(timeFormat, values[0], values[1]);
            mTextViewRemainTime.setText(timeString);
            // Progress is read straight from the field rather than from the published values.
            mProgressBar.setProgress(mRemainSeconds);

            // Alerts fire when the value equals 300, 120 or 0. Since it drops by one each tick,
            // each one fires at most once per countdown. The patterns start at once with 2 s
            // pulses and 300 ms gaps; repeat -1 plays them once.
            if (mIsShockOn && mRemainSeconds == 5 * 60) { // 5 min. Long vibration
                mVibrator.vibrate(2000);
            } else if (mIsShockOn && mRemainSeconds == 2 * 60) { // 2 min.
                mVibrator.vibrate(new long[]{0, 2000, 300, 2000}, -1);
            } else if (mIsShockOn && mRemainSeconds == 0) {
                mVibrator.vibrate(new long[]{0, 2000, 300, 2000, 300, 2000}, -1);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs only when the loop ends without cancel: on reaching zero, when
            // timing is off, or after onStop cleared mIsTimeRunning. Only the first two grey out
            // the play icon.
            if (mRemainSeconds == 0 || !mIsTiming) {
                mImageViewPlayIcon.setClickable(false);
                mImageViewPlayIcon.setImageDrawable(getResources().getDrawable(R.drawable.briefing_mode_play_g));
                mTextViewRemainTime.setText("00:00");

            }
            // Lets onResume build a new task instead of trying to run this finished one again.
            mTimingTask = null;

        }
    }

    ViewTreeObserver.OnGlobalLayoutListener mLayoutListenerPointing = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Integer division sets the height: a 1080 px width gives 1080 * 9 / 16 = 607 for 16:9
            // and 810 for 4:3.
            int width = mImageViewPointPad.getWidth();
            int height;

            if (mIs16to9Ratio) {
                height = width * 9 / 16;
            } else {
                height = width * 3 / 4;
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImageViewPointPad.getLayoutParams();
            params.height = height;
            mImageViewPointPad.setLayoutParams(params);

            mTouchPadWidth = width;
            mTouchPadHeight = height;

            // The switch packet carries the pad size and is split into BLE_BUFFER_SIZE chunks
            // before being queued.
            byte[] packet = PacketManager.createPresentModeSwitchPacket(width, height);
            synchronized (Global.mCCList) {
                Global.mCCList.addAll(CommonUtility.splitData(packet, Define.BLE.BLE_BUFFER_SIZE));
            }

            // sendStartHotKey waits for Global.mCCList to empty, so it runs off the main thread.
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    sendStartHotKey();
                }
            });

            // removeOnGlobalLayoutListener exists from API 16; older versions use the older name.
            // Removal also stops the setLayoutParams call above from bringing this code back on
            // the layout pass it triggers.
            if (Build.VERSION.SDK_INT >= 16) {
                mImageViewPointPad.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                mImageViewPointPad.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
    };

    /**
     * Runs off the main thread. It polls every 55 ms until the keyboard queue is empty, then
     * queues a switch packet of size 0 by 0.
     */
    private void sendEndingPresentMode() {
        while (!Global.mKeyboardList.isEmpty()) {
            sleep(55);
        }

        byte[] packet = PacketManager.createPresentModeSwitchPacket(0, 0);
        synchronized (Global.mCCList) {
            Global.mCCList.addAll(CommonUtility.splitData(packet, Define.BLE.BLE_BUFFER_SIZE));
        }
    }

    /**
     * A zero duration returns at once. An interrupt is printed and swallowed, so the caller goes
     * on early and must check for cancellation itself.
     */
    private void sleep(long duration) {
        if (duration == 0) {
            return;
        }

        try {
            Thread.sleep(duration);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private int dp2px(int value) {
        DisplayMetrics dm = this.getResources().getDisplayMetrics();

        // Adding 0.5 before the cast rounds to the nearest pixel: 30 dp at a density of 2.625 is
        // 78.75 + 0.5 = 79.25, which becomes 79.
        return (int) (value * dm.density + 0.5f);
    }

    /**
     * Polls mCCList every 55 ms until it is empty, so the start key is queued only after the
     * switch packet from mLayoutListenerPointing has been taken. The inner locks on the same list
     * are reentrant and hold nothing extra.
     */
    public void sendStartHotKey() {
        while (!Global.mCCList.isEmpty()) {
            sleep(55);
        }

        synchronized (Global.mKeyboardList) {
            byte[] emptyKey = new byte[]{0, 0, 0};

            if (mToolSelect == 0) {
                // PowerPoint
                synchronized (Global.mKeyboardList) {
                    Global.mKeyboardList.add(Define.BriefFunction.PowerPointWin.START);
                    Global.mKeyboardList.add(emptyKey);
                }
            } else if (mToolSelect == 1) {
                // PowerPoint
                synchronized (Global.mKeyboardList) {
                    Global.mKeyboardList.add(Define.BriefFunction.PowerPointMac.START);
                    Global.mKeyboardList.add(emptyKey);
                }
            } else if (mToolSelect == 2) {
                // Google Presentation
                synchronized (Global.mKeyboardList) {
                    Global.mKeyboardList.add(Define.BriefFunction.GooglePresentation.START);
                    Global.mKeyboardList.add(emptyKey);
                }
            } else if (mToolSelect == 3) {
                // WPS in Mac, starting briefing mode is same as in PPT
                synchronized (Global.mKeyboardList) {
                    Global.mKeyboardList.add(Define.BriefFunction.PowerPointMac.START);
                    Global.mKeyboardList.add(emptyKey);
                }
            } else if (mToolSelect == 4) {
                // Adobe Reader
                synchronized (Global.mKeyboardList) {
                    Global.mKeyboardList.add(Define.BriefFunction.AdobeReader.START);
                    Global.mKeyboardList.add(emptyKey);
                }
            } else if (mToolSelect == 5) {
                // Keynote
                synchronized (Global.mKeyboardList) {
                    Global.mKeyboardList.add(Define.BriefFunction.Keynote.START);
                    Global.mKeyboardList.add(emptyKey);
                }
            }
        }
    }

    /**
     * Shows the pointing-pad tip only while the first-brief preference is set, and at most once
     * per activity, since mTipsManager is null only the first time.
     */
    private Runnable mPointingPadRunnable = new Runnable() {
        @Override
        public void run() {
            if (PreferenceInfoManager.getInstance(BriefSetting.this).getIsFirstBrief() &&
                    mTipsManager == null) {
                mTipsManager = new TipsManager(mHandler);
                int[] tipsMessageInts = new int[]{R.string.pointing_pad_tip};
                int[] tipsTargetInts = new int[]{R.id.imageView_pointingPad};
                String[] message = new String[]{getResources().getString(tipsMessageInts[0])};
                mTipsWindow = new TipsWindow(BriefSetting.this);
                mTipsWindow.setDescription(message[0]);
                mTipsWindow.setMainTarget(new ViewTarget(tipsTargetInts[0], BriefSetting.this,
                        findViewById(R.id.linearLayout_brief)));
                mTipsWindow.setMainTargetVisible(true);
                mTipsWindow.setButtonDismiss(true);
                mTipsWindow.setDrawType(FocusRegionType.RECT);
                mTipsWindow.setBackgroundDrawable(new ColorDrawable(0xAAFFFFFF));

                // Place the tips right below the pointing pad
                int x = 0;
                int y = 0;
                int[] imageViewPosition = new int[2];
                mImageViewPointPad.getLocationOnScreen(imageViewPosition);
                x = x + imageViewPosition[0];
                y = y + imageViewPosition[1];
                y += mImageViewPointPad.getHeight();

                Point pointTips = new Point(x, y);
                mTipsWindow.setTipsHolderPosition(pointTips);

                mTipsManager.add(mTipsWindow);
                mTipsManager.play();
            }
        }
    };
}
