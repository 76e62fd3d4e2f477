/*
 * Runs a full-screen presentation-control dialog with a touch pad sized to a 16:9 or 4:3 aspect, a
 * surrounding flip area, a black-screen toggle, a quit button and an optional countdown. After the
 * first layout pass, the pad size is queued as a mode-switch packet in the shared Global.mCCList.
 * A background task then waits for that list to drain before it queues a start key sequence in
 * Global.mKeyboardList. Horizontal flings report page changes, and a touch held still on the pad
 * becomes pointing mode, which streams pad-relative coordinates through NoticeDialogListener. When
 * the dialog stops, it reports the remaining seconds and queues a zero-size mode-switch packet
 * once the keyboard list is empty.
 */
package com.zenvetia.viatalkbt.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import androidx.core.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.enumlib.FocusRegionType;
import com.zenvetia.tipsmanager.targets.ViewTarget;
import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.main.MainActivity;
import com.zenvetia.viatalkbt.manager.PacketManager;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.utility.CommonUtility;

/**
 * Touch callbacks and the layout listener run on the UI thread, while TimingTask's loop reads
 * mRemainSeconds and mIsTimeRunning from a background thread. The start and ending tasks block
 * background threads polling the shared Global lists.
 */
public class BriefDialog extends Dialog {

    public static final String TAG = "BriefDialog";

    private MainActivity mContext;
    private ImageView mImageViewPointPad;
    private ImageView mImageViewBlackScreen;
    private ImageView mImageViewQuit;
    private ImageView mImageViewPlayIcon;
    private ProgressBar mProgressBar;
    private RelativeLayout mRelativeLayoutFlipArea;

    /**
     * Chooses the pad height rule in the layout listener: width*9/16 when true, width*3/4
     * otherwise.
     */
    private boolean mIs16to9Ratio;
    /**
     * True while a held touch has become a pointer. It disables fling page changes and is cleared
     * on ACTION_UP.
     */
    private boolean mIsPointingMode;
    private boolean mIsOnTouchCalling;

    private boolean mIsBlackScreen;

    /**
     * mIsTiming says whether a countdown was requested at all, and mIsTimeRunning is the loop
     * condition that pause and onStop clear.
     */
    private boolean mIsTiming;
    private boolean mIsTimeRunning;
    /**
     * Counts down once per second in TimingTask and is the value handed to the listener on stop.
     */
    private int mRemainSeconds;
    /**
     * Total seconds, used only as the progress bar maximum.
     */
    private int mSetSeconds;
    private PointingTask mPointingTask;
    private TimingTask mTimingTask;

    /**
     * Set by the pad's onDown and cleared on ACTION_UP.
     */
    private boolean mIsPointingAreaOnDown;

    private GestureDetectorCompat mGestureDetectorPointing;
    private GestureDetector.SimpleOnGestureListener mGestureListenerPointing;
    private GestureDetectorCompat mGestureDetectorFlipArea;
    private GestureDetector.SimpleOnGestureListener mGestureListenerFlipArea;

    private NoticeDialogListener mNoticeDialogListener;

    /**
     * Down point and down time are shared by both gesture listeners and feed the long-press test
     * in the pad's move handling.
     */
    private int mDownLocationX;
    private int mDownLocationY;
    private int mCurrentX;
    private int mCurrentY;
    private long mDownTime;

    /**
     * Pad size in pixels, set by the layout listener and sent with every pointing report so the
     * receiver can relate node coordinates to the pad area.
     */
    private int mTouchPadWidth;
    private int mTouchPadHeight;

    private int mPointingNodeX;
    private int mPointingNodeY;

    private boolean mIsShockOn;

    /**
     * Selects which start key sendStartHotKey queues (values 0 to 5; other values queue nothing)
     * and whether the black-screen button works (0, 1 or 5 only).
     */
    private int mToolSelect;
    private Vibrator mVibrator;

    private TipsManager mTipsManager;
    private TipsWindow mTipsWindow;

