/*
 * Lets the user edit the newest photo in the shared PhotoInfoList before going back to the camera
 * or exporting it as a PDF. The edits are rotation, pinch zoom and panning, auto lighting, colour,
 * gray or black-and-white conversion, and four-corner clipping. Each edit runs as an ImageEditTask
 * that reports through one of two handlers. mImageProcessHandler serves edits made inside the
 * editor: it resets the zoom, reloads the PhotoView and leaves clip mode. mHandler serves the
 * first automatic processing, the rotation applied before export, and the export dialog's result.
 * Export first checks network, the Bluetooth link and the cloud login, then may queue a share-link
 * packet on Global.mCCList or store the link in preferences.
 */
package com.zenvetia.signking.main;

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
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;
import com.zenvetia.imageprocessingsdk.ImageEditTask;
import com.zenvetia.imageprocessingsdk.ImageEditTask.IPType;
import com.zenvetia.phone2pc.R;
import com.zenvetia.ppcamera.CameraMainActivity;
import com.zenvetia.signking.customview.CornerView;
import com.zenvetia.signking.customview.PhotoView;
import com.zenvetia.signking.customview.ZoomLayout;
import com.zenvetia.signking.fragment.CloudDialog;
import com.zenvetia.signking.util.CreatePDFAndUploadDlg;
import com.zenvetia.signking.util.CreatePDFAndUploadDlg.ActionType;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.manager.PacketManager;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.utility.CommonUtility;

import java.io.File;
import java.util.ArrayList;

/**
 * Handles every toolbar button through one onClick that switches on the view id, so each button
 * registered in initView must have a case there.
 */
public class EditImageActivity extends FragmentActivity implements OnClickListener {

	/**
	 * Static list shared with the camera screen; the last entry is always the photo being edited.
	 * initView disables the next button once it holds 10 entries, and the delete dialog removes
	 * the last entry.
	 */
	public static ArrayList<PhotoInfo> PhotoInfoList = new ArrayList<PhotoInfo>();
	private ZoomLayout mZoomLayout = null;
	/**
	 * Midpoint of the two fingers when the second one touched down; its x is the pivot for pinch
	 * zoom.
	 */
	private PointF mMidStart = new PointF();
	/**
	 * Finger distance at the last applied zoom step, so each step scales by the ratio new/old
	 * rather than against the gesture's start.
	 */
	private float mOldDist;
	private PointF mTouchStart = new PointF();
	/**
	 * 0 = idle, 1 = one-finger drag, 2 = pinch zoom or two-finger pan; set in the touch handlers
	 * and read in zoomAndDragMove.
	 */
	private int mTouchMode;
	/**
	 * Previous one-finger x used for pan deltas; zoomAndDragMove treats 0 as no previous point.
	 */
	private int mLastXTouchPos;
	private int mLastYTouchPos;
	/**
	 * Previous two-finger midpoint during a pan; (0,0) means unset, and it is cleared after each
	 * zoom step.
	 */
	private Point mPrevTouch = new Point();
	private int mZoomLayoutWidth;
	private int mZoomLayoutHeight;
	/**
	 * Time of the last tap that did not hit a corner, or -1 before any tap; used to detect a
	 * double tap within 250 ms.
	 */
	private long mLastTouchTime = -1;
	/**
	 * Static, so it outlives this activity: initImage runs only while it is false and sets it
	 * true, so later instances skip automatic processing while it stays true.
	 */
	public static boolean isBack = false;
	private int nNumberPoints;
	/**
	 * Scratch matrix reused to invert the display or image matrix, so touch and corner points can
	 * be mapped without allocating on every event.
	 */
	private Matrix mInverse = new Matrix();
	private float[] mTempXY = new float[2];
	/**
	 * Result of getRealPoint: the last touch mapped into unzoomed layout coordinates, truncated to
	 * whole pixels.
	 */
	private PointF mXYPoint = new PointF();
	private PhotoView mPhotoView = null;
	private Handler mHandler = null;
	private Handler mImageProcessHandler = null;
	private ProgressDialog mLoadingDialog = null;
	private PreferenceInfoManager mPreferenceInfoManager = null;
	private CloudListener mCloudListener = null;
	private ImageEditTask mImageEditTask;
	/**
	 * True until the first processing run finishes; tells mHandler whether an
	 * image_processing_finish message belongs to that run or to the rotate-before-export step.
	 */
	private boolean mIsInitImage = true;
	/**
	 * Set on touch down when the finger lands on a clip corner; the following move and up events
	 * then drive the corner instead of pan or zoom.
	 */
	private boolean mIsHitCorner = false;
	private boolean mCanRecycled = true;
	/**
	 * When true, the next layout of the zoom layout resets the corners to the image bounds; when
	 * false, the stored corners are remapped instead.
	 */
	private boolean mIsFirst = true;
	private CornerView mCornerView = null;
	/**
	 * Image bounds on screen that the corner view is told to keep its corners inside.
	 */
	private RectF mValidRegion = new RectF();

	private LinearLayout mll_image_process_bar = null;
	private LinearLayout mll_layout_tools = null;

	private ImageView mbtn_light = null;
	private ImageView mbtn_change_color = null;
	private TextView mtv_count = null;
	/**
	 * Four corner points as x,y pairs (8 floats) in image coordinates, captured when a corner drag
	 * ends and remapped to screen coordinates after relayout.
	 */
	private float[] mCornerRectF = new float[8];
	PopupWindow mImageColorPW = null;

