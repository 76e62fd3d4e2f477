/*
 * Reconfigures the camera the first time its preview surface changes size. It stops the preview,
 * picks a supported preview size close to the surface's aspect ratio and sets the picture size
 * from CameraMainActivity's static fields. It records both sizes in the inherited fields, resizes
 * the surface layout from the static window size and then restarts the preview. A static flag
 * shared by every instance stops any later surfaceChanged call from doing this again.
 */
package com.zenvetia.ppcamera;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.List;

public class ResizableCameraPreview extends CameraPreview {
	/**
	 * Static, so once any instance sets it to true, surfaceChanged on every instance skips
	 * reconfiguration.
	 */
	static public boolean mIsCreate = false;
	/**
	 * Kept so that getOptimalPreviewSize can be passed the activity.
	 */
	private Activity mActivity;
	
	public ResizableCameraPreview(Activity activity, int flag, int cameraId, Camera camera) {
		super(activity, flag, cameraId, camera);
		mActivity = activity;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	    
		//pause preview
		if (mCamera != null && mIsCreate == false) {
			// The camera must be stopped before its parameters are changed, and it is restarted at
			// the end.
			Log.d("Cameraqq", " ResizableCameraPreview  surfaceChanged");
			mCamera.stopPreview();
	        Camera.Size previewSize = null;
	        Log.d("Cameraqq",  "ResizableCameraPreview  surfaceChanged width:"  + width + "height" + height);
	        // Get camera parameters.
	        Camera.Parameters params = mCamera.getParameters();
	        // Get preview size to choose.
	        List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
	        // Get ratio.
	        float ratio = (float) width / height;
	        // The surface's width over height is the target ratio; for example, a 1080 x 1920
	        // surface gives 0.5625.
	        previewSize = getOptimalPreviewSize(mActivity,previewSizes, ratio);
	        Log.d("Cameraqq1234", "ResizableCameraPreview  surfaceChanged previewSize.width:"  + previewSize.width + "previewSize.height" + previewSize.height);
	        // The picture size comes from CameraMainActivity's static values, not from this
	        // surface's dimensions.
	        params.setPictureSize(CameraMainActivity.choosePictureSizeWidth, CameraMainActivity.choosePictureSizeHieght);
	        mPreviewSize = previewSize;
	        // Read back from params after the set, so it holds whatever the parameters object now
	        // reports.
	        mPictureSize = params.getPictureSize();
            
            
            // Both branches below pass windowsSize[1] first and windowsSize[0] second.
            Log.d("ZenvetiaCameraLog", "a ResizableCameraPreview surfaceChanged previewSize.width: "  + previewSize.width + " previewSize.height: " + previewSize.height);
            // Reset preview size.
            params.setPreviewSize(previewSize.width, previewSize.height);
            if(previewSize.width>previewSize.height){
            	 // Resize surface view.
                ResizableCameraPreview.this.adjustSurfaceLayoutSize(previewSize, CameraMainActivity.windowsSize[1],CameraMainActivity.windowsSize[0]);
            }
            else{
            	// Resize surface view.
                ResizableCameraPreview.this.adjustSurfaceLayoutSize(previewSize, CameraMainActivity.windowsSize[1],CameraMainActivity.windowsSize[0]);
            }

	        // Reset camera parameters.
	        mIsCreate = true;
	        // The flag is set before the parameters are applied, so this block is not entered
	        // again even if setParameters throws.
	        mCamera.setParameters(params);
	        // Start preview.
	        try{
	        	// Any exception from startPreview is swallowed, which leaves the preview stopped
	        	// with no signal to the caller.
	        	mCamera.startPreview();
	        }catch(Exception e){}
		}
    }
}
