/*
 * Lets the user configure the name and date text drawn with a signature: whether each is shown,
 * bold, italic and underline styles, which comes first, and where the text region sits inside a
 * ResizeView. Each toggle is written to PreferenceInfoManager right away, while init snapshots the
 * earlier values into the mOld* fields. saveSetting(false) writes those snapshots back when the
 * user declines to keep changes, and saveSetting(true) additionally stores the dragged region. A
 * one-shot global layout listener pushes the stored style and the static DrawPath into the
 * ResizeView and may start first-run tips. When launched with the "is_from_SA" extra, finishing
 * goes through goSignature, which returns is_modify and CURRENT_TIME to the caller.
 */
package com.zenvetia.signking.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.phone2pc.R;
import com.zenvetia.signking.customview.ResizeView;
import com.zenvetia.signking.manager.SKDataBase.ProfileItem;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.targets.ViewTarget;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.utility.CommonUtility;

import java.util.ArrayList;

public class SignSettingActivity extends Activity implements OnClickListener {
	/**
	 * Shared static list of stroke paths; it is read into the ResizeView only when mIsFromSign is
	 * true, and onDestroy clears it and sets it to null, so every launch depends on it being
	 * filled again beforehand.
	 */
	public static ArrayList<Path> DrawPath = null;
	private ImageView mbtn_italics = null;
	private ImageView mbtn_bold = null;
	private ImageView mbtn_underline = null;

	private ImageView mbtn_user_name = null;

	private ImageView mbtn_data_sort = null;
	private ImageView mbtn_drag = null;
	private ImageView miv_date_first = null;
	private ImageView miv_name_first = null;
	private ImageView mbtn_insert_date = null;
	private ImageView mbtn_insert_name = null;
	private ImageView mbtn_font_size = null;

	/**
	 * Toggled only by showFontStyle; true while the bold/italic/underline buttons are visible and
	 * the insert date/name buttons are hidden.
	 */
	private boolean mIsShowFontSize = false; // 收合font size
	private PreferenceInfoManager mPreferenceInfoManager = null;

	private PopupWindow mSetNamePWindow = null;
	private PopupWindow mSetDateNameSortPWindow = null;

	private AlertDialog mSetNameDialog = null;
	/**
	 * Copied from the argument on each showSetNamePWindow call, because the OK listener is created
	 * once and must read the value current for this opening.
	 */
	private boolean mNameNeedFocus = false;
	private AlertDialog mSetDataNameSortDialog = null;

	private ArrayList<ProfileItem> mProfileItem = new ArrayList<ProfileItem>();
	private EditText met_user_name = null;

	private ResizeView mResizeView = null;

	/**
	 * Set by the hit test on ACTION_DOWN and cleared on ACTION_UP, so only a gesture that starts
	 * on the region can move or resize it.
	 */
	public boolean mIsCanResizeOrMove = false;
	public boolean mIsFromSign = false;
	/**
	 * Set by every toggle, drag, rename and order change; it decides whether cancel/back ask to
	 * save and whether saveSetting(false) restores anything.
	 */
	public boolean mIsModify = false;

	private String mUserName = "";
	private String mCurrentDate = "";
	private String mOldUserName = "";
	private String mCurrentTime = "";

	private Handler mTipsHandler = new Handler();
	private TipsManager mTipsManager = null;

	private boolean mIsShowName = false;
	private boolean mIsShowDate = false;
	/**
	 * The mOld* fields are filled once in init, before any change, and are the values
	 * saveSetting(false) restores.
	 */
	private boolean mOldIsShowName = false;
	private boolean mOldIsShowDate = false;
	private boolean mOldBold = false;
	private boolean mOldItalics = false;
	private boolean mOldUnderline = false;
	private boolean mOldDateNameOrder = false;

