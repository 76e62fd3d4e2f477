/*
 * Shows one photo from a PhotoInfo, fitted inside the view and turned by its angle, and maps
 * bitmap coordinates to view coordinates. Each public geometry method loads the bitmap lazily,
 * rebuilds the zoom matrix (fit scale about the view centre) and the offset matrix (rotation about
 * the view centre, then a centring shift from centerImage), and combines them in
 * getImageViewMatrix. The rotate methods write the angle back into the shared PhotoInfo and
 * redraw. uninit and reLoadImage free the bitmap, and the next load picks the file from the
 * current color value.
 */
package com.zenvetia.phone2pc.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import com.zenvetia.phone2pc.main.PhotoInfo;
import com.zenvetia.viatalkbt.utility.CommonUtility;

public class PhotoView extends View {
    /**
     * Set by nothing in this class, so the display matrix starts from whatever it holds and then
     * applies zoom and then offset.
     */
    private Matrix mBaseMatrix = new Matrix();
    /**
     * Rebuilt from reset on every draw or query; centerImage appends its centring shift to it, so
     * it must run after the rotation steps.
     */
    private Matrix mOffsetMatrix = new Matrix();
    private Matrix mDisplayMatrix = new Matrix();
    private Matrix mTempMatrix = new Matrix();
    private Matrix mZoomMatrix = new Matrix();
    private PhotoInfo mPhotoInfo;
    private Bitmap mBitmap = null;

    public PhotoView(Context context, PhotoInfo photoinfo) {
        super(context);
        setBackgroundColor(Color.WHITE);
        // Kept by reference: rightRotate and leftRotate change the angle on this same PhotoInfo,
        // so its other holders see the new angle.
        this.mPhotoInfo = photoinfo;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Loading happens here on each draw until a bitmap exists, so a null result is retried on
        // the next frame.
        loadBitmap();

        if (getWidth() <= 0 || getHeight() <= 0 ||
                mBitmap == null || mBitmap.isRecycled())
            return;

        float cx = getWidth() / 2;
        float cy = getHeight() / 2;

        // Only 0 and 180 keep the bitmap's own width across the view; any other angle, 90 and 270
        // included, fits with width and height swapped.
        if (mPhotoInfo.angle == 0 || mPhotoInfo.angle == 180) {
            float scaleX = (float) getWidth() / mBitmap.getWidth();  //横
            float scaleY = (float) getHeight() / mBitmap.getHeight(); //竖

            // The smaller ratio fits the whole image. Example: view 1000x800, bitmap 2000x1000
            // gives ratios 0.5 and 0.8, so scale is 0.5.
            float scale = scaleX > scaleY ? scaleY : scaleX;
            mZoomMatrix.reset();
            // Scaling is about the view centre, not the bitmap's, so the image lands off-centre.
            // In the example the bitmap maps to x 250..1250, y 200..700, and centerImage shifts it
            // back.
            mZoomMatrix.postScale(scale, scale, getWidth() / 2, getHeight() / 2);

            mOffsetMatrix.reset();
            mOffsetMatrix.postTranslate(-getWidth() / 2, -getHeight() / 2);
            mOffsetMatrix.postRotate(mPhotoInfo.angle);
            mOffsetMatrix.postTranslate(cx, cy);

            centerImage(true, true, mBitmap.getWidth(), mBitmap.getHeight());

            canvas.drawBitmap(mBitmap, getImageViewMatrix(), null);
        } else {
            // Ratios use swapped bitmap sides because a quarter turn puts the bitmap height across
            // the view. For view 1000x800 and bitmap 2000x1000: 1000/1000=1 and 800/2000=0.4, so
            // scale is 0.4.
            float scaleX = (float) getWidth() / mBitmap.getHeight();
            float scaleY = (float) getHeight() / mBitmap.getWidth();

            float scale = scaleX > scaleY ? scaleY : scaleX;

            mZoomMatrix.reset();
            mZoomMatrix.postScale(scale, scale, getWidth() / 2, getHeight() / 2);

            mOffsetMatrix.reset();
            mOffsetMatrix.postTranslate(-getWidth() / 2, -getHeight() / 2);
            mOffsetMatrix.postRotate(mPhotoInfo.angle);
            mOffsetMatrix.postTranslate(cx, cy);

            centerImage(true, true, mBitmap.getWidth(), mBitmap.getHeight());

            canvas.drawBitmap(mBitmap, getImageViewMatrix(), null);
        }
    }

