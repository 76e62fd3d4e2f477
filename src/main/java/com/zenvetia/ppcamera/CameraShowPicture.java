/*
 * Shows the image file named by the "filePath" intent extra in a CameraImagePreview. Each resume
 * wires a touch listener onto the preview and starts a worker thread that decodes the file,
 * downsampled by a power of two to about screen size. The worker then sends a message to a
 * main-thread Handler, which passes the bitmap to the preview. mIsLoading stops overlapping loads.
 * Each touch first goes through a GestureDetector, and the decoded bitmap is recycled on back and
 * on destroy.
 */
package com.zenvetia.ppcamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zenvetia.phone2pc.R;

import java.io.File;

public class CameraShowPicture extends Activity {
    private Handler mHandler; // Control business card loading thread

    /**
     * Movement in pixels from the touch-down point beyond which a touch counts as a move rather
     * than a tap.
     */
    private static final int MAX_DISTANCE = 50;
    private String filePath;
    private int mStartX = 0, mStartY = 0;
    private boolean mIsLoading = false;
    /**
     * Set on touch-down and cleared once the finger moves 50 px or more from that point.
     */
    private boolean mIsShowActionBar = true;
    /**
     * Sees every touch event first, through dispatchTouchEvent.
     */
    private GestureDetector mDetector = new GestureDetector(new MyGestureDetector());

    private CameraImagePreview mFEImagePreview = null;
    private RelativeLayout mShowPropertyLayout;
    private Button mShowPropertyBtn;

    /**
     * Written by the worker thread, then handed to the preview; also recycled on reload, back and
     * destroy.
     */
    private Bitmap mCardBitmap = null;
    private Animation mBottomShowAction = null;
    private Animation mBottomHiddenAction = null;
    private Handler mHidenToolHandler;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Cancel the event once the gesture detector has consumed it
        if (mDetector.onTouchEvent(ev)) {
            // An event the detector reports as handled reaches the views as ACTION_CANCEL.
            ev.setAction(MotionEvent.ACTION_CANCEL);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.show_pic);

        // init data
        Bundle extras = getIntent().getExtras();
        // Expects the launching intent to carry extras; if there are none, getExtras returns null
        // and this line throws.
        filePath = extras.getString("filePath");

