/*
 * Runs a full-screen camera capture. onResume opens the camera, picks its largest picture size and
 * builds the preview; onPause releases everything, so each resume works with a fresh Camera and
 * preview view. A shutter tap takes one portrait JPEG, and the callback writes it to a timestamped
 * file, adds a PhotoInfo to EditImageActivity.PhotoInfoList and hands over to EditImageActivity.
 * Static fields are state shared with the preview classes. The static handler turns focus messages
 * into a coloured frame over the tap.
 */
package com.zenvetia.ppcamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.zenvetia.phone2pc.R;
import com.zenvetia.phone2pc.main.EditImageActivity;
import com.zenvetia.phone2pc.main.PhotoInfo;
import com.zenvetia.viatalkbt.main.Global;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Camera screen: a ResizableCameraPreview with the DrawCaptureRect corner marks and a shutter
 * button. A picture is saved as the colour file of a new PhotoInfo under Global.SKSDDirImagePath,
 * appended to EditImageActivity.PhotoInfoList, and EditImageActivity is started for it.
 */
public class CameraMainActivity extends Activity {

    // Picture size set on the camera by ResizableCameraPreview.
    public static int choosePictureSizeWidth = 0;
    /**
     * Both are reset to 0 in openCamera before the search, and stay 0 if the camera lists no
     * picture sizes.
     */
    public static int choosePictureSizeHieght = 0;
    /**
     * [0] = available height, [1] = available width, in pixels.
     */
    public static int[] windowsSize = new int[2];
    // Laid-out preview size, written by CameraPreview.adjustSurfaceLayoutSize.
    public static int previewW = 0;
    public static int previewH = 0;
    /**
     * True while a tap autofocus runs; cleared when its result arrives.
     */
    public static boolean mIsFocusing = false;
    /**
     * Receives the focus-frame messages. It stays null until the first onCreate, each onCreate
     * replaces it, and onPause drops whatever is queued.
     */
    public static Handler m_AddPageFinishHandler = null;
    public static boolean mTouchFocus = false;
    /**
     * 0 = auto focus, anything else = macro.
     */
    public static int mChooseFocus = 0;
    public static int checkAutoFoucs = 0;
    public static int mPicViewInterval = 0;

    /**
     * Non-null only from a successful openCamera until onPause releases it; takePicture checks it.
     */
    private Camera mCamera = null;
    private ResizableCameraPreview mPreview = null;
    private DrawCaptureRect mCaptureRect = null;
    private FrameLayout mLayout = null;
    private View mFocusFrame = null;
    /**
     * Guards the shutter against a second takePicture before the first JPEG arrives; reset on save
     * failure and on each resume.
     */
    private boolean mIsTaking = false;

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // For example, a 1080 by 1920 portrait screen gives {1920, 1080}.
        windowsSize[0] = dm.heightPixels;
        windowsSize[1] = dm.widthPixels;

        mLayout = new FrameLayout(this);
        mLayout.setBackgroundColor(Color.BLACK);

        mCaptureRect = new DrawCaptureRect(this);
        // Added first; openCamera later inserts the preview at index 0, so the corner marks and
        // shutter stay drawn above it.
        mLayout.addView(mCaptureRect, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        ImageButton shutter = new ImageButton(this);
        shutter.setImageResource(android.R.drawable.ic_menu_camera);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // 24 dp in pixels, e.g. 72 px at density 3.0.
        lp.bottomMargin = (int) (24 * dm.density);
        mLayout.addView(shutter, lp);
        shutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        setContentView(mLayout);

        // The focus frame follows the tap: white while focusing, then green or red.
        m_AddPageFinishHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == R.id.remove_focus_frame) {
                    if (mFocusFrame != null) {
                        mLayout.removeView(mFocusFrame);
                        mFocusFrame = null;
                    }
                } else if (msg.what == R.id.focus_White) {
                    showFocusFrame(Color.WHITE);
                } else if (msg.what == R.id.focus_Green || msg.what == R.id.focus_Red) {
                    showFocusFrame(msg.what == R.id.focus_Green ? Color.GREEN : Color.RED);
                    // Only a final green or red result ends the focusing state; a white message
                    // leaves it set.
                    mIsFocusing = false;
                    // The frame is taken down one second after the result.
                    sendEmptyMessageDelayed(R.id.remove_focus_frame, 1000);
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Statics the ppcamera classes set and never clear.
        ResizableCameraPreview.mIsCreate = false;
        CameraPreview.initialZoomTemp = false;
        CameraPreview.mIsBackFromOnStop = false;
        mIsFocusing = false;
        mIsTaking = false;
        // Opened here rather than in onCreate because onPause releases it, so returning from the
        // background needs a new Camera.
        openCamera();
    }