    /**
     * Maps the bitmap rectangle through the current display matrix and adds a shift to the offset
     * matrix. The first flag gates the X shift and the second the Y shift. Callers reset both
     * matrices first, so the shift is never added twice.
     */
    protected void centerImage(boolean vertical, boolean horizontal, float width, float height) {
        float deltaX = 0;
        float deltaY = 0;

        RectF r = new RectF(0, 0, width, height);
        Matrix m = getImageViewMatrix();
        m.mapRect(r);

        // When an image edge lines up exactly with the view's left or right edge, the parent is
        // allowed to intercept touch events again.
        if (r.right == getWidth() || r.left == 0) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }

        float imageWidth = r.width();
        float imageHeight = r.height();

        if (vertical) {
            // Exiting the block with break makes the three X cases exclusive, like the else-if
            // chain used for Y.
            im:
            {
                float viewWidth = getWidth();
                if (imageWidth < viewWidth) {
                    // Narrower images are centred. A wider image is instead pulled flush to
                    // whichever side shows a gap. In the example width 1000 is not below 1000 and
                    // left is 250, so deltaX is -250.
                    deltaX = (viewWidth - imageWidth) / 2 - r.left;
                    break im;
                }
                if (r.left > 0) {
                    deltaX = -r.left;
                    break im;
                }
                if (r.right < viewWidth) {
                    deltaX = viewWidth - r.right;
                }
            }
        }

