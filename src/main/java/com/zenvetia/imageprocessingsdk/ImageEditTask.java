/*
 * Edits a photo's color JPEG in place on a background thread, according to the chosen IPType, and
 * then writes a gray or black-and-white copy according to the photo's color setting. The light,
 * clip and rotate steps load the file, apply the effect, fold in any pending rotation and rewrite
 * the same path at JPEG quality 50. Applying a rotation resets PhotoInfo.angle to 0. The mbSuccess
 * flag is shared across these steps and is overwritten by the color step. onPostExecute turns that
 * flag into a finish or fail message on the given handler.
 */
package com.zenvetia.imageprocessingsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;

import com.zenvetia.phone2pc.R;
import com.zenvetia.phone2pc.main.PhotoInfo;
import com.zenvetia.viatalkbt.utility.CommonUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ImageEditTask extends AsyncTask<Long, Integer, Long> {
	private String mFilePath;
	private byte[] mRawImage = null;
	private Bitmap mOutputBitmap;
	
	private PhotoInfo mPhotoInfo;
	private float[] mRect;
	private int mAngle = 0;
	private int mColorType = 0;

	/**
	 * The outcome reported by onPostExecute. changeImageToGrayOrBlackWhite clears and sets it, so
	 * each path's final value comes from its last step.
	 */
	private boolean mbSuccess = false;
	private boolean mNeedRecycled = false;
	private Handler mMessageHandler = null;
	
	private IPType mIPType = IPType.LIGHT;
	
	public enum IPType
	{
		LIGHT,
		CLIP,
		AUTO_CLIP,
		ROTATE,
		LIGHT_AND_CLIP,
		GRAY,
		BLACK_WHITE,
		NONE
	};
	
	public ImageEditTask(Context context, 
			IPType ipType, PhotoInfo photoInfo, float[] rect, Handler messageHandler, boolean needRecycled)
	{
		mPhotoInfo = photoInfo;
		mFilePath = mPhotoInfo.colorPath;
		mIPType = ipType;
		mRect = rect;
		mMessageHandler = messageHandler;
		mAngle = mPhotoInfo.angle;
		mNeedRecycled = needRecycled;
		mColorType = photoInfo.color;

	}


	@Override
	protected Long doInBackground(Long... params) {
		// Each branch returns 0 on success and 1 on failure, but only mbSuccess reaches the
		// handler. GRAY and BLACK_WHITE take the same path; the conversion mode comes from the
		// photo's color field, not from the IPType.
		switch(mIPType)
		{
		case LIGHT:
				return light();
		case CLIP:
			return clip(mRect);
		// ROTATE and any unlisted type fall through to mbSuccess = true, so they report success
		// whatever rotate did.
		case ROTATE:
			rotate();
			break;
		case LIGHT_AND_CLIP:
			return autoClipAndLight(false);
		case AUTO_CLIP:
			return autoClipAndLight(true);
		case GRAY:
			return changeImageToGrayOrBlackWhite(mFilePath);
		case BLACK_WHITE:
			return changeImageToGrayOrBlackWhite(mFilePath);
		default:
			break;
		}

		mbSuccess = true;
		return 0L;
	}
	
	private void rotate()
	{
		// An angle of 0 leaves the file untouched. Otherwise the file is reloaded, rotated and
		// rewritten, and the stored angle is cleared so that later tasks built from this photo do
		// not rotate again.
		if(mAngle != 0)
		{
			Bitmap temp = CommonUtility.loadBitmap(mFilePath, 1);
			mOutputBitmap = ImageProcessingLib.rotateImage(temp, mAngle);
			temp.recycle();
			if(mOutputBitmap != null)
			{
				try
				{
					mPhotoInfo.angle = 0;
					
					File file = new File(mFilePath);
					OutputStream outStream = null;
					outStream = new FileOutputStream(file);
					mOutputBitmap.compress(Bitmap.CompressFormat.JPEG, 50, outStream);
					outStream.close();
					
					mOutputBitmap.recycle();
					
					changeImageToGrayOrBlackWhite(mFilePath);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private long clip(float[] rect)
	{
		mRawImage = ImageProcessingLib.getJpegBuffer(mFilePath);
		if (mRawImage != null) {
			// Float coordinates are truncated toward zero; for example, 12.9 becomes 12.
			int[] coord = new int[rect.length];
			for (int i = 0; i < rect.length; i++) {
				coord[i] = (int) rect[i];
			}
			mOutputBitmap = ImageProcessingLib.clipImage(mRawImage,
					coord, mFilePath);

			if (mOutputBitmap == null) {
				return 1;
			}
			
			// A pending rotation is applied to the clipped bitmap before saving. The stored angle
			// is cleared only when the rotation produced a bitmap.
			if (mAngle != 0) {
				Bitmap tempBmp = ImageProcessingLib.rotateImage(mOutputBitmap, mAngle);
				if (tempBmp != null) {
					mOutputBitmap.recycle();
					mOutputBitmap = tempBmp;
					mPhotoInfo.angle = 0;
				}
			}
			
			try {
				File file = new File(mFilePath);
				OutputStream outStream = new FileOutputStream(file);
				mOutputBitmap.compress(Bitmap.CompressFormat.JPEG,
						50, outStream);
				outStream.close();
				mOutputBitmap.recycle();

				// Set before the color step, which overwrites it, so a failed conversion reports
				// failure even though this returns 0.
				mbSuccess = true;
				changeImageToGrayOrBlackWhite(mFilePath);
				return 0;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		mbSuccess = false;
		return 1;
	}
	
	private long light()
	{
		mRawImage = ImageProcessingLib.getJpegBuffer(mFilePath);
		if (mRawImage != null) {
			mOutputBitmap = ImageProcessingLib.lightImage(mRawImage);

			if (mAngle != 0) {
				Bitmap tempBmp = ImageProcessingLib.rotateImage(mOutputBitmap, mAngle);
				if (tempBmp != null) {
					mOutputBitmap.recycle();
					mOutputBitmap = tempBmp;
					mPhotoInfo.angle = 0;
				}
			}
			try {
				File file = new File(mFilePath);
				OutputStream outStream = new FileOutputStream(file);
				mOutputBitmap.compress(Bitmap.CompressFormat.JPEG,
						50, outStream);
				outStream.close();
				mOutputBitmap.recycle();

				mbSuccess = true;
				changeImageToGrayOrBlackWhite(mFilePath);
				return 0;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		mbSuccess = false;
		return 1;
	}

	private long autoClipAndLight(boolean clipOnly)
	{
		mRawImage = ImageProcessingLib.getJpegBuffer(mFilePath);
		if (mRawImage != null) {
			// getClipRect fills eight values, and the same array goes to clipImage or
			// clipAndLight. No rotation is applied on this path, and mPhotoInfo.angle keeps its
			// value.
			int[] coord = new int[8];
			ImageProcessingLib.getClipRect(mRawImage, coord);

			if (clipOnly) {
				// This branch only recycles the returned bitmap; it writes nothing itself.
				mOutputBitmap = ImageProcessingLib.clipImage(mRawImage,
						coord, mFilePath);
								
				try {
					mOutputBitmap.recycle();
					mbSuccess = true;
					changeImageToGrayOrBlackWhite(mFilePath);
					return 0;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				int result = ImageProcessingLib.clipAndLight(mRawImage, coord, mFilePath);
				if (result >= 0) {
					changeImageToGrayOrBlackWhite(mFilePath);
					mbSuccess = true;
					return 0;
				}
			} 
		}
		
		mbSuccess = false;
		return 1;
	}

	/**
	 * Color 1 writes a mode 1 copy to grayPath and color 2 writes a mode 2 copy to blackWhitePath;
	 * any other value writes nothing and succeeds. The source is the edited color file, so this
	 * runs after the edit is saved.
	 */
	private long changeImageToGrayOrBlackWhite(final String filePath)
	{
		mbSuccess = false;
		String toFilePath;
		int mode = 1;
		
		if(mColorType == 1)
		{
			mode = 1;
			toFilePath = mPhotoInfo.grayPath;
		}
		else if(mColorType == 2)
		{
			mode = 2;
			toFilePath = mPhotoInfo.blackWhitePath;
		}
		else
		{
			mbSuccess = true;
			return 0;
		}
		
		mRawImage = ImageProcessingLib.getJpegBuffer(filePath);
		if (mRawImage != null) {
			long ret = ImageProcessingLib.convertImageColor(mRawImage, toFilePath, mode);
			if(ret >= 0)
			{
				mbSuccess = true;
				return 0;
			}
		}
		return 1;
		
	}

    @Override
    protected void onPostExecute(final Long result) {
    	if( mMessageHandler != null)
    	{
	        if( mbSuccess )
	        	mMessageHandler.sendEmptyMessage(R.id.image_processing_finish);
	        else
	        	mMessageHandler.sendEmptyMessage(R.id.image_processing_fail);
    	}
    }
}
