/*
 * Shows the newest captured photo from the shared static PhotoInfoList and lets the user rotate,
 * zoom, pan, crop with corner handles, brighten and switch its colour mode before handing it to
 * the PDF create/upload dialog. Each edit runs as an ImageEditTask whose completion comes back
 * through one of two Handlers: mImageProcessHandler reloads the view after in-place edits, while
 * mHandler either finishes the one-time initial processing or moves on to PDF export and handles
 * export completion. Touches on the ZoomLayout are mapped through inverted matrices into layout or
 * image coordinates, so corner dragging and zoom/pan share one gesture path. Export results return
 * through static fields of CreatePDFAndUploadDlg, read in exportFinish and onResume; a share link
 * is split into BLE-sized packets and queued on Global.mCCList.
 */
package com.zenvetia.phone2pc.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;
import com.zenvetia.imageprocessingsdk.ImageEditTask;
import com.zenvetia.imageprocessingsdk.ImageEditTask.IPType;
import com.zenvetia.phone2pc.R;
import com.zenvetia.phone2pc.customview.CornerView;
import com.zenvetia.phone2pc.customview.PhotoView;
import com.zenvetia.phone2pc.customview.ZoomLayout;
import com.zenvetia.phone2pc.fragment.CloudDialog;
import com.zenvetia.phone2pc.util.CreatePDFAndUploadDlg;
import com.zenvetia.ppcamera.CameraMainActivity;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.manager.PacketManager;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.utility.CommonUtility;
import com.zenvetia.viatalkbt.view.MarqueeTextView;

import java.io.File;
import java.util.ArrayList;

/**
 * 編輯影像的介面
 * 
 */
public class EditImageActivity extends FragmentActivity {
	/**
	 * Static list shared with other screens; the last element is always the photo being edited, as
	 * read by getCurrentPhotoInfo and initImage.
	 */
	public static ArrayList<PhotoInfo> PhotoInfoList = new ArrayList<PhotoInfo>();// 儲存所有Info

	//==== Image Edit Instant ============//
	private ImageEditTask mImageEditTask;

	//==== Touch Event ===================//
	private float[] mTempXY = new float[2];
	/**
	 * Eight floats holding four x/y corner pairs in image coordinates, saved after each corner
	 * drag so a relayout can place the handles back on the same image spot.
	 */
	private float[] mCornerRectF = new float[8];
	/**
	 * Touch modes for the ZoomLayout gesture; zoomAndDragUP sets the mode to 0 on pointer-up, so
	 * neither drag nor zoom runs until the next down.
	 */
	private static final int MODE_DRAG = 1;
	private static final int MODE_ZOOM = 2;
	private int mZoomLayoutWidth;
	private int mZoomLayoutHeight;
	/**
	 * Last raw finger position used to compute drag deltas; zoomAndDragMove treats an x of 0 as
	 * having no previous position.
	 */
	private int mLastXTouchPos;
	private int mLastYTouchPos;
	private int nNumberPoints;
	private int mTouchMode;
	/**
	 * Time of the previous single-finger down in milliseconds, or -1 before any tap; two downs
	 * less than 250 ms apart count as a double tap.
	 */
	private long mLastTouchTime = -1;
	/**
	 * Finger spacing at the last zoom step; the ratio of the new spacing to this value drives the
	 * scale change.
	 */
	private float mOldDist;
	//==========Image Edit Flag=============//
	private boolean mIsInitImage = true;    //init Image
	/**
	 * Set on touch-down when the finger lands on a corner handle, so move events drag that corner
	 * and the up event saves the corners.
	 */
	private boolean mIsHitCorner = false;   //hit Corner
	/**
	 * Gates releasing the PhotoView in exit and onDestroy.
	 */
	private boolean mCanRecycled = true;    //Can Recycled

	/**
	 * When true, the next layout pass with visible corners rebuilds them from the image bounds
	 * instead of restoring mCornerRectF.
	 */
	private boolean mIsFirst = true;        // is Create clip corner
	/**
	 * A value of (0,0) means no previous midpoint; it is reset after each zoom step so a
	 * two-finger pan restarts from the current fingers.
	 */
	private Point mPrevTouch = new Point(); //previous midpoint of a two-finger drag
	/**
	 * Midpoint of the two fingers at the second pointer-down; its x is the horizontal pivot for
	 * zooming.
	 */
	private PointF mMidStart = new PointF();
	/**
	 * Touch point mapped into unzoomed layout coordinates by getRealPoint and truncated to whole
	 * numbers, used for corner hit tests and moves.
	 */
	private PointF mXYPoint = new PointF();  // (x, y) - point
	private PointF mTouchStart = new PointF();  //touch point at event action down
	/**
	 * On-screen bounds of the image, kept in step with the region handed to CornerView.
	 */
	private RectF mValidRegion = new RectF();

	//=======Handler=========//
	private Handler mHandler = null;
	/**
	 * Receives results of edits made on screen (light, clip, colour change) and resets the zoom
	 * before reloading, unlike mHandler.
	 */
	private Handler mImageProcessHandler = null; 


	/**
	 * Scratch matrix reused for every inversion; each use resets it first so no earlier mapping
	 * leaks in.
	 */
	private Matrix mInverse = new Matrix();

	private ImageView mBtnLeftRotate;
	private ImageView mBtnRightRotate;
	private ImageView mBtnFit;
	private ImageView mBtnDel;
	private ImageView mBtnNext;
	private ImageView mBtnClip;
	private ImageView mBtnLight = null;
	private ImageView mBtnChangeColor = null;
	private TextView mTVCount = null;
	private TextView mBtnSaveToPdf;
	private TextView mBtnCancelSave;
	private LinearLayout mLLImageProcessBar = null;
	/**
	 * Hidden while cropping and shown again when crop mode ends.
	 */
	private LinearLayout mLLLayoutTools = null; // DelImage: show DEL, rotate, clip
	private ProgressDialog mLoadingDialog = null;

	/**
	 * Colour-mode popup; it is dismissed whenever the ZoomLayout is laid out again.
	 */
	private PopupWindow mImageColorPW = null;

	private CornerView mCornerView = null;
	private PhotoView mPhotoView = null;

	private PreferenceInfoManager mPreferenceInfoManager = null;