	/**
	 * These three values match PhotoInfo.color and the colorList entries in the colour popup.
	 */
	private static final int BLACK_WHITE = 2;
	private static final int COLOR = 0;
	private static final int GRAY = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_editimage);

		init();
	}

	private void init() {
		mPreferenceInfoManager = PreferenceInfoManager.getInstance(this);
		if (mLoadingDialog == null)
			mLoadingDialog = new ProgressDialog(EditImageActivity.this, R.style.transparentDialog);
		mLoadingDialog.setCancelable(false);

		// Completion handler for edits started inside the editor (light, clip, gray and
		// black-and-white), as opposed to mHandler.
		mImageProcessHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				mLoadingDialog.dismiss();
				switch (msg.what) {
				case R.id.image_processing_finish:
					// reset the zoom before showing the processed image
					if (mZoomLayout.mScale != 1) {
						mZoomLayoutWidth = mZoomLayout.getWidth();
						mZoomLayoutHeight = mZoomLayout.getHeight();
						mZoomLayout.mScale = mZoomLayout.mBaseScale;
						mZoomLayout.mZoomMatrix.reset();
						mZoomLayout.mZoomMatrix.postScale(mZoomLayout.mScale, mZoomLayout.mScale,
								mZoomLayoutWidth / 2, mZoomLayoutHeight / 2);
						mZoomLayout.invalidate();
					}
					mPhotoView.reLoadImage();
					// Clipping finishes here too, so clip mode is always left and the normal
					// toolbars come back.
					showClipCorner(false);
					break;

				default:
					break;
				}
			}
		};

		// Handles the first automatic processing, the rotation applied before export, and
		// export_finish from CreatePDFAndUploadDlg, which receives this handler.
		mHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				mLoadingDialog.dismiss();
				switch (msg.what) {
				case R.id.image_processing_finish:
					// The first completion only reloads the view; later completions come from the
					// rotate-before-export task and go on to the export flow.
					if (mIsInitImage) {
						mIsInitImage = false;
						if (mImageEditTask != null)
							mPhotoView.reLoadImage();
					} else {
						showCreatePDFAndUploadDlgDialog();
					}

					break;

				case R.id.export_finish:
					exportFinish();
					break;
				}
			}
		};

		initView();

		setCloudListener();
		setCloudType();

		// initImage is the only code here that starts the automatic light, clip or colour
		// processing, so it runs once per isBack cycle.
		if (!isBack) {
			isBack = true;
			initImage();
		}

	}
	
	/**
	 * Provider id 3 is sent as device byte 1, id 5 as 2, and any other id as 0. The packet is
	 * passed through CommonUtility.splitData with 19 and appended to Global.mCCList under that
	 * list's lock. On success the activity closes without reopening the camera; otherwise only a
	 * failure toast shows.
	 */
	private void sendShareLink() {
		if (CreatePDFAndUploadDlg.success && CreatePDFAndUploadDlg.ShareLink != null) {

			byte device = 0;
			switch (Global.mCloudManager.getServiceProvider()) {
			case 3:
				device = 1;
				break;
			case 5:
				device = 2;
				break;
			}

			ArrayList<byte[]> packets = CommonUtility.splitData(
					PacketManager.createSharedLinPacket(
							CreatePDFAndUploadDlg.ShareLink, device),
					19);
			synchronized (Global.mCCList) {
				Global.mCCList.addAll(packets);
			}

			exit(true);
		} else
			toast(getString(R.string.cloud_upload_fail));
	}

	/**
	 * Called from onResume after the upload dialog asks to close. The provider's name is saved as
	 * the previous cloud type and the link as the PDF path. The static success flag and link are
	 * cleared first, so a later resume cannot store them again.
	 */
	private void storeShareLink() {
		String shareLink = CreatePDFAndUploadDlg.ShareLink;

		if (CreatePDFAndUploadDlg.success && shareLink != null) {
			switch (Global.mCloudManager.getServiceProvider()) {
			case 3:
				mPreferenceInfoManager.setPrevCloudType("Google");
				break;
			case 5:
				mPreferenceInfoManager.setPrevCloudType("VDisk");
				break;
			case 6:
				mPreferenceInfoManager.setPrevCloudType("Dropbox");
				break;
			}

			CreatePDFAndUploadDlg.success = false;
			CreatePDFAndUploadDlg.ShareLink = null;

			mPreferenceInfoManager.setPDFPath(shareLink);

			exit(true);
		} else
			toast(getString(R.string.cloud_upload_fail));
	}

	private void exportFinish() {
		// While the upload dialog still has to be closed, nothing happens here; onResume later
		// closes it and stores the link.
		if (!CreatePDFAndUploadDlg.needCloseDlg) {
			switch (CreatePDFAndUploadDlg.mActionType) {
			case OnlyCreatePDF:
				exit(true);
				break;
			case BOTH:
				sendShareLink();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Chooses one processing type for the newest photo. Stored colour 1 gives GRAY and 2 gives
	 * BLACK_WHITE. The light and clip preferences override that choice: for example, colour 1 with
	 * only light enabled gives LIGHT, while photoInfo.color stays 1. An empty list returns
	 * straight to the camera.
	 */
	private void initImage() {
		if (mPreferenceInfoManager != null) {
			if (PhotoInfoList.size() == 0) {
				exit(false);
				return;
			}
			PhotoInfo photoInfo = PhotoInfoList.get(PhotoInfoList.size() - 1);
			IPType ipType = IPType.NONE;
			switch (photoInfo.color) {
			case 1:
				ipType = IPType.GRAY;
				break;
			case 2:
				ipType = IPType.BLACK_WHITE;
				break;
			}
			// Lighting applied here marks the photo as lit and disables the light button so the
			// photo is not lit a second time.
			if (mPreferenceInfoManager.getHasImageLight() && mPreferenceInfoManager.getHasImageClip()) {
				ipType = IPType.LIGHT_AND_CLIP;
				mbtn_light.setEnabled(false);
				photoInfo.hasLight = true;
			} else if (mPreferenceInfoManager.getHasImageLight()) {
				ipType = IPType.LIGHT;
				mbtn_light.setEnabled(false);
				photoInfo.hasLight = true;
			} else if (mPreferenceInfoManager.getHasImageClip()) {
				ipType = IPType.AUTO_CLIP;
			}

			// lighting is not available for black and white images
			int color = photoInfo.color;
			if (color == BLACK_WHITE) {
				mbtn_light.setEnabled(false);
			}

			// A task starts only when there is work; otherwise mIsInitImage is cleared so the next
			// mHandler completion goes to the export flow. Cached gray and black-and-white files
			// are deleted first, so they are rebuilt from the new image.
			if (ipType != IPType.NONE) {
				mLoadingDialog.show();
				delTempImage();
				mImageEditTask = new ImageEditTask(this, ipType, photoInfo, null, mHandler, false);
				mImageEditTask.execute();
			} else
				mIsInitImage = false;
		} else
			mIsInitImage = false;

	}

	/**
	 * Each toolbar button is looked up and wired only if the layout contains it. The PhotoView and
	 * CornerView are created here and added to the object layout.
	 */
	private void initView() {
		mll_image_process_bar = (LinearLayout) findViewById(R.id.ll_image_process_bar);
		mll_layout_tools = (LinearLayout) findViewById(R.id.layout_tools);

		ImageView btn_left_rotate = (ImageView) findViewById(R.id.btn_left_rotate);
		if (btn_left_rotate != null)
			btn_left_rotate.setOnClickListener(this);

		ImageView btn_right_rotate = (ImageView) findViewById(R.id.btn_right_rotate);
		if (btn_right_rotate != null)
			btn_right_rotate.setOnClickListener(this);

		ImageView btn_fit = (ImageView) findViewById(R.id.btn_fit);
		if (btn_fit != null)
			btn_fit.setOnClickListener(this);

		ImageView btn_del = (ImageView) findViewById(R.id.btn_del);
		if (btn_del != null)
			btn_del.setOnClickListener(this);

		ImageView btn_next = (ImageView) findViewById(R.id.btn_next);
		if (btn_next != null) {
			btn_next.setOnClickListener(this);
			// if there are already 10 photos, disable the next button
			if (PhotoInfoList.size() == 10) {
				btn_next.setEnabled(false);
			}
		}
		
		mtv_count = (TextView) findViewById(R.id.tv_count);
		if (mtv_count != null)
			mtv_count.setText(PhotoInfoList.size() + "");

		TextView btn_save_to_pdf = (TextView) findViewById(R.id.btn_save_to_pdf);
		if (btn_save_to_pdf != null)
			btn_save_to_pdf.setOnClickListener(this);

		TextView btn_cancel_save = (TextView) findViewById(R.id.btn_cancel_save);
		if (btn_cancel_save != null)
			btn_cancel_save.setOnClickListener(this);

		ImageView btn_clip = (ImageView) findViewById(R.id.btn_clip);
		if (btn_clip != null)
			btn_clip.setOnClickListener(this);

		mbtn_light = (ImageView) findViewById(R.id.btn_light);
		if (mbtn_light != null)
			mbtn_light.setOnClickListener(this);

		mbtn_change_color = (ImageView) findViewById(R.id.btn_change_color);
		if (mbtn_change_color != null)
			mbtn_change_color.setOnClickListener(this);

		FrameLayout objectLayout = (FrameLayout) findViewById(R.id.fl_object_layout);

		mZoomLayout = (ZoomLayout) findViewById(R.id.zoom_layout);
		mZoomLayout.setWillNotDraw(false);
		// Runs only when the layout has width and clip mode is showing. The first layout after
		// entering clip mode places the corners on the image bounds. Later layouts, for example
		// after a zoom change, map the stored image-space corners to the new screen position.
		mZoomLayout.addOnLayoutChangeListener(new OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				if (right - left > 0 && mCornerView.getVisibility() == View.VISIBLE) {
					if (mIsFirst) {
						mIsFirst = false;
						showClipCorner(true);
					} else {
						RectF rectF = mPhotoView.getImageLocation();
						if (rectF != null) {
							// map the stored corners back onto the relaid-out image
							float[] rect = mCornerRectF.clone();
							mPhotoView.mapPoint(rect);
							mCornerView.setCornerRect(rect);
							mValidRegion.set(rectF);
							mCornerView.setValidRegion(rectF);
						}
					}
				}
			}
		});
		// The colour popup is anchored to a toolbar button, so any relayout dismisses it instead
		// of leaving it at a stale position.
		mZoomLayout.addOnLayoutChangeListener(new OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				if (mImageColorPW != null && mImageColorPW.isShowing())
					mImageColorPW.dismiss();
			}
		});
		setZoomLayoutOnTouch();

		// The CornerView is added after the PhotoView, so in the FrameLayout it draws on top and
		// stays hidden until clip mode shows it.
		mCornerView = new CornerView(this);
		mPhotoView = new PhotoView(this, getCurrentPhotoInfo());
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mPhotoView.setLayoutParams(params);
		objectLayout.addView(mPhotoView);
		if (mCornerView != null) {
			mCornerView.setVisibility(View.INVISIBLE);
			LayoutParams Lyparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			Lyparams.leftMargin = 0;
			Lyparams.topMargin = 0;
			mCornerView.setLayoutParams(Lyparams);
			objectLayout.addView(mCornerView);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_left_rotate:

			mPhotoView.leftRotate();

			break;
		case R.id.btn_right_rotate:

			mPhotoView.rightRotate();

			break;
		// Toggles the zoom about the layout centre: any scale other than 1 goes back to the base
		// scale, and a scale of exactly 1 jumps to the maximum of 4.
		case R.id.btn_fit:
			mZoomLayoutWidth = mZoomLayout.getWidth();
			mZoomLayoutHeight = mZoomLayout.getHeight();
			if (mZoomLayout.mScale != 1) {
				mZoomLayout.mScale = mZoomLayout.mBaseScale;
			} else {
				mZoomLayout.mScale = 4;
			}

			mZoomLayout.mZoomMatrix.reset();
			mZoomLayout.mZoomMatrix.postScale(mZoomLayout.mScale, mZoomLayout.mScale, mZoomLayoutWidth / 2,
					mZoomLayoutHeight / 2);
			mZoomLayout.invalidate();
			break;
		case R.id.btn_del:

			showDelImageAlertDialog();

			break;
		case R.id.btn_light:

			// The button stays disabled after lighting; only the colour popup re-enables it, and
			// only for a photo whose hasLight is false.
			v.setEnabled(false);
			lightImage();
			break;
		case R.id.btn_change_color:
			showImageColorPWindow();
			break;
		case R.id.btn_clip:

			// Forces the next layout pass to reset the corners to the full image bounds rather
			// than reuse old ones.
			mIsFirst = true;
			showClipCorner(true);

			break;
		case R.id.btn_save_to_pdf:

			// A visible process bar means normal edit mode; in clip mode showClipCorner hides it,
			// and this same button confirms the clip.
			if (mll_image_process_bar.getVisibility() == View.VISIBLE) {// export to pdf
				PhotoInfo photoInfo = getCurrentPhotoInfo();

				// An unapplied rotation is baked in through mHandler. Since mIsInitImage is
				// already false, its completion opens the export dialog.
				if (mPhotoView.getAngle() != 0) { // apply the rotation first
					this.mLoadingDialog.show();
					this.delTempImage();
					mImageEditTask = new ImageEditTask(this, IPType.ROTATE, photoInfo, null, mHandler, false);
					mImageEditTask.execute();
				} else {
					showCreatePDFAndUploadDlgDialog();
				}

			} else { // clip

				if (mCornerView.mIsMoveCorner) {
					clipImage();
				} else {
					// exit clip mode if no corner moved
					showClipCorner(false);
				}

			}

			break;
		case R.id.btn_cancel_save:
			if (mll_image_process_bar.getVisibility() == View.VISIBLE)
				showSaveProfileQueryAlertDialog();
			else
				showClipCorner(false);
			break;
		case R.id.btn_next:

			PhotoInfo photoInfo = getCurrentPhotoInfo();
			// This rotation task has no handler, so nothing waits for it; the activity returns to
			// the camera at once.
			if (photoInfo.angle != 0) { // apply the rotation first
				this.delTempImage();
				mImageEditTask = new ImageEditTask(this, IPType.ROTATE, photoInfo, null, null, false);
				mImageEditTask.execute();
			}
			exit(false);
			break;
		}
	}

	/**
	 * Marks the photo as lit before the task runs, so the colour popup will not re-enable the
	 * light button for it.
	 */
	private void lightImage() {
		this.mLoadingDialog.show();
		this.delTempImage();
		PhotoInfo photoInfo = getCurrentPhotoInfo();
		photoInfo.hasLight = true;
		mImageEditTask = new ImageEditTask(this, IPType.LIGHT, photoInfo, null, mImageProcessHandler, false);
		mImageEditTask.execute();
	}

	/**
	 * Maps the four on-screen corners back into image pixels through the inverse of the PhotoView
	 * matrix and passes the 8 floats to the CLIP task.
	 */
	private void clipImage() {
		float[] rectF = new float[8];
		mCornerView.getCornerRect(rectF);
		mInverse.reset();
		mPhotoView.getImageViewMatrix().invert(mInverse);
		mInverse.mapPoints(rectF);
		this.mLoadingDialog.show();
		this.delTempImage();
		PhotoInfo photoInfo = getCurrentPhotoInfo();
		mImageEditTask = new ImageEditTask(this, IPType.CLIP, photoInfo, rectF, mImageProcessHandler, false);
		mImageEditTask.execute();
	}

	/**
	 * Returns null when the list is empty; most callers use the result without checking.
	 */
	private PhotoInfo getCurrentPhotoInfo() {
		return PhotoInfoList.size() > 0 ? PhotoInfoList.get(PhotoInfoList.size() - 1) : null;
	}

	/**
	 * Clip mode hides both toolbars and shows the corners on the current image bounds, but the
	 * corner view stays hidden if the PhotoView reports no image location. Leaving clip mode
	 * restores both toolbars.
	 */
	private void showClipCorner(boolean isShow) {
		if (isShow) {
			if (mll_layout_tools.getVisibility() != View.GONE) {
				mll_layout_tools.setVisibility(View.GONE);
			}
			if (mll_image_process_bar.getVisibility() != View.INVISIBLE) {
				mll_image_process_bar.setVisibility(View.INVISIBLE);
			}
			RectF rectF = mPhotoView.getImageLocation();
			if (rectF != null) {
				mCornerView.setCornerRect(rectF);
				mValidRegion.set(rectF);
				mCornerView.setValidRegion(rectF);
				mCornerView.setVisibility(View.VISIBLE);
			}
		} else {
			mCornerView.setVisibility(View.INVISIBLE);
			mll_image_process_bar.setVisibility(View.VISIBLE);
			mll_layout_tools.setVisibility(View.VISIBLE);
		}
	}

	// asks whether to save the PDF before leaving
	private void showSaveProfileQueryAlertDialog() {

		View view = getLayoutInflater().inflate(R.layout.dialog_simple_quest, null);

		TextView textViewTittle = (TextView) view.findViewById(R.id.textView_title);
		TextView textViewMessage = (TextView) view.findViewById(R.id.textView_message);
		Button buttonPositive = (Button) view.findViewById(R.id.btn_yes);
		Button buttonNegative = (Button) view.findViewById(R.id.btn_no);

		textViewTittle.setText(R.string.app_name);
		textViewMessage.setText(R.string.str_save_pdf_query);
		buttonPositive.setText(R.string.str_yes);
		buttonNegative.setText(R.string.str_no);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setView(view);
		final AlertDialog dialog = dialogBuilder.create();
		buttonPositive.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				showCreatePDFAndUploadDlgDialog();
				dialog.dismiss();
			}
		});

		buttonNegative.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
				exit(true);
			}
		});

		dialog.show();
	}

	/**
	 * false releases the PhotoView and reopens the camera for another shot; true only finishes,
	 * ending the capture session.
	 */
	private void exit(boolean isCloseCamera) {
		if (!isCloseCamera) {
			if (mCanRecycled && mPhotoView != null)
				mPhotoView.uninit();
			Intent intent = new Intent(EditImageActivity.this, CameraMainActivity.class);
			startActivity(intent);
		}
		this.finish();
	}

	/**
	 * Yes deletes the cached gray and black-and-white files and the colour file of the newest
	 * photo, removes it from the list and returns to the camera to retake it; No just closes the
	 * dialog.
	 */
	private void showDelImageAlertDialog() {
		AlertDialog.Builder delAlertDialog = new AlertDialog.Builder(this);
		delAlertDialog.setTitle(getString(R.string.app_name));
		delAlertDialog.setMessage(getString(R.string.str_re_capture));
		delAlertDialog.setNegativeButton(getString(R.string.str_no), null);
		delAlertDialog.setPositiveButton(getString(R.string.str_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				int iLast = PhotoInfoList.size() - 1;

				// delete temp image object
				delTempImage();

				CommonUtility.delFile(PhotoInfoList.get(iLast).colorPath);

				PhotoInfoList.remove(iLast);
				exit(false);
			}
		});
		delAlertDialog.show();
	}

	private void setZoomLayoutOnTouch() {
		// Every event is consumed and the layout redrawn. ACTION_MASK strips the pointer index, so
		// second-finger down and up events reach their cases.
		mZoomLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int getEvent = event.getAction();
				switch (getEvent & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					nNumberPoints = 1;
					zoomAndDragDown(event);
					break;
				case MotionEvent.ACTION_UP:
					zoomAndDragUP(MotionEvent.ACTION_UP);
					break;
				case MotionEvent.ACTION_POINTER_UP:
					zoomAndDragUP(MotionEvent.ACTION_POINTER_UP);
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					// Pinch zoom starts only if the two fingers are more than 10 px apart, so a
					// nearly coincident touch does not divide by a tiny distance.
					mOldDist = getSpacing(event);
					getMidPoint(mMidStart, event);
					if (mOldDist > 10f) {
						mTouchMode = 2; // zoom
					}
					break;
				case MotionEvent.ACTION_MOVE:
					zoomAndDragMove(event);
					break;
				}// switch()
				mZoomLayout.invalidate();
				return true;
			}// onTouch()
		});
	}

	/**
	 * Inverts the layout's display matrix to undo zoom and pan. For example, with a scale of 2
	 * about the origin, a touch at (200,100) maps to (100,50), the space the corner view works in.
	 */
	private void getRealPoint(MotionEvent event) {
		mInverse.reset();
		mZoomLayout.mDisplayMatrix.invert(mInverse);
		mTempXY[0] = event.getX();
		mTempXY[1] = event.getY();
		mInverse.mapPoints(mTempXY);
		mXYPoint.x = (int) mTempXY[0];
		mXYPoint.y = (int) mTempXY[1];

	}

	/**
	 * A hit on a visible corner only flags the corner drag. Any other touch records the drag start
	 * and sets drag mode, and a second tap within 250 ms toggles the zoom like the fit button.
	 */
	private void zoomAndDragDown(MotionEvent event) {
		mIsHitCorner = false;
		getRealPoint(event);
		if (mCornerView.getVisibility() == View.VISIBLE && mCornerView.isHitCorner(mXYPoint.x, mXYPoint.y)) {
			mIsHitCorner = true;
		} else {
			mZoomLayoutWidth = mZoomLayout.getWidth();
			mZoomLayoutHeight = mZoomLayout.getHeight();
			int x = (int) event.getX();
			int y = (int) event.getY();
			mLastXTouchPos = x;
			mLastYTouchPos = y;
			mOldDist = getSpacing(event);

			mTouchStart.set(event.getX(), event.getY());

			mTouchMode = 1; // drag

			// While zoomed, the parent is told not to intercept, so horizontal drags pan the image
			// instead of being taken by an enclosing scroller.
			if (mZoomLayout.mIsScale) {
				mZoomLayout.getParent().requestDisallowInterceptTouchEvent(true);
			} else {
				mZoomLayout.getParent().requestDisallowInterceptTouchEvent(false);
			}
			long thisTime = System.currentTimeMillis();
			// Example: taps at 1000 ms and 1200 ms are 200 ms apart, under 250, so the zoom
			// toggles. Both branches store the time, so a third quick tap toggles again.
			if (mLastTouchTime != -1 && thisTime - mLastTouchTime < 250) {
				mZoomLayoutWidth = mZoomLayout.getWidth();
				mZoomLayoutHeight = mZoomLayout.getHeight();
				if (mZoomLayout.mScale != 1) {
					mZoomLayout.mScale = mZoomLayout.mBaseScale;
				} else {
					mZoomLayout.mScale = 4;
				}
				mZoomLayout.mZoomMatrix.reset();
				mZoomLayout.mZoomMatrix.postScale(mZoomLayout.mScale, mZoomLayout.mScale, mZoomLayoutWidth / 2,
						mZoomLayoutHeight / 2);
				mZoomLayout.invalidate();

				// double tap toggles the zoom
				mLastTouchTime = thisTime;
			} else {
				mLastTouchTime = thisTime;
			}
		}
	}

	private void zoomAndDragMove(MotionEvent event) {
		if (mIsHitCorner) {
			getRealPoint(event);
			// A corner moves only while the mapped point lies inside the zoom layout's bounds;
			// points outside are dropped.
			if (mXYPoint.x >= 0 && mXYPoint.y >= 0 && mXYPoint.x < mZoomLayout.getWidth()
					&& mXYPoint.y < mZoomLayout.getHeight())
				mCornerView.moveCorner(mXYPoint.x, mXYPoint.y);
		} else {
			float mScale;
			int x = (int) event.getX();
			int y = (int) event.getY();
			if (nNumberPoints == 2) {
				mZoomLayout.getParent().requestDisallowInterceptTouchEvent(true);
			}

			if (mTouchMode == 1) {

				int deltaX, deltaY;

				// 0 means no previous point, so the first move yields no delta instead of a jump
				// from the origin.
				if (mLastXTouchPos == 0) {
					deltaX = deltaY = 0;
				} else {
					deltaX = x - mLastXTouchPos;
					deltaY = y - mLastYTouchPos;
				}
				mLastXTouchPos = x;
				mLastYTouchPos = y;

				if (deltaX == 0 && deltaY == 0) {
					return;
				}
				// only pan when the content is larger than the layout
				RectF mapRect = new RectF(0, 0, mZoomLayoutWidth, mZoomLayoutHeight);

				Matrix ptrMatrix = mZoomLayout.getImageViewMatrix();

				if (ptrMatrix != null) {
					ptrMatrix.mapRect(mapRect);
				}
				if (mapRect.width() > mZoomLayoutWidth || mapRect.height() > mZoomLayoutHeight) {
					mZoomLayout.mOffsetMatrix.postTranslate(deltaX, deltaY);

				}
			} else if (mTouchMode == 2) {
				// Both the new distance and its change must exceed 10 px, which ignores jitter.
				// For example, a distance going from 100 to 120 gives a ratio of 1.2, and a scale
				// of 1.0 becomes 1.2. Scale is capped at 4, and anything below the base scale
				// snaps back to the base X and Y scales.
				float mNewDist = getSpacing(event);
				float diff = Math.abs(mNewDist - mOldDist);
				// Control of processing speed
				if (mNewDist > 10f && diff > 10f) {

					mZoomLayout.mIsScale = true;
					mScale = mNewDist / mOldDist;

					mZoomLayout.mScale += (mScale - 1);
					if (mZoomLayout.mScale > 4) {

						mZoomLayout.mScale = 4;
						mZoomLayout.mIsScale = true;
					}

					mZoomLayout.mZoomMatrix.reset();

					if (mZoomLayout.mScale < mZoomLayout.mBaseScale) {

						mZoomLayout.mScale = mZoomLayout.mBaseScale;
						mZoomLayout.mIsScale = false;
						mZoomLayout.mZoomMatrix.postScale(mZoomLayout.mBaseScaleX, mZoomLayout.mBaseScaleY,
								mMidStart.x, mZoomLayoutHeight / 2);
					} else {
						mZoomLayout.mZoomMatrix.postScale(mZoomLayout.mScale, mZoomLayout.mScale, mMidStart.x,
								mZoomLayoutHeight / 2);
					}

					// Resets the reference distance for the next step and clears the pan midpoint,
					// so a pan after zooming starts without a jump.
					mOldDist = mNewDist;
					mPrevTouch.x = 0;
					mPrevTouch.y = 0;

				} else {
					// When the finger distance barely changes, two fingers moving together pan the
					// image by the movement of their midpoint.
					if (event.getPointerCount() == 2) {
						x = (int) (event.getX(0) + event.getX(1)) / 2;
						y = (int) (event.getY(0) + event.getY(1)) / 2;

						if (mPrevTouch.x != 0 || mPrevTouch.y != 0) {

							int deltaX = x - mPrevTouch.x;
							int deltaY = y - mPrevTouch.y;

							if (deltaX != 0 || deltaY != 0) {
								// only pan when the content is larger than the layout
								RectF mapRect = new RectF(0, 0, mZoomLayoutWidth, mZoomLayoutHeight);

								Matrix ptrMatrix = mZoomLayout.getImageViewMatrix();
								if (ptrMatrix != null) {
									ptrMatrix.mapRect(mapRect);
								}
								if (mapRect.width() > mZoomLayoutWidth || mapRect.height() > mZoomLayoutHeight) {

									mZoomLayout.mOffsetMatrix.postTranslate(deltaX, deltaY);
								}
							}
						}

						mPrevTouch.x = x;
						mPrevTouch.y = y;
						mOldDist = getSpacing(event);
					}
				}
			}
		}
	}

	/**
	 * A full release lets the parent intercept again; lifting one of two fingers ends zoom mode.
	 * After a corner drag, the corners are stored in image coordinates so relayout can put them
	 * back.
	 */
	private void zoomAndDragUP(int up) {

		switch (up) {
		case MotionEvent.ACTION_UP:
			mZoomLayout.getParent().requestDisallowInterceptTouchEvent(false);
			nNumberPoints = 0;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mTouchMode = 0;
			mZoomLayout.getParent().requestDisallowInterceptTouchEvent(false);
			break;
		}

		if (mIsHitCorner) {
			mCornerView.getCornerRect(mCornerRectF);
			mInverse.reset();
			mPhotoView.getImageViewMatrix().invert(mInverse);
			mInverse.mapPoints(mCornerRectF);
		}
	}

	/**
	 * With two or more pointers, returns the distance between the first two, e.g. (0,0) and
	 * (30,40) gives 50. With one pointer, it returns that point's distance from the view origin.
	 */
	public static float getSpacing(MotionEvent event) {
		float x = 0;
		float y = 0;

		x = event.getX();
		y = event.getY();

		if (event.getPointerCount() > 1) {
			x = event.getX(0) - event.getX(1);
			y = event.getY(0) - event.getY(1);
		}
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Reads pointer indices 0 and 1, so it must only be called while at least two pointers are
	 * down.
	 */
	public static void getMidPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	/**
	 * Releases the PhotoView's resources when the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCanRecycled && mPhotoView != null)
			mPhotoView.uninit();
	}

	/**
	 * The back key is not passed to super, so the default handling does not run. It is ignored
	 * while the loading dialog shows; otherwise it offers to delete the photo in edit mode or
	 * leaves clip mode.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (!mLoadingDialog.isShowing()) {
				if (mll_image_process_bar.getVisibility() == View.VISIBLE)
					showDelImageAlertDialog();
				else
					showClipCorner(false);

			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	/**
	 * Export flow: with no network or no Bluetooth link, the user is offered a local PDF only.
	 * With no provider chosen, the user picks one in CloudDialog and is logged in. With no login
	 * yet, a login starts, and the listener calls this method again on success. Only when logged
	 * in and connected does the dialog open for PDF plus upload.
	 */
	private void showCreatePDFAndUploadDlgDialog() {
		if (CommonUtility.hasNet(this)) {

			// check if ble has been connected,otherwise,show dialog box
			if (!Global.mService.isBLEConnected()) {
				showReservePDFDialog(getString(R.string.str_reserve_query_on_no_connected));
			} else {
				if (Global.mCloudManager.getServiceProvider() == 0) { // no cloud service chosen yet
					CloudDialog
							.newInstance(new Handler() {
								public void handleMessage(android.os.Message msg) {
									super.handleMessage(msg);

									// The dialog reports the chosen provider id as an Integer; 6,
									// 3 and 5 are saved by name so setCloudType can restore them
									// later.
									int iServiceProvider = (Integer) msg.obj;

									String cloudType = "";
									Global.mCloudManager.setServiceProvider(iServiceProvider);
									switch (iServiceProvider) {
									case 6:
										cloudType = "Dropbox";
										break;
									case 3:
										cloudType = "Google";
										break;
									case 5:
										cloudType = "VDisk";
										break;
									}
									Global.isLogin = true;
									mPreferenceInfoManager.setCloudType(cloudType);

									// Request id 0 is the one mCloudListener handles, so a
									// successful login re-enters this export flow.
									if (!Global.mCloudManager.login(EditImageActivity.this, EditImageActivity.this, 0,
											mCloudListener)) {
										toast(getString(R.string.cloud_upload_fail));
									}
								}
							}).show(getSupportFragmentManager(), "CloudDialog");
				} else {
					if (!Global.mCloudManager.isLoggedIn(this)) {
						Global.isLogin = true;
						if (!Global.mCloudManager.login(EditImageActivity.this, EditImageActivity.this, 0,
								mCloudListener)) {
							toast(getString(R.string.cloud_upload_fail));
						}

					} else {
						FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

						// Removes any earlier instance with the same tag so only one upload dialog
						// is ever shown.
						Fragment prev = getSupportFragmentManager().findFragmentByTag("CreatePDFAndUploadDlg");
						if (prev != null) {
							ft.remove(prev);
						}
						ft.addToBackStack(null);
						// check if ble has been connected,otherwise,show
						// dialog box
						if (!Global.mService.isBLEConnected()) {
							showReservePDFDialog(getString(R.string.str_reserve_query_on_no_connected));
						} else {
							CreatePDFAndUploadDlg.newInstance(mHandler, ActionType.BOTH).show(ft,
									"CreatePDFAndUploadDlg");
						}
					}
				}
			}

		} else {
			// no network: offer to create the PDF only
			showReservePDFDialog(getString(R.string.str_reserve_query_on_no_net));
		}
	}

	private void setCloudListener() {
		// Only request id 0, the login started in the export flow, is handled: return code 0
		// resumes the export, and any other code shows the failure toast. Progress callbacks are
		// ignored.
		mCloudListener = new CloudListener() {
			public void onProgress(int id, long numerator, long denominator) {
			}

			@Override
			public void onReturn(int id, int returnCode, String message, Object object) {
				switch (id) {
				case 0:
					if (returnCode == 0) {
						showCreatePDFAndUploadDlgDialog();
					} else {
						toast(getString(R.string.cloud_upload_fail));
					}
					break;
				}
			}
		};
	}

	/**
	 * Restores the provider id from the saved cloud name, but only when a name is stored and the
	 * manager has no provider chosen yet (id 0). It uses the same name-to-id pairs as the
	 * CloudDialog handler.
	 */
	private void setCloudType() {
		if (mPreferenceInfoManager != null
				&& Global.mCloudManager != null
				&& mPreferenceInfoManager.getCloudType().length() > 0
				&& Global.mCloudManager.getServiceProvider() == 0) {

			switch (mPreferenceInfoManager.getCloudType()) {
			case "Dropbox":
				Global.mCloudManager.setServiceProvider(6);
				break;
			case "Google":
				Global.mCloudManager.setServiceProvider(3);
				break;
			case "VDisk":
				Global.mCloudManager.setServiceProvider(5);
				break;
			}
		}
	}

	/**
	 * No finishes without the camera and discards the export; Yes opens the upload dialog in
	 * OnlyCreatePDF mode, whose export_finish also ends the activity.
	 */
	private void showReservePDFDialog(String message) {
		AlertDialog.Builder delAlertDialog = new AlertDialog.Builder(this);
		delAlertDialog.setTitle(getString(R.string.app_name));
		delAlertDialog.setMessage(message);
		delAlertDialog.setNegativeButton(getString(R.string.str_no), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				exit(true);
			}
		});
		delAlertDialog.setPositiveButton(getString(R.string.str_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

				Fragment prev = getSupportFragmentManager().findFragmentByTag("CreatePDFAndUploadDlg");
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack(null);
				CreatePDFAndUploadDlg.newInstance(mHandler, ActionType.OnlyCreatePDF).show(ft,
						"CreatePDFAndUploadDlg");
			}
		});
		delAlertDialog.show();
	}

	/**
	 * Uses a custom TextView with green text on the toast background drawable instead of the
	 * default toast layout.
	 */
	private void toast(String msg) {

		Toast t = new Toast(EditImageActivity.this);
		t.setDuration(Toast.LENGTH_SHORT);
		TextView tv = new TextView(EditImageActivity.this);
		tv.setText(msg);
		tv.setTextColor(Color.parseColor("#228B22"));
		tv.setBackgroundResource(R.drawable.toast_bg);
		t.setView(tv);
		t.show();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The upload dialog sets this flag when it has to be closed after the activity resumes;
		// the link it produced is stored afterwards.
		if (CreatePDFAndUploadDlg.needCloseDlg) {
			CreatePDFAndUploadDlg.closeDlg();
			storeShareLink();
		}
	}

	private void showImageColorPWindow() {
		LayoutInflater mLayoutInflater;

		// Cleared first, so a fresh popup, with its check marks for the current colour, is built
		// on every call.
		mImageColorPW = null;

		if (mImageColorPW == null) {
			mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = mLayoutInflater.inflate(R.layout.layout_image_color, null);

			mPreferenceInfoManager.getPenColor();
			int[] colorList = { 0, 1, 2 };
			int[] ll_Colors = { R.id.btn_color, R.id.btn_gray, R.id.btn_black_white };
			int[] iv_Checks = { R.id.iv_color, R.id.iv_gray, R.id.iv_black_white };
			// color of the current image
			int currentColor = PhotoInfoList.get(PhotoInfoList.size() - 1).color;

			LinearLayout linearLayout;
			for (int i = 0; i < 3; i++) {
				final int iColor = colorList[i];

				linearLayout = (LinearLayout) view.findViewById(ll_Colors[i]);
				if (linearLayout != null)
					linearLayout.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							mImageColorPW.dismiss();
							PhotoInfo photoInfo = getCurrentPhotoInfo();
							File file = null;

							mPreferenceInfoManager.setImageColor(iColor);
							switch (iColor) {
							// Colour reloads the original image at once and skips the cache check;
							// gray and black-and-white reuse a cached file if one exists,
							// otherwise they run changeImage.
							case COLOR:
								photoInfo.color = iColor;
								// The light button is re-enabled only for a photo that has not
								// been lit, so lighting is never applied to it twice.
								if (!mbtn_light.isEnabled() && !photoInfo.hasLight)
									mbtn_light.setEnabled(true);
								mPhotoView.reLoadImage();
								return;
							case GRAY:
								file = new File(photoInfo.grayPath);
								break;
							case BLACK_WHITE:
								file = new File(photoInfo.blackWhitePath);
								break;
							}

							photoInfo.color = iColor;

							// lighting is not available for black and white images
							if (iColor == BLACK_WHITE)
								mbtn_light.setEnabled(false);
							else if (!mbtn_light.isEnabled() && !photoInfo.hasLight)
								mbtn_light.setEnabled(true);

							if (file != null && file.exists())
								// converted image already cached on disk
								mPhotoView.reLoadImage();
							else
								changeImage();

						}
					});
				// mark the current color as checked
				if (currentColor == iColor) {
					ImageView imageView = (ImageView) view.findViewById(iv_Checks[i]);
					if (imageView != null)
						imageView.setVisibility(View.VISIBLE);
				}
			}

			mImageColorPW = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			mImageColorPW.setBackgroundDrawable(new ColorDrawable(0));
		}

		mImageColorPW.setFocusable(true);
		mImageColorPW.setOutsideTouchable(true);

		View view = mImageColorPW.getContentView();
		view.measure(0, 0);
		int popup_window_distance = 15;
		int toolHeight = (int) getResources().getDimension(R.dimen.tool_height);

		// show the popup centred above the color button
		mImageColorPW.showAsDropDown(mbtn_change_color, -view.getMeasuredWidth() / 2 + mbtn_change_color.getWidth() / 2,
				-(view.getMeasuredHeight()+toolHeight+popup_window_distance));
		
		
	}

	/**
	 * Deletes the cached gray and black-and-white versions of the current photo.
	 */
	private void delTempImage() {

		// Called before every task that changes the base image, so the gray and black-and-white
		// versions are rebuilt from the new result. Delete errors are printed and do not stop the
		// caller.
		PhotoInfo photoInfo = getCurrentPhotoInfo();
		if (photoInfo != null) {
			File file = new File(photoInfo.grayPath);
			if (file.exists())
				try {
					file.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}

			File file1 = new File(photoInfo.blackWhitePath);
			if (file1.exists())
				try {
					file1.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}

	}

	/**
	 * Converts the current photo to gray or black and white.
	 */
	private void changeImage() {
		this.mLoadingDialog.show();

		PhotoInfo photoInfo = getCurrentPhotoInfo();
		// Only the colour popup calls this, after setting color to 1 or 2: 1 runs GRAY, and any
		// other value runs BLACK_WHITE.
		if (photoInfo.color == 1)
			mImageEditTask = new ImageEditTask(this, IPType.GRAY, photoInfo, null, mImageProcessHandler, false);
		else
			mImageEditTask = new ImageEditTask(this, IPType.BLACK_WHITE, photoInfo, null, mImageProcessHandler, false);

		mImageEditTask.execute();
	}

}
