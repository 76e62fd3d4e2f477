/*
 * Shows one bitmap that the user can pinch-zoom, double-tap-zoom and drag. The drawn position is a
 * display matrix built from three parts: a base matrix that fits the bitmap to the view, a zoom
 * matrix rebuilt from the current factor, and an offset matrix that collects drag moves and
 * recentering steps. Touch handling changes the zoom and offset matrices. It also tells the parent
 * whether it may take the touch stream, so the parent can page while the image is not zoomed. Each
 * draw rebuilds the display matrix and first clamps or centers the image. The base matrix uses the
 * view's current size, so it should be set after layout.
 */
package com.zenvetia.ppcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.zenvetia.phone2pc.R;
import com.zenvetia.phone2pc.main.EditImageActivity;

public class CameraImagePreview extends RelativeLayout {
    /**
     * Last touch position, used to compute the drag delta for each move; a stored x of zero counts
     * as having no previous position.
     */
    private int mLastXTouchPos = 0, mLastYTouchPos = 0;
    private int nNumberPoints = 0;
    private Handler mHidenToolHandler;
    private static final int MAX_DISTANCE = 50;
    private int mStartX = 0, mStartY = 0;
    /**
     * Becomes DRAG on the first finger and ZOOM when a second finger lands more than 10 px away.
     * It becomes NONE when any extra finger lifts, so the remaining finger does not drag until the
     * next ACTION_DOWN.
     */
    private int mTouchMode = CameraDefine.MULTI_TOUCH.NONE;
    /**
     * Finger spacing at the last zoom step that was applied; it changes only when a step is
     * applied, so small moves add up until they pass the threshold.
     */
    private float mOldDist = 0.0f;
    private float mNewDist = 0.0f;
    /**
     * User zoom factor; touch handling keeps it between 1 and 2.
     */
    private float mScale = 1.f;
    /**
     * Time in ms of the last tap-down that was not a double tap, or -1 before the first tap.
     */
    public long mLastTouchTime = -1;
    private boolean mIsShowActionBar = true;
    private boolean m_isHiddenTool = false;
    private boolean misDoubleClick = false;
    private boolean mCanDoubleClick = true;
    private boolean mIsZoomIn = false;
    /**
     * True while the image is zoomed by touch; it decides whether the parent may intercept
     * touches.
     */
    private boolean mIsScale = false;
    public boolean CanZoom = true;

    /**
     * Fit-to-view scale and centering, set by setBaseMatrix.
     */
    private Matrix mBaseMatrix = new Matrix();
    /**
     * Collects drag translations, the corrections from centerImage, and the scaling done by
     * setZoomIn and setZoomOut.
     */
    private Matrix mOffsetMatrix = new Matrix();

    /**
     * Scratch result that getImageViewMatrix overwrites on every call.
     */
    private Matrix mDisplayMatrix = new Matrix();
    /**
     * Reset and rebuilt from mScale at each zoom change rather than multiplied up.
     */
    private Matrix mZoomMatrix = new Matrix();

    private Bitmap mBitmap = null;
    private Bitmap mAnimationBitmap = null;

    private PointF mTouchStart = new PointF();
    private PointF mMidStart = new PointF();
    private Paint mPaint = new Paint();
    private float mOffsetDeltaY = 0;
    private float mOffsetDeltaX = 0;

    private CameraShowPicture mShowPicture = new CameraShowPicture();

    public CameraImagePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw by default, so this flag must be cleared for the bitmap to be
        // painted.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(getResources().getColor(R.color.Image_Background_Color));

        if (mBitmap == null) {
            return;
        }
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

        // Runs on every frame, before drawing, and posts a correction onto the offset matrix so
        // each draw shows the image centered or with its edges flush.
        centerImage(true, true);

