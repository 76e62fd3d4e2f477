/*
 * Shows one photo from a PhotoInfo, scaled to fit inside the view, rotated about the view center
 * by the photo's angle, then centered. onDraw, getImageLocation and mapPoint each rebuild the same
 * zoom and offset matrices from scratch, then let centerImage append a corrective translation, so
 * no result depends on an earlier call. getImageViewMatrix chains the matrices into
 * mDisplayMatrix. The bitmap is loaded lazily from the path picked by PhotoInfo.color and cached
 * until uninit or reLoadImage recycles it.
 */
package com.zenvetia.signking.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import com.zenvetia.signking.main.PhotoInfo;
import com.zenvetia.viatalkbt.utility.CommonUtility;

public class PhotoView extends View {
	/**
	 * Never changed in this class, so it stays identity and the display matrix is in effect zoom
	 * followed by offset.
	 */
	private Matrix mBaseMatrix = new Matrix();
	private Matrix mOffsetMatrix = new Matrix();
	private Matrix mDisplayMatrix = new Matrix();
	private Matrix mTempMatrix = new Matrix();
	private Matrix mZoomMatrix = new Matrix();

	private Bitmap mBitmap = null;
	/**
	 * Shared with the caller: rotation writes the new angle straight into this object, and its
	 * color field picks the file loadBitmap reads.
	 */
	private PhotoInfo mPhotoInfo = null;

	public PhotoView(Context context, PhotoInfo aPhotoInfo) {
		super(context);
		setBackgroundColor(Color.WHITE);
		mPhotoInfo = aPhotoInfo;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The first draw after construction or reLoadImage reads the file, and a null result is
		// retried on the next draw.
		loadBitmap();

		if (getWidth() <= 0 || getHeight() <= 0 || mBitmap == null
				|| mBitmap.isRecycled())
			return;

		float fXOffset = (getWidth() / 2), fYOffset = (getHeight() / 2);

		// Any angle other than 0 or 180 counts as a quarter turn, so the bitmap's width and height
		// swap roles in the fit ratios.
		if (mPhotoInfo.angle != 0 && mPhotoInfo.angle != 180) {
			float fScale = (float) getWidth() / mBitmap.getHeight();
			float fXScaleVal = fScale, fYScaleVal = (float) getHeight()
					/ mBitmap.getWidth();
			// The smaller ratio fits the whole image inside the view. Example: a 2000x1000 bitmap
			// in a 1000x800 view at angle 0 gives 0.5 and 0.8, so 0.5.
			if (fXScaleVal > fYScaleVal)
				fScale = fYScaleVal;
			else
				fScale = fXScaleVal;
			mZoomMatrix.reset();
			// Scaling about the view center leaves the image off-center: the example bitmap lands
			// at (250,200)-(1250,700) until centerImage shifts it.
			mZoomMatrix.postScale(fScale, fScale, getWidth() / 2,
					getHeight() / 2);

			mOffsetMatrix.reset();
			// Translate, rotate, translate back rotates about the view center; the integer halves
			// truncate on odd sizes.
			mOffsetMatrix.postTranslate(-getWidth() / 2, -getHeight() / 2);
			mOffsetMatrix.postRotate((float) mPhotoInfo.angle);
			mOffsetMatrix.postTranslate(fXOffset, fYOffset);

			// Must run after both matrices are rebuilt, because it measures the image through them
			// and appends its shift to mOffsetMatrix.
			centerImage(true, true, mBitmap.getWidth(), mBitmap.getHeight());
			canvas.drawBitmap(mBitmap, getImageViewMatrix(), null);
		} else {
			// 縮放
			float fScale = (float) getWidth() / mBitmap.getWidth();
			float fXScaleVal = fScale, fYScaleVal = (float) getHeight()
					/ mBitmap.getHeight();
			if (fXScaleVal > fYScaleVal)
				fScale = fYScaleVal;
			else
				fScale = fXScaleVal;
			mZoomMatrix.reset();
			mZoomMatrix.postScale(fScale, fScale, getWidth() / 2,
					getHeight() / 2);

			mOffsetMatrix.reset();
			mOffsetMatrix.postTranslate(-getWidth() / 2, -getHeight() / 2);
			mOffsetMatrix.postRotate((float) mPhotoInfo.angle);
			mOffsetMatrix.postTranslate(fXOffset, fYOffset);

			centerImage(true, true, mBitmap.getWidth(), mBitmap.getHeight());
			canvas.drawBitmap(mBitmap, getImageViewMatrix(), null);
		}
	}

