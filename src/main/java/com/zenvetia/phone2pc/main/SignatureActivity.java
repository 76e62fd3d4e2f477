/*
 * Runs the signature screen, which has a signature pad tab and a saved-text (profile) tab, and
 * turns what the user does into packets queued on the shared Global.mCCList. Pen settings, the
 * drawing area, the name/date "PP" command, clear commands and profile text each go through the
 * PacketManager that matches the package id and are cut into Define.BLE.BLE_BUFFER_SIZE chunks.
 * onCreate calls init, which builds the handler, loads profiles and preferences and wires the
 * views; the first global layout then applies the font style and starts a timer that refreshes the
 * date every minute. The settings and profile editor screens report back through onActivityResult,
 * which reloads the profiles and redraws.
 */
package com.zenvetia.phone2pc.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.phone2pc.R;
import com.zenvetia.phone2pc.adapter.ProfileAdapter;
import com.zenvetia.phone2pc.adapter.ProfileItemClickListener;
import com.zenvetia.phone2pc.manager.DBManger;
import com.zenvetia.phone2pc.manager.SKDataBase.ProfileItem;
import com.zenvetia.signaturesdk.Point;
import com.zenvetia.signaturesdk.SignaturesView;
import com.zenvetia.signaturesdk.UnderView;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.targets.ViewTarget;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.manager.PacketManager;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.utility.CommonUtility;
import com.zenvetia.viatalkbt.view.MarqueeTextView;

import java.util.ArrayList;

/**
 * Handles clicks for the toolbar icons, the action-bar texts and the profile input icons through
 * one switch on the view id.
 */
public class SignatureActivity extends FragmentActivity implements View.OnClickListener {
	private final static String TAG = "SignatureActivity_pat";

	// paint flags
	private boolean mSendName = false;
	/**
	 * Whether the date and the name are part of the stamp; both start from preferences, the
	 * toolbar toggles flip them, and sendPPCommand reads them to build the stamp text.
	 */
	private boolean mSendDate = false;
	private boolean mHasSendWriteArea = false;
	/**
	 * True when the intent extra "isMacro" is set; the screen then opens on the profile tab and
	 * skips the date timer and the auto tips.
	 */
	private boolean mIsMarco = false;
	/**
	 * Value of the first stored profile, used as the signer's name; it stays empty when no profile
	 * exists.
	 */
	private String mUserName = "";
	private String mCurrentDate = "";
	private String mCurrentTime = "";
	/**
	 * Backgrounds swapped between the two tab labels by focusLayoutSig and focusLayoutMarco.
	 */
	private Drawable mTabFocusDrawable = null;
	private Drawable mTabUnfocusDrawable = null;

	// data

	private LayoutInflater mLayoutInflater = null;
	private ListView mProfileLV = null;
	/**
	 * Backing list of mProfileAdapter; it is cleared and refilled in place so the adapter keeps
	 * the same list reference.
	 */
	private ArrayList<ProfileItem> mProfiles = null;
	private Button mInsertProfileButton = null;
	private EditText mprofileItemET = null;
	private ImageView mPenWidthIV = null;
	private ImageView mPenColorIV = null;
	private ImageView mClearIV = null;
	private ImageView mInsertDateIV = null;
	private ImageView mInsertNameIV = null;
	private MarqueeTextView mProfileMTV = null;
	private TextView mSignTV = null;
	private TextView mCancelTV = null;
	private TextView mSendTV = null;
	private TextView mEditTV = null;
	private TextView mBackTV = null;
	private RelativeLayout mSigRL = null;
	/**
	 * Panel with the free-text field; when it is visible, the send action and the back key act on
	 * the typed text instead of the signature.
	 */
	private RelativeLayout mInsertProfileRL = null;
	private RelativeLayout mProfileRL = null;
	private RelativeLayout mlayout_insert_profile;
	private PopupWindow mColorsPW = null;
	private PopupWindow mSizesPW = null;
	private ProfileAdapter mProfileAdapter = null;

	/**
	 * View behind the signature pad that gets a copy of the name/date text, its position and its
	 * paints from updateDate.
	 */
	private UnderView mUnderView;

	// object
	// //////////////////////////////////////////////////////
	private PreferenceInfoManager mPreferenceInfoManager = null;
	private TipsManager mTipsManager = null;
	/**
	 * Despite its name, this handler runs the tips, the once-a-minute date refresh and the
	 * messages that cancel pending tips.
	 */
	private Handler mTipsHandler;
	private SignaturesView mSignatureView = null;
	private OrientationEventListener orientationEventListener;
	private ProfileItemClickListener mProfileItemClickListener = null;

	/**
	 * Last display rotation seen by the orientation listener, used to tell a real rotation from a
	 * repeated callback.
	 */
	private int mLastRotation = 0;

	// for tips
	private final Runnable tipsRunnable = new Runnable() {
		// Marks the help as shown before playing it, so showTip will not schedule it again.
		@Override
		public void run() {
			mPreferenceInfoManager.setHasSignHelp(true);
			// The tip windows are built only on the first run; later runs replay the same manager.
			if (mTipsManager == null) {

				mTipsManager = new TipsManager();
				String[] mapsToolbarTipTitles = {
						getString(R.string.tip_size), getString(R.string.tip_color), getString(R.string.tip_del),
						getString(R.string.setting_sign_setting),
				};
				String[] mapsToolbarTipDescriptions = {
						getString(R.string.tip_size_value), getString(R.string.tip_color_value),
						getString(R.string.tip_del_value), getString(R.string.tip_setting_value), };
				int[] mapsToolbarTipButtons = { R.id.btn_pen_width, R.id.btn_pen_color, R.id.btn_clear,
						R.id.btn_sign_setting, };
				// The title, description and button-id arrays line up by index, so each of the
				// four tips points at the toolbar button with the same index.
				for (int i = 0; i < mapsToolbarTipButtons.length; i++) {
					TipsWindow tipsWindow = new TipsWindow(SignatureActivity.this);
					tipsWindow.setTitle(mapsToolbarTipTitles[i]);
					tipsWindow.setDescription(mapsToolbarTipDescriptions[i]);
					tipsWindow.setMainTarget(new ViewTarget(mapsToolbarTipButtons[i], SignatureActivity.this));
					tipsWindow.setMainTargetVisible(true);
					tipsWindow.setButtonDismiss(true);
					mTipsManager.add(tipsWindow);
				}
				mTipsManager.play();
			} else {
				mTipsManager.play();
			}

		}
	};

