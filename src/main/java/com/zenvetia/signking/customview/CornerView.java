/*
 * Draws a draggable quadrilateral as four corner points joined by lines, with each corner marked
 * by a filled circle. On a press, isHitCorner picks the corner under the finger. Each later
 * moveCorner call moves only that corner, clamps it to the region given to setValidRegion, and
 * keeps it from crossing the opposite corners. Corners can be set and read either as a RectF or as
 * an eight-float array.
 */
package com.zenvetia.signking.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CornerView extends View {
	
	private enum 	Direct				{LeftTop, RightTop, LeftBottom, RightBottom, None}
	
	private Paint  	mPaint;
	private Paint  	mLinePaint;
	/**
	 * Diameter of each corner circle in pixels. The hit boxes and the crossing margins in
	 * moveCorner are derived from it through mHalfSize.
	 */
	private float  	mSize				= 50f;
	/**
	 * This is computed once at construction, so a later change to mSize would not update it.
	 */
	private float  	mHalfSize			= mSize / 2f;
	
	private boolean mIsInit				= false;
	public 	boolean mIsMoveCorner		= false;
	private RectF	mTempRectF			= new RectF();
	
	private RectF   mValidRegion		= new RectF();
	
	private PointF 	mOldLeftTop;
	private PointF 	mLeftTop;
	private PointF	mLeftBottom;
	private PointF	mRightTop;
	private PointF	mRightBottom;
	
	/**
	 * Holds the corner chosen by the last isHitCorner call. moveCorner acts on this corner and
	 * changes no point while it is None.
	 */
	private Direct	mHitDirect			= Direct.None;
	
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
	
	/**
	 * Corner positions come from getWidth and getHeight at the time of the call, and values set
	 * later through setCornerRect replace them.
	 */
	private void init() {
		mOldLeftTop = new PointF();
		
		mLeftTop = new PointF();
		mRightTop = new PointF();
		mRightBottom = new PointF();
		mLeftBottom = new PointF();
		mLeftTop.set(mSize / 2f, mSize / 2f);
		mRightTop.set(getWidth() - (mSize / 2f), mSize / 2f);
		mLeftBottom.set(mSize / 2f, getHeight() - (mSize / 2f));
		mRightBottom.set(getWidth() - (mSize / 2f), getHeight() - (mSize / 2f));
		
 		mPaint = new Paint();
		mPaint.setColor(0xff3297b3);
		mLinePaint = new Paint();
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setStrokeWidth(10f);
		mLinePaint.setColor(0xff3297b3);
		
		setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(getWidth() == 0 || getHeight() == 0)
			return;
		
		canvas.drawLine(mLeftTop.x, mLeftTop.y, mRightTop.x, mRightTop.y, mLinePaint);
		canvas.drawLine(mLeftTop.x, mLeftTop.y, mLeftBottom.x, mLeftBottom.y, mLinePaint);
		canvas.drawLine(mLeftBottom.x, mLeftBottom.y, mRightBottom.x, mRightBottom.y, mLinePaint);
		canvas.drawLine(mRightTop.x, mRightTop.y, mRightBottom.x, mRightBottom.y, mLinePaint);

		// Each circle is centred on its corner and reaches mHalfSize on every side, so with the
		// default size it is a 50 by 50 disc.
		mTempRectF.set(mLeftTop.x -mHalfSize, mLeftTop.y - mHalfSize, mLeftTop.x + mHalfSize, mLeftTop.y + mHalfSize);
		canvas.drawOval(mTempRectF, mPaint);
		mTempRectF.set(mRightTop.x -mHalfSize, mRightTop.y - mHalfSize, mRightTop.x + mHalfSize, mRightTop.y + mHalfSize);
		canvas.drawOval(mTempRectF, mPaint);
		mTempRectF.set(mLeftBottom.x -mHalfSize, mLeftBottom.y - mHalfSize, mLeftBottom.x + mHalfSize, mLeftBottom.y + mHalfSize);
		canvas.drawOval(mTempRectF, mPaint);
		mTempRectF.set(mRightBottom.x -mHalfSize, mRightBottom.y - mHalfSize, mRightBottom.x + mHalfSize, mRightBottom.y + mHalfSize);
		canvas.drawOval(mTempRectF, mPaint);
	}
	
	public boolean isHitCorner(float tx, float ty) {

		boolean bHasHitCorner = true;
		// The hit box reaches twice the radius, so with mHalfSize 25 it is a 100 by 100 square
		// around the corner. Corners are tested in the order LeftTop, RightTop, LeftBottom,
		// RightBottom, so where boxes overlap the earlier corner wins.
		mTempRectF.set(mLeftTop.x -mHalfSize*2f, mLeftTop.y - mHalfSize*2f, mLeftTop.x + mHalfSize*2f, mLeftTop.y + mHalfSize*2f);
		if (mTempRectF.contains(tx , ty)) {
			mHitDirect = Direct.LeftTop;
		} else {
			mTempRectF.set(mRightTop.x -mHalfSize*2f, mRightTop.y - mHalfSize*2f, mRightTop.x + mHalfSize*2f, mRightTop.y + mHalfSize*2f);
			if (mTempRectF.contains(tx , ty)) {
				mHitDirect = Direct.RightTop;
			} else {
				mTempRectF.set(mLeftBottom.x -mHalfSize*2f, mLeftBottom.y - mHalfSize*2f, mLeftBottom.x + mHalfSize*2f, mLeftBottom.y + mHalfSize*2f);
				if (mTempRectF.contains(tx , ty)) {
					mHitDirect = Direct.LeftBottom;
				} else {
					mTempRectF.set(mRightBottom.x -mHalfSize*2f, mRightBottom.y - mHalfSize*2f, mRightBottom.x + mHalfSize*2f, mRightBottom.y + mHalfSize*2f);
					if (mTempRectF.contains(tx , ty)) {
						mHitDirect = Direct.RightBottom;
					} else {
						bHasHitCorner = false;
						mHitDirect = Direct.None;
					}
				}
			}
		}
		
		return bHasHitCorner;
	}
	
	public void setCornerRect(RectF rectF) {
		// Setting a new rectangle clears the drag flag, so a caller can tell whether moveCorner
		// has run since.
		mIsMoveCorner = false;
		mOldLeftTop.set(rectF.left, rectF.top);
		mLeftTop.x = rectF.left;
		mLeftTop.y = rectF.top;
		mLeftBottom.x = rectF.left;
		mLeftBottom.y = rectF.bottom;
		mRightTop.x = rectF.right;
		mRightTop.y = rectF.top;
		mRightBottom.x = rectF.right;
		mRightBottom.y = rectF.bottom;
		
		invalidate();
	}
	
	  /** leftBottom(x,y), rightBottom(x,y),
	  * leftTop(x,y), rightTop(x,y) */
	public void setCornerRect(float[] r) {
		mLeftBottom.x = r[0];
		mLeftBottom.y = r[1];
		mRightBottom.x = r[2];
		mRightBottom.y = r[3];
		mLeftTop.x = r[4];
		mLeftTop.y = r[5];
		mRightTop.x = r[6];
		mRightTop.y = r[7];
		invalidate();
	}
	
	public void getCornerRect(RectF rectF) {

		float left, top, right, bottom;
		// The rectangle is built from only three corners, and RightBottom is not used. For
		// example, LeftTop (10,20), RightTop (300,40) and LeftBottom (15,400) give
		// (10,20,300,400).
		left = mLeftTop.x;
		top = mLeftTop.y;
		right = mRightTop.x;
		bottom = mLeftBottom.y;
		
		rectF.set(left, top, right, bottom);
	}
	
	  /** leftBottom(x,y), rightBottom(x,y),
	  * leftTop(x,y), rightTop(x,y) */
	public void getCornerRect(float[] r) {
		r[0] = mLeftBottom.x;
		r[1] = mLeftBottom.y;
		r[2] = mRightBottom.x;
		r[3] = mRightBottom.y;
		r[4] = mLeftTop.x;
		r[5] = mLeftTop.y;
		r[6] = mRightTop.x;
		r[7] = mRightTop.y;
	}
	
	public void moveCorner(final float tx, final float ty) {

		float cornerX = tx;
		float cornerY = ty;
		
		// The point is clamped into the valid region first. A point on or past the right or bottom
		// edge lands one pixel inside, so in a region 0 to 500 wide a touch at x 600 becomes 499.
		cornerX = cornerX <= mValidRegion.left ? mValidRegion.left : cornerX;
		cornerX = cornerX >= mValidRegion.right ? mValidRegion.right - 1f : cornerX;
		
		cornerY = cornerY <= mValidRegion.top ? mValidRegion.top : cornerY;
		cornerY = cornerY >= mValidRegion.bottom ? mValidRegion.bottom - 1f : cornerY;
		switch (mHitDirect) {
		case LeftTop:
			// LeftTop is kept left of both right corners and above both bottom corners. If it
			// would cross one, it is placed mHalfSize short of that corner, so with RightTop at x
			// 300 a touch at x 320 becomes 275.
			cornerX = cornerX > mRightTop.x ? mRightTop.x - mHalfSize : cornerX;
			cornerX = cornerX > mRightBottom.x ? mRightBottom.x - mHalfSize : cornerX;
			cornerY = cornerY > mLeftBottom.y ? mLeftBottom.y - mHalfSize : cornerY;
			cornerY = cornerY > mRightBottom.y ? mRightBottom.y - mHalfSize : cornerY;
			mLeftTop.x = cornerX;
			mLeftTop.y = cornerY;
			invalidate();
			break;
		case LeftBottom:
			cornerX = cornerX > mRightTop.x ? mRightTop.x - mHalfSize : cornerX;
			cornerX = cornerX > mRightBottom.x ? mRightBottom.x - mHalfSize : cornerX;
			// Bottom corners must stay below both top corners, so the y tests here point the other
			// way and push the value down by mHalfSize.
			cornerY = cornerY < mLeftTop.y  ? mLeftTop.y + mHalfSize : cornerY;
			cornerY = cornerY < mRightTop.y ? mRightTop.y + mHalfSize : cornerY;
			mLeftBottom.x = cornerX;
			mLeftBottom.y = cornerY;
			invalidate();
			break;
		case RightTop:
			cornerX = cornerX < mLeftTop.x ? mLeftTop.x + mHalfSize : cornerX;
			cornerX = cornerX < mLeftBottom.x ? mLeftBottom.x + mHalfSize : cornerX;
			cornerY = cornerY > mLeftBottom.y ? mLeftBottom.y - mHalfSize : cornerY;
			cornerY = cornerY > mRightBottom.y ? mRightBottom.y - mHalfSize : cornerY;
			mRightTop.x = cornerX;
			mRightTop.y = cornerY;
			invalidate();
			break;
		case RightBottom:
			cornerX = cornerX < mLeftTop.x ? mLeftTop.x + mHalfSize : cornerX;
			cornerX = cornerX < mLeftBottom.x ? mLeftBottom.x + mHalfSize : cornerX;
			cornerY = cornerY < mLeftTop.y ? mLeftTop.y + mHalfSize : cornerY;
			cornerY = cornerY < mRightTop.y ? mRightTop.y + mHalfSize : cornerY;
			mRightBottom.x = cornerX;
			mRightBottom.y = cornerY;
			invalidate();
			break;
		default:
			break;
		}
		// This flag is set even when no corner was hit, so it records that moveCorner was called,
		// not that a point actually moved.
		mIsMoveCorner = true;
	}
	
	public void setValidRegion(RectF rect) {
		mValidRegion.set(rect);
	}
}