        // A bitmap recycled by clear or by a replacement is skipped, and only the background
        // shows.
        if (mBitmap.isRecycled() == false) {
            canvas.drawBitmap(mBitmap, getImageViewMatrix(), mPaint);
        }

    }

    public void setHandler(Handler hander) {
        mHidenToolHandler = hander;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (mBitmap != null) {
            int nX = (int) event.getX();
            int nY = (int) event.getY();
            // Masking drops the pointer-index bits, so a second finger's down and up match these
            // cases whichever index it has.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    nNumberPoints++;
                    // The spacing between the first two fingers sets the starting distance for
                    // pinch steps; fingers 10 px apart or closer do not start a zoom.
                    mOldDist = EditImageActivity.getSpacing(event);
                    EditImageActivity.getMidPoint(mMidStart, event);
                    if (mOldDist > CameraDefine.MIN_DISTANCE) {
                        mTouchMode = CameraDefine.MULTI_TOUCH.ZOOM;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    Log.d("FEImagePreview", "MotionEvent.ACTION_POINTER_UP");
                    mTouchMode = CameraDefine.MULTI_TOUCH.NONE;
                    // Enable page control function
                    getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                case MotionEvent.ACTION_DOWN:
                    nNumberPoints = 1;
                    mLastXTouchPos = nX;
                    mLastYTouchPos = nY;
                    mOldDist = EditImageActivity.getSpacing(event);
                    mTouchStart.set(event.getX(), event.getY());
                    mTouchMode = CameraDefine.MULTI_TOUCH.DRAG;

                    mStartX = (int) event.getX();
                    mStartY = (int) event.getY();

                    // Disable page control function while the image is scaled
                    if (mIsScale) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    } else {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }

                    // Check if double click occurs
                    long curTime = System.currentTimeMillis();
                    // A second tap-down within 250 ms of the last recorded one toggles the zoom
                    // about the view center: a factor of 2 or more goes back to 1, and anything
                    // smaller goes to 2 (for example 1.3 becomes 2). The double tap does not
                    // update mLastTouchTime.
                    if (mLastTouchTime != -1 && (curTime - mLastTouchTime) < 250) {
                        if (mScale >= CameraDefine.MAX_HALF_SCALE) {
                            mScale = CameraDefine.MIN_SCALE;
                            mIsScale = false;
                        } else {
                            mScale = CameraDefine.IMAGE_SCALERATE;
                            mIsScale = true;
                        }
                        mZoomMatrix.reset();
                        mZoomMatrix.postScale(mScale, mScale, getWidth() / 2, getHeight() / 2);
                        invalidate();
                    } else {
                        mLastTouchTime = curTime;
                    }

                    // The touch point is mapped through the display matrix only so it can be
                    // logged.
                    float[] point = new float[] { nX, nY };
                    mDisplayMatrix.mapPoints(point);
                    Log.d("xy", mScale + "  " + nX + "," + nY + " " + point[0] + "," + point[1]);
                    break;
                case MotionEvent.ACTION_UP:
                    // Enable page control function
                    getParent().requestDisallowInterceptTouchEvent(false);
                    nNumberPoints = 0;
                    break;
                case MotionEvent.ACTION_MOVE:

                    // Disable page control function
                    if (nNumberPoints == 2) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }

                    if (mTouchMode == CameraDefine.MULTI_TOUCH.DRAG) {
                        int nOffsetX = 0;
                        int nOffsetY = 0;
                        if (mLastXTouchPos != 0) {
                            nOffsetX = nX - mLastXTouchPos;
                            nOffsetY = nY - mLastYTouchPos;
                        }
                        mLastXTouchPos = nX;
                        mLastYTouchPos = nY;

                        if (nOffsetX != 0 || nOffsetY != 0) {
                            // The bitmap bounds are mapped through the current matrix to get the
                            // on-screen size. A drag is applied only when the image is wider or
                            // taller than the view, and the next draw clamps its edges.
                            RectF r = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
                            Matrix m = getImageViewMatrix();
                            if (m != null) {
                                m.mapRect(r);
                            }

                            if (r.width() > getWidth() || r.height() > getHeight()) {
                                Log.d("DRAG", mScale + "  " + r.left + "," + r.top + " " + nOffsetX);
                                mOffsetMatrix.postTranslate(nOffsetX, nOffsetY);
                            } else {
                                Log.d("DRAG", "else");
                            }

                        } else {
                            Log.d("DRAG", "else");
                        }

                    } else if (mTouchMode == CameraDefine.MULTI_TOUCH.ZOOM)// 如果是兩指縮放
                    {// 取得新的兩指距離
                        mNewDist = EditImageActivity.getSpacing(event);
                        float offset = Math.abs(mNewDist - mOldDist);
                        // A step needs both a spacing over 10 px and a change of more than 10 px
                        // since the last applied step.
                        if ((mNewDist > CameraDefine.MIN_DISTANCE) && offset > CameraDefine.SENSOR_DISTANCE)// 如果新距離超過使用者設定「可被縮放」的門檻
                        {
                            mIsScale = true;
                            // The factor grows in proportion to the change in spacing: going from
                            // 200 px to 260 px gives a delta of 0.3, so a factor of 1.0 becomes
                            // 1.3; going from 200 px to 150 px gives -0.25.
                            float delta = mNewDist / mOldDist - 1;
                            mScale += delta;
                            // The factor is clamped to 4 here, but the MAX_HALF_SCALE check below
                            // caps it at 2, so the range in effect is 1 to 2; falling below 1 also
                            // clears mIsScale.
                            if (mScale > CameraDefine.MAX_SCALE) {
                                mScale = CameraDefine.MAX_SCALE;
                                mIsScale = true;
                            }

                            if (mScale < CameraDefine.MIN_SCALE) {
                                mScale = CameraDefine.MIN_SCALE;
                                mIsScale = false;
                            }

                            if (mScale >= CameraDefine.MAX_HALF_SCALE) {
                                mScale = CameraDefine.MAX_HALF_SCALE;
                            }

                            mZoomMatrix.reset();
                            // Pivots horizontally on the finger midpoint at the start of the pinch
                            // and vertically on the view center.
                            mZoomMatrix.postScale(mScale, mScale, mMidStart.x, getHeight() / 2);
                            mOldDist = mNewDist;// 设置新距离
                        }
                    }
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                    break;
            }
        }// end of null check
        // Redraws on every event, even with no bitmap. Returning true claims the whole gesture, so
        // the later move and up events arrive here.
        invalidate();
        return true;
    }

    /**
     * True at a factor of 2 or more; the fling handler in CameraShowPicture uses it to ignore
     * flings while the image is zoomed.
     */
    public boolean isScale() {
        if (mScale >= CameraDefine.MAX_HALF_SCALE) {
            return true;
        }

        return false;
    }

    /**
     * Resets only the factor; the zoom matrix keeps its transform until the next zoom change.
     */
    public void resetScale() {
        mScale = CameraDefine.MIN_SCALE;
    }

    /**
     * Recycles both bitmaps, after which onDraw paints only the background; bitmaps passed in
     * earlier must not be used afterwards.
     */
    public void clear() {
        if (mAnimationBitmap != null) {
            mAnimationBitmap.recycle();
            mAnimationBitmap = null;
        }
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    /**
     * Takes the bitmap: a different previous bitmap is recycled, and passing the same bitmap keeps
     * it. The base matrix is recomputed and drag offsets are cleared, but the zoom matrix, mScale
     * and mIsScale are kept. A null bitmap resets only the base matrix and keeps the current
     * bitmap.
     */
    public void setCardImage(Bitmap bitmap) {
        if (bitmap != null) {
            if (mBitmap != bitmap) {
                if (mBitmap != null && !mBitmap.isRecycled()) {
                    mBitmap.recycle();
                    mBitmap = null;
                }
                mBitmap = bitmap;
            }
            setBaseMatrix(bitmap, mBaseMatrix);
            mOffsetMatrix.reset();

            if (mIsZoomIn) {
                setZoomIn();
            } else {
                invalidate();
            }
        } else {
            mBaseMatrix.reset();
            invalidate();
        }
    }

    public boolean setZoomIn() {
        if (mBitmap != null) {
            // Multiplies the offset matrix about the view center, so repeated calls compound (two
            // calls give 4x). mScale is unchanged, so isScale ignores this zoom.
            mOffsetMatrix.postScale(CameraDefine.IMAGE_SCALERATE, CameraDefine.IMAGE_SCALERATE, getWidth() / 2.0f, getHeight() / 2.0f);
            invalidate();
            return true;
        } else {
            return false;
        }

    }

    /**
     * Fits the bitmap inside the view and centers it. Example: a 1080x1920 view and a 2000x1500
     * bitmap give scales of 0.54 and 1.28; the smaller, 0.54, yields 1080x810, offset by 0 in x
     * and (1920-810)/2 = 555 in y.
     */
    private void setBaseMatrix(Bitmap bitmap, Matrix matrix) {
        if (bitmap == null) {
            return;
        }

        float widthScale, heightScale;

        int viewWidth = getWidth();
        int viewHeight = getHeight();

        heightScale = (float) viewHeight / (float) bitmap.getHeight();
        widthScale = (float) viewWidth / (float) bitmap.getWidth();

        float scale = Math.min(widthScale, heightScale);
        float fInitialOffsetX = (viewWidth - bitmap.getWidth() * scale) / 2F;
        mOffsetDeltaY = (viewHeight - bitmap.getHeight() * scale) / 2F;
        mOffsetDeltaX = fInitialOffsetX;

        matrix.reset();
        matrix.setScale(scale, scale);

        matrix.postTranslate(fInitialOffsetX, mOffsetDeltaY);
    }

    /**
     * Computes a translation so that a mapped dimension smaller than the view is centered, and one
     * larger than the view has no gap at either edge. Example: a 1200-wide image with left edge at
     * 30 in a 1080-wide view shifts by -30.
     */
    protected void centerImage(boolean horizontal, boolean vertical) {
        if (mBitmap != null) {
            float deltaX = 0, deltaY = 0;
            float BitmapWidth = mBitmap.getWidth();
            float Bitmapheight = mBitmap.getHeight();

            RectF rect = new RectF(0, 0, BitmapWidth, Bitmapheight);
            Matrix m = getImageViewMatrix();
            m.mapRect(rect);

            if (mIsScale) {
                // Let the parent take over once the image reaches an edge
                if (rect.right == getWidth() || rect.left == 0)
                {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
            }

            float height = rect.height();
            float width = rect.width();

            if (horizontal) {
                int viewWidth = getWidth();
                if (width < viewWidth) {
                    // Example: an 800-wide image with left edge at 100 in a 1080-wide view needs
                    // (1080-800)/2 - 100 = 40.
                    deltaX = (viewWidth - width) / 2 - rect.left;
                } else if (rect.left > 0) {
                    deltaX = -rect.left;
                } else if (rect.right < viewWidth) {
                    deltaX = viewWidth - rect.right;
                }
            }

            if (vertical) {
                int viewHeight = getHeight();
                if (height < viewHeight) {
                    deltaY = (viewHeight - height) / 2 - rect.top;
                } else if (rect.top > 0) {
                    deltaY = -rect.top;
                } else if (rect.bottom < viewHeight) {
                    deltaY = getHeight() - rect.bottom;
                }
            }

            // The correction adds onto the offset matrix together with the drag moves.
            mOffsetMatrix.postTranslate(deltaX, deltaY);
        }
    }

    /**
     * Applies the base matrix, then the zoom, then the offset, so zoom pivots are in view
     * coordinates. It returns the shared mDisplayMatrix, which the next call overwrites.
     */
    protected Matrix getImageViewMatrix() {
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mZoomMatrix);
        mDisplayMatrix.postConcat(mOffsetMatrix);
        return mDisplayMatrix;
    }

    /**
     * These give the absolute initial centering offsets from setBaseMatrix, not the current drag
     * position.
     */
    public int getOffsetX() {
        return (int) Math.abs(mOffsetDeltaX);
    }

    public int getOffsetY() {
        return (int) Math.abs(mOffsetDeltaY);
    }

    /**
     * Multiplies the factor by the raw bitmap size without the base scale; needs a bitmap to be
     * set.
     */
    public int getMatrixHeight() {
        return (int) (mScale * mBitmap.getHeight());
    }

    public int getMatrixWidth() {
        return (int) (mScale * mBitmap.getWidth());
    }

    /**
     * Only stores the flag.
     */
    public void setDoubleClick(boolean enable) {
        this.mCanDoubleClick = enable;
    }

    public boolean setZoomOut() {
        if (mBitmap != null) {
            // Halves the offset-matrix scale about the view center, the reverse of one setZoomIn
            // call; centerImage then recenters the smaller image.
            mOffsetMatrix.postScale(0.500f, 0.500f, getWidth() / 2.0f, getHeight() / 2.0f);
            invalidate();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns to the fit-to-view state without changing the bitmap; with no bitmap, setBaseMatrix
     * returns early and the base matrix stays identity.
     */
    public void resetImage() {
        mScale = CameraDefine.MIN_SCALE;
        mIsScale = false;
        mBaseMatrix.reset();
        mOffsetMatrix.reset();
        mZoomMatrix.reset();
        setBaseMatrix(mBitmap, mBaseMatrix);
        invalidate();
    }

    /**
     * Only records whether setCardImage and resetCardImage should apply a 2x zoom after loading.
     */
    public void setZoomIn(boolean mode) {
        this.mIsZoomIn = mode;
    }

    /**
     * Same bitmap handover as setCardImage, but it also clears the zoom matrix and the scale
     * state; a null bitmap is ignored.
     */
    public void resetCardImage(Bitmap bitmap) {
        if (bitmap != null) {
            if (mBitmap != bitmap) {
                if (mBitmap != null && !mBitmap.isRecycled()) {
                    mBitmap.recycle();
                    mBitmap = null;
                }
                mBitmap = bitmap;
            }
            mBaseMatrix.reset();
            mOffsetMatrix.reset();
            mZoomMatrix.reset();
            mScale = CameraDefine.MIN_SCALE;
            mIsScale = false;

            setBaseMatrix(bitmap, mBaseMatrix);

            if (mIsZoomIn) {
                setZoomIn();
            } else {
                invalidate();
            }
        }
    }

}
