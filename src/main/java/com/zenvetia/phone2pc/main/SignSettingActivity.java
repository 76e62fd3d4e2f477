/*
 * Lets the user set how a name and date/time caption is placed and styled next to a signature
 * preview, and saves those settings. The caption is drawn and hit-tested by a ResizeView. Each
 * toggle writes its new value straight into PreferenceInfoManager and sets mIsModify. The mOld*
 * fields hold the preference values read at start, so a rollback can write them back. When started
 * with the "is_from_SA" extra, the screen returns a result through goSignature; otherwise Done and
 * Cancel simply finish. A first-run tips tour is scheduled after the first layout pass.
 */
package com.zenvetia.phone2pc.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.phone2pc.R;
import com.zenvetia.phone2pc.customview.ResizeView;
import com.zenvetia.phone2pc.manager.SKDataBase.ProfileItem;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.targets.ViewTarget;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.utility.CommonUtility;
import com.zenvetia.viatalkbt.view.MarqueeTextView;

import java.util.ArrayList;

/**
 * Handles taps for the toolbar buttons itself through onClick; dialog buttons and the preview use
 * their own anonymous listeners.
 */
public class SignSettingActivity extends Activity implements View.OnClickListener {
	/**
	 * True while the bold, italic and underline buttons are shown in place of the insert-date and
	 * insert-name buttons; flipped only by showFontStyle.
	 */
	private boolean mIsShowFontSize = false;
	
	/**
	 * Current visibility of the name and date in the caption; every change is also written to
	 * preferences at once.
	 */
	private boolean mIsShowName = false;
	private boolean mIsShowDate = false;
	
	/**
	 * Values read from preferences in init before any edit; saveSetting(false) writes them back
	 * when mIsModify is set.
	 */
	private boolean mOldIsShowName = false;
	private boolean mOldIsShowDate = false;
	private boolean mOldBold = false;
	private boolean mOldItalics = false;
	private boolean mOldUnderline = false;
	private boolean mOldDateNameOrder = false;
	
	/**
	 * Set on ACTION_DOWN only when the touch hits the caption region, so ACTION_MOVE resizes or
	 * moves only a grabbed caption.
	 */
	public boolean mIsCanResizeOrMove = false ;
	/**
	 * True when the starting intent carries "is_from_SA"; selects the result-returning exit path
	 * for Done, Cancel and Back.
	 */
	public boolean mIsFromSign = false;
	/**
	 * Set by any edit; decides whether Cancel and Back ask to save, and is returned to the caller
	 * as "is_modify".
	 */
	public boolean mIsModify = false;
	/**
	 * Static list of strokes used for the preview; onDestroy clears and nulls it, so it does not
	 * outlive this screen.
	 */
	public static ArrayList<Path> DrawPath = null;
	
	private String mUserName = "";
	/**
	 * Date text fixed at creation in yyyy-MM-dd form.
	 */
	private String mCurrentDate = "";
	private String mOldUserName = "";
	/**
	 * Time text from the "CURRENT_TIME" extra, or the literal pattern "HH:mm" when that extra is
	 * empty or absent; replaced by the real clock time whenever the date is toggled.
	 */
	private String mCurrentTime = "";
	/**
	 * Profiles loaded from Global.mDBManger; only the first item is used, and its mValue holds the
	 * user name.
	 */
	private ArrayList<ProfileItem> mProfileItem = new ArrayList<ProfileItem>();
	/**
	 * Caption rectangle read at start; may be null, and then the rollback leaves the stored
	 * location as it is.
	 */
	private Rect mOldSignNameDateLocation = null;
	
