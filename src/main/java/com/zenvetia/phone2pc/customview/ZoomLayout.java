/*
 * A frame layout that draws its content through one display matrix built from three parts. The
 * first is the canvas transform captured on the first draw; the second is a zoom matrix that
 * outside code sets through public fields; the third is an offset that grows as centering
 * corrections are added. Each onDraw first adds a centering translation computed from the current
 * display matrix, then concatenates the display matrix onto the canvas. Children are drawn after
 * onDraw, so the transform applies to them.
 */
package com.zenvetia.phone2pc.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ZoomLayout extends FrameLayout {

    public float mScale = 1;
    public float mBaseScale = 1;
    public float mBaseScaleX = 1;
    public float mBaseScaleY = 1;

    public Matrix mBaseMatrix = null;

    public Matrix mOffsetMatrix = null;

    public Matrix mDisplayMatrix = null;

    public Matrix mZoomMatrix = null;

    private boolean isGetCanvas = false;

    /**
     * When true, centerImage lets the parent intercept touches again once the content's left edge
     * is at 0 or its right edge is at the view width.
     */
    public boolean mIsScale = false;

    public ZoomLayout(Context context) {
        super(context);

        mBaseMatrix = new Matrix();
        mOffsetMatrix = new Matrix();
        mDisplayMatrix = new Matrix();
        mZoomMatrix = new Matrix();
        setStaticTransformationsEnabled(true);
    }

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        mBaseMatrix = new Matrix();
        mOffsetMatrix = new Matrix();
        mDisplayMatrix = new Matrix();
        mZoomMatrix = new Matrix();
        setStaticTransformationsEnabled(true);
    }

    public ZoomLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mBaseMatrix = new Matrix();
        mOffsetMatrix = new Matrix();
        mDisplayMatrix = new Matrix();
        mZoomMatrix = new Matrix();
        setStaticTransformationsEnabled(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isGetCanvas) {
            // Captured once, so later draws reuse this first transform as the base even if the
            // canvas transform changes.
            mBaseMatrix = canvas.getMatrix();
            isGetCanvas = true;
        }

        centerImage(true, true);
        canvas.concat(getImageViewMatrix());
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    /**
     * Maps the view rectangle through the current display matrix, then works on each axis
     * separately. Content smaller than the view is centered, and larger content has a gap at
     * either edge pulled flush. For a 1000 px view with mapped content from 100 to 700 (width
     * 600), deltaX = (1000-600)/2 - 100 = 100. The correction is added to mOffsetMatrix, so once
     * the content is centered further calls add 0.
     */
    protected void centerImage(boolean horizontal, boolean vertical) {
        float deltaX = 0, deltaY = 0;
        float mWidth = getWidth();
        float mHeight = getHeight();
        RectF rect = new RectF(0, 0, mWidth, mHeight);
        getImageViewMatrix().mapRect(rect);

        // An exact float comparison, so an edge only releases the parent when it lands exactly on
        // 0 or the view width.
        if (mIsScale && (rect.right == getWidth() || (rect.left == 0.0f))) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }

        final float width = rect.width();
        final float height = rect.height();

        if (horizontal) {
            final float viewWidth = getWidth();
            if (width < viewWidth) {
                deltaX = (viewWidth - width) / 2 - rect.left;
            } else if (rect.left > 0) {
                deltaX = -rect.left;
            } else if (rect.right < viewWidth) {
                deltaX = viewWidth - rect.right;
            }
        }
        if (vertical) {
            final float viewHeight = getHeight();
            if (height < viewHeight) {
                deltaY = (viewHeight - height) / 2 - rect.top;
            } else if (rect.top > 0) {
                deltaY = -rect.top;
            } else if (rect.bottom < viewHeight) {
                deltaY = getHeight() - rect.bottom;
            }
        }
        mOffsetMatrix.postTranslate(deltaX, deltaY);
    }

    /**
     * Rebuilds the shared mDisplayMatrix on every call: base first, then zoom, then offset, so the
     * offset translates in the final, already-zoomed coordinates. The returned object is
     * overwritten by the next call.
     */
    public Matrix getImageViewMatrix() {
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mZoomMatrix);
        mDisplayMatrix.postConcat(mOffsetMatrix);
        return mDisplayMatrix;
    }
}
