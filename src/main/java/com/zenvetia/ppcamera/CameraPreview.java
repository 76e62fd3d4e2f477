/*
 * Shows a camera preview on a SurfaceView and turns touches on it into focus, metering and zoom
 * changes, and it also sizes the view and picks preview and picture sizes. A single-finger release
 * sends frame messages to the CameraMainActivity handler. It then maps the point through transCoor
 * into the shared touch rectangle, applies that rectangle as metering and focus areas, and starts
 * autofocus, whose callback reports the result as a green or red frame message. Two-finger moves
 * step the zoom up or down against a distance recorded on the first move. adjustSurfaceLayoutSize
 * must run before any tap, because transCoor measures touches against the layout size it stores,
 * and setCamera must run before surfaceChanged or determinePictureSize, which read the size lists
 * it caches. Static flags shared with CameraMainActivity (mIsFocusing, mChooseFocus, mTouchFocus,
 * checkAutoFoucs) decide whether touches are handled and which focus mode is used.
 */
package com.zenvetia.ppcamera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zenvetia.phone2pc.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraPreview extends SurfaceView implements
        SurfaceHolder.Callback {
    /**
     * Preview and picture size lists are filled by setCamera, and mPreviewSize and mPictureSize
     * must be assigned before configureCameraParameters reads them.
     */
    protected List<Camera.Size> mSupportedPreviewSizes;
    protected Camera.Size mPreviewSize;
    protected Camera.Size mPictureSize;
    protected List<Camera.Size> mSupportedPictureSizes;
    /**
     * Becomes null if surfaceCreated fails to attach the display, and the later null checks then
     * skip preview calls.
     */
    public Camera mCamera;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Pixel size of the laid-out preview, written by adjustSurfaceLayoutSize; transCoor treats it
     * as the coordinate space of touches.
     */
    private int mPreviewLayoutWidth;
    private int mPreviewLayoutHeight;
    /**
     * A value of -1 means no centre has been set, and adjustSurfaceLayoutSize only applies margins
     * when this is 0 or more.
     */
    private int mCenterPosX = -1;
    private int mCenterPosY;

    /**
     * Static pixel position of the last single release, stored before the focus_White message is
     * sent so the frame can be drawn there.
     */
    public static int[] mTouchFrame = new int[2];
    /**
     * Static focus view box written on each single-finger release: x minus 100 made positive, y
     * plus 100, then a fixed 100 by 100 size.
     */
    public static int[] mTouchFocusView = new int[4];
    /**
     * Static copy of the layout width and height chosen by adjustSurfaceLayoutSize.
     */
    public static int[] mCameraPreviewLayout = new int[2];
    /**
     * Gate for the area setters: transCoor sets it to 1 and setPreviewFocusAreDetect resets it to
     * 0, so metering has to be applied before focus on each tap.
     */
    private int mCheckTouchAres = 0;

    /**
     * Finger distance from the first move of a pinch; later moves are compared with this value,
     * not with the previous move.
     */
    private int oriDist = 0;

    /**
     * While false, the next two-finger move records the baseline distance instead of zooming; once
     * true, each following move is compared with that baseline.
     */
    public static boolean initialZoomTemp ;

    private int mZoomTouchTemp ;


    /**
     * Registers this view as its own holder callback, so the camera is attached and started only
     * when the surface is created and changed.
     */
    public CameraPreview(Activity activity, int width, int height, Camera camera) {
        super(activity);
        this.mCamera = camera;

        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        setOnTouchListener(new MytouchListener());


    }

    /**
     * Consumes every event by returning true, and ignores every event while
     * CameraMainActivity.mIsFocusing is true, so no second autofocus can start until that flag is
     * cleared.
     */
    private class MytouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // For ACTION_UP this counts the pointers still reported on the event, so only a
            // release with one finger down reaches the tap-to-focus branch.
            int mPointerCount = event.getPointerCount();

            if (!CameraMainActivity.mIsFocusing) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        break;

                    case MotionEvent.ACTION_UP:

                        // Clears the pinch baseline when the gesture ends.
                        oriDist = 0;

                        // The old focus frame is removed first, then the white frame is requested
                        // at the position stored just below; the handler receives the two messages
                        // in that order.
                        Message message = new Message();
                        message.what = R.id.remove_focus_frame;
                        CameraMainActivity.m_AddPageFinishHandler.sendMessage(message);

                        mTouchFrame[0] = (int) event.getX();
                        mTouchFrame[1] = (int) event.getY();

                        Message message2 = new Message();
                        message2.what = R.id.focus_White;
                        CameraMainActivity.m_AddPageFinishHandler.sendMessage(message2);

                        // Only a one-finger release focuses; releases reported with more pointers
                        // just update the frame.
                        if (mPointerCount == 1) {
                            CameraMainActivity.mTouchFocus = true;
                            // The return value is ignored here; transCoor also stores its
                            // rectangle in the touch field, which the two setters receive next.
                            transCoor((int) event.getX(), (int) event.getY());
                            // Metering goes first because the focus setter resets mCheckTouchAres
                            // to 0, and the reverse order would skip the metering area.
                            setPreviewMeteringAreDetect(touch);
                            setPreviewFocusAreDetect(touch);

                            // Example: a release at (50, 300) stores 50 and 400 as the box corner.
                            mTouchFocusView[0] = Math.abs((int) event.getX() - 100);
                            mTouchFocusView[1] = Math.abs((int) event.getY() + 100);
                            mTouchFocusView[2] = 100;
                            mTouchFocusView[3] = 100;
                            Camera.Parameters parameters = mCamera
                                    .getParameters();

                            List<String> focusModeLst = new ArrayList<String>();
                            focusModeLst = parameters.getSupportedFocusModes();

                            // Mode 0 selects auto focus and any other value selects macro; when
                            // the mode isn't supported the current focus mode stays.
                            if (CameraMainActivity.mChooseFocus == 0) {
                                if (focusModeLst != null && focusModeLst.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                                }
                            } else {
                                if (focusModeLst != null && focusModeLst.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                                }
                            }
                            mCamera.setParameters(parameters);

                            // The result arrives in mAutoFocusCallback, which sends the green or
                            // red frame message.
                            mCamera.autoFocus(mAutoFocusCallback);

                            CameraMainActivity.checkAutoFoucs = 1;
                            CameraMainActivity.mIsFocusing = true;
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Only exactly two pointers zoom; any other count falls through to the
                        // default case and does nothing.
                        if (mPointerCount == 2) {

                            int newDist = 0, oriX, oriY, newX, newY;
                            // On the first move newDist stays 0, so neither zoom branch below runs
                            // for that event.
                            if (initialZoomTemp == false) {
                                // first move event of the pinch: remember the starting distance

                                oriX = (int) event.getX(0);
                                oriY = (int) event.getY(0);

                                newX = (int) event.getX(1);
                                newY = (int) event.getY(1);
                                // Each squared component is truncated to int before the square
                                // root, and the result is truncated again: dx 30, dy 40 gives 900
                                // + 1600 = 2500, so 50.
                                oriDist = (int) (Math.sqrt((int) Math.pow(
                                        Math.abs(oriX - newX), 2)
                                        + (int) Math.pow(
                                        Math.abs(oriY - newY),
                                        2)));


                                initialZoomTemp = true;
                            } else {
                                int oriX2 = (int) event.getX(0);
                                int oriY2 = (int) event.getY(0);

                                int newX2 = (int) event.getX(1);
                                int newY2 = (int) event.getY(1);
                                // Because the baseline is fixed, every move event keeps stepping
                                // the zoom while the fingers stay closer or farther than they were
                                // at the start.
                                newDist = (int) (Math.sqrt((int) Math.pow(
                                        Math.abs(oriX2 - newX2), 2)
                                        + (int) Math.pow(
                                        Math.abs(oriY2 - newY2),
                                        2)));
                            }

                            Camera.Parameters parameters = mCamera.getParameters();
                            int maxZoom = parameters.getMaxZoom();

                            // Fingers closer than at the start: step down 2 while zoom is above 2,
                            // otherwise 1, and hold at 0. Example: 5 to 3 to 1 to 0, then it stays
                            // at 0.
                            if (oriDist > newDist && newDist != 0) //Zoom Out
                            {
                                int currZoom = parameters.getZoom();
                                if (currZoom == 0) {
                                    parameters.setZoom(currZoom);
                                    mCamera.setParameters(parameters);
                                } else {
                                    if (currZoom > 2) {
                                        currZoom = currZoom - 2;
                                    } else {
                                        currZoom = currZoom - 1;
                                    }

                                    parameters.setZoom(currZoom);
                                    mCamera.setParameters(parameters);

                                }

                            } else if (oriDist < newDist && newDist != 0)  //Zoom In
                            {
                                // Fingers farther than at the start: step up 2 unless that passes
                                // the maximum, then 1. Example with max 10: 7 to 9 to 10, then it
                                // stays at 10; equal distances change nothing.
                                int currZoom = parameters.getZoom();
                                if (currZoom == maxZoom) {
                                    parameters.setZoom(currZoom);
                                    mCamera.setParameters(parameters);
                                } else {

                                    if ((currZoom + 2) > maxZoom) {
                                        currZoom = currZoom + 1;
                                    } else {
                                        currZoom = currZoom + 2;
                                    }


                                    parameters.setZoom(currZoom);
                                    mCamera.setParameters(parameters);

                                }
                            }
                            break;
                        }

                    default:
                        break;
                }
            }

            return true;
        }
    }

    /**
     * Applies touch2 as one (left, top, right, bottom) focus area in camera space with weight 400,
     * but only when the device reports focus-area support and transCoor has set the gate; the gate
     * is cleared in every case.
     */
    protected void setPreviewFocusAreDetect(int[] touch2) {
        Camera.Parameters parameters = mCamera.getParameters();

        List<Camera.Area> mListArea = new ArrayList<Camera.Area>();

        if (parameters.getMaxNumFocusAreas() > 0) {
            if (mCheckTouchAres != 0) {
                Rect area = new Rect(touch2[0], touch2[1], touch2[2], touch2[3]);
                mListArea.add(new Camera.Area(area, 400));

                parameters.setFocusAreas(mListArea);
                mCamera.setParameters(parameters);// 將設定好的parameters還給camera

            }
        }

        mCheckTouchAres = 0;

    }

    /**
     * Same as the focus setter but for metering areas, and it leaves the gate set so the focus
     * setter that follows can still use it.
     */
    protected void setPreviewMeteringAreDetect(int[] touch2) {
        Camera.Parameters parameters = mCamera.getParameters();

        List<Camera.Area> mListArea = new ArrayList<Camera.Area>();

        if (parameters.getMaxNumMeteringAreas() > 0) {
            if (mCheckTouchAres != 0) {
                Rect area = new Rect(touch2[0], touch2[1], touch2[2], touch2[3]);
                mListArea.add(new Camera.Area(area, 400));

                parameters.setMeteringAreas(mListArea);
                mCamera.setParameters(parameters);// 將設定好的parameters還給camera

            }
        }


    }

    /**
     * Last rectangle built by transCoor as left, top, right, bottom in the -1000 to 1000 range;
     * null until the first call.
     */
    private int[] touch;

    /**
     * Caches the supported picture and preview sizes that surfaceChanged and determinePictureSize
     * read, and switches to auto focus when supported; a null camera only replaces the field.
     */
    public void setCamera(Camera camera) {
        // Set the camera to Surface View

        this.mCamera = camera;
        if (this.mCamera != null) {
            mSupportedPictureSizes = this.mCamera.getParameters()
                    .getSupportedPictureSizes();
            mSupportedPreviewSizes = this.mCamera.getParameters()
                    .getSupportedPreviewSizes();
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> focusModeLst = new ArrayList<String>();
            focusModeLst = parameters.getSupportedFocusModes();

            if (focusModeLst.contains("auto")) {
                parameters.setFocusMode("auto");
                mCamera.setParameters(parameters);
            }

        }
    }

    // Maps a touch point on the preview to a camera area rectangle in the -1000..1000 space
    public int[] transCoor(int x, int y) {


        // The layout centre is (0, 0) in camera space and each half-side spans 1000 units, so one
        // pixel is 1000 / half-size units.
        int vHalfWidth = mPreviewLayoutWidth / 2;
        int vHalfHeight = mPreviewLayoutHeight / 2;


        int left, top, right, bottom, distX, distY, rectSize;
        float maxX = 1000, maxY = 1000;
        float unitsPerPixelX = maxX / vHalfWidth;
        float unitsPerPixelY = maxY / vHalfHeight;

        Log.d("ZenvetiaCameraLogT", "CameraMainActivity.mPicViewInterval: " + CameraMainActivity.mPicViewInterval);
        // Points at or beyond the layout size skip every quadrant and get the fallback rectangle
        // below.
        if (x < mPreviewLayoutWidth && y < mPreviewLayoutHeight) {
            Log.d("Cameraqqw", "transCoor  if (touchX < mPreviewLayoutWidth+CameraMainActivity.mPicViewInterval && touchY < mPreviewLayoutHeight)");
            Log.d("Cameraqqw", "transCoor  mPreviewLayoutWidth: " + mPreviewLayoutWidth + " mPreviewLayoutHeight: " + mPreviewLayoutHeight);
            Log.d("Cameraqqw", "transCoor  touchX: " + x + " touchY: " + y + " vHalfWidth: " + vHalfWidth + " vHalfHeight: " + vHalfHeight +
                    " CameraMainActivity.mPicViewInterval: " + CameraMainActivity.mPicViewInterval);
            mCheckTouchAres = 1;
            // Top-left quadrant. Example: layout 1000 by 2000 gives 2.0 units per pixel in x and
            // 1.0 in y; a tap at (250, 400) keeps rectSize 50, distX = -(250 * 2.0) = -500 and
            // distY = -(600 * 1.0) = -600, so the rectangle is -550, -650, -450, -550.
            if (x >= 0 && x < vHalfWidth && y < vHalfHeight && y >= 0) {
                Log.d("Cameraqqw", "transCoor  區域1");
                // rectSize is a half-side chosen from pixel distances to the edges and centre
                // lines, then added unscaled to camera-space coordinates.
                rectSize = 50;
                // A point on the top or left edge is moved 10 pixels inward on that axis, and the
                // half-side becomes 10.
                if (x == 0 && y == 0) {
                    x = 10;
                    y = 10;
                    rectSize = y;
                } else if (x == 0 || y == 0) {
                    if (x == 0) {
                        x = 10;
                        rectSize = x;
                    } else {
                        y = 10;
                        rectSize = y;
                    }
                } else {
                    // Away from the outer edges the half-side shrinks only within 50 pixels of a
                    // centre line, to the nearer centre-line distance; when both distances are
                    // equal it stays 50.
                    if (x >= 50 && y >= 50) {
                        if (vHalfWidth - x < 50 || vHalfHeight - y < 50) {
                            if (vHalfWidth - x < vHalfHeight - y) {
                                rectSize = vHalfWidth - x;
                            } else if (vHalfWidth - x > vHalfHeight - y) {
                                rectSize = vHalfHeight - y;
                            }
                        }
                    } else if (x <= y) {
                        if (x < y) {
                            rectSize = x;
                        } else if (x == y) {
                            rectSize = x;
                        }
                    } else if (x > y) {
                        rectSize = y;
                    }
                }

                // Both offsets are negative in this quadrant because the point lies left of and
                // above the centre.
                distX = (int) (((vHalfWidth - x)) * unitsPerPixelX) * (-1);
                distY = (int) ((vHalfHeight - y) * unitsPerPixelY) * (-1);
                left = distX - rectSize;
                top = (int) distY - rectSize;
                right = distX + rectSize;
                bottom = distY + rectSize;

                Log.d("Cameraqqw", "區域1 transCoor  touchX: " + x + " touchY: " + y + " distX: " + distX + " distY: " + distY);


                Log.d("Cameraqqw", "transCoor  區域1rectSize:" + rectSize + "左:" + left + "上:" + top + "右:" + right + "下:" + bottom);
            } else if (x > vHalfWidth && (y >= 0 && y < vHalfHeight)) {

                rectSize = 50;
                // Away from the right and top edges the half-side shrinks only within 50 pixels of
                // a centre line, to the nearer of the two centre-line distances.
                if (mPreviewLayoutWidth - x >= 50 && y >= 50) {
                    if (x - vHalfWidth < 50 || vHalfHeight - y < 50) {
                        Log.d("Cameraqqw", "transCoor  區域2 else");
                        if (x - vHalfWidth < vHalfHeight - y) {
                            rectSize = x - vHalfWidth;
                        } else if (x - vHalfWidth > vHalfHeight - y) {
                            rectSize = vHalfHeight - y;
                        }
                    }
                } else {
                    Log.d("Cameraqqw", "transCoor  區域2");
                    // Near the top-right corner the half-side is the smaller of the right-edge
                    // distance and y; y of 0 is first replaced by the right-edge distance.
                    if (mPreviewLayoutWidth - x < 50 && y < 50) {
                        if (mPreviewLayoutWidth - x < y) {
                            rectSize = mPreviewLayoutWidth - x;
                        } else if (mPreviewLayoutWidth - x >= y) {
                            if (y == 0) {
                                y = mPreviewLayoutWidth - x;
                            }
                            rectSize = y;
                        }
                    } else if (mPreviewLayoutWidth - x < y) {
                        rectSize = mPreviewLayoutWidth - x;
                    } else if (mPreviewLayoutWidth - x > y) {
                        // On the top edge y becomes 10, so the half-side is 10 rather than 0.
                        if (y == 0) {
                            y = 10;
                        }
                        rectSize = y;
                    }
                }
                distX = (int) ((x - vHalfWidth) * unitsPerPixelX);
                distY = (int) ((vHalfHeight - y) * unitsPerPixelY) * -1;
                left = distX - rectSize;
                top = (int) distY - rectSize;
                right = distX + rectSize;
                bottom = distY + rectSize;
                Log.d("Cameraqqw", "transCoor  區域2rectSize:" + rectSize + "左:" + left + "上:" + top + "右:" + right + "下:" + bottom);
            } else if (x >= 0 && x < vHalfWidth && y > vHalfHeight) {
                rectSize = 50;

                Log.d("Cameraqqw", "transCoor  ((touchX >= CameraMainActivity.mPicViewInterval 區域3");
                if (x >= 50 && mPreviewLayoutHeight - y >= 50) {
                    // Near a centre line the half-side shrinks only when the horizontal distance
                    // to the centre is the smaller one; otherwise it stays 50.
                    if (vHalfWidth - x < 50 || y - vHalfHeight < 50) {
                        Log.d("Cameraqqw", "transCoor  區域3 else if");
                        if (vHalfWidth - x < y - vHalfHeight) {
                            rectSize = vHalfWidth - x;
                        }

                    }
                } else {
                    Log.d("Cameraqqw", "transCoor  區域3 if");
                    // Near the bottom-left corner the half-side is the smaller of x and the
                    // bottom-edge distance, with x of 0 moved to 10 first.
                    if (x < 50 && mPreviewLayoutHeight - y < 50) {
                        Log.d("Cameraqqw", "transCoor  區域3");
                        if (x < mPreviewLayoutHeight - y) {
                            if (x == 0) {
                                x = 10;
                            }
                            rectSize = x;
                        } else if (x >= mPreviewLayoutHeight - y) {
                            rectSize = mPreviewLayoutHeight - y;
                        }
                    } else if (mPreviewLayoutHeight - y < 50) {
                        rectSize = mPreviewLayoutHeight - y;
                    } else if (x < 50) {
                        if (x == 0) {
                            x = 10;
                        }
                        rectSize = x;
                    }
                }

                distY = (int) ((y - vHalfHeight) * unitsPerPixelY);
                distX = (int) (((vHalfWidth - x)) * unitsPerPixelX) * (-1);

                left = distX - rectSize;
                top = (int) distY - rectSize;
                right = distX + rectSize;
                bottom = distY + rectSize;

                Log.d("Cameraqqw", "transCoor  區域3distX:" + distX + "distY" + distY);
                Log.d("Cameraqqw", "transCoor  區域3rectSize:" + rectSize + "左:" + left + "上:" + top + "右:" + right + "下:" + bottom);
            } else if (x > vHalfWidth && y > vHalfHeight) {
                rectSize = 50;

                Log.d("Cameraqqw", "transCoor  區域4");
                if (mPreviewLayoutWidth - x >= 50 && mPreviewLayoutHeight - y >= 50) {
                    // Within 50 pixels of a centre line the half-side becomes the smaller
                    // centre-line distance.
                    if (x - vHalfWidth < 50 || y - vHalfHeight < 50) {
                        Log.d("Cameraqqw", "transCoor  區域4 // 對焦區域超出螢幕 else if");
                        if (x - vHalfWidth < y - vHalfHeight) {
                            rectSize = x - vHalfWidth;
                        } else {
                            rectSize = y - vHalfHeight;
                        }

                    }
                } else {
                    Log.d("Cameraqqw", "transCoor  區域4 // 對焦區域超出螢幕");
                    // Near the right or bottom edge the half-side becomes the smaller edge
                    // distance, so a point 20 pixels from the right edge gets 20.
                    if (mPreviewLayoutWidth - x < 50) {
                        if (mPreviewLayoutHeight - y < 50) {
                            if (mPreviewLayoutWidth - x < mPreviewLayoutHeight - y) {
                                rectSize = mPreviewLayoutWidth - x;
                            } else {
                                rectSize = mPreviewLayoutHeight - y;
                            }
                        } else {
                            rectSize = mPreviewLayoutWidth - x;
                        }

                    } else if (mPreviewLayoutHeight - y < 50) {
                        if (mPreviewLayoutWidth - x < 50) {
                            rectSize = mPreviewLayoutWidth - x;

                        } else if (mPreviewLayoutWidth - x < mPreviewLayoutHeight - y) {
                            rectSize = mPreviewLayoutWidth - x;
                        } else {
                            rectSize = mPreviewLayoutHeight - y;
                        }
                    }

                }

                distY = (int) ((y - vHalfHeight) * unitsPerPixelY);
                distX = (int) ((x - vHalfWidth) * unitsPerPixelX);

                left = distX - rectSize;
                top = (int) distY - rectSize;
                right = distX + rectSize;
                bottom = distY + rectSize;

                Log.d("Cameraqqw", "transCoor  區域4rectSize:" + rectSize + "左:" + left + "上:" + top + "右:" + right + "下:" + bottom);

            } else {
                rectSize = 50;
                distX = 0;
                distY = 0;
                left = 0;
                top = 0;
                right = 0;
                bottom = 0;
            }
        } else {
            // Points outside the layout get an all-zero rectangle, which the check below replaces.
            rectSize = 50;
            distX = 0;
            distY = 0;
            left = 0;
            top = 0;
            right = 0;
            bottom = 0;
        }

        // An all-zero rectangle, from a point on a centre line or outside the layout, is replaced
        // by this fixed 2-by-2 box, so an area is still applied.
        if (left == 0 && right == 0 && top == 0 && bottom == 0) {
            left = 205 - 2;
            top = -78 - 2;
            right = 205;
            bottom = -78;
            Log.d("Cameraqq456", "transCoor  什麼都沒有");
        }

        // Each edge is clamped to the -1000 to 1000 range that Camera.Area rectangles use.
        if (left > 1000) {
            left = 1000;
        } else if (left < -1000) {
            left = -1000;
        }

        if (top > 1000) {
            top = 1000;
        } else if (top < -1000) {
            top = -1000;
        }


        if (right > 1000) {
            right = 1000;
        } else if (right < -1000) {
            right = -1000;
        }

        if (bottom > 1000) {
            bottom = 1000;
        } else if (bottom < -1000) {
            bottom = -1000;
        }


        // Set again here because the fallback paths never set the gate inside the size check.
        mCheckTouchAres = 1;

        Log.d("Cameraqqw", "transCoor  left: " + left + " top: " + top + " right: " + right + " bottom: " + bottom);
        touch = new int[4];
        touch[0] = left;
        touch[1] = top;
        touch[2] = right;
        touch[3] = bottom;

        return touch;
    }

    /**
     * Requires mPreviewSize and mPictureSize to be set; writes both sizes back to the camera in a
     * single setParameters call.
     */
    protected void configureCameraParameters(Camera.Parameters cameraParameters) {
        cameraParameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        cameraParameters.setPictureSize(mPictureSize.width, mPictureSize.height);

        mCamera.setParameters(cameraParameters);
    }


    public void surfaceCreated(SurfaceHolder holder) {
        // attach the camera preview to the surface
        try {
            if (mCamera != null) {
                // The preview is only bound to the surface here; it is started later in
                // surfaceChanged.
                mCamera.setPreviewDisplay(holder);
            }
        } catch (IOException e) {
            // After a failed bind the camera is released and the field is cleared, so the later
            // null checks skip every preview call.
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Picks a preview size whose aspect ratio is within 0.05 of w / h, whose area is below the
     * screen's, and whose height is near the smaller screen dimension; returns null for a null
     * list.
     */
    public static Camera.Size getOptimalPreviewSize(Activity currentActivity,
                                                    List<Camera.Size> sizes, int w, int h) {

        final double ASPECT_TOLERANCE = 0.05; // 定義誤差的比率
        double targetRatio = (double) w / h; // 定義預設比率
        if (sizes == null)
            return null;

        Camera.Size optimalSize = null;
        double minDiff3 = Double.MAX_VALUE;
        double minDiff4 = Double.MAX_VALUE;

        // Try to find an size match aspect ratio and size
        List<Camera.Size> sizes2 = new ArrayList<Camera.Size>();
        Display display = currentActivity.getWindowManager()
                .getDefaultDisplay();
        // The smaller screen dimension is the target height, and the full screen area is the limit
        // on candidate area.
        int targetHeight = Math.min(display.getHeight(), display.getWidth());
        int myScreenSize = display.getWidth() * display.getHeight();

        int ratioSize = myScreenSize;

        if (targetHeight <= 0) {
            // We don't know the size of SurfaceView, use screen width
            targetHeight = display.getWidth();
        }

        for (Camera.Size size : sizes) {

            Log.d("Cameraqq5555", "getOptimalPreviewSize size.width:" + size.width + "size.height:" + size.height);

            if (Math.abs((double) size.width / size.height - targetRatio) > ASPECT_TOLERANCE)
                continue;

            // collect matching sizes smaller than the screen whose height gets closer to the target
            if (size.width * size.height < ratioSize) {
                if (Math.abs(size.height - targetHeight) < minDiff3) {
                    minDiff3 = Math.abs(size.height - targetHeight);
                    sizes2.add(size);
                    optimalSize = size;
                }
            }

        }

        if (!sizes2.isEmpty()) {
            int mW = sizes2.get(0).width;
            // Only the last pass decides: the last candidate wins unless its width is larger than
            // the first's, in which case the first wins. Widths 1280 then 960 give 960; widths 640
            // then 960 give 640.
            for (int i = 0; i < sizes2.size(); i++) {
                if (sizes2.size() == 1) {
                    optimalSize = sizes2.get(0);
                } else if (mW < sizes2.get(i).width) {
                    optimalSize = sizes2.get(0);
                } else {
                    optimalSize = sizes2.get(i);
                }
            }
        }

        // With no candidate in ratio, the size whose width is closest to the target height is
        // taken, ignoring ratio and area.
        if (optimalSize == null) {
            for (Camera.Size size : sizes) {
                if (Math.abs(size.width - targetHeight) < minDiff4) {
                    optimalSize = size;
                    minDiff4 = Math.abs(size.width - targetHeight);
                }
            }
        }

        return optimalSize;
    }

    //另外再加一個方法 利用System得到螢幕大小,並設定比例
    public static Camera.Size getOptimalPreviewSize(Activity currentActivity,
                                                    List<Camera.Size> sizes, double targetRatio) {
        final double ASPECT_TOLERANCE = 0.05;
        if (sizes == null)
            return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        Display display = currentActivity.getWindowManager().getDefaultDisplay();
        int targetHeight = Math.min(display.getHeight(), display.getWidth());
        if (targetHeight <= 0) {
            // We don't know the size of SurfaceView, use screen height
            targetHeight = ((WindowManager) currentActivity.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getHeight();
        }


        for (Camera.Size size : sizes) {

            //長寬比
            if (Math.abs((double) size.width / size.height - targetRatio) > ASPECT_TOLERANCE)
                continue;

            // Sizes below 400 pixels high are skipped in this first pass only.
            if (size.height >= 400) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        } else if (targetHeight > 1000) {
            // on large screens prefer a matching size whose height is closest to half the screen
            for (Camera.Size size : sizes) {
                if (Math.abs((double) size.width / size.height - targetRatio) > ASPECT_TOLERANCE)
                    continue;

                int halfHeight = targetHeight / 2;
                // Once minDiff reaches 0, the next matching size replaces the current one whatever
                // its height.
                if (Math.abs(size.height - halfHeight) < minDiff || minDiff == 0) {
                    minDiff = Math.abs(size.height - halfHeight);
                    optimalSize = size;
                }
            }
        }

        return optimalSize;
    }


    /**
     * Returns the supported picture size equal in width and height to the preview, or else the one
     * with the closest aspect ratio, keeping the first on ties; setCamera must have filled the
     * list.
     */
    protected Camera.Size determinePictureSize(Camera.Size previewSize) {
        Camera.Size retSize = null;
        for (Camera.Size size : mSupportedPictureSizes) {
            if (size.equals(previewSize)) {
                return size;
            }
        }
        double previewRatio = (double) previewSize.width / previewSize.height;
        double diff = Double.MAX_VALUE;
        for (Camera.Size size : mSupportedPictureSizes) {
            double newRatio = (float) size.width / size.height;
            if (Math.abs(previewRatio - newRatio) < diff) {
                diff = Math.abs(previewRatio - newRatio);
                retSize = size;
            }
        }
        return retSize;

    }

    /**
     * Scales the preview to fit the available space, swapping width and height for the layout, and
     * stores the result where transCoor and CameraMainActivity read it.
     */
    protected void adjustSurfaceLayoutSize(Camera.Size previewSize,
                                           int availableWidth, int availableHeight) {

        Log.d("cameraqq", "CameraPreview  adjustSurfaceLayoutSize");
        float w = previewSize.width;
        float h = previewSize.height;

        Log.d("20170829devLogggg", "a previewSize.width: " + previewSize.width + " previewSize.height: " + previewSize.height);

        // use the smaller of the two scale factors
        float ratioHeight = availableHeight / h;
        float ratioWidth = availableWidth / w;
        float ratioRes = ratioHeight < ratioWidth ? ratioHeight : ratioWidth;

        // The cast requires the parent to give FrameLayout layout params.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();

        // the preview is shown rotated, so width and height are swapped
        int layoutWidth = (int) (h * ratioRes);
        int layoutHeight = (int) (w * ratioRes);

        Log.d("20170829devLogggg", "layoutWidth: " + layoutWidth + " layoutHeight: " + layoutHeight);

        // The stored sizes and statics are refreshed only when the new size differs from the
        // current view size.
        if (layoutWidth != getWidth() || layoutHeight != getHeight()) {
            lp.height = layoutHeight;
            lp.width = layoutWidth;

            CameraPreview.mCameraPreviewLayout[0] = layoutWidth;
            CameraPreview.mCameraPreviewLayout[1] = layoutHeight;
            mPreviewLayoutWidth = lp.width;
            mPreviewLayoutHeight = lp.height;
            CameraMainActivity.previewW = mPreviewLayoutWidth;
            CameraMainActivity.previewH = mPreviewLayoutHeight;
            Log.d("Cameraqq789789", "layoutParams.width:" + lp.width + "ayoutParams.height:" + lp.height);
            // Margins centre the view on the stored centre only when one has been set.
            if (mCenterPosX >= 0) { //!=-1
                lp.topMargin = mCenterPosY - layoutHeight / 2;
                lp.leftMargin = mCenterPosX - layoutWidth / 2;
            }
            setLayoutParams(lp);

            Log.d("ZenvetiaCameraLogf", "CameraPreview adjustSurfaceLayoutSize mPreviewLayoutHeight: " + mPreviewLayoutHeight + " mPreviewLayoutWidth: " + mPreviewLayoutWidth);
        }
    }

    /**
     * Sets continuous-picture focus (or macro when mChooseFocus is not 0), then starts the
     * preview; setCamera must have run first, since the loop reads mSupportedPictureSizes.
     */
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format,
                               int width, int height) {

        Log.d("Cameraqq", "CameraPreview surfaceChanged");

        if (mCamera != null) {

            Camera.Parameters parameters = mCamera.getParameters();

            List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            if (CameraMainActivity.mChooseFocus == 0) {
                if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }

            } else {
                if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                }
            }

            for (int i = 0; i < mSupportedPictureSizes.size(); i++) {
                Log.d("Cameraqq", "mSupportedPreviewSizes  w: " + mSupportedPictureSizes.get(i).width + " h: " + mSupportedPictureSizes.get(i).height);
            }
            // Focus settings are applied before startPreview, so the preview runs with the chosen
            // mode.
            mCamera.setParameters(parameters);
            mCamera.startPreview();

        }
    }


    /**
     * Stops the preview only when mIsBackFromOnStop is false; when it is true the preview is left
     * alone and the flag keeps its value.
     */
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (!mIsBackFromOnStop && mCamera != null) {
            mCamera.stopPreview();
            mIsBackFromOnStop = false;
        }
    }


    /**
     * Static flag read by surfaceDestroyed to decide whether to stop the preview.
     */
    public static boolean mIsBackFromOnStop = false;

    /**
     * Sends focus_Green on success and focus_Red otherwise to the activity handler; mIsFocusing is
     * not changed here.
     */
    Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (success) {
                Message message = new Message();
                message.what = R.id.focus_Green;
                CameraMainActivity.m_AddPageFinishHandler.sendMessage(message);
            } else {
                Message message = new Message();
                message.what = R.id.focus_Red;
                CameraMainActivity.m_AddPageFinishHandler.sendMessage(message);
            }
        }
    };

    /**
     * Does nothing; the view's size and position come from the layout params set in
     * adjustSurfaceLayoutSize.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }

}