	// This runnable is for update date timer
	private Runnable checkTimerRunnable = new Runnable() {
		// Chain that reschedules itself: each run asks the handler to refresh the date, then posts
		// itself again for the start of the next minute.
		@Override
		public void run() {
			// Ends the chain once the activity is finishing; onDestroy also removes any run that
			// is still pending.
			if (isFinishing()) {
				return;
			}
			new Thread(new Runnable() {
				public void run() {
					// The refresh is sent as a message so that updateDate runs on the handler's
					// thread and not on this worker thread.
					mTipsHandler.sendEmptyMessage(R.id.update_signature_date);
					// Recomputed on every cycle, so the chain realigns to the minute boundary even
					// when a run is late.
					int timer = calculateTime();
					mTipsHandler.postDelayed(checkTimerRunnable, timer);
				}

			}).start();
		}
	};

	// ////////////////////////////////////////////////////////
	// Life Cycle
	// ////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Reads the macro flag from the extras, builds the screen, queues the current pen style
		// and picks the starting tab; the flag is read into a local first because init runs before
		// mIsMarco is set.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_signature);

		// get data
		boolean launchedFromMC = false;
		if (getIntent() != null) {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				launchedFromMC = bundle.getBoolean("isMacro");
			}
		}

		// init elements on window
		init();

		// make sure the screen is on
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Asks for hardware acceleration on this window; onDestroy clears this flag again together
		// with keep-screen-on.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		// send current pen style
		sendPenStyle();
		// show tab
		mIsMarco = launchedFromMC;
		// Macro launches show only the profile tab; every other launch shows only the signature
		// tab.
		if (mIsMarco) {
			setSignAndMarcoStatus(false);
		} else {
			setSignAndMarcoStatus(true);
		}
		// show tips on the signature tab
		if (!mIsMarco) {
			showTip();
		}

		// adjust the system UI when the rotation changes
		if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN) {
			// Only the FONESIGN package builds this listener.
			orientationEventListener = new OrientationEventListener(SignatureActivity.this) {
				@Override
				public void onOrientationChanged(int orientation) {
					WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
					int afterOrientation = wm.getDefaultDisplay().getRotation();
					// A change in rotation hides the status and navigation bars with a stable
					// layout; callbacks without a rotation change set a fixed visibility value.
					if (mLastRotation != afterOrientation) {
						mLastRotation = afterOrientation;
						getWindow().getDecorView()
								.setSystemUiVisibility(
										View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
												View.SYSTEM_UI_FLAG_FULLSCREEN |
												View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
					} else {
						getWindow().getDecorView().setSystemUiVisibility(16);
					}
				}
			};
		}
	}

	/**
	 * Besides focusing one tab, this hides the label of the other, so the user cannot switch tabs
	 * on this launch.
	 */
	private void setSignAndMarcoStatus(boolean isSig) {
		if (isSig) {
			focusLayoutSig();
			mProfileMTV.setVisibility(View.GONE);
		} else {
			focusLayoutMarco();
			mSignTV.setVisibility(View.GONE);
		}
	}

	/**
	 * Clears the window flags, lets the signature view free its point data and drops every pending
	 * handler task, which ends both the date chain and any scheduled tips.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The flag changes are wrapped so that a failure while the window is being torn down is
		// only logged.
		try {
			getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// recycle point data
		if (mSignatureView != null) {
			mSignatureView.gc();
		}
		if (mTipsHandler != null) {
			mTipsHandler.removeCallbacksAndMessages(null);
		}

	}

	/**
	 * Refreshes the date and time strings, pushes them into the signature view and shows the date,
	 * then copies the view's text, position and paints into mUnderView so both views draw the same
	 * stamp.
	 */
	private void updateDate() {
		updateTime();
		mSignatureView.updateTime(mCurrentDate, mCurrentTime);
		mSignatureView.showDate();
		String nameDateStr = mSignatureView.getDrawText();
		float[] xy = mSignatureView.getTextXY();
		TextPaint sigPaint = mSignatureView.getTextPaint();
		Paint onPaint = mSignatureView.getPaint();
		mUnderView.setDate(nameDateStr, xy, sigPaint, onPaint);
	}

	// ////////////////////////////////////////////////////////
	// Internal instance methods
	// ////////////////////////////////////////////////////////

	@SuppressLint("HandlerLeak")
	private void init() {

		// UI
		// ///////////////////////////////////////////////////////////////////////////////////
		// add callback method for tips handler
		mTipsHandler = new Handler() {
			// click_tips cancels a tip run that has not started yet; update_signature_date comes
			// from checkTimerRunnable.
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == R.id.click_tips) {
					mTipsHandler.removeCallbacks(tipsRunnable);
				} else if (msg.what == R.id.update_signature_date) {
					updateDate();
				}
			}
		};

		final RelativeLayout signatureMainRL = (RelativeLayout) findViewById(R.id.rl_signature_main);

		if (signatureMainRL != null) {
			// Font style and stamp placement need the laid-out size, so they wait for the first
			// global layout instead of running in onCreate.
			signatureMainRL.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					// Removing the listener first makes this block run once even though layout
					// passes repeat.
					signatureMainRL.getViewTreeObserver().removeOnGlobalLayoutListener(this);

					// re-apply the font style once the layout is ready
					if (mSignatureView != null && mPreferenceInfoManager != null) {
						Rect signNameDateLocation = mPreferenceInfoManager.getSignNameDateLocation();
						mSignatureView.setFontStyle(mPreferenceInfoManager.getHasBold(),
								mPreferenceInfoManager.getHasItalics(), mPreferenceInfoManager.getHasUnderline(),
								mUserName, mCurrentDate, mCurrentTime, mPreferenceInfoManager.getDateNameOrder(),
								signNameDateLocation, mPreferenceInfoManager.getIsShowDate(),
								mPreferenceInfoManager.getIsShowName());
						mSignatureView.reDraw();
						// start the per-minute date update
						if (!mIsMarco) {
							// The first refresh runs at once; after that the chain fires at each
							// minute boundary, e.g. 20000 ms later when the clock is 40 seconds
							// into a minute.
							updateDate();
							int timer = calculateTime();
							mTipsHandler.postDelayed(checkTimerRunnable, timer);
						}
					}
				}

			});
		}

		// Loaded once here because focusLayoutSig and focusLayoutMarco only swap these two
		// drawables.
		mTabFocusDrawable = getResources().getDrawable(R.drawable.fonesign_tab_focus);
		mTabUnfocusDrawable = getResources().getDrawable(R.drawable.fonesign_tab_unfocus);

		// DATA
		// //////////////////////////////////////////////////////////////////////////////////
		updateTime();
		// The database manager is shared through Global and created on first use, so later screens
		// reuse it.
		if (Global.mDBManger == null)
			Global.mDBManger = new DBManger(this);
		// get user name
		ArrayList<ProfileItem> profile = new ArrayList<ProfileItem>();
		Global.mDBManger.loadProfiles(profile);
		// The first profile supplies the name; with no profiles mUserName keeps its empty default.
		if (profile.size() > 0)
			mUserName = profile.get(0).mValue;
		//
		mPreferenceInfoManager = PreferenceInfoManager.getInstance(this);
		mSendName = mPreferenceInfoManager.getIsShowName();
		mSendDate = mPreferenceInfoManager.getIsShowDate();

		// EVENTS
		// /////////////////////////////////////////////////////////////////////////////////

		mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Handles taps from the profile list: MACRO sends the tapped entry's value as text, ADD
		// opens the input panel in place of the list.
		mProfileItemClickListener = new ProfileItemClickListener() {
			@Override
			public void onProfileItemClick(ProfileItemClickListener.ItemAction action, ProfileItem profileItem) {

				switch (action) {
				case MACRO:

					String content = profileItem.mValue;
					// Empty values send nothing; line feeds become CR+LF before the text is
					// packed.
					if (content.length() > 0) {
						content = content.replace("\n", "\r\n");
						ArrayList<byte[]> ccData = null;
						if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC) {
							ccData = CommonUtility.splitData(PacketManager.createDataPacket(content), Define.BLE.BLE_BUFFER_SIZE);
						} else if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN) {
							ccData = CommonUtility.splitData(
									com.zenvetia.signaturesdk.manager.PacketManager.createDataPacket(content), Define.BLE.BLE_BUFFER_SIZE);
						}
						// The queue is shared with other code, so entries are added under a lock
						// on the list itself.
						synchronized (Global.mCCList) {
							Global.mCCList.addAll(ccData);
						}
					}

					break;

				case ADD:
					mInsertProfileRL.setVisibility(View.VISIBLE);
					mProfileRL.setVisibility(View.GONE);

					break;
				default:
					break;
				}

			}
		};

		// Set UI elements
		initView();
		// UI : Action Bar
		initActionBar();

	}

	/**
	 * Formats the current clock as date and hours:minutes strings, e.g. the hour 9 and minute 5
	 * become "09:05".
	 */
	private void updateTime() {
		mCurrentDate = CommonUtility.getCurrentTimeString("yyyy-MM-dd");
		mCurrentTime = CommonUtility.getCurrentTimeString("HH:mm");
	}

	// auto-run tips
	private void showTip() {
		// Tips run automatically only until the help flag is saved; the 500 ms delay gives the
		// toolbar time to lay out before tips point at its buttons.
		if (!mPreferenceInfoManager.getHasSignHelp()) {
			mTipsHandler.postDelayed(tipsRunnable, 500);
		}
	}

	/**
	 * Puts the current language's strings into the titles of the first three profile entries.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// resolve default string change (from English to Chinese) problem
		if (mProfiles != null && mProfiles.size() > 0) {
			if (!mProfiles.get(0).equals(getString(R.string.profile_name))) {
				String arSource[] = { getString(R.string.profile_name), getString(R.string.profile_address),
						getString(R.string.profile_ltd) };
				for (int i = 0; i < 3; i++) {
					mProfiles.get(i).mTitle = arSource[i];
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		log("onStop");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_insert_date:
			// Each toggle flips its flag, updates the signature view and swaps the icon between
			// its checked and unchecked image.
			mSendDate = !mSendDate;
			mSignatureView.showDate(mSendDate);

			if (mSendDate)
				mInsertDateIV.setImageResource(R.drawable.fonesign_date_check);
			else {
				mInsertDateIV.setImageResource(R.drawable.fonesign_date_uncheck);
			}
			break;
		case R.id.btn_insert_name:
			mSendName = !mSendName;
			mSignatureView.showName(mSendName);
			if (mSendName)
				mInsertNameIV.setImageResource(R.drawable.fonesign_name_check);
			else {
				mInsertNameIV.setImageResource(R.drawable.fonesign_name_uncheck);
			}
			break;
		case R.id.btn_pen_color:
			showColorPWindow();
			break;
		case R.id.btn_insert_profile:
			mSendTV.setVisibility(View.VISIBLE);
			mEditTV.setVisibility(View.INVISIBLE);
			mInsertProfileRL.setVisibility(View.VISIBLE);
			mProfileRL.setVisibility(View.GONE);
			break;
		case R.id.btn_pen_width:
			showSizePWindow();
			break;
		// Clears the local pad and queues a clear packet so the receiving side clears as well.
		case R.id.btn_clear:
			mSignatureView.clear();
			sendClearData();
			break;
		case R.id.tv_cancel:
		case R.id.tv_back:
			// Leaving with strokes on the pad also clears the receiving side; an empty pad sends
			// nothing.
			if (mSignatureView.hasPoint()) {
				sendClearData();
			}
			SignatureActivity.this.finish();
			break;
		// Opens the profile editor; result 4097 comes back to onActivityResult, which reloads the
		// list.
		case R.id.tv_edit: {
			Intent intent = new Intent(this, ProfileActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("is_from_SA", true);
			intent.putExtras(bundle);
			startActivityForResult(intent, 4097);
			break;
		}
		case R.id.tv_send:
			// With the input panel open, Send sends the typed text as a macro; otherwise it clears
			// the pad and sends the PP command.
			if (mInsertProfileRL.getVisibility() == View.VISIBLE) {
				// send marco
				String content;

				// The text is sent only when it is not empty, with its line feeds changed to CR+LF
				// like list macros.
				if (mprofileItemET.length() > 0) {
					content = mprofileItemET.getText().toString();
					if (content.length() > 0) {
						// convert line breaks for the receiving side
						content = content.replace("\n", "\r\n");

						ArrayList<byte[]> ccData = null;
						if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC) {
							ccData = CommonUtility.splitData(PacketManager.createDataPacket(content), Define.BLE.BLE_BUFFER_SIZE);
						} else if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN) {
							ccData = CommonUtility.splitData(
									com.zenvetia.signaturesdk.manager.PacketManager.createDataPacket(content), Define.BLE.BLE_BUFFER_SIZE);
						}
						synchronized (Global.mCCList) {
							Global.mCCList.addAll(ccData);
						}
					}
				}
			} else {
				mSignatureView.clear();
				sendPPCommand();
			}
			break;
		case R.id.btn_sign_setting:
			// The current drawing is passed to the settings screen through a static field holding
			// a copy of the path, together with the displayed time; result 4099 applies the new
			// style.
			SignSettingActivity.DrawPath = mSignatureView.cloneDrawPath();
			Intent signSettingIntent = new Intent(SignatureActivity.this, SignSettingActivity.class);
			Bundle settingBundle = new Bundle();
			settingBundle.putBoolean("is_from_SA", true);
			signSettingIntent.putExtras(settingBundle);
			signSettingIntent.putExtra("CURRENT_TIME", mCurrentTime);
			startActivityForResult(signSettingIntent, 4099);
			break;
		// ////////////////////////////////////////////////////////////////////////////////
		case R.id.iv_clear_profile_item:
			if (mprofileItemET.getText().length() > 0) {
				mprofileItemET.setText("");
			}
			break;
		case R.id.iv_save_profile_item:
			// Saving asks for a title first; an empty field does nothing.
			if (mprofileItemET.getText().length() > 0) {
				showAddTitleAlertDialog(false);

			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a clear packet with the PacketManager that matches the package id, splits it into
	 * BLE-sized chunks and appends them to the shared queue.
	 */
	private void sendClearData() {

		ArrayList<byte[]> ccData = null;
		if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC) {
			ccData = CommonUtility.splitData(PacketManager.createClearPacket(), Define.BLE.BLE_BUFFER_SIZE);
		} else if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN) {
			ccData = CommonUtility.splitData(com.zenvetia.signaturesdk.manager.PacketManager.createClearPacket(),
					Define.BLE.BLE_BUFFER_SIZE);
		}
		synchronized (Global.mCCList) {
			Global.mCCList.addAll(ccData);
		}
	}

	/**
	 * Builds the color popup, marks the saved color and shows it above the color icon; a pick
	 * updates the pad, stores the color, resends the pen style and closes the popup.
	 */
	private void showColorPWindow() {
		mColorsPW = null;

		if (mColorsPW == null) {
			// Colors line up by index with popupId and imageViewId, so index i's button applies
			// colors[i] and shows imageViewId[i] as its check mark.
			int colors[] = { 0xFF167095, 0xFF136C11, 0xFF794012, 0xFF181818, 0xFF747474 };

			LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View popupView = mLayoutInflater.inflate(R.layout.layout_colors, null);

			int popupId[] = { R.id.btn_blue, R.id.btn_green, R.id.btn_brown, R.id.btn_dkgray, R.id.btn_ligray };
			int imageViewId[] = { R.id.iv_blue, R.id.iv_green, R.id.iv_brown, R.id.iv_dkgray, R.id.iv_ligray };
			final int currentColor = mPreferenceInfoManager.getPenColor();

			for (int i = 0; i < colors.length; i++) {
				final int iColor = colors[i];

				LinearLayout btn = (LinearLayout) popupView.findViewById(popupId[i]);
				if (btn != null) {
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mSignatureView.setPenColor(iColor);

							mPreferenceInfoManager.setPenColor(iColor);
							sendPenStyle();

							mColorsPW.dismiss();
						}
					});
				}

				// Only the entry equal to the saved color shows its check mark.
				if (currentColor == colors[i]) {
					ImageView imageView = (ImageView) popupView.findViewById(imageViewId[i]);
					if (imageView != null)
						imageView.setVisibility(View.VISIBLE);
				}
			}

			mColorsPW = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// A background drawable is set so the popup can be dismissed by touching outside it.
			mColorsPW.setBackgroundDrawable(new ColorDrawable(0));
		}

		mColorsPW.setFocusable(true);
		mColorsPW.setOutsideTouchable(true);

		View vv = mColorsPW.getContentView();
		// Measuring with unspecified specs gives the popup's size before it is shown, which the
		// offsets below need.
		vv.measure(0, 0);

		int iHeightMargin = (int) CommonUtility.coverDPtoPixel(this, 50);
		// The x offset centers the popup on the icon: a popup 200 px wide over a 60 px icon gives
		// -100 + 30 = -70; the negative y offset lifts it by its own height plus 50 dp plus 15 px
		// so it opens above the toolbar.
		mColorsPW.showAsDropDown(mPenColorIV, -vv.getMeasuredWidth() / 2 + mPenColorIV.getWidth() / 2,
				-(vv.getMeasuredHeight() + iHeightMargin + 15));

	}

	/**
	 * Same flow as the color popup, for the three pen widths 2, 5 and 8; sendPenStyle turns these
	 * into 1, 3 and 5 on the wire.
	 */
	private void showSizePWindow() {
		mSizesPW = null;

		if (mSizesPW == null) {
			int sizes[] = { 2, 5, 8 };

			LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View popupView = mLayoutInflater.inflate(R.layout.layout_sizes, null);

			int popupId[] = { R.id.btn_size_two, R.id.btn_size_three, R.id.btn_size_four };
			int imageViewId[] = { R.id.iv_size_two, R.id.iv_size_three, R.id.iv_size_four };

			final int currentWidth = mPreferenceInfoManager.getPenWidth();
			for (int i = 0; i < sizes.length; i++) {
				final int iSize = sizes[i];

				LinearLayout btn = (LinearLayout) popupView.findViewById(popupId[i]);
				if (btn != null) {
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mSignatureView.setPenWidth(iSize);

							mPreferenceInfoManager.setPenWidth(iSize);
							sendPenStyle();

							mSizesPW.dismiss();
						}
					});
				}

				// The check mark shows only when the saved width equals one of the three sizes.
				if (currentWidth == sizes[i]) {
					ImageView imageView = (ImageView) popupView.findViewById(imageViewId[i]);
					if (imageView != null)
						imageView.setVisibility(View.VISIBLE);
				}
			}

			mSizesPW = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			mSizesPW.setBackgroundDrawable(new ColorDrawable(0));
		}

		mSizesPW.setFocusable(true);
		mSizesPW.setOutsideTouchable(true);

		View vv = mSizesPW.getContentView();
		vv.measure(0, 0);

		int iHeightMargin = (int) CommonUtility.coverDPtoPixel(this, 50);
		// Centered over the width icon and raised above the toolbar, with the same offsets as the
		// color popup.
		mSizesPW.showAsDropDown(mPenWidthIV, -vv.getMeasuredWidth() / 2 + mPenWidthIV.getWidth() / 2, -(vv
				.getMeasuredHeight() + iHeightMargin + 15));
	}

	/**
	 * Builds the name/date stamp, then queues the drawing area, the pen style and the PP command
	 * in that order, so the receiver has the canvas size and pen before the command.
	 */
	private void sendPPCommand() {
		String nameAndDate = "";
		// With both flags set, getDateNameOrder true puts the name first ("name date time"), false
		// puts it last ("date time name"); one flag alone sends only its part, and no flags send
		// an empty stamp.
		if (mSendDate && mSendName) {
			if (mPreferenceInfoManager.getDateNameOrder()) {
				nameAndDate = mUserName + " " + mCurrentDate + " " + mCurrentTime;
			} else {
				nameAndDate = mCurrentDate + " " + mCurrentTime + " " + mUserName;
			}
		} else if (mSendDate) {
			nameAndDate = mCurrentDate + " " + mCurrentTime;
		} else if (mSendName) {
			nameAndDate = mUserName;
		}

		// send drawing area
		sendDrawingArea();

		// send pen style
		sendPenStyle();

		ArrayList<byte[]> ccData = null;

		// send PP command
		if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC) {
			// The PP packet carries the stamp text, the region from the signature view and the
			// bold, italic and underline settings.
			ccData = CommonUtility.splitData(
					PacketManager.createPPCommandPacket(nameAndDate, mSignatureView.getRegion(),
							mPreferenceInfoManager.getHasBold(), mPreferenceInfoManager.getHasItalics(),
							mPreferenceInfoManager.getHasUnderline()), Define.BLE.BLE_BUFFER_SIZE);
		} else if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN) {
			ccData = CommonUtility
					.splitData(com.zenvetia.signaturesdk.manager.PacketManager.createPPCommandPacket(nameAndDate,
							mSignatureView.getRegion(), mPreferenceInfoManager.getHasBold(),
							mPreferenceInfoManager.getHasItalics(), mPreferenceInfoManager.getHasUnderline()),
							Define.BLE.BLE_BUFFER_SIZE);
		}
		synchronized (Global.mCCList) {
			Global.mCCList.addAll(ccData);
		}
	}

	// ////////////////////////////////////////////////////////
	// Internal UI methods
	// ////////////////////////////////////////////////////////
	private void initView() {
		// add underview
		mUnderView = (UnderView) findViewById(R.id.sig_under_view);
		// init signature view.
		mSignatureView = (SignaturesView) findViewById(R.id.sig_view);
		// The pad starts with the saved pen width and color so it matches the style sent in
		// onCreate.
		if (mSignatureView != null && mPreferenceInfoManager != null) {
			mSignatureView.initWidthAndColor(mPreferenceInfoManager.getPenWidth(),
					mPreferenceInfoManager.getPenColor());
		}
		// UI
		mClearIV = (ImageView) findViewById(R.id.btn_clear);
		mPenColorIV = (ImageView) findViewById(R.id.btn_pen_color);
		mPenWidthIV = (ImageView) findViewById(R.id.btn_pen_width);
		mSigRL = (RelativeLayout) findViewById(R.id.layout_sig);
		mInsertProfileRL = (RelativeLayout) findViewById(R.id.layout_insert_profile);
		mProfileRL = (RelativeLayout) findViewById(R.id.layout_profile);
		mprofileItemET = (EditText) findViewById(R.id.et_profile_item);
		// The field's text color is set here in code.
		mprofileItemET.setTextColor(0xFF055F81);
		mInsertProfileButton = (Button) findViewById(R.id.btn_insert_profile);
		ImageView btnSelect = (ImageView) findViewById(R.id.iv_save_profile_item);
		ImageView btnClear = (ImageView) findViewById(R.id.iv_clear_profile_item);
		mInsertDateIV = (ImageView) findViewById(R.id.btn_insert_date);
		mInsertNameIV = (ImageView) findViewById(R.id.btn_insert_name);
		ImageView settingBtn = (ImageView) findViewById(R.id.btn_sign_setting);
		if (settingBtn != null) {
			settingBtn.setOnClickListener(this);
		}
		btnSelect.setOnClickListener(this);
		btnClear.setOnClickListener(this);
		mInsertDateIV.setOnClickListener(this);
		mInsertNameIV.setOnClickListener(this);
		mInsertProfileButton.setOnClickListener(this);
		mClearIV.setOnClickListener(this);
		mPenColorIV.setOnClickListener(this);
		mPenWidthIV.setOnClickListener(this);

		// Each finished point from the pad is appended to the shared Global.mPointList.
		mSignatureView.setOnStrokeFinishListener(new SignaturesView.OnStrokeFinishListener() {
			@Override
			public void onSendPoint(Point p) {
				ArrayList<byte[]> ccData = new ArrayList<byte[]>();

				Global.mPointList.add(p);

				if (!Global.mPointList.isEmpty()) {
					Global.mCCList.addAll(ccData);
				}
			}

		});

		initProfileListView();
	}

	/**
	 * Loads all profiles into mProfiles and binds them to the list through the adapter, which
	 * reports taps to mProfileItemClickListener.
	 */
	private void initProfileListView() {
		mProfileLV = (ListView) findViewById(R.id.lv_profile);

		// load profile data from DB
		if (Global.mDBManger == null)
			Global.mDBManger = new DBManger(this);
		mProfiles = new ArrayList<ProfileItem>();
		Global.mDBManger.loadProfiles(mProfiles);

		// set list view
		mProfileAdapter = new ProfileAdapter(this, mProfiles, mProfileItemClickListener);
		mProfileLV.setAdapter(mProfileAdapter);

		// check
		if (mProfiles.size() == 20) {
			mInsertProfileButton.setEnabled(false);
			mInsertProfileButton.setBackgroundResource(R.drawable.fonesign_btn_selector_diabled);
			mInsertProfileButton.setTextColor(0xFF7F7F7F);
		}
	}

	private void initActionBar() {

		mSignTV = (TextView) findViewById(R.id.tv_sign);
		mProfileMTV = (MarqueeTextView) findViewById(R.id.tv_profile);
		mCancelTV = (TextView) findViewById(R.id.tv_cancel);
		mSendTV = (TextView) findViewById(R.id.tv_send);
		mEditTV = (TextView) findViewById(R.id.tv_edit);
		mBackTV = (TextView) findViewById(R.id.tv_back);

		mProfileMTV.setMarqueeEnable(true);

		// Leaving the input panel with typed text asks whether to save; with an empty field it
		// closes the panel and shows the signature tab.
		mSignTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mInsertProfileRL.getVisibility() == View.VISIBLE) {
					if (mprofileItemET.getText().length() > 0) {
						showSaveProfileQueryAlertDialog(true);
					} else {

						hideLayoutInsertProfile();
						focusLayoutSig();
					}
				} else
					focusLayoutSig();
			}
		});
		mProfileMTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		mCancelTV.setOnClickListener(this);
		mSendTV.setOnClickListener(this);
		mEditTV.setOnClickListener(this);
		mBackTV.setOnClickListener(this);

	}

	/**
	 * Shows the signature panel with Cancel and Send, hides the profile list, and may start the
	 * tips through showTip.
	 */
	private void focusLayoutSig() {
		mProfileMTV.setTextColor(0xFFFFFFFF);
		mProfileMTV.setBackground(mTabUnfocusDrawable);

		mSignTV.setTextColor(0xFFFFFFFF);
		mSignTV.setBackground(mTabFocusDrawable);

		mSigRL.setVisibility(View.VISIBLE);
		mProfileRL.setVisibility(View.GONE);

		mCancelTV.setVisibility(View.VISIBLE);
		mSendTV.setVisibility(View.VISIBLE);
		mEditTV.setVisibility(View.INVISIBLE);
		mBackTV.setVisibility(View.INVISIBLE);

		showTip();

	}

	/**
	 * Shows the profile list with Edit and Back in place of Cancel and Send; no tips are started
	 * here.
	 */
	private void focusLayoutMarco() {

		mCancelTV.setVisibility(View.INVISIBLE);
		mSendTV.setVisibility(View.INVISIBLE);
		mEditTV.setVisibility(View.VISIBLE);
		mBackTV.setVisibility(View.VISIBLE);

		mProfileMTV.setTextColor(0xFFFFFFFF);
		mProfileMTV.setBackground(mTabFocusDrawable);

		mSignTV.setTextColor(0xFFFFFFFF);
		mSignTV.setBackground(mTabUnfocusDrawable);

		mSigRL.setVisibility(View.GONE);
		mProfileRL.setVisibility(View.VISIBLE);

	}

	private void log(String message) {
		Log.d("SignatureActivity_pat", message);
	}

	/**
	 * Skips the toast once the activity is finishing.
	 */
	private void showToast(String message) {
		if (!isFinishing()) {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Asks whether to save the typed text; isTabChange picks where Cancel returns: the signature
	 * tab, or the profile list with Edit shown and Send hidden.
	 */
	private void showSaveProfileQueryAlertDialog(final boolean isTabChange) {
		if (isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		int titleId = -1;
		if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC) {
			titleId = R.string.app_name;
		} else if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN) {
			titleId = R.string.app_name_signking;
		}
		// The title string depends on the package; the two ids are the package-specific app names.
		builder.setTitle(getString(titleId));
		builder.setMessage(getString(R.string.general_save_query));
		builder.setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hideLayoutInsertProfile();
				if (isTabChange) {
					focusLayoutSig();
				} else {
					mProfileRL.setVisibility(View.VISIBLE);
					mEditTV.setVisibility(View.VISIBLE);
					mSendTV.setVisibility(View.INVISIBLE);
				}
			}
		});
		builder.setPositiveButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirming leads on to the title dialog, which carries the same isTabChange.
				showAddTitleAlertDialog(isTabChange);

			}
		});
		builder.show();
	}

	/**
	 * Closes the input panel, empties the field and hides the soft keyboard so nothing is left
	 * from the last entry.
	 */
	private void hideLayoutInsertProfile() {
		mInsertProfileRL.setVisibility(View.GONE);
		mprofileItemET.setText("");
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mprofileItemET.getWindowToken(), 0);

	}

	/**
	 * Asks for a title for the typed text and saves both as a new profile; the layout's value
	 * field is hidden because the value comes from mprofileItemET.
	 */
	private void showAddTitleAlertDialog(final boolean isTabChange) {
		if (isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		View view = mLayoutInflater.inflate(R.layout.layout_edit_profile, null);

		builder.setTitle(getString(R.string.signature_input_title));

		final EditText titleET = (EditText) view.findViewById(R.id.et_profile_title);
		final EditText valueET = (EditText) view.findViewById(R.id.et_profile_value);
		valueET.setVisibility(View.GONE);
		titleET.requestFocus();
		builder.setView(view);

		builder.setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hideLayoutInsertProfile();
				if (isTabChange) {
					focusLayoutSig();
				} else {
					mProfileRL.setVisibility(View.VISIBLE);
					mEditTV.setVisibility(View.VISIBLE);
					mSendTV.setVisibility(View.INVISIBLE);
				}
			}
		});
		builder.setPositiveButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An empty title saves nothing and only shows a toast.
				if (titleET.getText().length() > 0) {
					ProfileItem item = new ProfileItem(titleET.getText().toString(), mprofileItemET.getText()
							.toString());
					// After the insert the list is reloaded from the database, so it shows what
					// was stored, in the database's order.
					Global.mDBManger.insertProfile(item);
					mProfiles.clear();
					Global.mDBManger.loadProfiles(mProfiles);
					if (mProfiles.size() == 20) {
						mInsertProfileButton.setEnabled(false);

						mInsertProfileButton.setTextColor(0xFF7F7F7F);
						mInsertProfileButton.setBackgroundResource(R.drawable.fonesign_btn_selector_diabled);
					}
					mProfileAdapter.notifyDataSetChanged();
					hideLayoutInsertProfile();
					if (isTabChange) {
						focusLayoutSig();
					} else {
						mProfileRL.setVisibility(View.VISIBLE);
						mEditTV.setVisibility(View.VISIBLE);
						mSendTV.setVisibility(View.INVISIBLE);
					}
				} else
					showToast(getString(R.string.profile_title_is_empty));

			}
		});

		builder.show();
	}

	/**
	 * Reads width and color from preferences, maps the width and queues a pen style packet; a
	 * color or width change calls this again.
	 */
	private void sendPenStyle() {
		int penWidth = mPreferenceInfoManager.getPenWidth();
		// map the pen width to the width sent in the packet
		switch (penWidth) {
		case 2:
			penWidth = 1;
			break;
		case 5:
			penWidth = 3;
			break;
		case 8:
			penWidth = 5;
		}
		ArrayList<byte[]> ccData = null;
		if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC) {
			ccData = CommonUtility.splitData(
					PacketManager.createPenStyleDataPacket(mPreferenceInfoManager.getPenColor(), penWidth),
					Define.BLE.BLE_BUFFER_SIZE);
		} else if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN) {
			ccData = CommonUtility.splitData(com.zenvetia.signaturesdk.manager.PacketManager.createPenStyleDataPacket(
					mPreferenceInfoManager.getPenColor(), penWidth), Define.BLE.BLE_BUFFER_SIZE);
		}
		synchronized (Global.mCCList) {
			Global.mCCList.addAll(ccData);
		}
	}

	/**
	 * Queues the pad's current size in pixels so the receiver can scale points and region; before
	 * layout both values are 0.
	 */
	private void sendDrawingArea() {
		ArrayList<byte[]> ccData = null;
		Log.d("wh", mSignatureView.getWidth() + " " + mSignatureView.getHeight());
		if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC) {
			ccData = CommonUtility.splitData(
					PacketManager.createDrawingAreaDataPacket(mSignatureView.getWidth(), mSignatureView.getHeight()),
					Define.BLE.BLE_BUFFER_SIZE);
		} else if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN) {
			ccData = CommonUtility.splitData(com.zenvetia.signaturesdk.manager.PacketManager.createDrawingAreaDataPacket(
					mSignatureView.getWidth(), mSignatureView.getHeight()), Define.BLE.BLE_BUFFER_SIZE);
		}
		synchronized (Global.mCCList) {
			Global.mCCList.addAll(ccData);
		}
	}

	// milliseconds until the next full minute
	private int calculateTime() {
		// Counts whole seconds, takes the offset inside the current minute and returns the rest in
		// ms: at 40 s past the minute, 60 - 40 = 20 gives 20000; exactly on the minute it gives
		// 60000.
		long current = System.currentTimeMillis();
		int n = (int) (current / 1000);
		int time = n % 60;
		int minutes = n / 60;
		time = 60 - time;
		time = time * 1000;
		return time;
	}

	/**
	 * 4097 comes from the profile editor and 4099 from the sign settings screen; each is applied
	 * only when the extras hold is_modify set to true.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 4097:
			if (data != null && data.getExtras() != null && data.getExtras().getBoolean("is_modify") == true) {
				hideLayoutInsertProfile();
				mProfiles.clear();
				Global.mDBManger.loadProfiles(mProfiles);

				if (mProfiles.size() == 20) {
					mInsertProfileButton.setEnabled(false);

					mInsertProfileButton.setTextColor(0xFF7F7F7F);
					mInsertProfileButton.setBackgroundResource(R.drawable.fonesign_btn_selector_diabled);
				}
				mProfileAdapter.notifyDataSetChanged();

				// When the first profile's value changed, the pad gets the new name and redraws;
				// an unchanged name skips the redraw.
				if (mProfiles.size() > 0) {
					if (!mUserName.equals(mProfiles.get(0).mValue)) {
						mUserName = mProfiles.get(0).mValue;
						mSignatureView.setUserName(mUserName);
						mSignatureView.reDraw();
					}
				}

			}
			break;
		case 4099:
			if (data != null && data.getExtras() != null && data.getExtras().getBoolean("is_modify") == true) {
				// get current time
				mCurrentTime = data.getExtras().getString("CURRENT_TIME");
				mProfiles.clear();
				Global.mDBManger.loadProfiles(mProfiles);

				if (mProfiles.size() > 0) {
					mUserName = mProfiles.get(0).mValue;
				}
				mProfileAdapter.notifyDataSetChanged();

				Rect signNameDateLocation = mPreferenceInfoManager.getSignNameDateLocation();
				mSignatureView.setFontStyle(mPreferenceInfoManager.getHasBold(), mPreferenceInfoManager.getHasItalics(),
						mPreferenceInfoManager.getHasUnderline(), mUserName, mCurrentDate, mCurrentTime,
						mPreferenceInfoManager.getDateNameOrder(), signNameDateLocation,
						mPreferenceInfoManager.getIsShowDate(), mPreferenceInfoManager.getIsShowName());

				// The toggle flags are re-read so the next PP command follows the new show-name
				// and show-date settings.
				mSendName = mPreferenceInfoManager.getIsShowName();
				mSendDate = mPreferenceInfoManager.getIsShowDate();

				// update UI data
				mSignatureView.reDraw();
				// The pending date run is removed before a new one is posted, so only one minute
				// chain stays active.
				mTipsHandler.removeCallbacks(checkTimerRunnable);
				updateDate();

				// recalculate update calendar time
				final int timer = calculateTime();
				mTipsHandler.postDelayed(checkTimerRunnable, timer);
			}
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back with unsaved typed text shows the save dialog and returns without calling
			// super, so this press does not leave the screen.
			if (mInsertProfileRL.getVisibility() == View.VISIBLE) {
				if (mprofileItemET.getText().length() > 0) {
					showSaveProfileQueryAlertDialog(false);
					return false;
				}

			}
			// As with Cancel, leaving with strokes on the pad queues a clear for the receiving
			// side.
			if (mSignatureView.hasPoint()) {
				sendClearData();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Splits the collected points into stroke packets of up to nine points each, ending a packet
	 * early at the first pen-down or pen-up point and removing as many points from the front of
	 * Global.mPointList as it sent.
	 */
	private void sendPoint(ArrayList<byte[]> ccData) {
		if (Global.mPointList.size() > 0) {
			// The list is copied so the packet builders read a stable list while the shared list
			// has points removed.
			ArrayList<Point> pointList = (ArrayList<Point>) Global.mPointList.clone();
			while (true) {
				int size = 0;
				boolean hasDown = false;
				boolean hasUp = false;

				if (pointList.size() >= 9) {
					size = 9;
				} else {
					size = pointList.size();
				}
				// Null entries are skipped; the first down or up point sets its flag and cuts the
				// batch just after itself, e.g. isUp at index 3 gives size 4.
				for (int i = 0; i < size; i++) {
					Point p = pointList.get(i);

					if (p == null)
						continue;

					if (p.isDown) {
						hasDown = true;
						size = i + 1;
						break;
					}

					if (p.isUp) {
						hasUp = true;
						size = i + 1;
						break;
					}
				}

				// A batch is sent only when it is full or ends at a down or up point; fewer than
				// nine plain points stop the loop and wait for more.
				if ((hasDown || (size >= 9) || hasUp || (size >= 9))) {

					if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC) {
						PacketManager.createStrokeDataPacket(pointList, hasDown, hasUp, size, ccData);
					} else if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN) {
						com.zenvetia.signaturesdk.manager.PacketManager.createStrokeDataPacket(pointList, hasDown,
								hasUp, size, ccData);
					}
					for (int i = 0; i < size; i++) {
						if (Global.mPointList.size() > 0)
							Global.mPointList.remove(0);
					}
				} else {
					break;
				}
			}
		}
	}

}