	private AlertDialog mSetNameDialog = null;
	/**
	 * Remembers whether the name dialog was opened from the insert-name button, so its OK button
	 * also toggles name visibility.
	 */
	private boolean mIsInsertUserName = false;
	private AlertDialog mSetDataNameSortDialog = null;
	private EditText mUserNameET = null;
	private ImageView mItalicsIV = null;
	private ImageView mBoldIV = null;
	private ImageView mUnderlineIV = null;
	private ImageView mUserNameIV = null;
	private ImageView mDataSortIV = null;
	private ImageView mDragIV = null;
	private ImageView mDateFirstIV = null;
	private ImageView mNameFirstIV = null;
	private ImageView mInsertDateIV = null;
	private ImageView mInsertNameIV = null;
	private ImageView mFontSizeIV = null;
	
	private TipsManager mTipsManager = null;
    private Handler mTipsHandler = null;
    private ResizeView mResizeView = null;
    private PreferenceInfoManager mPreferenceInfoManager = null;
    
    private OrientationEventListener orientationEventListener;
	/**
	 * Last display rotation seen by the orientation listener; the system UI flags change only when
	 * this differs.
	 */
	private int mLastRotation = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_setting);
		init();
		// Hardware acceleration is requested for the window after the views are set up; onDestroy
		// clears the flag again.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		
		
		// The orientation listener is created only in the FONESIGN package.
		if(CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN)
		{
			orientationEventListener = new OrientationEventListener(this){
	            @Override
	            public void onOrientationChanged(int orientation) {
	                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	                int rotation = wm.getDefaultDisplay().getRotation();
	                // A new rotation re-applies stable, fullscreen, hidden-navigation flags. An
	                // unchanged rotation applies a different flag value and returns.
	                if (mLastRotation != rotation) {
	                    mLastRotation = rotation;
	                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	                } else {
	                    getWindow().getDecorView().setSystemUiVisibility(16);
	                    return;
	                }
	            }
	        };
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getWindow().clearFlags( WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED );
		// Releases the shared stroke list.
		if (DrawPath != null) {
			DrawPath.clear();
			DrawPath = null;
		}
	}
	
	/**
	 * With showSetting true, only the caption rectangle is stored, truncated to ints (left 12.7
	 * becomes 12); the other settings were already stored when toggled. With false, nothing
	 * happens unless mIsModify is set; then every snapshot is restored, the profile name is
	 * rewritten if it changed, and mIsModify is cleared. Because of that, goSignature reports
	 * is_modify false after a rollback.
	 */
	private void saveSetting(boolean showSetting)
	{
		if(showSetting)
		{
			if(mPreferenceInfoManager != null && mResizeView != null)
			{
				RectF r = mResizeView.getDateAndNameRegion();
				mPreferenceInfoManager.setSignNameDateLocation((int)r.left, (int)r.top, (int)r.right, (int)r.bottom);
			}
		}
		else
		{
			if(mIsModify)
			{
				mPreferenceInfoManager.setIsShowDate(mOldIsShowDate);
				mPreferenceInfoManager.setIsShowName(mOldIsShowName);
				mPreferenceInfoManager.setHasBold(mOldBold);
				mPreferenceInfoManager.setHasItalics(mOldItalics);
				mPreferenceInfoManager.setHasUnderline(mOldUnderline);
				mPreferenceInfoManager.setDateNameOrder(mOldDateNameOrder);
				if(mOldSignNameDateLocation != null)
				{
					mPreferenceInfoManager.setSignNameDateLocation(mOldSignNameDateLocation.left, mOldSignNameDateLocation.top, mOldSignNameDateLocation.right, mOldSignNameDateLocation.bottom);
				}
				// The name is rolled back only when it differs from the start value and a profile
				// item exists.
				if(!mOldUserName.equals(mUserName) && mProfileItem.size() > 0)
				{
	        		ProfileItem item = mProfileItem.get(0);
	        		item.mValue = mOldUserName;
	        		Global.mDBManger.updateProfile(item);
				}
				mIsModify = false;
			}
		}
	}
	
	/**
	 * The order matters. The handler must exist before tipsRunnable can use it. The preference
	 * snapshot must be taken before any toggle. The layout listener runs later, after
	 * setResizeView has assigned mResizeView and after mUserName and mCurrentDate are set. The
	 * "HandlerLeak" lint warning is suppressed for the anonymous handler.
	 */
	@SuppressLint("HandlerLeak")
	private void init()
	{
		mTipsHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A click_tips message stops any pending tips run and marks the first-run tour as
				// done.
				if (msg.what == R.id.click_tips) {
					mTipsHandler.removeCallbacks(tipsRunnable);
					mPreferenceInfoManager.setIsFirstSignSetting(false);
				}
			}
		};
		mPreferenceInfoManager = PreferenceInfoManager.getInstance(this);
		
		if(mPreferenceInfoManager != null)
		{
			mIsShowDate = mPreferenceInfoManager.getIsShowDate();
			mOldIsShowDate = mIsShowDate;
			mIsShowName = mPreferenceInfoManager.getIsShowName();
			mOldIsShowName = mIsShowName;
			mOldBold = mPreferenceInfoManager.getHasBold();
			mOldItalics = mPreferenceInfoManager.getHasItalics();
			mOldUnderline = mPreferenceInfoManager.getHasUnderline();
			mOldDateNameOrder = mPreferenceInfoManager.getDateNameOrder();
			mOldSignNameDateLocation = mPreferenceInfoManager.getSignNameDateLocation();
		}
		Intent intent = getIntent();
		if(intent != null)
		{
			Bundle bundle = intent.getExtras();
			if(bundle != null)
			{
				if(bundle.getBoolean("is_from_SA"))
				{
					mIsFromSign = true;
				}
				mCurrentTime = bundle.getString("CURRENT_TIME", "");
				// Falls back to the pattern string itself as a placeholder time.
				if(mCurrentTime.equals(""))
					mCurrentTime = "HH:mm";
			}

		}
		final RelativeLayout signSettingMainRL = (RelativeLayout) findViewById(R.id.rl_sign_setting_main);
		if (signSettingMainRL != null) {
			signSettingMainRL.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// Removes itself so that it runs once, after the first layout, when
							// the ResizeView has its size.
							signSettingMainRL.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							if (null != mPreferenceInfoManager)
							{
								// The tour starts 500 ms after layout, and only while the
								// first-sign-setting flag is still set.
								if(mPreferenceInfoManager.getIsFirstSignSetting())
									mTipsHandler.postDelayed(tipsRunnable, 500);
								Rect SignNameDateLocation = mPreferenceInfoManager.getSignNameDateLocation();
								// Passes the stored style, the texts, the order, the location and
								// the visibility flags to the preview in one call.
								mResizeView.setFontStyle(mPreferenceInfoManager.getHasBold(), mPreferenceInfoManager.getHasItalics(), mPreferenceInfoManager.getHasUnderline(), mUserName, mCurrentDate, mCurrentTime, mPreferenceInfoManager.getDateNameOrder(), SignNameDateLocation, mIsShowDate, mIsShowName);
								// The stroke preview is drawn only when the screen was started
								// from signing and the static paths exist, using the stored pen
								// width and color.
								if(mIsFromSign && DrawPath != null)
								{
									mResizeView.setDrawPath(DrawPath, mPreferenceInfoManager.getPenWidth(), mPreferenceInfoManager.getPenColor());
								}
							}

						}
					});
		}
		if (Global.mDBManger != null) {
			Global.mDBManger.loadProfiles(mProfileItem);
			// A non-empty saved name clears the first-run flag before the layout listener checks
			// it, so the tour is skipped.
			if (mProfileItem.size() > 0 && mProfileItem.get(0).mValue.length() > 0)
			{
				mPreferenceInfoManager.setIsFirstSignSetting(false);
				mUserName = mProfileItem.get(0).mValue;
				mOldUserName = mProfileItem.get(0).mValue;
			}
		}
		mCurrentDate = CommonUtility.getCurrentTimeString("yyyy-MM-dd");
		
		initView();
		// Only the checked style icons are set here; the unchecked look comes from the layout.
		if(mPreferenceInfoManager != null)
		{
			if(mPreferenceInfoManager.getHasItalics() && mItalicsIV != null)
			{
				mItalicsIV.setImageResource(R.drawable.fonesign_italics_check);
			}
			if(mPreferenceInfoManager.getHasBold()&& mBoldIV != null)
			{
				mBoldIV.setImageResource(R.drawable.fonesign_bold_check);
			}
			if(mPreferenceInfoManager.getHasUnderline() && mUnderlineIV != null)
			{
				mUnderlineIV.setImageResource(R.drawable.fonesign_underline_check);
			}
		}
		setResizeView();
	}
	
	/**
	 * Returns RESULT_OK with "is_modify" and "CURRENT_TIME" extras, then finishes.
	 */
	private void goSignature()
	{
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putBoolean("is_modify", mIsModify);
		bundle.putString("CURRENT_TIME", mCurrentTime);
		intent.putExtras(bundle);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Feeds touches into the ResizeView: DOWN hit-tests, MOVE drags or resizes while a hit is
	 * active, and UP releases it.
	 */
	private void setResizeView()
	{
		mResizeView = (ResizeView) findViewById(R.id.rv_view);
		if (mResizeView != null) {
			mResizeView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					// Masks out the pointer-index bits so that multi-touch events still match the
					// plain action constants.
					action = action & MotionEvent.ACTION_MASK;
					float x = event.getX();
					float y = event.getY();
					switch (action) {
					case MotionEvent.ACTION_MOVE:
						if (mIsCanResizeOrMove == true){
							// Marks the screen modified; the new rectangle is stored only by
							// saveSetting(true).
							mIsModify = true;
							mResizeView.resizeOrMove(x, y);
						}
						break;
					case MotionEvent.ACTION_DOWN:
						mIsCanResizeOrMove = mResizeView.isHit(x, y);
						break;

					case MotionEvent.ACTION_UP:
						mIsCanResizeOrMove = false;
						break;

					default:
						break;
					}
					// Consumes every event so that this listener keeps getting the MOVE and UP
					// events after DOWN.
					return true;
				}
			});
		}
	}
	
	/**
	 * Finds the toolbar views and wires their clicks to this activity; each one is null-checked.
	 */
	private void initView()
	{
		TextView doneTV = (TextView) findViewById(R.id.tv_done);
		if (doneTV != null) {
			doneTV.setOnClickListener(this);
		}
		TextView cancelTV = (TextView) findViewById(R.id.tv_cancel);
		if (cancelTV != null) {
			cancelTV.setOnClickListener(this);
		}
		
		mFontSizeIV = (ImageView) findViewById(R.id.btn_font_size);
		if (mFontSizeIV != null)
			mFontSizeIV.setOnClickListener(this);
		mItalicsIV = (ImageView) findViewById(R.id.btn_italics);
		if (mItalicsIV != null)
			mItalicsIV.setOnClickListener(this);
		mBoldIV = (ImageView) findViewById(R.id.btn_bold);
		if (mBoldIV != null)
			mBoldIV.setOnClickListener(this);
		mUnderlineIV = (ImageView) findViewById(R.id.btn_underline);
		if (mUnderlineIV != null)
			mUnderlineIV.setOnClickListener(this);
		mUserNameIV = (ImageView) findViewById(R.id.btn_user_name);
		if (mUserNameIV != null)
			mUserNameIV.setOnClickListener(this);
		mDataSortIV = (ImageView) findViewById(R.id.btn_data_sort);
		if (mDataSortIV != null)
			mDataSortIV.setOnClickListener(this);
		mDragIV = (ImageView) findViewById(R.id.btn_drag);
		if (mDragIV != null)
			mDragIV.setOnClickListener(this);
		mInsertDateIV = (ImageView) findViewById(R.id.btn_insert_date);
		if (mInsertDateIV != null)
		{
			mInsertDateIV.setOnClickListener(this);
			// The insert icons start checked when the stored flag is set.
			if(mIsShowDate)
				mInsertDateIV.setImageResource(R.drawable.fonesign_date_check);
		}
		mInsertNameIV = (ImageView) findViewById(R.id.btn_insert_name);
		if (mInsertNameIV != null)
		{
			mInsertNameIV.setOnClickListener(this);
			if(mIsShowName)
				mInsertNameIV.setImageResource(R.drawable.fonesign_name_check);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// From signing, Done stores the caption location and returns. Otherwise it only finishes,
		// keeping the toggles already stored.
		case R.id.tv_done:
			if(mIsFromSign)
			{
				saveSetting(true);
				goSignature();
			}
			else
				finish();
			break;
		// From signing with changes, Cancel asks whether to save. With no changes,
		// saveSetting(false) does nothing and the result is returned.
		case R.id.tv_cancel:
			if(mIsFromSign)
			{
				if(mIsModify)
					showSaveSettingDialog();
				else
				{
					saveSetting(false);
					goSignature();
				}
			}
			else
				finish();
			break;
		case R.id.btn_font_size:
			// Hides the resize handles before the style buttons are toggled.
			mResizeView.hideCorner();
			showFontStyle();
			break;
		case R.id.btn_bold:
			setBoldState();
			break;
		case R.id.btn_italics:
			setItalicsState();
			break;
		case R.id.btn_underline:
			setUnderlineState();
			break;
		// Closes the style row if it is open and shows the resize handles.
		case R.id.btn_drag:
			hideFontStyle();
			mResizeView.show();
			break;
		case R.id.btn_user_name:
			mResizeView.hideCorner();
			hideFontStyle();
			showSetNamePWindow(false);
			break;
		case R.id.btn_data_sort:
			mResizeView.hideCorner();
			hideFontStyle();
			showSetDateNameSortPWindow();
			break;
		case R.id.btn_insert_date:
			mIsShowDate = !mIsShowDate;
			mIsModify = true;
			// With both date and name hidden there is nothing to drag or style, so those two
			// buttons are disabled. Both operands are plain booleans, so & gives the same result
			// as &&.
			if(!mIsShowDate & !mIsShowName)
			{
				mDragIV.setEnabled(false);
				mFontSizeIV.setEnabled(false);
			}
			else
			{
				mDragIV.setEnabled(true);
				mFontSizeIV.setEnabled(true);
			}
			// Every date toggle refreshes the time to the current HH:mm, and this is the value
			// goSignature returns.
			mCurrentTime = CommonUtility.getCurrentTimeString("HH:mm");
			mResizeView.resetTime(mCurrentTime);
			mResizeView.showDate(mIsShowDate);
			mPreferenceInfoManager.setIsShowDate(mIsShowDate);
			if(mIsShowDate)
				mInsertDateIV.setImageResource(R.drawable.fonesign_date_check);
			else
				mInsertDateIV.setImageResource(R.drawable.fonesign_date_uncheck);
			break;
		case R.id.btn_insert_name:
			// With no saved name, the tap opens the name dialog in insert mode instead of
			// toggling, and the dialog's OK button toggles the name.
			if(mUserName.length() == 0)
			{
				mResizeView.hideCorner();
				hideFontStyle();
				showSetNamePWindow(true);
			}
			else
			{
				mIsShowName = !mIsShowName;
				mIsModify = true;
				if(!mIsShowDate & !mIsShowName)
				{
					mDragIV.setEnabled(false);
					mFontSizeIV.setEnabled(false);
				}
				else
				{
					mDragIV.setEnabled(true);
					mFontSizeIV.setEnabled(true);
				}
				mResizeView.showName(mIsShowName);
				mPreferenceInfoManager.setIsShowName(mIsShowName);
				if(mIsShowName)
					mInsertNameIV.setImageResource(R.drawable.fonesign_name_check);
				else
					mInsertNameIV.setImageResource(R.drawable.fonesign_name_uncheck);
			}
	
			break;
		default:
			break;
		}
	}
	/**
	 * Reads the current state from preferences rather than from a field. For example, stored false
	 * becomes true, and the preview, the preference and the icon are all updated to true.
	 */
	private void setBoldState()
	{
		mIsModify = true;
		boolean isBold = !mPreferenceInfoManager.getHasBold();
		mResizeView.setBold(isBold);
		mPreferenceInfoManager.setHasBold(isBold);
		if(isBold)
			mBoldIV.setImageResource(R.drawable.fonesign_bold_check);
		else
			mBoldIV.setImageResource(R.drawable.fonesign_bold_uncheck);
	}
	/**
	 * Same toggle pattern as setBoldState, applied to italics.
	 */
	private void setItalicsState()
	{
		mIsModify = true;
		boolean isItalics = !mPreferenceInfoManager.getHasItalics();
		mResizeView.setItalic(isItalics);
		mPreferenceInfoManager.setHasItalics(isItalics);
		if(isItalics)
			mItalicsIV.setImageResource(R.drawable.fonesign_italics_check);
		else
			mItalicsIV.setImageResource(R.drawable.fonesign_italics_uncheck);
	}
	
	/**
	 * Same toggle pattern as setBoldState, applied to underline.
	 */
	private void setUnderlineState()
	{
		mIsModify = true;
		boolean hasUnderline = !mPreferenceInfoManager.getHasUnderline();
		mResizeView.setHasUnderline(hasUnderline);
		mPreferenceInfoManager.setHasUnderline(hasUnderline);
		if(hasUnderline)
			mUnderlineIV.setImageResource(R.drawable.fonesign_underline_check);
		else
			mUnderlineIV.setImageResource(R.drawable.fonesign_underline_uncheck);
	}
	
	/**
	 * Flips only when the style row is visible, so it can only hide the row.
	 */
	private void hideFontStyle()
	{
		if(mIsShowFontSize)
			showFontStyle();
	}
	/**
	 * The style buttons and the insert-date/name buttons are always given opposite visibility.
	 */
	private void showFontStyle()
	{
		mIsShowFontSize = !mIsShowFontSize;
		
		int visibility = View.INVISIBLE;
		if(mIsShowFontSize)
			visibility = View.VISIBLE;
		if(visibility == View.VISIBLE)
		{
			mInsertDateIV.setVisibility(View.INVISIBLE);
			mInsertNameIV.setVisibility(View.INVISIBLE);
		}
		else
		{
			mInsertDateIV.setVisibility(View.VISIBLE);
			mInsertNameIV.setVisibility(View.VISIBLE);
		}
		if(mItalicsIV != null)
			mItalicsIV.setVisibility(visibility);
		if(mBoldIV != null)
			mBoldIV.setVisibility(visibility);
		if(mUnderlineIV != null)
			mUnderlineIV.setVisibility(visibility);
	}
	
	/**
	 * Builds the dialog once and reuses it; the text field is refilled from the first profile item
	 * on every show.
	 */
	private void showSetNamePWindow(final boolean isInsertUserName)
	{
		mIsInsertUserName = isInsertUserName;
		if (mSetNameDialog == null) {
			LayoutInflater inflate = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View parent = inflate.inflate(R.layout.layout_set_user_name, null);
			if (parent != null) {
				mUserNameET = (EditText) parent.findViewById(R.id.et_user_name);
				Button okBtn = (Button) parent.findViewById(R.id.btn_ok);
				okBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String uerName = mUserNameET.getText().toString();
						// An empty entry shows a toast and leaves the dialog open.
						if(uerName.length() > 0)
						{
							ProfileItem item = mProfileItem.get(0);
							// A changed name is written to the database at once and shown in the
							// preview; saveSetting(false) can later restore the old name.
							if(!uerName.equals(item.mValue))
							{
								mIsModify = true;
								mUserName = uerName;
								item.mValue = mUserName;
								Global.mDBManger.updateProfile(item);
								mResizeView.resetUserName(mUserName);
							}
							// In insert mode, OK also toggles name visibility, using the same
							// steps as the insert-name button.
							if(mIsInsertUserName)
							{
								mIsShowName = !mIsShowName;
								mIsModify = true;
								
								if(!mIsShowDate & !mIsShowName)
								{
									mDragIV.setEnabled(false);
									mFontSizeIV.setEnabled(false);
								}
								else
								{
									mDragIV.setEnabled(true);
									mFontSizeIV.setEnabled(true);
								}
								mResizeView.showName(mIsShowName);
								mPreferenceInfoManager.setIsShowName(mIsShowName);
								if(mIsShowName)
									mInsertNameIV.setImageResource(R.drawable.fonesign_name_check);
								else
									mInsertNameIV.setImageResource(R.drawable.fonesign_name_uncheck);
							}
							mSetNameDialog.dismiss();
							
						}
						else
							toast(getString(R.string.sign_setting_name_empty));
					}
				});
				Button cancelBtn = (Button) parent.findViewById(R.id.btn_cancel);
				cancelBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mSetNameDialog.dismiss();
					}
				});
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(parent);
			mSetNameDialog = builder.create();
		}
		if (mUserNameET != null && mProfileItem != null && mProfileItem.size() > 0)
			mUserNameET.setText(mProfileItem.get(0).mValue);
		// Dismisses a showing dialog before showing it again.
		if (mSetNameDialog.isShowing())
			mSetNameDialog.dismiss();
		mSetNameDialog.setCanceledOnTouchOutside(true);
		mSetNameDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		mSetNameDialog.show();
	}
	
	/**
	 * Shows a short toast whose view is a plain TextView with a fixed text color and the toast_bg
	 * background.
	 */
	private void toast(String message)
	{
		Toast  toast = new Toast(this);
		toast.setDuration(Toast.LENGTH_SHORT);
		TextView textView = new TextView(this);
		textView.setText(message);
		textView.setTextColor(0xFF228B22);
		textView.setBackgroundResource(R.drawable.toast_bg);
		toast.setView(textView);
		toast.show();
	}
	/**
	 * Builds the order dialog once. Each choice updates the preview and the preference at once,
	 * closes the dialog and marks the screen modified.
	 */
	private void showSetDateNameSortPWindow()
	{
		if (mSetDataNameSortDialog == null) {
			LayoutInflater inflate = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View parent = inflate.inflate(R.layout.layout_date_name_sort, null);
			if (parent != null) {
				
				((MarqueeTextView)parent.findViewById(R.id.textview_title)).setMarqueeEnable(true);
				mNameFirstIV = (ImageView) parent.findViewById(R.id.iv_name_first);
				mDateFirstIV = (ImageView) parent.findViewById(R.id.iv_date_first);
				RelativeLayout dateFirstBtn = (RelativeLayout) parent.findViewById(R.id.btn_date_first);
				if (dateFirstBtn != null) {
					dateFirstBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mResizeView.setIsNameFirst(false);
							mPreferenceInfoManager.setDateNameOrder(false);
							mSetDataNameSortDialog.dismiss();
							mIsModify = true;
						}
					});
				}
				RelativeLayout nameFirstBtn = (RelativeLayout) parent.findViewById(R.id.btn_name_first);
				if (nameFirstBtn != null) {
					nameFirstBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mResizeView.setIsNameFirst(true);
							mPreferenceInfoManager.setDateNameOrder(true);
							mSetDataNameSortDialog.dismiss();
							mIsModify = true;
						}
					});
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(parent);
			mSetDataNameSortDialog = builder.create();
		}
		// The check marks are refreshed from the stored order before each show, since the dialog
		// is reused.
		if(mPreferenceInfoManager.getDateNameOrder())
		{
			mNameFirstIV.setVisibility(View.VISIBLE);
			mDateFirstIV.setVisibility(View.INVISIBLE);
		}
		else
		{
			mNameFirstIV.setVisibility(View.INVISIBLE);
			mDateFirstIV.setVisibility(View.VISIBLE);
		}
		if (mSetDataNameSortDialog.isShowing())
			mSetDataNameSortDialog.dismiss();
		mSetDataNameSortDialog.setCanceledOnTouchOutside(true);
		mSetDataNameSortDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		mSetDataNameSortDialog.show();
	}
	
	/**
	 * Builds a new dialog on each call; its title depends on the package.
	 */
	private void showSaveSettingDialog(){
		LayoutInflater inflate = getLayoutInflater();
		View view = inflate.inflate(R.layout.dialog_simple_quest, null);
		TextView titleTV = (TextView) view.findViewById(R.id.textView_title);
		TextView msgTV = (TextView) view.findViewById(R.id.textView_message);
		MarqueeTextView infoYesTV = (MarqueeTextView) view.findViewById(R.id.btn_yes);
		MarqueeTextView infoNoTV = (MarqueeTextView) view.findViewById(R.id.btn_no);
		infoYesTV.setMarqueeEnable(true);
		infoNoTV.setMarqueeEnable(true);
		int titleId = -1;
		if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC)
			titleId = R.string.app_name;
		else if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN)
			titleId = R.string.app_name_signking;
		titleTV.setText(titleId);
		msgTV.setText(R.string.general_save_query);
		infoYesTV.setText(R.string.str_yes);
		infoNoTV.setText(R.string.str_no);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		final AlertDialog dlg = builder.create();
		infoYesTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Yes keeps the edits, stores the location and returns.
				dlg.dismiss();
				saveSetting(true);
				goSignature();
				
			}
		});
		infoNoTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No rolls back to the start values and returns.
				dlg.dismiss();
				saveSetting(false);
				goSignature();
			}
		});
		dlg.show();
	}
	
	/**
	 * While started from signing, Back behaves like Cancel. super.onKeyDown is not called in that
	 * case.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {   
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mIsFromSign ){
			if(mIsModify)
				showSaveSettingDialog();
			else
				goSignature();
			return false;
		}
		return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * The first run builds the tips and plays them; later runs replay the same manager.
	 */
	private final Runnable tipsRunnable = new Runnable() {
        @Override
        public void run() {
            if (mTipsManager == null) {
                mTipsManager = new TipsManager(mTipsHandler);
                // The title, description and target-id arrays are paired by index, and the loop
                // runs over the title array's length. All three must stay the same length and
                // order, or tips get the wrong target or the loop goes out of bounds.
                String[] tipsTitle = {
                        getString(R.string.sign_setting_tip_name),
                        getString(R.string.sign_setting_tip_name_date_style),
                        getString(R.string.setting_date_name_order),
                        getString(R.string.sign_setting_tip_name_date_location),
                        getString(R.string.tip_date),
                        getString(R.string.tip_name),
                         };
                String[] tipsDes = {
                        getString(R.string.sign_setting_tip_name_value),
                        getString(R.string.sign_setting_tip_name_date_style_value),
                        getString(R.string.sign_setting_tip_name_date_order_value),
                        getString(R.string.sign_setting_tip_name_date_location_value),
                        getString(R.string.tip_date_value),
                        getString(R.string.tip_name_value)
                        };
                int[] viewId = { R.id.btn_user_name,
                        R.id.btn_font_size,
                        R.id.btn_data_sort,
                        R.id.btn_drag,
                        R.id.btn_insert_date,
                        R.id.btn_insert_name,
                         
                        };
                
                for (int i = 0; i < tipsTitle.length; i++)
                {
                    TipsWindow tipsWindow = new TipsWindow(SignSettingActivity.this);
                    tipsWindow.setTitle(tipsTitle[i]);
                    tipsWindow.setDescription(tipsDes[i]);
                    tipsWindow.setMainTarget(new ViewTarget(viewId[i], SignSettingActivity.this));
                    tipsWindow.setMainTargetVisible(true);
                    tipsWindow.setButtonDismiss(true);
                    mTipsManager.add(tipsWindow);
                }
                
                // Plays the tips just added, in the order they were added.
                mTipsManager.play();
            }
            else
            {
                mTipsManager.play();
            }
        }
    };
}