	private Rect mOldSignNameDateLocation = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_setting);

		init();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
	}

	/**
	 * With true, only the ResizeView region is persisted, because the toggles were already stored
	 * as they happened. With false, the init snapshot is restored and mIsModify is cleared, so
	 * goSignature then reports is_modify as false.
	 */
	private void saveSetting(boolean mIsSave) {

		if (mIsSave) {
			if ((mPreferenceInfoManager != null) && (mResizeView != null)) {
				RectF rf = mResizeView.getDateAndNameRegion();
				mPreferenceInfoManager.setSignNameDateLocation((int) rf.left,
						(int) rf.top, (int) rf.right, (int) rf.bottom);
			}
		} else {
			// This restore branch calls mPreferenceInfoManager without the null check used in the
			// save branch.
			if (mIsModify) {
				mPreferenceInfoManager.setIsShowDate(mOldIsShowDate);
				mPreferenceInfoManager.setIsShowName(mOldIsShowName);
				mPreferenceInfoManager.setHasBold(mOldBold);
				mPreferenceInfoManager.setHasItalics(mOldItalics);
				mPreferenceInfoManager.setHasUnderline(mOldUnderline);
				mPreferenceInfoManager.setDateNameOrder(mOldDateNameOrder);
				if (mOldSignNameDateLocation != null) {
					mPreferenceInfoManager.setSignNameDateLocation(
							mOldSignNameDateLocation.left,
							mOldSignNameDateLocation.top,
							mOldSignNameDateLocation.right,
							mOldSignNameDateLocation.bottom);
				}

				// Example: the profile started as "Amy" and was renamed to "Bob", so item 0 is set
				// back to "Amy" and written to the database; an unchanged name skips the write.
				if (!mOldUserName.equals(mUserName)) {
					if (mProfileItem.size() > 0) {
						ProfileItem updateItem = mProfileItem.get(0);
						updateItem.value = mOldUserName;
						Global.mDBManger.updateProfile(updateItem);
					}
				}
				mIsModify = false;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		// Clearing the static list here releases the paths held across activities and forces the
		// next caller to supply new ones.
		if (DrawPath != null) {
			DrawPath.clear();
			DrawPath = null;
		}
	}

	/**
	 * Order matters here: preferences are snapshotted first, then extras are read, then a layout
	 * listener is registered that runs later. setResizeView at the end assigns mResizeView before
	 * that listener fires, and the profile name is loaded before it too, so setFontStyle receives
	 * the stored name.
	 */
	private void init() {
		mPreferenceInfoManager = PreferenceInfoManager.getInstance(this);
		if (mPreferenceInfoManager != null) {
			mIsShowDate = mPreferenceInfoManager.getIsShowDate();
			mOldIsShowDate = mIsShowDate;
			mIsShowName = mPreferenceInfoManager.getIsShowName();
			mOldIsShowName = mIsShowName;
			mOldBold = mPreferenceInfoManager.getHasBold();
			mOldItalics = mPreferenceInfoManager.getHasItalics();
			mOldUnderline = mPreferenceInfoManager.getHasUnderline();
			mOldDateNameOrder = mPreferenceInfoManager.getDateNameOrder();
			mOldSignNameDateLocation = mPreferenceInfoManager
					.getSignNameDateLocation();
		}
		
		
		if (getIntent() != null) {
			Bundle bundle = getIntent().getExtras();

			if (bundle != null) {
				if (bundle.getBoolean("is_from_SA")) {
					mIsFromSign = true;
				}
				// A missing or empty CURRENT_TIME extra is replaced by the literal text "HH:mm",
				// which is what ResizeView and goSignature then receive.
				mCurrentTime = bundle.getString("CURRENT_TIME", "");

				if (mCurrentTime.equals("")) {
					mCurrentTime = "HH:mm";
				}
			}
		}
		
		final RelativeLayout rl_sign_setting_main = (RelativeLayout) findViewById(R.id.rl_sign_setting_main);
		if(rl_sign_setting_main != null){
			ViewTreeObserver vto = rl_sign_setting_main.getViewTreeObserver(); 
			
			vto.addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() { 
			    @Override 
			    public void onGlobalLayout() { 
			        // Removing the listener at once makes the body run only after the first
			        // layout; later layouts would otherwise re-apply the style and replay the
			        // tips.
			        rl_sign_setting_main.getViewTreeObserver().removeOnGlobalLayoutListener(this); 
			        
			       if (mPreferenceInfoManager != null) {
					   // The flag is cleared before posting, so tips appear only on the first
					   // visit; init clears it earlier whenever a stored name exists, which skips
					   // tips for users who already set a name.
					   if(mPreferenceInfoManager.getIsFirstSignSetting()) {
						   mPreferenceInfoManager.setIsFirstSignSetting(false);
							
							// The 500 ms delay gives the target buttons time to settle before the
							// tips anchor to them.
							mTipsHandler.postDelayed(new Runnable() {
								public void run() {
									if (mTipsManager == null) {
										mTipsManager = new TipsManager();
										String[] title = new String[6];
										title[0] = getString(R.string.sign_setting_tip_name);
										title[1] = getString(R.string.sign_setting_tip_name_date_style);
										title[2] = getString(R.string.setting_date_name_order);
										title[3] = getString(R.string.sign_setting_tip_name_date_location);
										title[4] = getString(R.string.tip_date);
										title[5] = getString(R.string.tip_name);
										
										String[] value;
										value = new String[6];
										value[0] = getString(R.string.sign_setting_tip_name_value);
										value[1] = getString(R.string.sign_setting_tip_name_date_style_value);
										value[2] = getString(R.string.sign_setting_tip_name_date_order_value);
										value[3] = getString(R.string.sign_setting_tip_name_date_location_value);
										value[4] = getString(R.string.tip_date_value);
										value[5] = getString(R.string.tip_name_value);
										
										// title, value and id are paired by index, so all three
										// arrays must keep the same six entries as the loop bound.
										int[] id = {R.id.btn_user_name, R.id.btn_font_size, R.id.btn_data_sort, R.id.btn_drag, R.id.btn_insert_date, R.id.btn_insert_name};
										TipsWindow window;
										
										for (int i = 0; i < 6; i++) {
											window = new TipsWindow(SignSettingActivity.this);
											window.setTitle(title[i]);
											window.setDescription(value[i]);
											window.setMainTarget(new ViewTarget(id[i], SignSettingActivity.this));
											window.setMainTargetVisible(true);
											window.setButtonDismiss(true);
											mTipsManager.add(window);
										}
										mTipsManager.play();
									} else {
										mTipsManager.play();
									}
								}}, 500);
						}
			
					 // The stored rectangle and the current show flags are passed together, so the
					 // view opens with the saved position and visibility.
					 Rect rect = mPreferenceInfoManager.getSignNameDateLocation();
			      
						mResizeView
								.setFontStyle(mPreferenceInfoManager
										.getHasBold(), mPreferenceInfoManager
										.getHasItalics(),
										mPreferenceInfoManager
												.getHasUnderline(), mUserName,
										mCurrentDate, mCurrentTime,
										mPreferenceInfoManager
												.getDateNameOrder(), rect,
										mIsShowDate, mIsShowName);

						// Strokes are drawn only when launched from the signature screen and the
						// shared list is present, using the stored pen width and colour.
						if (mIsFromSign) {
							if (DrawPath != null) {
								mResizeView.setDrawPath(DrawPath,
										mPreferenceInfoManager.getPenWidth(),
										mPreferenceInfoManager.getPenColor());
							}
						}	
			       }
			        
			    } 
			});
		}			
		
		if (Global.mDBManger != null) {
			Global.mDBManger.loadProfiles(mProfileItem);

			// Only a non-empty value in the first profile counts as a name; mPreferenceInfoManager
			// is used here without a null check.
			if (mProfileItem.size() > 0) {
				if (mProfileItem.get(0).value.length() > 0) {
					mPreferenceInfoManager.setIsFirstSignSetting(false);
					mUserName = mProfileItem.get(0).value;
					mOldUserName = mProfileItem.get(0).value;
				}
			}
		}

		// The date is formatted once per launch as "yyyy-MM-dd" and passed to the view in the
		// layout listener.
		mCurrentDate = CommonUtility.getCurrentTimeString("yyyy-MM-dd");
		initView();

		// Only the checked icons are set, so unchecked styles keep whatever image the layout
		// declares.
		if (mPreferenceInfoManager != null) {
			
			if ((mPreferenceInfoManager.getHasItalics()) && (mbtn_italics != null)) {
				mbtn_italics.setImageResource(R.drawable.fonesign_italics_check);
			}

			if ((mPreferenceInfoManager.getHasBold()) && (mbtn_bold != null)) {
				mbtn_bold.setImageResource(R.drawable.fonesign_bold_check);
			}

			if ((mPreferenceInfoManager.getHasUnderline()) && (mbtn_underline != null)) {
				mbtn_underline.setImageResource(R.drawable.fonesign_underline_check);
			}
			
		}
	
		setResizeView();
	}

	/**
	 * RESULT_OK is returned on both done and cancel; the caller tells them apart by is_modify, and
	 * CURRENT_TIME carries the time that was last refreshed by the date toggle.
	 */
	private void goSignature() {
		Intent returnIntent = new Intent();

		Bundle bundle = new Bundle();
		bundle.putBoolean("is_modify", mIsModify);
		bundle.putString("CURRENT_TIME", mCurrentTime);

		returnIntent.putExtras(bundle);
		setResult(RESULT_OK, returnIntent);

		finish();
	}

	/**
	 * Every touch event is consumed (true is returned) so the view keeps receiving MOVE and UP
	 * after DOWN; each MOVE on a hit marks the settings modified.
	 */
	private void setResizeView() {
		mResizeView = (ResizeView) findViewById(R.id.rv_view);

		if (mResizeView != null) {
			mResizeView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// ACTION_MASK strips the pointer-index bits so multi-touch actions map onto
					// the same cases.
					int getEvent = event.getAction() & MotionEvent.ACTION_MASK;
					float x = event.getX();
					float y = event.getY();

					switch (getEvent) {
					case MotionEvent.ACTION_DOWN:
						mIsCanResizeOrMove = mResizeView.isHit(x, y);
						break;
					case MotionEvent.ACTION_UP:
						mIsCanResizeOrMove = false;
						break;
					case MotionEvent.ACTION_MOVE:
						if (mIsCanResizeOrMove) {
							mIsModify = true;
							mResizeView.resizeOrMove(x, y);
						}
						break;
					}

					return true;
				}
			});
		}
	}

	/**
	 * Binds this activity as click handler for every control found, and sets the insert icons to
	 * their checked image when the matching flag is on.
	 */
	private void initView() {
		TextView tv_done = (TextView) findViewById(R.id.tv_done);
		if (tv_done != null) {
			tv_done.setOnClickListener(this);
		}

		TextView tv_cancel = (TextView) findViewById(R.id.tv_cancel);
		if (tv_cancel != null) {
			tv_cancel.setOnClickListener(this);
		}

		mbtn_font_size = (ImageView) findViewById(R.id.btn_font_size);
		if (mbtn_font_size != null) {
			mbtn_font_size.setOnClickListener(this);
		}

		mbtn_italics = (ImageView) findViewById(R.id.btn_italics);
		if (mbtn_italics != null) {
			mbtn_italics.setOnClickListener(this);
		}

		mbtn_bold = (ImageView) findViewById(R.id.btn_bold);
		if (mbtn_bold != null) {
			mbtn_bold.setOnClickListener(this);
		}

		mbtn_underline = (ImageView) findViewById(R.id.btn_underline);
		if (mbtn_underline != null) {
			mbtn_underline.setOnClickListener(this);
		}

		mbtn_user_name = (ImageView) findViewById(R.id.btn_user_name);
		if (mbtn_user_name != null) {
			mbtn_user_name.setOnClickListener(this);
		}

		mbtn_data_sort = (ImageView) findViewById(R.id.btn_data_sort);
		if (mbtn_data_sort != null) {
			mbtn_data_sort.setOnClickListener(this);
		}

		mbtn_drag = (ImageView) findViewById(R.id.btn_drag);
		if (mbtn_drag != null) {
			mbtn_drag.setOnClickListener(this);
		}

		mbtn_insert_date = (ImageView) findViewById(R.id.btn_insert_date);
		if (mbtn_insert_date != null) {
			mbtn_insert_date.setOnClickListener(this);

			if (mIsShowDate) {
				mbtn_insert_date
						.setImageResource(R.drawable.fonesign_date_check);
			}
		}

		mbtn_insert_name = (ImageView) findViewById(R.id.btn_insert_name);
		if (mbtn_insert_name != null) {
			mbtn_insert_name.setOnClickListener(this);

			if (mIsShowName) {
				mbtn_insert_name
						.setImageResource(R.drawable.fonesign_name_check);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Outside the signature flow, done and cancel both just finish: toggles are already
		// stored, but the region is saved only in the signature flow.
		case R.id.tv_done:
			if (mIsFromSign) {
				
				saveSetting(true);
				goSignature();
			} else {
				finish();
			}

			break;
		case R.id.tv_cancel:
			if (mIsFromSign) {
				
				// Unmodified cancel calls saveSetting(false), which restores nothing since
				// mIsModify is false, then returns.
				if (mIsModify) {
					showSaveSettingDialog();
				} else {
					saveSetting(false);
					goSignature();
				}
			} else {
				finish();
			}

			break;
		case R.id.btn_font_size:
			// 顯示/隱藏 斜體B字粗體U底線toolbar
			mResizeView.hideCorner();
			showFontStyle();
			break;
		case R.id.btn_italics:
			setItalicsState();
			break;
		case R.id.btn_bold:
			setBoldState();
			break;
		case R.id.btn_underline:
			setUnderlineState();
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
		case R.id.btn_drag:
			hideFontStyle();
			mResizeView.show();
			break;
		case R.id.btn_insert_date:
			mIsShowDate = !mIsShowDate;
			mIsModify = true;

			// With both date and name hidden there is nothing to drag or style, so those buttons
			// are disabled; the non-short-circuit & gives the same result for booleans.
			if (!mIsShowDate & !mIsShowName) {
				mbtn_drag.setEnabled(false);
				mbtn_font_size.setEnabled(false);
			} else {
				mbtn_drag.setEnabled(true);
				mbtn_font_size.setEnabled(true);
			}
			
			// Each date toggle refreshes the time to the current "HH:mm" reading, and that value
			// is what goSignature later returns.
			mCurrentTime = CommonUtility.getCurrentTimeString("HH:mm");
			mResizeView.resetTime(mCurrentTime);
			
			mResizeView.showDate(mIsShowDate);
			mPreferenceInfoManager.setIsShowDate(mIsShowDate);

			if (mIsShowDate) {
				mbtn_insert_date.setImageResource(R.drawable.fonesign_date_check);
			} else {
				mbtn_insert_date.setImageResource(R.drawable.fonesign_date_uncheck);
			}

			break;
		case R.id.btn_insert_name:
			// With no name yet, the name dialog opens with the focus flag set, and the dialog's OK
			// performs the toggle instead of this branch.
			if(mUserName.length() == 0) {
				mResizeView.hideCorner();
				hideFontStyle();
				showSetNamePWindow(true);
				break;
			}
			
			mIsShowName = !mIsShowName;
			mIsModify = true;
			
			if (!mIsShowDate & !mIsShowName) {
				mbtn_drag.setEnabled(false);
				mbtn_font_size.setEnabled(false);
			} else {
				mbtn_drag.setEnabled(true);
				mbtn_font_size.setEnabled(true);
			}
			
			mResizeView.showName(mIsShowName);
			mPreferenceInfoManager.setIsShowName(mIsShowName);

			if (mIsShowName) {
				mbtn_insert_name.setImageResource(R.drawable.fonesign_name_check);
			} else {
				mbtn_insert_name.setImageResource(R.drawable.fonesign_name_uncheck);
			}

			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back in the signature flow acts like cancel; returning false without calling super stops
		// the default back handling from finishing the activity here.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mIsFromSign) {
			if (mIsModify) {
				showSaveSettingDialog();
			} else {
				goSignature();
			}

			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The current state is read from preferences rather than a field, then flipped and applied to
	 * the view, preferences and icon; for example, stored false becomes true and shows the checked
	 * bold icon. Italics and underline below follow the same steps.
	 */
	private void setBoldState() {
		mIsModify = true;
		boolean mHasBold = mPreferenceInfoManager.getHasBold();
		mHasBold = !mHasBold;

		mResizeView.setBold(mHasBold);
		mPreferenceInfoManager.setHasBold(mHasBold);

		if (mHasBold) {
			mbtn_bold.setImageResource(R.drawable.fonesign_bold_check);
		} else {
			mbtn_bold.setImageResource(R.drawable.fonesign_bold_uncheck);
		}
	}

	private void setItalicsState() {
		mIsModify = true;
		boolean mHasItalics = mPreferenceInfoManager.getHasItalics();
		mHasItalics = !mHasItalics;

		mResizeView.setItalic(mHasItalics);
		mPreferenceInfoManager.setHasItalics(mHasItalics);

		if (mHasItalics) {
			mbtn_italics.setImageResource(R.drawable.fonesign_italics_check);
		} else {
			mbtn_italics.setImageResource(R.drawable.fonesign_italics_uncheck);
		}
	}

	private void setUnderlineState() {
		mIsModify = true;
		boolean mHasUnderline = mPreferenceInfoManager.getHasUnderline();
		mHasUnderline = !mHasUnderline;

		mResizeView.setHasUnderline(mHasUnderline);
		mPreferenceInfoManager.setHasUnderline(mHasUnderline);

		if (mHasUnderline) {
			mbtn_underline
					.setImageResource(R.drawable.fonesign_underline_check);
		} else {
			mbtn_underline
					.setImageResource(R.drawable.fonesign_underline_uncheck);
		}
	}

	/**
	 * showFontStyle toggles, so it is called only when the toolbar is open to guarantee a close.
	 */
	private void hideFontStyle() {
		if (mIsShowFontSize) {
			showFontStyle();
		}
	}

	/**
	 * The style buttons and the insert date/name buttons share one slot and always take opposite
	 * visibility.
	 */
	private void showFontStyle() {
		mIsShowFontSize = !mIsShowFontSize;

		int mVisibility = View.VISIBLE;
		if (!mIsShowFontSize) {
			mVisibility = View.INVISIBLE;
		}

		if (mVisibility == View.VISIBLE) {
			mbtn_insert_date.setVisibility(View.INVISIBLE);
			mbtn_insert_name.setVisibility(View.INVISIBLE);
		} else {
			mbtn_insert_date.setVisibility(View.VISIBLE);
			mbtn_insert_name.setVisibility(View.VISIBLE);
		}

		if (mbtn_italics != null) {
			mbtn_italics.setVisibility(mVisibility);
		}

		if (mbtn_bold != null) {
			mbtn_bold.setVisibility(mVisibility);
		}

		if (mbtn_underline != null) {
			mbtn_underline.setVisibility(mVisibility);
		}
	}

	/**
	 * The dialog is inflated once and reused; each call refills the text with the first profile's
	 * value. On OK, an empty entry shows a toast and leaves the dialog open. A changed name goes
	 * straight to the database and the view, while mOldUserName keeps the value for restore. The
	 * OK handler reads profile item 0 without a size check.
	 */
	private void showSetNamePWindow(final boolean mNeedFocus) {
		mNameNeedFocus = mNeedFocus;
		if (mSetNameDialog == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(
					R.layout.layout_set_user_name, null);

			if (layout != null) {
				met_user_name = (EditText) layout.findViewById(R.id.et_user_name);
				Button btn_ok = (Button) layout.findViewById(R.id.btn_ok);
				btn_ok.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String mTempUserName = met_user_name.getText()
								.toString();

						if (mTempUserName.length() > 0) {
							ProfileItem mTempProfileItem = mProfileItem.get(0);

							if (!mTempUserName.equals(mTempProfileItem.value)) {
								mIsModify = true;
								mUserName = mTempUserName;
								mTempProfileItem.value = mUserName;

								Global.mDBManger.updateProfile(mTempProfileItem);
								mResizeView.resetUserName(mUserName);
							}
							
							// Reached only when opened from the insert-name button with no name,
							// so saving a name also switches name display on, as that button would
							// have.
							if (mNameNeedFocus) {
								
								mIsShowName = !mIsShowName;
								mIsModify = true;
								
								if (!mIsShowDate & !mIsShowName) {
									mbtn_drag.setEnabled(false);
									mbtn_font_size.setEnabled(false);
								} else {
									mbtn_drag.setEnabled(true);
									mbtn_font_size.setEnabled(true);
								}
								
								mResizeView.showName(mIsShowName);
								mPreferenceInfoManager.setIsShowName(mIsShowName);

								if (mIsShowName) {
									mbtn_insert_name.setImageResource(R.drawable.fonesign_name_check);
								} else {
									mbtn_insert_name.setImageResource(R.drawable.fonesign_name_uncheck);
								}
							}
							
							mSetNameDialog.dismiss();
						} else {
							toast(getString(R.string.sign_setting_name_empty));
						}
					}
				});

				Button btn_cancel = (Button) layout.findViewById(R.id.btn_cancel);
				btn_cancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mSetNameDialog.dismiss();
					}
				});
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout);
			mSetNameDialog = builder.create();
		}

		if ((met_user_name != null) && (mProfileItem != null)) {
			if (mProfileItem.size() > 0) {
				met_user_name.setText(mProfileItem.get(0).value);
			}
		}

		// Dismissing a dialog that is still showing before show keeps a repeated tap from stacking
		// it.
		if (mSetNameDialog.isShowing()) {
			mSetNameDialog.dismiss();
		}

		mSetNameDialog.setCanceledOnTouchOutside(true);
		mSetNameDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		mSetNameDialog.show();
	}

	/**
	 * Builds a short toast from a plain TextView with a fixed text colour and background instead
	 * of the default toast look.
	 */
	private void toast(String msg) {
		Toast t = new Toast(this);
		t.setDuration(Toast.LENGTH_SHORT);
		TextView tv = new TextView(this);
		tv.setText(msg);
		tv.setTextColor(0xFF228B22);
		tv.setBackgroundResource(R.drawable.toast_bg);
		t.setView(tv);
		t.show();
	}

	/**
	 * The dialog is built once; on every opening the check marker is set from the stored order,
	 * where true means name first. Choosing an option updates the view and preferences, closes the
	 * dialog and marks the settings modified.
	 */
	private void showSetDateNameSortPWindow() {
		if (mSetDataNameSortDialog == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(
					R.layout.layout_date_name_sort, null);

			if (layout != null) {
				miv_name_first = (ImageView) layout.findViewById(R.id.iv_name_first);
				miv_date_first = (ImageView) layout.findViewById(R.id.iv_date_first);

				RelativeLayout btn_date_first = (RelativeLayout) layout.findViewById(R.id.btn_date_first);
				if (btn_date_first != null) {
					btn_date_first.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mResizeView.setIsNameFirst(false);
							mPreferenceInfoManager.setDateNameOrder(false);

							mSetDataNameSortDialog.dismiss();
							mIsModify = true;
						}
					});
				}

				RelativeLayout btn_name_first = (RelativeLayout) layout
						.findViewById(R.id.btn_name_first);
				if (btn_name_first != null) {
					btn_name_first.setOnClickListener(new OnClickListener() {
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
			builder.setView(layout);
			mSetDataNameSortDialog = builder.create();
		}

		if (mPreferenceInfoManager.getDateNameOrder()) {
			miv_name_first.setVisibility(View.VISIBLE);
			miv_date_first.setVisibility(View.INVISIBLE);
		} else {
			miv_name_first.setVisibility(View.INVISIBLE);
			miv_date_first.setVisibility(View.VISIBLE);
		}

		if (mSetDataNameSortDialog.isShowing()) {
			mSetDataNameSortDialog.dismiss();
		}

		mSetDataNameSortDialog.setCanceledOnTouchOutside(true);
		mSetDataNameSortDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		mSetDataNameSortDialog.show();
	}
	

	/**
	 * A new dialog is built on each call: yes keeps the changes and saves the region, no restores
	 * the snapshot, and both return to the signature screen.
	 */
	private void showSaveSettingDialog() {
		View view = getLayoutInflater().inflate(R.layout.dialog_simple_quest, null);
		TextView textViewTittle = (TextView) view.findViewById(R.id.textView_title);
		TextView textViewMessage = (TextView) view.findViewById(R.id.textView_message);
		Button buttonPositive = (Button) view.findViewById(R.id.btn_yes);
		Button buttonNegative = (Button) view.findViewById(R.id.btn_no);
		textViewTittle.setText(R.string.app_name);
		textViewMessage.setText(R.string.general_save_query);
		buttonPositive.setText(R.string.str_yes);
		buttonNegative.setText(R.string.str_no);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setView(view);
		final AlertDialog dialog = dialogBuilder.create();
		buttonPositive.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				saveSetting(true);
				goSignature();
			}
		});
		buttonNegative.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				saveSetting(false);
				goSignature();
			}
		});
		dialog.show();
	}
}