    /**
     * The listener is used without null checks by every gesture, button and stop path, so it must
     * be non-null. mIsTimeRunning starts equal to aIsTiming, so the countdown runs on start only
     * when timing was requested.
     */
    public BriefDialog(MainActivity context, boolean aIs16to9Ratio, boolean aIsTiming, int aRemainSeconds, int aSetSeconds, boolean aIsShockOn, int aToolSelect, NoticeDialogListener aNoticeDialogListener) {
        super(context, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
        this.mContext = context;
        this.mIsPointingMode = false;
        this.mIsOnTouchCalling = false;
        this.mIs16to9Ratio = aIs16to9Ratio;
        this.mIsTiming = aIsTiming;
        this.mIsTimeRunning = aIsTiming;
        this.mRemainSeconds = aRemainSeconds;
        this.mSetSeconds = aSetSeconds;
        this.mIsShockOn = aIsShockOn;
        this.mToolSelect = aToolSelect;

        this.mIsBlackScreen = false;

        this.mNoticeDialogListener = aNoticeDialogListener;

        // Fetched once for the 5-minute, 2-minute and zero-second alerts in TimingTask.
        this.mVibrator = (Vibrator) this.mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Only wires views and listeners here. Pad sizing and the mode-switch packet wait for the
     * layout listener, and the countdown starts in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_brief);

        if (getWindow() != null) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        this.mRelativeLayoutFlipArea = (RelativeLayout) findViewById(R.id.relativeLayout_flipArea);
        this.mImageViewPointPad = (ImageView) findViewById(R.id.imageView_pointingPad);
        this.mImageViewBlackScreen = (ImageView) findViewById(R.id.imageView_black);
        this.mImageViewQuit = (ImageView) findViewById(R.id.imageView_quit);
        this.mImageViewPlayIcon = (ImageView) findViewById(R.id.imageView_playIcon);
        this.mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        // The bar's maximum is the total and its progress is the remaining time, so the bar
        // shrinks as the countdown runs.
        if (mIsTiming) {
            this.mProgressBar.setMax(this.mSetSeconds);
            this.mProgressBar.setProgress(this.mRemainSeconds);
        }

        // The pad width is only known after layout, so sizing happens in a one-shot global layout
        // listener.
        ViewTreeObserver observer = mImageViewPointPad.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(mLayoutListenerPointing);

        // Touch event on FlipArea.
        this.mGestureListenerFlipArea = new GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown is what makes the detector keep tracking the gesture, so
            // onFling can fire later.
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
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float velocityX, float velocityY) {
                log("FlipArea onFling()");

                if (!mIsPointingMode) {
                    // Needs velocity and displacement in the same direction beyond 30dp. At
                    // density 2, dp2px(30) is 60 px, so an 80 px rightward swipe reports false and
                    // an 80 px leftward one reports true.
                    if (velocityX > 0 && e2.getX() - e1.getX() > dp2px(30)) {
                        mNoticeDialogListener.onPageChangedGesture(false);
                    } else if (velocityX < 0 && e2.getX() - e1.getX() < -dp2px(30)) {
                        mNoticeDialogListener.onPageChangedGesture(true);
                    }
                }
                return false;
            }
        };

        this.mGestureDetectorFlipArea = new GestureDetectorCompat(mContext,
                mGestureListenerFlipArea);

        this.mRelativeLayoutFlipArea.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                log("FlipArea-outside");
                return mGestureDetectorFlipArea.onTouchEvent(motionEvent);
            }

        });

        // Touch event on PointingArea.
        this.mGestureListenerPointing = new GestureDetector.SimpleOnGestureListener() {
            // Records the same down state as the flip area and also marks the pad as pressed for
            // the pointing logic.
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
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float velocityX, float velocityY) {
                log("FlipArea onFling()");

                if (!mIsPointingMode) {
                    // The pad needs twice the flip area's travel (60dp) before a fling turns a
                    // page, which leaves room for small movements during a press.
                    if (velocityX > 0 && e2.getX() - e1.getX() > dp2px(60)) {
                        mNoticeDialogListener.onPageChangedGesture(false);
                    } else if (velocityX < 0 && e2.getX() - e1.getX() < -dp2px(60)) {
                        mNoticeDialogListener.onPageChangedGesture(true);
                    }
                }
                return false;
            }
        };

        this.mGestureDetectorPointing = new GestureDetectorCompat(mContext,
                mGestureListenerPointing);

        this.mImageViewPointPad.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                long currentTime;
                // Set on every pad event. Nothing in the listener clears it.
                mIsOnTouchCalling = true;

                // Only events the detector does not consume reach the switch. Because the down
                // event is consumed by onDown returning true, the switch handles only the move and
                // up events that follow.
                boolean retVal = mGestureDetectorPointing.onTouchEvent(motionEvent);

                if (!retVal) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_MOVE:
                            mCurrentX = (int) motionEvent.getX();
                            mCurrentY = (int) motionEvent.getY();

                            // Once pointing, every move updates the node and is reported at once,
                            // bypassing the long-press test.
                            if (mIsPointingMode) {
                                mPointingNodeX = mCurrentX;
                                mPointingNodeY = mCurrentY;

                                mNoticeDialogListener.onPointingAction(mTouchPadWidth,
                                        mTouchPadHeight, mPointingNodeX, mPointingNodeY);

                                return true;
                            }

                            currentTime = System.currentTimeMillis();
                            // A long press that stays in place switches to pointing mode.
                            if (currentTime - mDownTime > 1000) {
                                if (Math.abs(mCurrentX - mDownLocationX) < dp2px(50)
                                        && Math.abs(mCurrentY - mDownLocationY) < dp2px(50)) {
                                    // Swaps to the laser visuals and clears the flip area
                                    // background only on the first entry, not on repeated reports.
                                    if (!mIsPointingMode) {
                                        mImageViewPointPad.setBackground(mContext
                                                .getResources().getDrawable(
                                                        R.drawable.bg_laser_pen));
                                        mImageViewPointPad.setImageDrawable(mContext.getResources()
                                                .getDrawable(R.drawable.icon_laser_pen));
                                        mRelativeLayoutFlipArea.setBackgroundResource(0);
                                    }

                                    mIsPointingMode = true;
                                    mPointingNodeX = mCurrentX;
                                    mPointingNodeY = mCurrentY;

                                    // Send Pointing packet
                                    mNoticeDialogListener.onPointingAction(mTouchPadWidth,
                                            mTouchPadHeight, mPointingNodeX, mPointingNodeY);
                                }
                            }
                            break;

                        // Lifting the finger always ends pointing and restores the page-control
                        // visuals, whether or not pointing had started.
                        case MotionEvent.ACTION_UP:
                            mIsPointingMode = false;
                            mImageViewPointPad.setBackground(mContext.getResources().getDrawable(
                                    R.drawable.pointing_pad_border));
                            mImageViewPointPad.setImageDrawable(mContext.getResources().getDrawable(
                                    R.drawable.icon_page_control));
                            mRelativeLayoutFlipArea.setBackground(mContext.getResources()
                                    .getDrawable(R.drawable.bg_page));

                            mIsPointingAreaOnDown = false;
                            break;

                        default:
                            // Any action other than move or up is reported as unhandled and leaves
                            // pointing state unchanged.
                            return false;
                    }
                }

                return true;
            }

        });

        this.mImageViewBlackScreen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // For tool values other than 0, 1 and 5, a toast is shown and the black-screen
                // state and listener are left untouched.
                if (!((mToolSelect == 0) || (mToolSelect == 1) || (mToolSelect == 5))) {
                    BriefDialog.this
                            .toast(BriefDialog.this.mContext.getResources().getString(
                                    R.string.Not_support_black_screen));
                } else {

                    // The icon is swapped by the old state before the flag flips, and the listener
                    // then receives the new state.
                    if (mIsBlackScreen) {
                        mImageViewBlackScreen
                                .setImageResource(R.drawable.black_screen_selector);
                    } else {
                        mImageViewBlackScreen
                                .setImageResource(R.drawable.normal_screen_selector);
                    }
                    mIsBlackScreen = !mIsBlackScreen;
                    /* Send Black Screen packet */
                    mNoticeDialogListener.onBlackButtonClick(mIsBlackScreen);
                }
            }

        });

        this.mImageViewQuit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // dismiss leads to onStop, which performs all the end-of-session reporting.
                BriefDialog.this.dismiss();
            }

        });

        this.mImageViewPlayIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // cancel(true) interrupts the one-second sleep. The loop sees isCancelled and
                // skips the decrement, so mRemainSeconds keeps its last shown value.
                if (mIsTimeRunning) {
                    mIsTimeRunning = false;
                    mTimingTask.cancel(true);
                    mImageViewPlayIcon.setImageDrawable(mContext.getResources().getDrawable(
                            R.drawable.brief_play_selector));
                } else {
                    // A task instance can execute only once, so resuming builds a fresh TimingTask
                    // that continues from mRemainSeconds.
                    mIsTimeRunning = true;
                    mImageViewPlayIcon.setImageDrawable(mContext.getResources().getDrawable(
                            R.drawable.brief_pause_selector));
                    mTimingTask = null;
                    mTimingTask = new TimingTask();
                    if (mTimingTask.getStatus() != AsyncTask.Status.RUNNING) {
                        mTimingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }

        });
    }

    private void actionPointing() {
        boolean isEmpty = Global.mCCList.isEmpty();
        // Use pointing mode flag.
        if (mIsPointingMode && Global.mCCList.isEmpty() && !mIsOnTouchCalling) {

            Log.d("20170815joshLoga", "actionPointing 111 isEmpty: " + isEmpty);
            mNoticeDialogListener.onPointingAction(mTouchPadWidth,
                    mTouchPadHeight, mPointingNodeX, mPointingNodeY);
        } else if (!mIsPointingMode && mIsPointingAreaOnDown) {
            Log.d("20170815joshLoga", "actionPointing 222 isEmpty: " + isEmpty);
            long currentTime = System.currentTimeMillis();
            if (currentTime - mDownTime >= 500) {
                if (Math.abs(mCurrentX - mDownLocationX) < dp2px(50)
                        && Math.abs(mCurrentY - mDownLocationY) < dp2px(50)) {

                    mIsPointingMode = true;
                    mPointingNodeX = mCurrentX;
                    mPointingNodeY = mCurrentY;

                    mNoticeDialogListener.onPointingAction(mTouchPadWidth,
                            mTouchPadHeight, mPointingNodeX, mPointingNodeY);
                }
            }
        }
        mIsOnTouchCalling = false;
    }

    /**
     * If timing was not requested, mIsTimeRunning is false, so the task's loop exits at once and
     * onPostExecute greys out the play icon because mIsTiming is false.
     */
    @Override
    public void onStart() {
        if (mTimingTask == null) {
            mTimingTask = new TimingTask();
        }

        // A finished task nulls itself in onPostExecute and onStop nulls the field, so a later
        // start builds a new task instead of re-executing a finished one.
        if (mTimingTask.getStatus() != AsyncTask.Status.RUNNING) {
            mTimingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Delayed so the pad has a screen position and height when the tip is placed below it.
        mHandler.postDelayed(mPointingPadRunnable, 300);
    }

    @Override
    public void onStop() {
        // Clearing mIsTimeRunning ends the countdown loop after its current sleep; the task is not
        // cancelled. Both callbacks get the remaining seconds, then a background task queues the
        // ending packet.
        mIsTimeRunning = false;
        mTimingTask = null;
        mNoticeDialogListener.onDialogStop(mRemainSeconds);
        mNoticeDialogListener.onQuitButtonClick(mRemainSeconds);
        new SendEndingPresentModeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fixes the pad height from its laid-out width. For width 1080, 16:9 gives 1080*9/16 = 607
     * (integer division) and 4:3 gives 810.
     */
    ViewTreeObserver.OnGlobalLayoutListener mLayoutListenerPointing = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            int width = mImageViewPointPad.getWidth();
            int height;

            if (mIs16to9Ratio) {
                height = width * 9 / 16;
            } else {
                height = width * 3 / 4;
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImageViewPointPad
                    .getLayoutParams();
            // Only the height is overridden; the width stays whatever the layout produced.
            params.height = height;
            mImageViewPointPad.setLayoutParams(params);

            mTouchPadWidth = width;
            mTouchPadHeight = height;

            /* Send PresentModeSwitch packet */
            byte[] touchPadInfo = PacketManager.createPresentModeSwitchPacket(
                    width, height);
            // Locked because the list is shared with other threads. The packet is split into
            // chunks of Define.BLE.BLE_BUFFER_SIZE before queuing.
            synchronized (Global.mCCList) {
                log("Send PresentModeSwitch packet");
                Global.mCCList.addAll(CommonUtility.splitData(touchPadInfo, Define.BLE.BLE_BUFFER_SIZE));
            }

            // A background task polls until Global.mCCList is empty. The mode-switch packet queued
            // just above is therefore sent before any start key is queued.
            new SendStartHotKeyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // Removing itself keeps the packet and start task to one run. Without it, the
            // setLayoutParams call above would trigger another layout pass and queue them again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mImageViewPointPad.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            } else {
                mImageViewPointPad.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            }
        }

    };

    /**
     * Receives messages from the TipsManager. A tip click marks the first brief as done and drops
     * any still-pending tip runnable.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case R.id.click_tips:
                    PreferenceInfoManager prefMgr = PreferenceInfoManager.getInstance(mContext);
                    prefMgr.setIsFirstBrief(false);
                    mHandler.removeCallbacks(mPointingPadRunnable);
                    break;
            }
        }
    };

    /**
     * Shows a one-time tip over the pad only while the preference says this is the first brief and
     * no manager exists yet, so repeated posts cannot stack tips.
     */
    private Runnable mPointingPadRunnable = new Runnable() {
        @Override
        public void run() {
            PreferenceInfoManager prefMgr = PreferenceInfoManager.getInstance(mContext);
            if (prefMgr.getIsFirstBrief() && mTipsManager == null) {
                mTipsManager = new TipsManager(mHandler);
                String[] textArray = new String[1];
                textArray[0] = mContext.getResources().getString(R.string.pointing_pad_tip);
                int[] targetIdArray = new int[1];
                targetIdArray[0] = R.id.imageView_pointingPad;

                mTipsWindow = new TipsWindow(mContext);
                mTipsWindow.setDescription(textArray[0]);
                mTipsWindow.setMainTarget(new ViewTarget(targetIdArray[0], mContext,
                        findViewById(R.id.linearLayout_brief)));
                mTipsWindow.setMainTargetVisible(true);
                mTipsWindow.setButtonDismiss(true);
                mTipsWindow.setDrawType(FocusRegionType.RECT);
                mTipsWindow.setBackgroundDrawable(new ColorDrawable(0xAAFFFFFF));
                int[] arrPoint = new int[2];
                mImageViewPointPad.getLocationOnScreen(arrPoint);
                // Left edge and bottom edge of the pad on screen, so the tip text sits just below
                // it.
                Point pointLocation = new Point(arrPoint[0], arrPoint[1] + mImageViewPointPad.getHeight());
                mTipsWindow.setTipsHolderPosition(pointLocation);
                mTipsManager.add(mTipsWindow);

                mTipsManager.play();
            }
        }
    };

    /**
     * Runs on a background thread and polls every 55 ms until pending keystrokes are gone, so the
     * zero-size mode switch is queued after them. There is no timeout, so the thread waits as long
     * as the list stays non-empty.
     */
    private void sendEndingPresentMode() {
        while (!Global.mKeyboardList.isEmpty()) {
            sleep(55L);
        }

        /* Send PresentModeSwitch packet */
        byte[] touchPadInfo = PacketManager.createPresentModeSwitchPacket(0, 0);

        synchronized (Global.mCCList) {
            log("Send PresentModeSwitch packet");
            Global.mCCList.addAll(CommonUtility.splitData(touchPadInfo, Define.BLE.BLE_BUFFER_SIZE));
        }

    }

    /**
     * Called on the UI thread. onPageChangedGesture gets true for a leftward swipe and false for a
     * rightward one, and onStop calls onDialogStop before onQuitButtonClick with the same seconds.
     */
    public interface NoticeDialogListener {

        void onPageChangedGesture(boolean pageDown);

        void onPointingAction(int touchPadWidth, int touchPadHeight,
                              int pointingNodeX, int pointingNodeY);

        void onQuitButtonClick(int remainSeconds);

        void onDialogStop(int remainSeconds);

        void onBlackButtonClick(boolean blackScreen);

    }

    private class PointingTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            while (!isCancelled()) {
                long currentTime;
                // Use pointing mode flag.
                if (mIsPointingMode && Global.mCCList.isEmpty() && !mIsOnTouchCalling) {

                    mNoticeDialogListener.onPointingAction(mTouchPadWidth,
                            mTouchPadHeight, mPointingNodeX, mPointingNodeY);
                } else if (!mIsPointingMode && mIsPointingAreaOnDown) {
                    currentTime = System.currentTimeMillis();
                    if (currentTime - mDownTime >= 500) {
                        if (Math.abs(mCurrentX - mDownLocationX) < dp2px(50)
                                && Math.abs(mCurrentY - mDownLocationY) < dp2px(50)) {

                            mIsPointingMode = true;
                            mPointingNodeX = mCurrentX;
                            mPointingNodeY = mCurrentY;

                            mNoticeDialogListener.onPointingAction(mTouchPadWidth,
                                    mTouchPadHeight, mPointingNodeX, mPointingNodeY);
                        }
                    }
                }
                mIsOnTouchCalling = false;

                sleep(150L);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            mImageViewPointPad.setBackground(mContext.getResources().getDrawable(
                    R.drawable.bg_laser_pen));
            mImageViewPointPad.setImageDrawable(mContext.getResources().getDrawable(
                    R.drawable.icon_laser_pen));
            mRelativeLayoutFlipArea.setBackgroundResource(0);
        }

        @Override
        protected void onPostExecute(Void result) {

        }

    }

    /**
     * Counts down mRemainSeconds in one-second steps, updating the time text and progress bar and
     * vibrating at fixed marks.
     */
    public class TimingTask extends AsyncTask<Void, Integer, Void> {

        TextView mTextViewRemainTime;

        @Override
        protected void onPreExecute() {
            log("TimingTask onPreExecute");

            mImageViewPlayIcon.setImageDrawable(mContext.getResources().getDrawable(
                    R.drawable.brief_pause_selector));

            mTextViewRemainTime = (TextView) findViewById(R.id.textView_remain_time);

            // For example, 125 seconds formats as 02:05.
            int iRemainMinute = mRemainSeconds / 60;
            int iRemainSecond = mRemainSeconds % 60;
            String strTime = String.format("%02d:%02d", iRemainMinute, iRemainSecond);

            mTextViewRemainTime.setText(strTime);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Sleeps before each decrement, so the first visible change comes one second after
            // start. Clearing mIsTimeRunning is only seen at the next loop check.
            while (mRemainSeconds > 0 && mIsTimeRunning && !isCancelled()) {
                log("doInBackground: " + mRemainSeconds);
                sleep(1000);
                if (!isCancelled()) {
                    mRemainSeconds--;

                    int iRemainMinute = mRemainSeconds / 60;
                    int iRemainSecond = mRemainSeconds % 60;
                    publishProgress(iRemainMinute, iRemainSecond);
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            String strTime;

            strTime = String.format("%02d:%02d", values[0], values[1]);
            mTextViewRemainTime.setText(strTime);
            // Reads the field directly, so the bar matches the latest count, not necessarily the
            // published pair.
            mProgressBar.setProgress(mRemainSeconds);

            // Each mark is hit once per pass through the count because the value steps by one. The
            // patterns are {delay, on, off, on...} in milliseconds, with -1 meaning no repeat.
            if (mIsShockOn) {
                if (mRemainSeconds == 300) {
                    log("Remain 5 minutes.");
                    mVibrator.vibrate(2000);
                } else if (mRemainSeconds == 120) {
                    log("Remain 2 minutes.");
                    mVibrator.vibrate(new long[]{0, 2000, 300, 2000}, -1);
                } else if (mRemainSeconds == 0) {
                    log("Brief time is up.");
                    mVibrator.vibrate(new long[]{0, 2000, 300, 2000, 300, 2000}, -1);
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            log("TimingTask onPostExecute");

            // Greys out and disables the play button when time ran out or timing was never
            // requested. A task cancelled by pause does not reach onPostExecute.
            if (mRemainSeconds == 0 || !mIsTiming) {
                mImageViewPlayIcon.setClickable(false);
                mImageViewPlayIcon.setImageDrawable(mContext.getResources().getDrawable(
                        R.drawable.briefing_mode_play_g));
                mTextViewRemainTime.setText("00:00");
            }

            mTimingTask = null;
        }

    }

    /**
     * Moves the blocking sendStartHotKey wait off the UI thread.
     */
    public class SendStartHotKeyTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            sendStartHotKey();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Moves the blocking sendEndingPresentMode wait off the UI thread.
     */
    public class SendEndingPresentModeTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            sendEndingPresentMode();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Polls every 55 ms until Global.mCCList is empty, so the mode-switch packet queued by the
     * layout listener goes out first. It then queues the tool's start entry followed by the
     * three-byte pptMode entry.
     */
    public void sendStartHotKey() {
        while (!Global.mCCList.isEmpty()) {
            sleep(55L);
        }

        synchronized (Global.mKeyboardList) {
            log("Send Start hot key");
            byte[] pptMode = {0, 0, 0};

            if (mToolSelect == 0) {
                synchronized (Global.mKeyboardList) {
                    Global.mKeyboardList.add(Define.BriefFunction.PowerPointWin.START);
                    Global.mKeyboardList.add(pptMode);
                }
            } else if (mToolSelect == 1) {
                synchronized (Global.mKeyboardList) {
                    Global.mKeyboardList.add(Define.BriefFunction.PowerPointMac.START);
                    Global.mKeyboardList.add(pptMode);
                }
            } else if (mToolSelect == 2) {
                synchronized (Global.mKeyboardList) {
                    Global.mKeyboardList.add(Define.BriefFunction.GooglePresentation.START);
                    Global.mKeyboardList.add(pptMode);
                }
            } else if (mToolSelect == 3) {
                synchronized (Global.mKeyboardList) {
                    Global.mKeyboardList.add(Define.BriefFunction.PowerPointMac.START);
                    Global.mKeyboardList.add(pptMode);
                }
            } else if (mToolSelect == 4) {
                synchronized (Global.mKeyboardList) {
                    Global.mKeyboardList.add(Define.BriefFunction.AdobeReader.START);
                    Global.mKeyboardList.add(pptMode);
                }
            } else if (mToolSelect == 5) {
                synchronized (Global.mKeyboardList) {
                    Global.mKeyboardList.add(Define.BriefFunction.Keynote.START);
                    Global.mKeyboardList.add(pptMode);
                }
            }
        }
    }

    /**
     * Rounds to the nearest pixel. At density 2.625, 30dp gives 78.75 + 0.5 = 79.25, cast to 79.
     */
    private int dp2px(int dpValue) {
        float scale = mContext.getResources().getDisplayMetrics().density;

        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Builds the toast from a plain TextView with a custom background and green text instead of
     * the default toast layout.
     */
    private void toast(String msg) {
        Toast t = new Toast(mContext);
        t.setDuration(Toast.LENGTH_SHORT);
        TextView tv = new TextView(mContext);
        tv.setText(msg);
        tv.setTextColor(Color.parseColor("#228B22"));
        tv.setBackgroundResource(R.drawable.toast_bg);
        t.setView(tv);
        t.show();
    }

    /**
     * A zero duration skips sleeping. An interruption is printed and swallowed, so callers
     * continue at once, and TimingTask then relies on isCancelled to stop.
     */
    private void sleep(long timeInMillis) {
        if (timeInMillis != 0) {
            try {
                Thread.sleep(timeInMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Debug output is suppressed whenever Global.ismIsCNVersion is true.
     */
    private void log(String message) {
        if (!Global.ismIsCNVersion) {
            Log.d(TAG, message);
        }
    }

}