	/**
	 * Maps the bitmap bounds through the current display matrix and appends a translation to
	 * mOffsetMatrix. An axis smaller than the view is centered; a larger one is pulled so no gap
	 * shows at an edge. In the example, width 1000 is not below 1000 and left is 250, so deltaX is
	 * -250; height 500 gives deltaY = 150 - 200 = -50, ending at (0,150)-(1000,650).
	 */
	protected void centerImage(boolean center_horizontal,
			boolean center_vertical, float aWidth, float aHeight) {
		float deltaX = 0, deltaY = 0;
		RectF r = new RectF(0, 0, aWidth, aHeight);
		Matrix m = getImageViewMatrix();
		m.mapRect(r);

		// When the mapped image touches the left or right view edge, the parent is allowed to
		// intercept touch events again.
		if ((r.right == getWidth() || r.left == 0)) {
			getParent().requestDisallowInterceptTouchEvent(false);
		}

		float height = r.height();
		float width = r.width();

		if (center_horizontal) {
			int viewWidth = getWidth();
			if (width < viewWidth) {
				deltaX = (viewWidth - width) / 2 - r.left;
			} else if (r.left > 0) {
				deltaX = -r.left;
			} else if (r.right < viewWidth) {
				deltaX = viewWidth - r.right;
			}
		}

		if (center_vertical) {
			int viewHeight = getHeight();
			if (height < viewHeight) {
				deltaY = (viewHeight - height) / 2 - r.top;
			} else if (r.top > 0) {
				deltaY = -r.top;
			} else if (r.bottom < viewHeight) {
				deltaY = getHeight() - r.bottom;
			}
		}

		mOffsetMatrix.postTranslate(deltaX, deltaY);
	}

	/**
	 * Loads only when nothing is cached; every color passes the same second argument.
	 */
	private void loadBitmap() {
		if (mBitmap == null) {
			switch (mPhotoInfo.color) {
			case 1: // gray
				mBitmap = CommonUtility.loadBitmap(mPhotoInfo.grayPath, 1);
				break;
			case 2: // black and white
				mBitmap = CommonUtility.loadBitmap(mPhotoInfo.blackWhitePath, 1);
				break;
			default:
				mBitmap = CommonUtility.loadBitmap(mPhotoInfo.colorPath, 1);
				break;
			}
		}
	}

	// 取得圖片在顯示區間的位置
	public RectF getImageLocation() {
		RectF rect = null;

		loadBitmap();

		// Returns null when the bitmap could not be loaded or the cached bitmap was recycled.
		if (mBitmap == null || mBitmap.isRecycled())
			return rect;

		float fXOffset = (getWidth() / 2), fYOffset = (getHeight() / 2);

		if (mPhotoInfo.angle != 0 && mPhotoInfo.angle != 180) {
			float fScale = (float) getWidth() / mBitmap.getHeight();
			float fXScaleVal = fScale, fYScaleVal = (float) getHeight()
					/ mBitmap.getWidth();
			if (fXScaleVal > fYScaleVal)
				fScale = fYScaleVal;
			else
				fScale = fXScaleVal;
			mZoomMatrix.reset();
			mZoomMatrix.postScale(fScale, fScale, getWidth() / 2,
					getHeight() / 2);

			mOffsetMatrix.reset();
			mOffsetMatrix.postTranslate(-getWidth() / 2, -getHeight() / 2);
			mOffsetMatrix.postRotate((float) mPhotoInfo.angle);
			mOffsetMatrix.postTranslate(fXOffset, fYOffset);

			centerImage(true, true, mBitmap.getWidth(), mBitmap.getHeight());
		} else {
			// 縮放
			float fScale = (float) getWidth() / mBitmap.getWidth();
			float fXScaleVal = fScale, fYScaleVal = (float) getHeight()
					/ mBitmap.getHeight();
			if (fXScaleVal > fYScaleVal)
				fScale = fYScaleVal;
			else
				fScale = fXScaleVal;
			mZoomMatrix.reset();
			mZoomMatrix.postScale(fScale, fScale, getWidth() / 2,
					getHeight() / 2);

			mOffsetMatrix.reset();
			mOffsetMatrix.postTranslate(-getWidth() / 2, -getHeight() / 2);
			mOffsetMatrix.postRotate((float) mPhotoInfo.angle);
			mOffsetMatrix.postTranslate(fXOffset, fYOffset);

			centerImage(true, true, mBitmap.getWidth(), mBitmap.getHeight());
		}

		rect = new RectF();

		// 左上的位置
		getImageViewMatrix();
		// The getImageViewMatrix call above refreshes mDisplayMatrix before it is read. Opposite
		// corners can land swapped after rotation: at 90 degrees, (0,0) ends on the right edge.
		// The swaps below therefore normalize the rectangle.
		float point[] = { 0, 0 };
		mDisplayMatrix.mapPoints(point);
		Log.d("getImageViewMatrix top:", "" + point[1]);
		// 右下的位置
		float point2[] = { 0, 0 };
		point2[0] = mBitmap.getWidth();
		point2[1] = mBitmap.getHeight();
		mDisplayMatrix.mapPoints(point2);
		Log.d("ImageViewMatrix right:", "" + point2[0]);
		Log.d("ImageViewMatrix bottom:", "" + point2[1]);
		float left = point[0];
		float top = point[1];
		float right = point2[0];
		float bottom = point2[1];
		if (left > right) {
			float tmp = left;
			left = right;
			right = tmp;
		}
		if (top > bottom) {
			float tmp = top;
			top = bottom;
			bottom = tmp;
		}
		rect.set(left, top, right, bottom);
		return rect;

	}

