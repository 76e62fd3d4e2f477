/*
 * Draws an adjustable quadrilateral: four lines join four corner points and a filled circle marks
 * each corner. A caller sets the corners with setCornerRect and the drag bounds with
 * setValidRegion, then on a touch calls isHitCorner to pick the corner under the finger and
 * moveCorner to drag it, each change followed by invalidate so onDraw repaints. Corners can be
 * read back as an eight-value array or as a bounding RectF.
 */
package com.zenvetia.phone2pc.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CornerView extends View {

    private PointF mLeftTop;
    private PointF mRightTop;
    private PointF mRightBottom;
    private PointF mLeftBottom;
    /**
     * Diameter of each corner circle in pixels; mHalfSize is computed from it once at
     * construction, so both must change together.
     */
    private float mSize = 50;
    private float mHalfSize = mSize / 2;

    private Paint mPaint;
    private Paint mLinePaint;
    private boolean mIsInit = false;
    /**
     * Set true by every moveCorner call, even one with no corner selected, and cleared only by
     * setCornerRect(RectF).
     */
    public boolean mIsMoveCorner = false;

    private RectF mTempRectF = new RectF();
    /**
     * Bounds for dragged corners; stays at (0, 0, 0, 0) until setValidRegion is called.
     */
    private RectF mValidRegion = new RectF();

    private PointF mOldLeftTop = new PointF();
    /**
     * Corner chosen by the last isHitCorner call; moveCorner reads it to decide which point to
     * move.
     */
    private Direct mHitDirect = Direct.None;
    private enum Direct {
        LeftTop, RightTop, LeftBottom, RightBottom, None
    };




    public CornerView(Context context) {
        super(context);
        init();
    }

    public CornerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    public CornerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    private void init(){
        mLeftTop = new PointF();
        mRightTop = new PointF();
        mRightBottom = new PointF();
        mLeftBottom = new PointF();

        // getWidth and getHeight are still zero during construction, so these start positions only
        // hold until setCornerRect places the corners.
        mLeftTop.set(mSize/2, mSize/2);
        mRightTop.set(getWidth() - mSize/2, mSize/2);
        mLeftBottom.set(mSize/2, getHeight() - mSize/2);
        mRightBottom.set(getWidth() - mSize/2, getHeight() - mSize/2);


        mPaint = new Paint();
        mPaint.setColor(Color.rgb(0x32, 0x97, 0xB3));

        mLinePaint = new Paint();
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(10);
        mLinePaint.setColor(Color.rgb(0x32, 0x97, 0xB3));

        setBackgroundColor(Color.TRANSPARENT);

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(getWidth() == 0 || getHeight() == 0) return;
        canvas.drawLine(mLeftTop.x, mLeftTop.y, mRightTop.x, mRightTop.y, mLinePaint);
        canvas.drawLine(mLeftTop.x, mLeftTop.y, mLeftBottom.x, mLeftBottom.y, mLinePaint);
        canvas.drawLine(mLeftBottom.x, mLeftBottom.y, mRightBottom.x, mRightBottom.y, mLinePaint);
        canvas.drawLine(mRightTop.x, mRightTop.y, mRightBottom.x, mRightBottom.y, mLinePaint);

        // Each circle fills a square of side mSize centred on its corner, e.g. a corner at (100,
        // 100) gives the box (75, 75, 125, 125).
        mTempRectF.set(mLeftTop.x - mHalfSize, mLeftTop.y - mHalfSize, mLeftTop.x + mHalfSize, mLeftTop.y + mHalfSize);
        canvas.drawOval(mTempRectF, mPaint);

        mTempRectF.set(mRightTop.x - mHalfSize, mRightTop.y - mHalfSize, mRightTop.x + mHalfSize, mRightTop.y + mHalfSize);
        canvas.drawOval(mTempRectF, mPaint);

        mTempRectF.set(mLeftBottom.x - mHalfSize, mLeftBottom.y - mHalfSize, mLeftBottom.x + mHalfSize, mLeftBottom.y + mHalfSize);
        canvas.drawOval(mTempRectF, mPaint);

        mTempRectF.set(mRightBottom.x - mHalfSize, mRightBottom.y - mHalfSize, mRightBottom.x + mHalfSize, mRightBottom.y + mHalfSize);
        canvas.drawOval(mTempRectF, mPaint);
    }


    

    public boolean isHitCorner(float x, float y){
        // Hit boxes are twice the drawn circle's size: a square of side 100 centred on the corner,
        // so a touch up to 50 pixels away on each axis counts. Corners are tested as LeftTop,
        // RightTop, LeftBottom, RightBottom and the first match wins where boxes overlap.
        mTempRectF.set(mLeftTop.x - mHalfSize * 2, mLeftTop.y - mHalfSize * 2
                , mLeftTop.x + mHalfSize * 2, mLeftTop.y + mHalfSize * 2);
        if(mTempRectF.contains(x, y)){
            mHitDirect = Direct.LeftTop;
            return true;
        }

        mTempRectF.set(mRightTop.x - mHalfSize * 2, mRightTop.y - mHalfSize * 2
                , mRightTop.x + mHalfSize * 2, mRightTop.y + mHalfSize * 2);
        if(mTempRectF.contains(x, y)){
            mHitDirect = Direct.RightTop;
            return true;
        }

        mTempRectF.set(mLeftBottom.x - mHalfSize * 2, mLeftBottom.y - mHalfSize * 2
                , mLeftBottom.x + mHalfSize * 2, mLeftBottom.y + mHalfSize * 2);
        if(mTempRectF.contains(x, y)){
            mHitDirect = Direct.LeftBottom;
            return true;
        }

        mTempRectF.set(mRightBottom.x - mHalfSize * 2, mRightBottom.y - mHalfSize * 2
                , mRightBottom.x + mHalfSize * 2, mRightBottom.y + mHalfSize * 2);
        if(mTempRectF.contains(x, y)){
            mHitDirect = Direct.RightBottom;
            return true;
        }

        mHitDirect = Direct.None;
        return false;
    }



    public void setCornerRect(RectF rect){
        mIsMoveCorner = false;

        mOldLeftTop.set(rect.left, rect.top);
        mLeftTop.x = rect.left;
        mLeftTop.y = rect.top;
        mLeftBottom.x = rect.left;
        mLeftBottom.y = rect.bottom;
        mRightTop.x = rect.right;
        mRightTop.y = rect.top;
        mRightBottom.x = rect.right;
        mRightBottom.y = rect.bottom;
        invalidate();
    }

    public void setCornerRect(float[] points){
        // Array order is left-bottom, right-bottom, left-top, right-top, each as x then y, and
        // needs at least eight values; getCornerRect(float[]) writes the same order. Unlike the
        // RectF form this leaves mIsMoveCorner as it is.
        mLeftBottom.x = points[0];
        mLeftBottom.y = points[1];
        mRightBottom.x = points[2];
        mRightBottom.y = points[3];
        mLeftTop.x = points[4];
        mLeftTop.y = points[5];
        mRightTop.x = points[6];
        mRightTop.y = points[7];

        invalidate();
    }

    public void getCornerRect(float[] points){
        points[0] = mLeftBottom.x;
        points[1] = mLeftBottom.y;
        points[2] = mRightBottom.x;
        points[3] = mRightBottom.y;
        points[4] = mLeftTop.x;
        points[5] = mLeftTop.y;
        points[6] = mRightTop.x;
        points[7] = mRightTop.y;        
    }

    public void moveCorner(float x, float y){

        // Clamps the point into mValidRegion with right and bottom treated as exclusive: x = 900
        // with right = 800 becomes 799. With the default empty region every point ends at (-1,
        // -1), so setValidRegion must come first.
        if(x <= mValidRegion.left) x = mValidRegion.left;
        if(x >= mValidRegion.right) x = mValidRegion.right - 1;
        if(y <= mValidRegion.top) y = mValidRegion.top;
        if(y >= mValidRegion.bottom) y = mValidRegion.bottom - 1;


        switch (mHitDirect){
            case LeftTop:
                // Keeps the corner from crossing the opposite ones by pulling it back mHalfSize
                // (25) inside: with RightTop.x = 200 and RightBottom.x = 180, x = 190 passes the
                // first test and becomes 155 from the second.
                if(x > mRightTop.x) x = mRightTop.x - mHalfSize;
                if(x > mRightBottom.x) x = mRightBottom.x - mHalfSize;
                if(y > mLeftBottom.y) y = mLeftBottom.y - mHalfSize;
                if(y > mRightBottom.y) y = mRightBottom.y - mHalfSize;

                mLeftTop.x = x;
                mLeftTop.y = y;
                invalidate();
                break;
            case RightTop:

                if(x < mLeftTop.x) x = mLeftTop.x + mHalfSize;
                if(x < mLeftBottom.x) x = mLeftBottom.x + mHalfSize;

                if(y > mLeftBottom.y) y = mLeftBottom.y - mHalfSize;
                if(y > mRightBottom.y) y = mRightBottom.y - mHalfSize;

                mRightTop.x = x;
                mRightTop.y = y;
                invalidate();
                break;
            case LeftBottom:
                if(x > mRightTop.x) x = mRightTop.x - mHalfSize;
                if(x > mRightBottom.x) x = mRightBottom.x - mHalfSize;

                if (y < mLeftTop.y) y = mLeftTop.y + mHalfSize;
                if (y < mRightTop.y) y = mRightTop.y + mHalfSize;

                mLeftBottom.x = x;
                mLeftBottom.y = y;
                invalidate();
                break;
            case RightBottom:

                if(x < mLeftTop.x) x = mLeftTop.x + mHalfSize;
                if(x < mLeftBottom.x) x = mLeftBottom.x + mHalfSize;

                if(y < mLeftTop.y) y = mLeftTop.y + mHalfSize;
                if(y < mRightTop.y) y = mRightTop.y + mHalfSize;

                mRightBottom.x = x;
                mRightBottom.y = y;
                invalidate();
                break;
            case None:
              break;
        }

        mIsMoveCorner = true;
    }


    public void setValidRegion(RectF rect){
        mValidRegion.set(rect);
    }

    public void getCornerRect(RectF rect){
        // Built from LeftTop's x and y, RightTop's x and LeftBottom's y only; RightBottom is
        // ignored, so for a skewed shape the result differs from the drawn outline.
        rect.set(mLeftTop.x, mLeftTop.y, mRightTop.x, mLeftBottom.y);
    }



}