        init();
        initHandler();

    }

    @SuppressLint("HandlerLeak")
    public void initHandler() {
        // Created in onCreate on the main thread, so handleMessage runs there and can touch views
        // safely after the worker finishes.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // Also runs after a failed decode; a null bitmap leaves the preview unchanged but
                // still clears mIsLoading.
                if (message.what == R.id.udm_loadbusinesscard_finish) {
                    if (mCardBitmap != null) {
                        if (mFEImagePreview != null) {
                            mFEImagePreview.resetScale();
                            mFEImagePreview.setCardImage(mCardBitmap);

                        }
                    }

                    mIsLoading = false;

                    // Disables the preview view with setEnabled(false) and passes it
                    // mHidenToolHandler.
                    setEnableComponent(false);
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();

        // set show picture's view
        setComponentControl();
        // Load and show business card in thread
        loadBusinessCard();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // release bitmap
        if (mCardBitmap != null) {
            mCardBitmap.recycle();
            mCardBitmap = null;
        }

        if (mFEImagePreview != null) {
            mFEImagePreview.clear();
        }
    }

    private void loadBusinessCard() {
        // A resume while a decode is still running starts no second thread.
        if (mIsLoading)
            return;
        mIsLoading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Recycles the previous decoded bitmap before decoding again.
                if (mCardBitmap != null) {
                    mCardBitmap.recycle();
                    mCardBitmap = null;
                }

                try {
                    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                    // Height and width are passed in swapped order, but getScale compares only the
                    // longer and shorter sides, so the order does not matter.
                    mCardBitmap = loadBitmapFromFile(filePath, display.getHeight(), display.getWidth());
                } catch (Exception e) {

                    e.printStackTrace();

                }
                // Sent in every case, including after an exception, so mIsLoading is always
                // cleared.
                mHandler.obtainMessage(R.id.udm_loadbusinesscard_finish).sendToTarget();
            }
        }).start();

    }

    private void init() {

    }

    private void setEnableComponent(boolean initAction) {
        mFEImagePreview = (CameraImagePreview) findViewById(R.id.image_preview_layout);
        if (mFEImagePreview != null) {
            mFEImagePreview.setEnabled(initAction);
            mFEImagePreview.setHandler(mHidenToolHandler);
        }
    }

    private void setComponentControl() {
        mFEImagePreview = (CameraImagePreview) findViewById(R.id.image_preview_layout);
        if (mFEImagePreview != null) {
            mFEImagePreview.setHandler(mHidenToolHandler);
            mFEImagePreview.requestFocus();
            mFEImagePreview.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Classifies the touch as a tap or a move by its distance from the down point.
                    // Returning false lets the preview's own onTouchEvent still handle the event.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (mIsShowActionBar) {
                            int nX = (int) event.getX();
                            int nY = (int) event.getY();
                            int nOffsetX = Math.abs(nX - mStartX);
                            int nOffsetY = Math.abs(nY - mStartY);
                            int nError = Math.max(nOffsetX, nOffsetY);
                            if (nError >= MAX_DISTANCE) {
                                mIsShowActionBar = false;
                            }
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        int nX = (int) event.getX();
                        int nY = (int) event.getY();
                        int nOffsetX = Math.abs(nX - mStartX);
                        int nOffsetY = Math.abs(nY - mStartY);
                        int nError = Math.max(nOffsetX, nOffsetY);
                        if (nError >= MAX_DISTANCE) {
                            mIsShowActionBar = false;
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mIsShowActionBar = true;
                        mStartX = (int) event.getX();
                        mStartY = (int) event.getY();
                    }

                    return false;
                }
            });

        }
    }

    /**
     * Decodes in two passes, first the bounds only and then the pixels with a sample size; a
     * missing file returns null.
     */
    private Bitmap loadBitmapFromFile(String path, int nWidth, int nHeight) throws Exception {

        File imageFile = new File(path);
        if (imageFile.exists()) {
            BitmapFactory.Options opts = new BitmapFactory.Options();

            // In this mode decodeFile returns no bitmap and only fills outWidth and outHeight.
            opts.inJustDecodeBounds = true;
            Bitmap bitmap = BitmapFactory.decodeFile(path, opts);

            int scale = getScale(opts, nWidth, nHeight);

            scale = get2Square(scale);
            opts.inSampleSize = scale;
            opts.inJustDecodeBounds = false;
            // For saving memory
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeFile(path, opts);
            return bitmap;
        } else {
            return null;
        }
    }

    /**
     * Takes the larger of the long-side ratio and the short-side ratio, rounded up. Example: a
     * 4000x3000 image on a 1920x1080 screen gives 2.08 and 2.78, so 3.
     */
    private int getScale(BitmapFactory.Options opts, int nScreenWidth, int nScreenHeight) {
        int scale = 1;
        final int imageWidth = opts.outWidth;
        final int imageHeight = opts.outHeight;
        int max = Math.max(imageWidth, imageHeight);
        int min = Math.min(imageWidth, imageHeight);
        int normal_max = Math.max(nScreenWidth, nScreenHeight);
        int normal_min = Math.min(nScreenWidth, nScreenHeight);
        float ratio_max = (float) max / normal_max;
        float ratio_min = (float) min / normal_min;
        float ratio = Math.max(ratio_max, ratio_min);
        scale = (int) Math.ceil(ratio);
        return scale;
    }

    /**
     * Returns the largest power of two strictly below nScale, with a minimum of 1: 3 and 4 give 2,
     * 5 gives 4, 9 gives 8, and 2 or less gives 1. So the decoded image can be up to twice the
     * screen size on each side.
     */
    private int get2Square(int nScale) {
        int nRes = 1;
        if (nScale >= 0) {
            int n = 1;
            for (int nValue = (int) Math.pow(2, n); nValue < nScale; nValue = (int) Math.pow(2, n))
                ++n;
            nRes = (int) Math.pow(2, n - 1);
        }
        return nRes;
    }

    @Override
    public boolean onKeyDown(int nKeyCode, KeyEvent event) {
        boolean bRet = true;
        switch (nKeyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back recycles the decoded bitmap before the default handling runs.
                if (mCardBitmap != null) {
                    mCardBitmap.recycle();
                    mCardBitmap = null;
                }

                bRet = super.onKeyDown(nKeyCode, event);
                break;
            // The search key is consumed and does nothing.
            case KeyEvent.KEYCODE_SEARCH:
                return true;
            default:
                bRet = super.onKeyDown(nKeyCode, event);
                break;
        }
        return bRet;
    }

    public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private static final int MIN_DISTANCE = 100;
        private static final int MIN_VELOCITY = 1000;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // While the preview is zoomed to 2x or more, a fling is not classified, so dragging a
            // zoomed image does not count as a swipe.
            if (mFEImagePreview.isScale()) {
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            // A horizontal swipe needs more than 1000 px/s of speed and more than 100 px of
            // travel.
            if (Math.abs(velocityX) > MIN_VELOCITY) {
                if ((e1.getX() - e2.getX()) > MIN_DISTANCE)// Right to left slide
                {

                } else if ((e2.getX() - e1.getX()) > MIN_DISTANCE)
                // left to right slide
                {

                }
            }

            return super.onFling(e1, e2, velocityX, velocityY);
        }

    }
}