	// 取得實際像素位置
	public void mapPoint(float[] aPoints) {
		// Converts bitmap pixel coordinates, held as x,y pairs, to view coordinates in place. If
		// no bitmap is available, the array is left untouched.
		loadBitmap();

		if (mBitmap == null || mBitmap.isRecycled())
			return;

		float fXOffset = (getWidth() / 2), fYOffset = (getHeight() / 2);

		if (mPhotoInfo.angle != 0 && mPhotoInfo.angle != 180) {
			float fScale = (float) getWidth() / mBitmap.getHeight();
			float fXScaleVal = fScale, fYScaleVal = (float) getHeight()
					/ mBitmap.getWidth();
			if (fXScaleVal > fYScaleVal)
				fScale = fYScaleVal;
			else
				fScale = fXScaleVal;
			mZoomMatrix.reset();
			mZoomMatrix.postScale(fScale, fScale, getWidth() / 2,
					getHeight() / 2);

			mOffsetMatrix.reset();
			mOffsetMatrix.postTranslate(-getWidth() / 2, -getHeight() / 2);
			mOffsetMatrix.postRotate((float) mPhotoInfo.angle);
			mOffsetMatrix.postTranslate(fXOffset, fYOffset);

			centerImage(true, true, mBitmap.getWidth(), mBitmap.getHeight());
		} else {
			// 縮放
			float fScale = (float) getWidth() / mBitmap.getWidth();
			float fXScaleVal = fScale, fYScaleVal = (float) getHeight()
					/ mBitmap.getHeight();
			if (fXScaleVal > fYScaleVal)
				fScale = fYScaleVal;
			else
				fScale = fXScaleVal;
			mZoomMatrix.reset();
			mZoomMatrix.postScale(fScale, fScale, getWidth() / 2,
					getHeight() / 2);

			mOffsetMatrix.reset();
			mOffsetMatrix.postTranslate(-getWidth() / 2, -getHeight() / 2);
			mOffsetMatrix.postRotate((float) mPhotoInfo.angle);
			mOffsetMatrix.postTranslate(fXOffset, fYOffset);

			centerImage(true, true, mBitmap.getWidth(), mBitmap.getHeight());
		}

		// Refreshes mDisplayMatrix from the rebuilt matrices before mapping.
		getImageViewMatrix();
		mDisplayMatrix.mapPoints(aPoints);
	}

	/**
	 * The same field is returned on every call and is overwritten by later calls.
	 */
	public Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mZoomMatrix);
		mDisplayMatrix.postConcat(mOffsetMatrix);
		return mDisplayMatrix;
	}

	public void rightRotate() {
		// Steps by 90 and wraps 360 to 0; invalidate schedules a redraw with the new angle.
		mPhotoInfo.angle += 90;
		if (mPhotoInfo.angle >= 360)
			mPhotoInfo.angle = 0;

		invalidate();
	}

	public void leftRotate() {
		// Steps back by 90 and wraps negative values to 270.
		mPhotoInfo.angle -= 90;
		if (mPhotoInfo.angle < 0)
			mPhotoInfo.angle = 270;

		invalidate();
	}

	public float getAngle() {
		return mPhotoInfo.angle;
	}

	public Bitmap getBitmap() {
		// May return null if loading failed; the returned bitmap is recycled by uninit or
		// reLoadImage.
		loadBitmap();
		return mBitmap;
	}

	/**
	 * Releases the bitmap without redrawing; a later draw or getter loads it again.
	 */
	public void uninit() {
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
		mBitmap = null;
	}

	/**
	 * Releases the bitmap like uninit, then invalidates so the next onDraw reloads the file for
	 * the current PhotoInfo.color.
	 */
	public void reLoadImage() {
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
		mBitmap = null;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Nothing depends on the old size, since every draw rebuilds the matrices from the current
		// width and height.
		super.onSizeChanged(w, h, oldw, oldh);
	}
}