	private ZoomLayout mZoomLayout = null;
	/**
	 * Static guard: init runs initImage only while this is false and then sets it to true, so the
	 * automatic processing is not repeated on later creations while it stays true.
	 */
	public static boolean isBack = false;

	private CloudListener mCloudListener = null;
	// rotation change
	private OrientationEventListener orientationEventListener;
	private int mLastRotation = 0;

	/**
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// init must run before initClick, because init calls initView, which looks up the buttons
		// that initClick attaches listeners to.
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_editimage);
		init(); 
		initClick();
		// Only the FONESIGN package builds an orientation listener that adjusts the system UI
		// flags.
		if(CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN){
			orientationEventListener = new OrientationEventListener(this) {
				@Override
				public void onOrientationChanged(int orientation) {
					WindowManager windowManager  = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
					int rotation = windowManager.getDefaultDisplay().getRotation();
					// A display rotation different from the last one seen is recorded and the
					// layout-stable, hide-navigation and fullscreen flags are applied; otherwise a
					// fixed flag value is set.
					if(mLastRotation != rotation){
						mLastRotation = rotation;
						getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
					}else{
						getWindow().getDecorView().setSystemUiVisibility(16);
					}
				}
			};
		}
	}

	/**
	 * Initial
	 */
	@SuppressLint("HandlerLeak")
	private void init() {
		// The loading dialog cannot be cancelled, so it stays up until a handler dismisses it;
		// onKeyDown also ignores BACK while it is showing.
		mPreferenceInfoManager = PreferenceInfoManager.getInstance(this); 
		if (mLoadingDialog == null)
			mLoadingDialog = new ProgressDialog(this, R.style.transparentDialog);
		mLoadingDialog.setCancelable(false);
		mImageProcessHandler = new Handler() {

			@Override
			public void handleMessage(android.os.Message msg) {

				super.handleMessage(msg);

				// Every message dismisses the loading dialog first, whatever its type, so a failed
				// or unknown result still unblocks the screen.
				mLoadingDialog.dismiss();

				switch (msg.what) {
				case R.id.image_processing_finish:
					// After an in-place edit, a zoom other than 1 is reset to the base scale
					// centred on the layout, so the edited image is shown at base scale before it
					// is reloaded.
					if (mZoomLayout.mScale != 1) { //reset scale
						mZoomLayoutWidth = mZoomLayout.getWidth();
						mZoomLayoutHeight = mZoomLayout.getHeight();
						mZoomLayout.mScale = mZoomLayout.mBaseScale;
						mZoomLayout.mZoomMatrix.reset();
						mZoomLayout.mZoomMatrix.postScale(mZoomLayout.mScale, mZoomLayout.mScale, mZoomLayoutWidth / 2, mZoomLayoutHeight / 2);
						mZoomLayout.invalidate();
					}
					mPhotoView.reLoadImage();
					// A finished edit always ends crop mode and restores the tool bars.
					showClipCorner(false);
					break;
				default:
					break;
				}

			}
		};
		mHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				mLoadingDialog.dismiss();
				switch (msg.what) {
				case R.id.image_processing_finish:

					// The first finish after initImage only reloads the processed image; later
					// finishes come from the rotate task started by the save button and continue
					// to the PDF dialog.
					if (mIsInitImage) {
						mIsInitImage = false;
						if (mImageEditTask != null) {
							mPhotoView.reLoadImage();
						}
					} else {
						showCreatePDFAndUploadDlgDialog();
					}
					break;
				// mHandler is passed to CreatePDFAndUploadDlg, so this message reports that the
				// export has ended.
				case R.id.export_finish:
					exportFinish();
					break;
				default:
					break;
				}
			}
		};
		// initView must come before initImage, which disables mBtnLight and reads the view state.
		initView();
		setCloudListener();
		setCloudType();

		if (!isBack) {
			isBack = true;
			initImage();
		}
	}
	/**
	 * Init Button Click
	 */
	private void initClick() {

		mBtnLeftRotate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Rotation changes only the view's angle; the file is rotated later by a ROTATE
				// task when saving or moving to the next photo.
				mPhotoView.leftRotate();
			}
		});
		mBtnRightRotate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mPhotoView.rightRotate();
			}
		});
		//Fit And Big Scale
		mBtnFit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Toggles between the base scale and 4x around the layout centre; for example, in
				// a 1080x1920 layout at scale 1 a tap zooms to 4x about (540, 960), and the next
				// tap returns to the base scale.
				mZoomLayoutWidth = mZoomLayout.getWidth();
				mZoomLayoutHeight = mZoomLayout.getHeight();
				if (mZoomLayout.mScale != 1) {
					mZoomLayout.mScale = mZoomLayout.mBaseScale;
				} else {
					mZoomLayout.mScale = 4;
				}
				mZoomLayout.mZoomMatrix.reset();
				mZoomLayout.mZoomMatrix.postScale(mZoomLayout.mScale, mZoomLayout.mScale, mZoomLayoutWidth / 2, mZoomLayoutHeight / 2);
				mZoomLayout.invalidate();
			}
		});
		mBtnDel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showDelImageAlertDialog();
			}
		});
		mBtnNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// A pending rotation is written to the file by a ROTATE task started with no
				// handler, so no completion message arrives here; the screen then returns to the
				// camera without waiting.
				PhotoInfo pi = getCurrentPhotoInfo();
				if (pi.angle != 0) {
					delTempImage();
					mImageEditTask = new ImageEditTask(EditImageActivity.this, IPType.ROTATE,
							pi, null, null, false);
					mImageEditTask.execute();
				}
				exit(false);
			}
		});
		mBtnClip.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Forces the next layout pass to rebuild the corners from the image bounds rather
				// than restore saved ones.
				mIsFirst = true;
				showClipCorner(true);
			}
		});
		mBtnSaveToPdf.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A visible process bar means normal mode, where this button saves; otherwise the
				// screen is in crop mode and the button confirms the crop.
				if (mLLImageProcessBar.getVisibility() == View.VISIBLE) {
					PhotoInfo pi = getCurrentPhotoInfo();
					// A non-zero view angle is first applied by a ROTATE task on mHandler, whose
					// finish message then opens the PDF dialog because mIsInitImage is already
					// false.
					int angle = (int) mPhotoView.getAngle();
					if (angle != 0) {
						if (!isFinishing())
							mLoadingDialog.show();
						delTempImage();
						mImageEditTask = new ImageEditTask(EditImageActivity.this,
								IPType.ROTATE, pi, null, mHandler, false);
						mImageEditTask.execute();
					} else {
						showCreatePDFAndUploadDlgDialog(); 
					}

				} else {
					// Only moved corners trigger a clip task; untouched corners just leave crop
					// mode with no processing.
					if (mCornerView.mIsMoveCorner) {
						clipImage();
					} else {
						showClipCorner(false);
					}
				}
			}
		});
		mBtnCancelSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// In normal mode cancel asks whether to save a PDF; in crop mode it discards the
				// corner edits.
				if (mLLImageProcessBar.getVisibility() == View.VISIBLE) {
					showSaveProfileQueryAlertDialog();
				} else {
					showClipCorner(false);
				}
			}
		});
		mBtnLight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button is disabled at once so lighting cannot be requested twice; lightImage
				// also records hasLight on the photo.
				v.setEnabled(false);
				lightImage();
			}
		});

		mBtnChangeColor.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showImageColorPWindow();
			}
		});

	}
	/** sendShareLink*/
	private void sendShareLink() {
		String shareLink = null;
		// Both the static success flag and a non-null link are required; otherwise the upload is
		// reported as failed and the screen stays open.
		if (CreatePDFAndUploadDlg.success && CreatePDFAndUploadDlg.ShareLink != null) {
			shareLink = CreatePDFAndUploadDlg.ShareLink;

			ArrayList<byte[]> data = null;
			int isGoogleDrive = 0;
			// Provider 3, which the code names Google elsewhere, is sent as flag 1 in the packet
			// and any other provider as 0.
			if (CloudStorageManager.getServiceProvider() == 3) {
				isGoogleDrive = 1;
			}
			// The packet is built by the PacketManager matching the running package and split into
			// chunks of Define.BLE.BLE_BUFFER_SIZE bytes.
			if(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC){
				data = CommonUtility.splitData(PacketManager.createSharedLinPacket(
						shareLink, (byte) isGoogleDrive),Define.BLE.BLE_BUFFER_SIZE);
			}else if(CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN){
				data = CommonUtility.splitData(com.zenvetia.signaturesdk.manager.PacketManager.createSharedLinPacket(
						shareLink, (byte) isGoogleDrive),Define.BLE.BLE_BUFFER_SIZE);
			}
			// Global.mCCList is shared, so the chunks are appended while holding its lock.
			synchronized (Global.mCCList) {
				Global.mCCList.addAll(data);
			}
			exit(true);

		} else {

			toast(getString(R.string.cloud_upload_fail));
		} 
	}
	/** storeShareLink*/
	private void storeShareLink() {

		String shareLink = null;
		// Records which provider was used (6 as Dropbox, 3 as Google) and clears the static
		// success flag and link so a later onResume does not store the same link twice.
		shareLink = CreatePDFAndUploadDlg.ShareLink;
		if (CreatePDFAndUploadDlg.success && shareLink != null) {
			switch (CloudStorageManager.getServiceProvider()) {
			case 6:
				mPreferenceInfoManager.setPrevCloudType("Dropbox");
				break;
			case 3:
				mPreferenceInfoManager.setPrevCloudType("Google");
				break;
			}
			CreatePDFAndUploadDlg.success = false;
			CreatePDFAndUploadDlg.ShareLink = null;
			mPreferenceInfoManager.setPDFPath(shareLink);
			exit(true);
		} else {
			toast(getString(R.string.cloud_upload_fail));
		}
	}
	/** exportFinish*/
	private void exportFinish() {
		// Runs only when needCloseDlg is false; when it is true, onResume closes the dialog and
		// calls storeShareLink instead.
		if (CreatePDFAndUploadDlg.needCloseDlg == false) {
			switch (CreatePDFAndUploadDlg.mActionType) {
			case BOTH:
				sendShareLink();
				break;
			// A PDF-only export shows the saved path in the CN version, then finishes without
			// returning to the camera.
			case OnlyCreatePDF:
				if (Global.ismIsCNVersion) {
					toast(getString(R.string.str_save_complete) + ": "
							+ mPreferenceInfoManager.getPDFPath());
				}
				exit(true);
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Apply the initial image processing chosen in the preferences
	 */
	private void initImage() {

		// An empty list leaves at once for the camera screen, since there is no photo to process.
		PhotoInfo pi;
		if (mPreferenceInfoManager != null) { 
			if (PhotoInfoList.size() == 0) {
				exit(false);
				return;
			}
			pi = PhotoInfoList.get(PhotoInfoList.size() - 1);
			IPType ipConfig = IPType.NONE;
			// Colour 1 maps to GRAY and 2 to BLACK_WHITE; the light and clip preferences below
			// override this choice, so with colour 1 and only light enabled the task is LIGHT
			// while pi.color stays 1.
			switch (pi.color) {
			case 1:
				ipConfig = IPType.GRAY;
				break;
			case 2:
				ipConfig = IPType.BLACK_WHITE;
				break;
			}
			if (mPreferenceInfoManager.getHasImageLight()
					&& mPreferenceInfoManager.getHasImageClip()) {
				ipConfig = IPType.LIGHT_AND_CLIP;
				mBtnLight.setEnabled(false);
				pi.hasLight = true;
			} else {
				if (mPreferenceInfoManager.getHasImageLight()) {
					ipConfig = IPType.LIGHT;
					mBtnLight.setEnabled(false);
					pi.hasLight = true;
				} else if (mPreferenceInfoManager.getHasImageClip()) {
					ipConfig = IPType.AUTO_CLIP;
				}
			}
			// Black-and-white photos cannot be lightened, so the light button is disabled for them
			// whatever the preferences say.
			if (pi.color == 2) {
				mBtnLight.setEnabled(false);
			}
			// With nothing to apply no task runs and mIsInitImage is cleared here, so later finish
			// messages go to the PDF dialog.
			if (ipConfig != IPType.NONE) {
				mLoadingDialog.show();
				// Deleting the cached gray and black-and-white files before each task makes the
				// colour popup regenerate them from the newly edited image instead of showing
				// stale copies.
				delTempImage();
				mImageEditTask = new ImageEditTask(EditImageActivity.this, ipConfig, pi,
						null, mHandler, false);
				mImageEditTask.execute();
			} else {
				mIsInitImage = false; 
			}
		} else {
			mIsInitImage = false; 
		}
	}
	/**
	 * Init View
	 */
	private void initView() {
		mLLImageProcessBar = (LinearLayout) this
				.findViewById(R.id.ll_image_process_bar);
		mLLLayoutTools = (LinearLayout) this.findViewById(R.id.layout_tools);
		mBtnLeftRotate = (ImageView) this.findViewById(R.id.btn_left_rotate);
		mBtnRightRotate = (ImageView) this.findViewById(R.id.btn_right_rotate);
		mBtnFit = (ImageView) this.findViewById(R.id.btn_fit);

		mBtnDel = (ImageView) this.findViewById(R.id.btn_del);
		mBtnNext = (ImageView) this.findViewById(R.id.btn_next);
		mBtnClip = (ImageView) this.findViewById(R.id.btn_clip);
		mBtnLight = (ImageView) this.findViewById(R.id.btn_light);
		mBtnChangeColor = (ImageView) this.findViewById(R.id.btn_change_color);
		mTVCount = (TextView) this.findViewById(R.id.tv_count);
		mBtnSaveToPdf = (TextView) this.findViewById(R.id.btn_save_to_pdf);
		mBtnCancelSave = (TextView) this.findViewById(R.id.btn_cancel_save);

		// At 10 photos the next-photo button is disabled, capping how many photos one session
		// collects.
		if (mBtnNext != null && PhotoInfoList.size() == 10) { 
			mBtnNext.setEnabled(false);
		}
		if (mTVCount != null) {
			mTVCount.setText(PhotoInfoList.size() + "");
		}

		FrameLayout fl = (FrameLayout) this.findViewById(R.id.fl_object_layout);
		mZoomLayout = (ZoomLayout) this.findViewById(R.id.zoom_layout);
		mZoomLayout.setWillNotDraw(false);
		// Runs on each layout with a non-zero width while the corners are visible: the first pass
		// builds them from the image bounds, and later passes map the saved image-space corners
		// back to the screen.
		mZoomLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() { 
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				if ((right - left) > 0) {
					if (mCornerView.getVisibility() == View.VISIBLE) {
						if (mIsFirst) {
							mIsFirst = false;
							showClipCorner(true);
						} else {
							RectF validRect = mPhotoView.getImageLocation();
							if (validRect != null) {
								// A clone is mapped so mCornerRectF stays in image coordinates for
								// the next relayout.
								float[] rectf = mCornerRectF.clone();

								mPhotoView.mapPoint(rectf);
								mCornerView.setCornerRect(rectf);

								mValidRegion.set(validRect);
								mCornerView.setValidRegion(validRect);
							}
						}
					}
				}
			}
		});

		// The popup is positioned relative to the button when it opens, so any relayout closes it
		// rather than leaving it misplaced.
		mZoomLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {

				if (mImageColorPW != null && mImageColorPW.isShowing()) {
					mImageColorPW.dismiss();
				}
			}
		});
		// The touch listener reads mCornerView only when events arrive, so attaching it before
		// mCornerView is created here is fine.
		setZoomLayoutOnTouch();
		mCornerView = new CornerView(this);
		mPhotoView = new PhotoView(this, getCurrentPhotoInfo());
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mPhotoView.setLayoutParams(layoutParams);

		// FrameLayout draws children in the order they were added, so the corner view added after
		// the photo view draws on top of it.
		fl.addView(mPhotoView);
		if (mCornerView != null) {
			mCornerView.setVisibility(View.INVISIBLE);
			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			param.leftMargin = 0;
			param.topMargin = 0;
			mCornerView.setLayoutParams(param);
			fl.addView(mCornerView);
		}
	}

	/**
	 * lighting image
	 */
	private void lightImage() {
		// hasLight is set before the task so the colour popup will not re-enable the light button
		// for this photo.
		mLoadingDialog.show();
		delTempImage();
		PhotoInfo pi = getCurrentPhotoInfo();
		pi.hasLight = true;
		mImageEditTask = new ImageEditTask(this, IPType.LIGHT, pi, null,
				mImageProcessHandler, false);
		mImageEditTask.execute();
	}

	/**
	 * do clip image
	 */
	private void clipImage() {
		// Corner points come from CornerView in screen space; inverting PhotoView's image matrix
		// maps them to image pixel coordinates, which the CLIP task receives as four x/y pairs.
		float[] p = new float[8];
		mCornerView.getCornerRect(p);
		mInverse.reset();
		mPhotoView.getImageViewMatrix().invert(mInverse);
		mInverse.mapPoints(p);
		mLoadingDialog.show();
		delTempImage();
		PhotoInfo pi = getCurrentPhotoInfo();
		mImageEditTask = new ImageEditTask(this, IPType.CLIP, pi, p,
				mImageProcessHandler, false);
		mImageEditTask.execute();

	}
	/**
	 * getCurrentPhotoInfo
	 * @return the last photo info, or null if the list is empty
	 */
	private PhotoInfo getCurrentPhotoInfo() {
		// Returns the last list entry, so the screen always edits the newest photo.
		if (PhotoInfoList.size() > 0) {
			return PhotoInfoList.get(PhotoInfoList.size() - 1);
		} else {
			return null;
		}
	}
	/**
	 * show clip corner
	 * @param show
	 */
	private void showClipCorner(boolean show) {
		// Entering crop mode hides both tool rows and places the corners on the image's current
		// on-screen bounds.
		if (show) {
			if (mLLLayoutTools.getVisibility() != View.GONE)
				mLLLayoutTools.setVisibility(View.GONE);
			if (mLLImageProcessBar.getVisibility() != View.INVISIBLE)
				mLLImageProcessBar.setVisibility(View.INVISIBLE);
			// create clip corner
			RectF imageRect = mPhotoView.getImageLocation();

			if (imageRect != null) {
				mCornerView.setCornerRect(imageRect);
				mValidRegion.set(imageRect);
				mCornerView.setValidRegion(imageRect);
				mCornerView.setVisibility(View.VISIBLE);
			}
		} else {
			// Leaving crop mode hides the corners but keeps mCornerRectF, which the layout
			// listener restores only when mIsFirst is false.
			mCornerView.setVisibility(View.INVISIBLE);
			mLLImageProcessBar.setVisibility(View.VISIBLE);
			mLLLayoutTools.setVisibility(View.VISIBLE);
		}

	}
	/** save profile query alert dialog*/
	private void showSaveProfileQueryAlertDialog() {

		LayoutInflater mInflater = getLayoutInflater();
		final View v = mInflater.inflate(R.layout.dialog_simple_quest, null);

		TextView tvTitle = (TextView) v.findViewById(R.id.textView_title);
		TextView tvMessage = (TextView) v.findViewById(R.id.textView_message);
		MarqueeTextView btnOk = (MarqueeTextView) v.findViewById(R.id.btn_yes);
		MarqueeTextView btnCancel = (MarqueeTextView) v.findViewById(R.id.btn_no);
		btnOk.setMarqueeEnable(true);
		btnCancel.setMarqueeEnable(true);

		// The dialog title follows the running package.
		int title_id = -1;
		if(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC){
			title_id = R.string.app_name;
		}else if(CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN){
			title_id = R.string.app_name_signking;
		}
		tvTitle.setText(title_id);
		tvMessage.setText(R.string.str_save_pdf_query);
		btnOk.setText(R.string.str_yes);
		btnCancel.setText(R.string.str_no);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(v);
		final AlertDialog dialog = builder.create();
		// Yes opens the PDF dialog; No finishes without returning to the camera and without
		// creating a PDF.
		btnOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showCreatePDFAndUploadDlgDialog(); 
				dialog.dismiss();
			}
		});
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				exit(true);
			}
		});
		dialog.show();
	}
	/**exit*/
	private void exit(boolean isDel) {
		// With isDel false the photo view is released and the camera screen started so another
		// photo can be taken; in both cases this activity finishes.
		if (!isDel) {
			if (mCanRecycled) {
				if (mPhotoView != null) {
					mPhotoView.uninit();
				}
			}
			Intent intent = new Intent(this, CameraMainActivity.class);
			startActivity(intent);
		}
		finish();
	}

	/** do delete image alert dialog*/
	private void showDelImageAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		int string_id = -1;
		if(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC){
			string_id = R.string.app_name;
		}else if(CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN){
			string_id = R.string.app_name_signking;
		}
		builder.setTitle(getString(string_id));
		builder.setMessage(getString(R.string.str_re_capture));
		builder.setNegativeButton(getString(R.string.str_no), null);
		builder.setPositiveButton(getString(R.string.str_yes),
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Confirming removes the newest photo: its temporary gray and black-and-white
				// files and its colour file are deleted, it is dropped from the list, and the
				// camera opens to retake it.
				int index = PhotoInfoList.size() - 1;
				delTempImage();
				CommonUtility
				.delFile(PhotoInfoList.get(index).colorPath);
				PhotoInfoList.remove(index);
				exit(false);
			}
		});
		builder.show();
	}
	/**
	 * init ZoomLayout TouchEvent
	 */
	private void setZoomLayoutOnTouch() {

		// The action is masked so second-finger pointer events match their cases; the listener
		// always returns true, consuming every event, and redraws after each one.
		mZoomLayout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				final int action = event.getAction();
				switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN: {
					// one finger
					nNumberPoints = 1;
					zoomAndDragDown(event);
				}
				break;
				case MotionEvent.ACTION_POINTER_DOWN:
					// two finger
					mOldDist = getSpacing(event);
					getMidPoint(mMidStart, event);

					// The second finger starts zooming only when the fingers are more than 10 px
					// apart, which avoids dividing by a near-zero distance later.
					if (mOldDist > 10f) {
						mTouchMode = MODE_ZOOM;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					zoomAndDragMove(event);

					break;
				case MotionEvent.ACTION_POINTER_UP:
					zoomAndDragUP(MotionEvent.ACTION_POINTER_UP);

					break;
				case MotionEvent.ACTION_UP:
					zoomAndDragUP(MotionEvent.ACTION_UP);
					break;
				default:
				}
				mZoomLayout.invalidate();

				return true;
			}
		});
	}
	/** get real XY point*/
	private void getRealPoint(MotionEvent event) {
		// Inverting the ZoomLayout's display matrix maps a screen touch back to unzoomed layout
		// coordinates; for example, at 2x scale about the origin, a touch at (400, 200) maps to
		// (200, 100).
		mInverse.reset();
		mZoomLayout.mDisplayMatrix.invert(mInverse);
		mTempXY[0] = event.getX();
		mTempXY[1] = event.getY();
		mInverse.mapPoints(mTempXY);
		mXYPoint.x = (int) mTempXY[0];
		mXYPoint.y = (int) mTempXY[1];
	}
	/** zoomAndDragDown*/
	private void zoomAndDragDown(MotionEvent event) {
		// A touch on a visible corner handle starts a corner drag and skips all zoom, pan and
		// double-tap handling for this gesture.
		mIsHitCorner = false;
		getRealPoint(event);
		if (mCornerView.getVisibility() == View.VISIBLE) {
			if (mCornerView.isHitCorner(mXYPoint.x, mXYPoint.y)) {
				mIsHitCorner = true;
			}
		}
		if (!mIsHitCorner) {
			mZoomLayoutWidth = mZoomLayout.getWidth();
			mZoomLayoutHeight = mZoomLayout.getHeight();

			int x = (int) event.getX();
			int y = (int) event.getY();
			mLastXTouchPos = x;
			mLastYTouchPos = y;
			mOldDist = getSpacing(event); 
			mTouchStart.set(event.getX(), event.getY());
			mTouchMode = MODE_DRAG;
			// While zoomed the parent may not intercept, so a drag pans the image instead of
			// scrolling the parent.
			if (mZoomLayout.mIsScale) {
				mZoomLayout.getParent().requestDisallowInterceptTouchEvent(true);
			} else {
				mZoomLayout.getParent().requestDisallowInterceptTouchEvent(false);
			}
			long now = System.currentTimeMillis();
			// double tap toggles between fit and max scale
			if (mLastTouchTime != -1 && now - mLastTouchTime < 250) {
				mZoomLayoutWidth = mZoomLayout.getWidth();
				mZoomLayoutHeight = mZoomLayout.getHeight();
				if (mZoomLayout.mScale != 1) {
					mZoomLayout.mScale = mZoomLayout.mBaseScale;
				} else {
					mZoomLayout.mScale = 4;
				}
				mZoomLayout.mZoomMatrix.reset();
				mZoomLayout.mZoomMatrix.postScale(mZoomLayout.mScale, mZoomLayout.mScale, mZoomLayoutWidth / 2, mZoomLayoutHeight / 2);
				mZoomLayout.invalidate();
				mLastTouchTime = now;
			} else { 
				mLastTouchTime = now;
			}
		}
	}
	/**
	 * zoomAndDragMove
	 * @param event
	 */
	private void zoomAndDragMove(MotionEvent event) {
		// A dragged corner moves only while the mapped point stays inside the layout's width and
		// height.
		if (mIsHitCorner) {
			getRealPoint(event);
			if (mXYPoint.x >= 0 && mXYPoint.y >= 0
					&& mXYPoint.x < mZoomLayout.getWidth()
					&& mXYPoint.y < mZoomLayout.getHeight()) {
				mCornerView.moveCorner(mXYPoint.x, mXYPoint.y);
			}
		} else {

			int x = (int) event.getX();
			int y = (int) event.getY();

			if (nNumberPoints == 2) {
				mZoomLayout.getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (mTouchMode == MODE_DRAG) {
				int dx = 0;
				int dy = 0;

				if (mLastXTouchPos == 0)
					dx = dy = 0;
				else {
					dx = x - mLastXTouchPos;
					dy = y - mLastYTouchPos;
				}
				mLastXTouchPos = x;
				mLastYTouchPos = y;

				// Panning applies only when the layout rectangle mapped through the image view
				// matrix is larger than the layout; a 1000x1000 layout at 2x maps to 2000 wide and
				// can pan, while at 1x it cannot.
				if (dx != 0 || dy != 0) {
					RectF rect = new RectF(0, 0, mZoomLayoutWidth,
							mZoomLayoutHeight);
					Matrix matrix = mZoomLayout.getImageViewMatrix();
					if (matrix != null) {
						matrix.mapRect(rect);
					}
					 if (rect.width() > mZoomLayoutWidth || rect.height() > mZoomLayoutHeight) {
					mZoomLayout.mOffsetMatrix.postTranslate(dx, dy);
					 }
				} 
			} else if (mTouchMode == MODE_ZOOM) {

				// Zoom steps only when the spacing changes by more than 10 px; for example, an old
				// spacing of 200 and a new one of 260 give a ratio of 1.3, raising the scale from
				// 1.0 to 1.3.
				float distance = getSpacing(event);
				float dd = Math.abs(distance - mOldDist);

				if (distance > 10f && dd > 10) {
					mZoomLayout.mIsScale = true;
					float ratio = distance / mOldDist;
					mZoomLayout.mScale += (ratio - 1);
					//Max Scale
					float maxScale = 4;

					// Scale is capped at 4; below the base scale it snaps back to the base, using
					// the separate base x and y factors, and zooming is marked as ended.
					if (mZoomLayout.mScale > maxScale) {
						mZoomLayout.mScale = maxScale;
						mZoomLayout.mIsScale = true;
					}
					mZoomLayout.mZoomMatrix.reset();
					if (mZoomLayout.mScale < mZoomLayout.mBaseScale) {
						mZoomLayout.mScale = mZoomLayout.mBaseScale;
						mZoomLayout.mIsScale = false;
						mZoomLayout.mZoomMatrix.postScale(mZoomLayout.mBaseScaleX,
								mZoomLayout.mBaseScaleY, mMidStart.x, mZoomLayoutHeight / 2);
					} else {
						mZoomLayout.mZoomMatrix.postScale(mZoomLayout.mScale,
								mZoomLayout.mScale, mMidStart.x, mZoomLayoutHeight / 2);
					}

					// Storing the new spacing makes each ratio relative to the previous step, so
					// growth is incremental rather than relative to where the gesture began.
					mOldDist = distance;
					mPrevTouch.x = mPrevTouch.y = 0;
				} else {
					// A small spacing change with two fingers counts as a two-finger pan, moved by
					// the change in the fingers' midpoint under the same size check as a
					// one-finger drag.
					if (event.getPointerCount() == 2) {
						int cx = (int) (event.getX(0) + event.getX(1)) / 2;
						int cy = (int) (event.getY(0) + event.getY(1)) / 2;

						if (mPrevTouch.x != 0 || mPrevTouch.y != 0) {
							int dx = cx - mPrevTouch.x;
							int dy = cy - mPrevTouch.y;
							if (dx != 0 || dy != 0) {
								RectF rect = new RectF(0, 0, mZoomLayoutWidth,
										mZoomLayoutHeight);
								Matrix matrix = mZoomLayout.getImageViewMatrix();
								if (matrix != null) {
									matrix.mapRect(rect);
								}

								 if (rect.width() > mZoomLayoutWidth|| rect.height() > mZoomLayoutHeight) {
								mZoomLayout.mOffsetMatrix.postTranslate(dx, dy);
								 }
							}
						}
						mPrevTouch.x = cx;
						mPrevTouch.y = cy;
						mOldDist = getSpacing(event);
					}
				}

			}
		}

	}
	/**
	 * zoomAndDragUP
	 * @param action
	 */
	private void zoomAndDragUP(int action) {
		// Lifting one of two fingers sets the mode to 0, so the remaining finger neither pans nor
		// zooms until a new down; the final up resets the pointer count.
		switch (action) {
		case MotionEvent.ACTION_POINTER_UP:{
			mTouchMode = 0;
			mZoomLayout.getParent().requestDisallowInterceptTouchEvent(false);
			break;
		}
		case MotionEvent.ACTION_UP:
			mZoomLayout.getParent().requestDisallowInterceptTouchEvent(false);
			nNumberPoints = 0;
			break;
		}

		// After a corner drag the corners are saved in image coordinates through the inverse of
		// PhotoView's matrix, so the layout listener can restore them after relayout.
		if (mIsHitCorner) {
			mCornerView.getCornerRect(mCornerRectF);
			mInverse.reset();
			mPhotoView.getImageViewMatrix().invert(mInverse);
			mInverse.mapPoints(mCornerRectF); 
		}

	}
	/**
	 * Get spacing
	 * @param event
	 * @return distance between the first two pointers
	 */
	public static float getSpacing(MotionEvent event) {
		// With two or more pointers this is the distance between the first two, for example
		// (100,100) and (400,500) give 500; with one pointer it is that pointer's distance from
		// the view origin.
		float x = event.getX();
		float y = event.getY();
		if (event.getPointerCount() > 1) {
			x = event.getX(0) - event.getX(1);
			y = event.getY(0) - event.getY(1);
		}
		return (float) Math.sqrt(x * x + y * y);
	}
	/**
	 * Get MidPoint
	 * @param point
	 * @param event
	 */
	public static void getMidPoint(PointF point, MotionEvent event) {
		// Reads pointers 0 and 1, so it may only be called when at least two pointers are down, as
		// on ACTION_POINTER_DOWN.
		point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event
				.getY(1)) / 2);
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	@Override
	protected void onDestroy() { 
		super.onDestroy(); 
		// Releases the photo view when the activity is destroyed, matching what exit(false) does
		// before opening the camera.
		if (mCanRecycled)
			if (mPhotoView != null)
				mPhotoView.uninit();

	}
	/** delete Temp Image*/
	private void delTempImage() {
		// Only the cached gray and black-and-white versions are removed; colorPath is kept, since
		// the colour popup rebuilds the others from it.
		PhotoInfo pi = getCurrentPhotoInfo();
		if (pi != null) {
			File file = new File(pi.grayPath);
			if (file.exists()) {
				try {
					file.delete();
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
			file = new File(pi.blackWhitePath);
			if (file.exists()) {
				try {
					file.delete();
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// BACK is ignored while a task's loading dialog is showing.
			if (mLoadingDialog.isShowing()) {
				return false;
			}
			// In normal mode BACK offers to discard and retake the photo; in crop mode it leaves
			// crop mode. BACK is never passed to super, so the default back handling does not
			// close the screen.
			if (mLLImageProcessBar.getVisibility() == View.VISIBLE) {
				showDelImageAlertDialog();
			} else {
				showClipCorner(false);
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**Show Create PDF AND Upload Dlg Dialog  */
	private void showCreatePDFAndUploadDlgDialog() {

		// Without a network only a local PDF can be offered; the CN version always creates a PDF
		// only; otherwise a BLE connection, a chosen provider and a login are needed before the
		// create-and-upload dialog opens.
		if (CommonUtility.hasNet(EditImageActivity.this)) {
			if(Global.ismIsCNVersion){
				// Any existing dialog with the same tag is removed in the same transaction, so at
				// most one create dialog is shown.
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				Fragment prev = getSupportFragmentManager().findFragmentByTag(
						"CreatePDFAndUploadDlg");
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack(null);
				CreatePDFAndUploadDlg cPDFAUFragment = CreatePDFAndUploadDlg
						.newInstance(mHandler, CreatePDFAndUploadDlg.ActionType.OnlyCreatePDF);
				cPDFAUFragment.show(ft, "CreatePDFAndUploadDlg");
			}else if(!Global.mService.isBLEConnected()){
				showReservePDFDialog(getString(R.string.str_reserve_query_on_no_connected));
				
			}else if (CloudStorageManager.getServiceProvider() == 0) {

				 
				// Provider 0 means none chosen; the picker's handler stores the choice and starts
				// a login whose result reaches mCloudListener.
				CloudDialog cfragment = CloudDialog
						.newInstance(new Handler() {

							@Override
							public void handleMessage(android.os.Message msg) {
								super.handleMessage(msg);

								// The picker sends the provider number as an Integer; 6 is saved
								// as Dropbox and 3 as Google, and any other value saves an empty
								// name.
								int provider = (Integer) msg.obj;
								CloudStorageManager.setServiceProvider(provider);
								String providerType = "";
								switch (provider) {
								case 6:
									providerType = "Dropbox";
									break;
								case 3:
									providerType = "Google";
									break;
								}
								mPreferenceInfoManager.setCloudType(providerType);
								if (!Global.mCloudManager.login(
										EditImageActivity.this,
										EditImageActivity.this,
										0,
										mCloudListener)) {
									toast(getString(R.string.cloud_upload_fail));
								}
							}
						});
				cfragment.show(getSupportFragmentManager(), "CloudDialog");

			} else if (!Global.mCloudManager.isLoggedIn(EditImageActivity.this)) {
				if (!Global.mCloudManager.login(
						EditImageActivity.this,
						EditImageActivity.this,
						0,
						mCloudListener)) {
					toast(getString(R.string.cloud_upload_fail));
				}
			} else {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				Fragment prev = getSupportFragmentManager().findFragmentByTag(
						"CreatePDFAndUploadDlg");
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack(null);
				if(Global.mService.isBLEConnected()){
					CreatePDFAndUploadDlg cPDFAUFragment = CreatePDFAndUploadDlg
							.newInstance(mHandler, CreatePDFAndUploadDlg.ActionType.BOTH);
					cPDFAUFragment.show(ft, "CreatePDFAndUploadDlg");
					
				}else{
					showReservePDFDialog(getString(R.string.str_reserve_query_on_no_connected));
				}
				
			}
		}else{
			showReservePDFDialog(getString(R.string.str_reserve_query_on_no_net));
		}

	}
	/** set Cloud Listener*/
	private void setCloudListener() {
		// Source 0 reports the end of a login; code 0 re-enters showCreatePDFAndUploadDlgDialog,
		// which now passes the login check, and any other code shows the failure toast.
		mCloudListener = new CloudListener() { 
			@Override
			public void onReturn(int source, int code, String reason,
					Object data) {

				switch (source) {
				case 0:
					// login finished
					if (code == 0) {
						showCreatePDFAndUploadDlgDialog();
					} else {
						toast(getString(R.string.cloud_upload_fail));
					}

					break;
				}
			}

			@Override
			public void onProgress(int type, long total_size, long progress) {
			}

		};
	}
	/** set Cloud Type*/
	private void setCloudType() {
		// Restores the provider from the saved cloud-type name only when none is set yet, so a
		// provider already chosen this session is kept; names other than Google and Dropbox leave
		// it unchanged.
		if (mPreferenceInfoManager != null) {
			if (Global.mCloudManager != null
					&& mPreferenceInfoManager.getCloudType().length() > 0) {
				if (CloudStorageManager.getServiceProvider() == 0) { 
					String preCloudType = mPreferenceInfoManager.getCloudType();
					switch (preCloudType) {
					case "Google":
						CloudStorageManager.setServiceProvider(3);
						break;
					case "Dropbox":
						CloudStorageManager.setServiceProvider(6);
						break;
					} 
				}
			}
		}

	}
	/** show Reserve PDF Dialog*/
	private void showReservePDFDialog(String msg) {
		// Used when uploading is not possible: No finishes without a PDF, Yes opens the dialog in
		// PDF-only mode.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		int string_id = -1;
		if(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC){
			string_id = R.string.app_name;
		}else if(CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN){
			string_id = R.string.app_name_signking;
		}
		builder.setTitle(getString(string_id));
		builder.setMessage(msg);
		builder.setNegativeButton(getString(R.string.str_no),
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				exit(true);
			}
		});
		builder.setPositiveButton(getString(R.string.str_yes),
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				Fragment prev = getSupportFragmentManager().findFragmentByTag(
						"CreatePDFAndUploadDlg");
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack(null);
				CreatePDFAndUploadDlg cPDFAUFragment = CreatePDFAndUploadDlg
						.newInstance(mHandler, CreatePDFAndUploadDlg.ActionType.OnlyCreatePDF);
				cPDFAUFragment.show(ft, "CreatePDFAndUploadDlg");
			}
		});

		builder.show();
	}
	/** toast*/
	private void toast(String msg) {
		// No toast is built while the activity is finishing; the message uses a custom green text
		// view on the toast background.
		if (!isFinishing()) {
			Toast msgToast = new Toast(EditImageActivity.this);
			msgToast.setDuration(Toast.LENGTH_SHORT);
			TextView textView = new TextView(EditImageActivity.this);
			textView.setText(msg);
			textView.setTextColor(Color.parseColor("#228B22"));
			textView.setBackgroundResource(R.drawable.toast_bg);
			msgToast.setView(textView);
			msgToast.show();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// When the export dialog has flagged that it must be closed, it is closed here on return
		// and the share link is stored, which exportFinish skips in that case.
		if (CreatePDFAndUploadDlg.needCloseDlg) {
			CreatePDFAndUploadDlg.closeDlg();
			storeShareLink();

		}
	}
	/** display Image Color PWindow*/
	private void showImageColorPWindow() {
		mImageColorPW = null;

		if (mImageColorPW == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.layout_image_color, null);

			mPreferenceInfoManager.getPenColor();
			// The three rows map to colour 0 (original), 1 (gray) and 2 (black-and-white), and the
			// current photo's colour shows its check mark.
			int[] colors = { 0, 1, 2 };
			int[] button = { R.id.btn_color, R.id.btn_gray,
					R.id.btn_black_white };
			int[] imgIds = { R.id.iv_color, R.id.iv_gray, R.id.iv_black_white };
			int currentColor = PhotoInfoList.get(PhotoInfoList.size() - 1).color;
			for (int i = 0; i < 3; i++) {
				final int iColor = colors[i]; 
				LinearLayout btnColor = (LinearLayout) v.findViewById(button[i]);

				if (btnColor != null) {
					btnColor.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							mImageColorPW.dismiss();
							PhotoInfo pi = getCurrentPhotoInfo();
							mPreferenceInfoManager.setImageColor(iColor);
							
							File targetFile = null;
							switch (iColor) {
							// Colour 0 needs no processing; it reloads the image and re-enables
							// lighting unless the photo was already lightened.
							case 0:
								pi.color = iColor; 
								if (!mBtnLight.isEnabled() && !pi.hasLight) {
									mBtnLight.setEnabled(true);
								}
								mPhotoView.reLoadImage();
								return;
							case 1:
								targetFile = new File(pi.grayPath);
								break;
							case 2:
								targetFile = new File(pi.blackWhitePath);
								break;
							}
							
							// For gray or black-and-white, a cached file is reloaded directly,
							// while a missing one is generated by changeImage.
							pi.color = iColor;
							if (pi.color == 2) {
								mBtnLight.setEnabled(false);
							} else if (!mBtnLight.isEnabled() && !pi.hasLight) {
								mBtnLight.setEnabled(true);
							}
							if(targetFile != null && targetFile.exists()){
								mPhotoView.reLoadImage();
							}else{ 
								changeImage();
							}
						}
					});
				}
				if (currentColor == iColor) {
					ImageView imgview = (ImageView) v.findViewById(imgIds[i]);
					if (imgview != null) {
						imgview.setVisibility(View.VISIBLE);
					}
				}
			}
			mImageColorPW = new PopupWindow(v, WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
			mImageColorPW.setBackgroundDrawable(new ColorDrawable(
					Color.TRANSPARENT));
		}
		mImageColorPW.setFocusable(true);
		mImageColorPW.setOutsideTouchable(true);
		View content = mImageColorPW.getContentView();
		content.measure(0, 0);
		int toolHeight = (int) getResources().getDimension(R.dimen.tool_height);
		// Centres the popup above the button: a 300 px wide popup over a 100 px button gets an x
		// offset of -150 + 50 = -100, and the negative y offset lifts it by its own height plus
		// the tool height plus 15 px.
		mImageColorPW.showAsDropDown(
				mBtnChangeColor,
				-content.getMeasuredWidth() / 2 + mBtnChangeColor.getWidth() / 2,
				-(content.getMeasuredHeight() + toolHeight + 15));
	}
	/** image color changed*/
	private void changeImage() {
		mLoadingDialog.show();
		PhotoInfo pi = getCurrentPhotoInfo();
		// Colour 1 runs a GRAY task and any other value a BLACK_WHITE task; the popup calls this
		// only with 1 or 2.
		if(pi.color == 1){
			mImageEditTask = new ImageEditTask(this, IPType.GRAY,
					pi, null, mImageProcessHandler, false);
		}else{
			mImageEditTask = new ImageEditTask(this, IPType.BLACK_WHITE,
					pi, null, mImageProcessHandler, false);
		}
		
		mImageEditTask.execute();
	}
}