        if (horizontal) {
            float viewHeight = getHeight();
            if (imageHeight < viewHeight) {
                // Example: height 500 in an 800 view with top 200 gives deltaY = 150 - 200 = -50,
                // so the image ends at y 150..650.
                deltaY = (viewHeight - imageHeight) / 2 - r.top;
            } else if (r.top > 0) {
                deltaY = -r.top;
            } else if (r.bottom < viewHeight) {
                deltaY = getHeight() - r.bottom;
            }
        }
        mOffsetMatrix.postTranslate(deltaX, deltaY);
    }


    /**
     * Runs only while no bitmap is held. The path comes from PhotoInfo.color at load time, so a
     * changed color takes effect only after uninit or reLoadImage.
     */
    private void loadBitmap() {
        if (mBitmap == null) {
            // 1 = gray, 2 = black and white, anything else = color
            switch (mPhotoInfo.color) {
                case 2:
                    mBitmap = CommonUtility.loadBitmap(mPhotoInfo.blackWhitePath, 1);
                    break;
                case 1:
                    mBitmap = CommonUtility.loadBitmap(mPhotoInfo.grayPath, 1);
                    break;
                default:
                    mBitmap = CommonUtility.loadBitmap(mPhotoInfo.colorPath, 1);
                    break;
            }
        }
    }

    public RectF getImageLocation() {
        loadBitmap();

        // Returns null when the bitmap failed to load or has been recycled.
        if (mBitmap == null || mBitmap.isRecycled())
            return null;
        float cx = getWidth() / 2;
        float cy = getHeight() / 2;
        if (mPhotoInfo.angle == 0 || mPhotoInfo.angle == 180) {
            float scaleX = (float) getWidth() / mBitmap.getWidth();  //横
            float scaleY = (float) getHeight() / mBitmap.getHeight(); //竖
            float scale = scaleX > scaleY ? scaleY : scaleX;

            mZoomMatrix.reset();
            mZoomMatrix.postScale(scale, scale, getWidth() / 2, getHeight() / 2);

            mOffsetMatrix.reset();
            mOffsetMatrix.postTranslate(-getWidth() / 2, -getHeight() / 2);
            mOffsetMatrix.postRotate(mPhotoInfo.angle);
            mOffsetMatrix.postTranslate(cx, cy);

            centerImage(true, true, mBitmap.getWidth(), mBitmap.getHeight());
        } else {

            float scaleX = (float) getWidth() / mBitmap.getHeight();
            float scaleY = (float) getHeight() / mBitmap.getWidth();
            float scale = scaleX > scaleY ? scaleY : scaleX;

            mZoomMatrix.reset();
            mZoomMatrix.postScale(scale, scale, getWidth() / 2, getHeight() / 2);

            mOffsetMatrix.reset();
            mOffsetMatrix.postTranslate(-getWidth() / 2, -getHeight() / 2);
            mOffsetMatrix.postRotate(mPhotoInfo.angle);
            mOffsetMatrix.postTranslate(cx, cy);

            centerImage(true, true, mBitmap.getWidth(), mBitmap.getHeight());
        }
        // Uses the same matrix steps as onDraw, so the returned rectangle matches what is drawn.
        RectF imageRect = new RectF();
        getImageViewMatrix();

        float[] point = new float[2];
        point[0] = 0;
        point[1] = 0;
        mDisplayMatrix.mapPoints(point);
        Log.d("getImageViewMatrix top:", point[1] + "");

        float[] rightBottom = new float[2];
        rightBottom[0] = 0;
        rightBottom[1] = 0;
        rightBottom[0] = mBitmap.getWidth();
        rightBottom[1] = mBitmap.getHeight();
        // The bitmap's origin and far corner stay diagonally opposite after any rotation, so these
        // two points span the drawn rectangle.
        mDisplayMatrix.mapPoints(rightBottom);
        Log.d("ImageViewMatrix right:", rightBottom[0] + "");
        Log.d("ImageViewMatrix bottom:", rightBottom[1] + "");

        float left = point[0];
        float top = point[1];
        float right = rightBottom[0];
        float bottom = rightBottom[1];

        // Rotation can put the mapped origin right of or below the far corner; the swaps keep left
        // not above right and top not above bottom.
        if (left > right) {
            left = right;
            right = point[0];
        }

        if (top > bottom) {
            top = bottom;
            bottom = point[1];
        }

        imageRect.set(left, top, right, bottom);
        return imageRect;
    }

    /**
     * Converts bitmap coordinates to view coordinates in place; pt may hold several x,y pairs. It
     * returns with pt untouched when there is no bitmap.
     */
    public void mapPoint(float[] pt) {
        loadBitmap();

        if (mBitmap == null || mBitmap.isRecycled())
            return;

        float cx = getWidth() / 2;
        float cy = getHeight() / 2;
        if (mPhotoInfo.angle == 0 || mPhotoInfo.angle == 180) {
            float scaleX = (float) getWidth() / mBitmap.getWidth();  //横
            float scaleY = (float) getHeight() / mBitmap.getHeight(); //竖
            float scale = scaleX > scaleY ? scaleY : scaleX;

            mZoomMatrix.reset();
            mZoomMatrix.postScale(scale, scale, getWidth() / 2, getHeight() / 2);

            mOffsetMatrix.reset();
            mOffsetMatrix.postTranslate(-getWidth() / 2, -getHeight() / 2);
            mOffsetMatrix.postRotate(mPhotoInfo.angle);
            mOffsetMatrix.postTranslate(cx, cy);

            centerImage(true, true, mBitmap.getWidth(), mBitmap.getHeight());
        } else {

            float scaleX = (float) getWidth() / mBitmap.getHeight();
            float scaleY = (float) getHeight() / mBitmap.getWidth();
            float scale = scaleX > scaleY ? scaleY : scaleX;

            mZoomMatrix.reset();
            mZoomMatrix.postScale(scale, scale, getWidth() / 2, getHeight() / 2);

            mOffsetMatrix.reset();
            mOffsetMatrix.postTranslate(-getWidth() / 2, -getHeight() / 2);
            mOffsetMatrix.postRotate(mPhotoInfo.angle);
            mOffsetMatrix.postTranslate(cx, cy);

            centerImage(true, true, mBitmap.getWidth(), mBitmap.getHeight());
        }
        getImageViewMatrix();
        mDisplayMatrix.mapPoints(pt);
    }

    public Matrix getImageViewMatrix() {
        // postConcat applies zoom and then offset after the base matrix, so the scale happens
        // before the rotation and the centring shift.
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mZoomMatrix);
        mDisplayMatrix.postConcat(mOffsetMatrix);
        return mDisplayMatrix;
    }

    public void rightRotate() {
        mPhotoInfo.angle += 90;
        // Wraps 270+90 to 0 so the angle stays within 0..270 for multiples of 90.
        if (mPhotoInfo.angle >= 360)
            mPhotoInfo.angle = 0;
        invalidate();
    }

    public void leftRotate() {
        mPhotoInfo.angle -= 90;
        // Wraps 0-90 to 270, the mirror of rightRotate.
        if (mPhotoInfo.angle < 0)
            mPhotoInfo.angle = 270;
        invalidate();
    }

    public float getAngle() {
        return mPhotoInfo.angle;
    }

    public Bitmap getBitmap() {
        loadBitmap();
        return mBitmap;
    }

    public void uninit() {
        if (mBitmap != null && (!mBitmap.isRecycled())) {
            mBitmap.recycle();
        }
        // Nulling the field lets a later draw, getBitmap or geometry call load the bitmap again.
        mBitmap = null;
    }

    public void reLoadImage() {
        if (mBitmap != null && (!mBitmap.isRecycled())) {
            mBitmap.recycle();
        }
        mBitmap = null;
        // Unlike uninit, it schedules a redraw, and that redraw reloads the bitmap from the path
        // for the current color.
        invalidate();
    }
}