    @Override
    protected void onPause() {
        // The preview is stopped and the camera released here, so surfaceDestroyed must not touch
        // it again.
        if (mCamera != null) {
            CameraPreview.mIsBackFromOnStop = true;
            // Stops any tap autofocus still running before the preview and camera go away.
            mCamera.cancelAutoFocus();
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        if (mPreview != null) {
            // The old preview is bound to the released camera, so it is removed and openCamera
            // builds a new one.
            mLayout.removeView(mPreview);
            mPreview = null;
        }
        // Clears pending focus messages, including a delayed remove_focus_frame, so none runs
        // while paused; the frame is then removed here directly.
        m_AddPageFinishHandler.removeCallbacksAndMessages(null);
        if (mFocusFrame != null) {
            mLayout.removeView(mFocusFrame);
            mFocusFrame = null;
        }
        super.onPause();
    }

    /**
     * Back from a following capture returns to the edit screen of the last photo, without its
     * initial processing again (isBack stays true).
     */
    @Override
    public void onBackPressed() {
        if (EditImageActivity.PhotoInfoList.size() > 0) {
            startActivity(new Intent(this, EditImageActivity.class));
        }
        finish();
    }

    private void openCamera() {
        try {
            // Camera.open() gives the first back-facing camera, or null if there is none. It
            // throws a RuntimeException when the camera cannot be opened, and either way the
            // screen closes.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            Log.e("CameraMainActivity", "open camera fail: " + e.getMessage());
            mCamera = null;
        }
        if (mCamera == null) {
            finish();
            return;
        }
        // The largest picture the camera offers.
        List<Camera.Size> sizes = mCamera.getParameters().getSupportedPictureSizes();
        choosePictureSizeWidth = 0;
        choosePictureSizeHieght = 0;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // Largest by pixel count: from 640x480 (307200) and 1920x1080 (2073600) it keeps
                // 1920x1080. With equal areas the first listed wins, because the test is strict.
                if (size.width * size.height > choosePictureSizeWidth * choosePictureSizeHieght) {
                    choosePictureSizeWidth = size.width;
                    choosePictureSizeHieght = size.height;
                }
            }
        }
        // The preview is laid out rotated (adjustSurfaceLayoutSize swaps width and height).
        mCamera.setDisplayOrientation(90);
        mPreview = new ResizableCameraPreview(this, 0, 0, mCamera);
        mPreview.setCamera(mCamera);
        mPreview.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Has DrawCaptureRect redraw after every layout pass of the preview.
                mCaptureRect.invalidate();
            }
        });
        mLayout.addView(mPreview, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void showFocusFrame(int color) {
        if (mFocusFrame == null) {
            // A box of the size CameraPreview keeps in mTouchFocusView, centred on the tap.
            int w = CameraPreview.mTouchFocusView[2];
            int h = CameraPreview.mTouchFocusView[3];
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
            // Worked case: a tap at (500, 800) with a 200 by 200 box gives margins 400 and 700, so
            // the box is centred on the tap.
            lp.leftMargin = CameraPreview.mTouchFrame[0] - w / 2;
            lp.topMargin = CameraPreview.mTouchFrame[1] - h / 2;
            mFocusFrame = new View(this);
            mLayout.addView(mFocusFrame, lp);
        }
        // A transparent fill with a 4 px stroke leaves the preview visible inside; later calls
        // only swap the colour of the existing frame.
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(Color.TRANSPARENT);
        frame.setStroke(4, color);
        mFocusFrame.setBackground(frame);
    }

    private void takePicture() {
        if (mCamera == null || mIsTaking) {
            return;
        }
        mIsTaking = true;
        Camera.Parameters params = mCamera.getParameters();
        // Asks the camera to set the JPEG orientation to 90 degrees, matching the display
        // orientation set in openCamera.
        params.setRotation(90);
        mCamera.setParameters(params);
        mCamera.takePicture(null, null, mPictureCallback);
    }

    private Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            File dir = new File(Global.SKSDDirImagePath);
            if (!dir.exists()) {
                // If the directory still cannot be made, opening the file below throws and the
                // failure branch runs.
                dir.mkdirs();
            }
            // The base name is the current time in milliseconds; the JPEG bytes go unchanged to
            // that PhotoInfo's colorPath.
            PhotoInfo pi = new PhotoInfo(Global.SKSDDirImagePath + File.separator + System.currentTimeMillis());
            try (FileOutputStream out = new FileOutputStream(pi.colorPath)) {
                out.write(data);
            } catch (IOException e) {
                Log.e("CameraMainActivity", "save picture fail: " + e.getMessage());
                mIsTaking = false;
                // Taking a picture stops the preview, so it is restarted and the shutter re-armed
                // for another try.
                camera.startPreview();
                return;
            }
            // The photo joins the list only after its file is fully written.
            EditImageActivity.PhotoInfoList.add(pi);
            // A new photo gets the edit screen's initial processing.
            EditImageActivity.isBack = false;
            startActivity(new Intent(CameraMainActivity.this, EditImageActivity.class));
            // Finishing leaves EditImageActivity on top, and onPause then releases the camera.
            finish();
        }
    };
}
