/*
 * Draws a FrameLayout with a transform applied to its canvas: the base canvas matrix captured on
 * the first draw, then mZoomMatrix, then mOffsetMatrix. On each draw, centerImage maps the view
 * bounds through that combined matrix and adds a translation to mOffsetMatrix that centres the
 * content when it is smaller than the view, or closes a gap at an edge when it is larger. The zoom
 * matrix and scale fields are public and are set from outside; setBaseScale stores the smaller of
 * the two axis scales.
 */
package com.zenvetia.signking.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ZoomLayout extends FrameLayout {


    /**
     * Replaced by the canvas matrix on the first draw only; isGetCanvas keeps later draws from
     * overwriting it.
     */
    public Matrix mBaseMatrix = new Matrix();

    public Matrix mOffsetMatrix = new Matrix();
    public Matrix mDisplayMatrix = new Matrix();
    public Matrix mZoomMatrix = new Matrix();

    private boolean isGetCanvas = false;
    public boolean mIsScale = false;
    public float mScale = 1f;

    private int mVirtualWidth = 0;
    private int mVirtualHeight = 0;
    public float mBaseScale = 1;
    public float mBaseScaleX = 1;
    public float mBaseScaleY = 1;


    public ZoomLayout(Context context) {
        super(context);
        setStaticTransformationsEnabled(true);
    }


    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStaticTransformationsEnabled(true);
    }


    public ZoomLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setStaticTransformationsEnabled(true);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isGetCanvas) {
            mBaseMatrix = canvas.getMatrix();
            isGetCanvas = true;
        }

        // The correction is added to mOffsetMatrix with postTranslate, so once the content is
        // centred the delta is 0 and the offset stops changing.
        centerImage(true, true);

        Matrix aMatrix = getImageViewMatrix();
        canvas.concat(aMatrix);
    }


    public void setBaseScale(float aScaleX, float aScaleY, int aVirtualWidth, int aVirtualHeight) {
        mVirtualWidth = aVirtualWidth;
        mVirtualHeight = aVirtualHeight;
        mBaseScaleX = aScaleX;
        mBaseScaleY = aScaleY;

        // Keeps the smaller scale so both axes fit; on a tie, the X scale is used.
        if (mBaseScaleX <= mBaseScaleY) {
            mBaseScale = mBaseScaleX;
        } else {
            mBaseScale = mBaseScaleY;
        }
    }


    @Override
    public void invalidate() {
        super.invalidate();
    }


    /**
     * Works in mapped coordinates. For example, if the mapped rect is 500 wide at left 0 in a
     * 1000-wide view, deltaX = 250 - 0 = 250. When the content is wider than the view, a left edge
     * at 40 gives deltaX = -40.
     */
    protected void centerImage(boolean aHorizontal, boolean aVertical) {
        float aDeltaX = 0f;
        float aDeltaY = 0f;
        float aBitmapWidth = getWidth();
        float aBitmapHeight = getHeight();
        RectF aBitmapRect = new RectF(0, 0, aBitmapWidth, aBitmapHeight);
        Matrix aMatrix = getImageViewMatrix();
        aMatrix.mapRect(aBitmapRect);

        // While scaled, content that reaches the left or right edge lets the parent intercept
        // touches again.
        if (mIsScale) {
            if ((aBitmapRect.right == getWidth()) || (aBitmapRect.left == 0)) {
                getParent().requestDisallowInterceptTouchEvent(false);
            }
        }

        aBitmapWidth = aBitmapRect.width();
        aBitmapHeight = aBitmapRect.height();

        if (aHorizontal) {
            int aMeasuredWidth = getWidth();
            if (aBitmapWidth < aMeasuredWidth) {
                aDeltaX = (aMeasuredWidth - aBitmapWidth) / 2f - aBitmapRect.left;
            } else if (aBitmapRect.left > 0) {
                aDeltaX = -aBitmapRect.left;
            } else if (aBitmapRect.right < aMeasuredWidth) {
                aDeltaX = aMeasuredWidth - aBitmapRect.right;
            }
        }

        if (aVertical) {
            int aMeasuredHeight = getHeight();
            if (aBitmapHeight < aMeasuredHeight) {
                aDeltaY = (aMeasuredHeight - aBitmapHeight) / 2f - aBitmapRect.top;
            } else if (aBitmapRect.top > 0) {
                aDeltaY = -aBitmapRect.top;
            } else if (aBitmapRect.bottom < aMeasuredHeight) {
                aDeltaY = getHeight() - aBitmapRect.bottom;

            }
        }

        mOffsetMatrix.postTranslate(aDeltaX, aDeltaY);
    }


    /**
     * Returns the shared mDisplayMatrix, rebuilt on every call, so callers should not keep it
     * across changes.
     */
    public Matrix getImageViewMatrix() {
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(this.mZoomMatrix);
        mDisplayMatrix.postConcat(this.mOffsetMatrix);
        return mDisplayMatrix;
    }
}
