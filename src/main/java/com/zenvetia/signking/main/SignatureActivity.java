/*
 * Lets the user draw a signature or pick saved text entries ("profiles") and queues the result as
 * packets for sending. Every outgoing packet is built by PacketManager, cut into 19-byte chunks by
 * CommonUtility.splitData and appended to the shared list Global.mCCList while holding that list's
 * lock. The screen has a signature tab, a profile list tab and an insert-profile panel, and the
 * action bar shows a different set of buttons for each. init runs first from onCreate and wires
 * the fields that the click handlers, popups and dialogs use later. ProfileActivity and
 * SignSettingActivity are started for results, and onActivityResult reloads the profiles and
 * drawing style from the database and stored preferences.
 */
package com.zenvetia.signking.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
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

import com.zenvetia.phone2pc.R;
import com.zenvetia.signaturesdk.Point;
import com.zenvetia.signaturesdk.SignaturesView;
import com.zenvetia.signking.adapter.ProfileAdapter;
import com.zenvetia.signking.adapter.ProfileItemClickListener;
import com.zenvetia.signking.manager.DBManger;
import com.zenvetia.signking.manager.SKDataBase.ProfileItem;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.targets.ViewTarget;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.manager.PacketManager;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.utility.CommonUtility;

import java.util.ArrayList;

/**
 * Handles its own clicks for most buttons through onClick; the two tab labels and the popup
 * entries get their own listeners.
 */
public class SignatureActivity extends FragmentActivity implements OnClickListener {

    private static final String TAG = "SignatureActivity";

    private SignaturesView mSignatureView = null;
    private ImageView mBtnPenWidth = null;
    private ImageView mBtnPenColor = null;
    private ImageView mBtnClear = null;

    private ImageView mbtn_insert_date = null;
    private ImageView mbtn_insert_name = null;

    private RelativeLayout mLayoutSig = null;
    private RelativeLayout mLayoutInsertProfile = null;
    private RelativeLayout mLayoutProfile = null;

    private RelativeLayout mlayout_insert_profile;

    private ListView mlv_Profile = null;
    private ArrayList<ProfileItem> mProfiles = null;
    private ProfileAdapter mProfileAdapter = null;
    private ProfileItemClickListener mProfileItemClickListener = null;

    private EditText met_profileItem = null;

    private TextView mtvSign = null;
    private TextView mtvProfile = null;
    private TextView mtvCancel = null;
    private TextView mtvSend = null;
    private TextView mtvEdit = null;
    private TextView mtvBack = null;

    private LayoutInflater mLayoutInflater = null;
    private PreferenceInfoManager mPreferenceInfoManager = null;

    /**
     * Value of the first stored profile, or empty when the database holds none; used as the name
     * drawn on and sent with the signature.
     */
    private String mUserName = "";
    /**
     * Captured once in init with the pattern yyyy-MM-dd; the time uses HH:mm and can be replaced
     * by the result from SignSettingActivity.
     */
    private String mCurrentDate = "";
    private String mCurrentTime = "";

    private Button mInsertProfileButton = null;

    private Drawable mTabFocusDrawable = null;
    private Drawable mTabUnfocusDrawable = null;

    /**
     * Whether the name and the date/time go with the signature; seeded from stored preferences,
     * flipped by the insert buttons and read by sendPPCommand.
     */
    private boolean mSendName = false;
    private boolean mSendDate = false;
    private boolean mHasSendWriteArea = false;

    private TipsManager tipsManager = null;
    /**
     * Posts the delayed first-run tips on the main thread.
     */
    private Handler mTipsHandler = new Handler();

    /**
     * Rebuilt on every call to showColorPWindow or showSizePWindow; the entry listeners dismiss
     * whatever popup these fields hold when clicked.
     */
    private PopupWindow mColorsPW = null;
    private PopupWindow mSizesPW = null;

    private Handler mHandler = new Handler() {};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init must run before sendPenStyle, because sendPenStyle reads mPreferenceInfoManager,
        // which init assigns.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        init();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        sendPenStyle();

        // With the boolean extra "isMacro" the screen opens on the profile tab and its action bar
        // buttons; the first-run tips are shown only when it opens on the signature tab.
        boolean isMacro = false;
        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null && bundle.getBoolean("isMacro")) {
                isMacro = true;
                mtvCancel.setVisibility(View.INVISIBLE);
                mtvSend.setVisibility(View.INVISIBLE);
                mtvEdit.setVisibility(View.VISIBLE);
                mtvBack.setVisibility(View.VISIBLE);
                mtvProfile.setTextColor(Color.WHITE);
                mtvProfile.setBackground(mTabFocusDrawable);
                mtvSign.setTextColor(Color.WHITE);
                mtvSign.setBackground(mTabUnfocusDrawable);
                mLayoutSig.setVisibility(View.GONE);
                mLayoutProfile.setVisibility(View.VISIBLE);
            }
        }

        if (isMacro == false) {
            showTip();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the window flags added in onCreate and lets the signature view release its
        // resources through gc().
        super.onDestroy();
        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mSignatureView != null) {
            mSignatureView.gc();
        }
    }

    /**
     * Order matters here: mProfileItemClickListener must exist before initView, because
     * initProfileListView hands it to the adapter, and initActionBar must run before onCreate
     * touches the action bar TextViews.
     */
    private void init() {
        final RelativeLayout rl_signature_main = (RelativeLayout) findViewById(R.id.rl_signature_main);
        if (rl_signature_main != null) {

            // The font style needs the view laid out, so it is applied after the first layout pass
            // instead of right away.
            ViewTreeObserver vto = rl_signature_main.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Unregisters itself at once so the style is applied and redrawn only once,
                    // not on every later layout pass.
                    rl_signature_main.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    if (mSignatureView != null && mPreferenceInfoManager != null) {
                        Log.d("init", "init2");
                        Rect rect = mPreferenceInfoManager.getSignNameDateLocation();
                        mSignatureView.setFontStyle(mPreferenceInfoManager.getHasBold(),
                                mPreferenceInfoManager.getHasItalics(),
                                mPreferenceInfoManager.getHasUnderline(),
                                mUserName, mCurrentDate, mCurrentTime, mPreferenceInfoManager.getDateNameOrder(), rect,
                                mPreferenceInfoManager.getIsShowDate(), mPreferenceInfoManager.getIsShowName());

                        mSignatureView.reDraw();
                    }
                }
            });
        }

        mTabFocusDrawable = getResources().getDrawable(R.drawable.fonesign_tab_focus);
        mTabUnfocusDrawable = getResources().getDrawable(R.drawable.fonesign_tab_unfocus);

        mCurrentDate = CommonUtility.getCurrentTimeString("yyyy-MM-dd");
        mCurrentTime = CommonUtility.getCurrentTimeString("HH:mm");
        if (Global.mDBManger == null) {
            Global.mDBManger = new DBManger(this);
        }
        // A temporary list is used only to read the first profile's value as the user name;
        // mProfiles is loaded separately in initProfileListView.
        ArrayList<ProfileItem> profileItems = new ArrayList<ProfileItem>();
        Global.mDBManger.loadProfiles(profileItems);
        if (profileItems.size() > 0) {
            mUserName = profileItems.get(0).value;
        }

        mPreferenceInfoManager = PreferenceInfoManager.getInstance(this);
        mSendName = mPreferenceInfoManager.getIsShowName();
        mSendDate = mPreferenceInfoManager.getIsShowDate();
        mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mProfileItemClickListener = new ProfileItemClickListener() {
            @Override
            public void onProfileItemClick(ItemAction itemAction, ProfileItem profileItem) {
                switch (itemAction) {
                    case MACRO:
                        if (profileItem.value.length() > 0) {
                            String string = profileItem.value;
                            if (string.length() > 0) {
                                // Line breaks are sent as CR LF, so "a\nb" goes out as "a\r\nb";
                                // an empty value sends nothing.
                                String newString = string.replace("\n", "\r\n");
                                ArrayList<byte[]> bytes = CommonUtility.splitData(PacketManager.createDataPacket(newString), 19);
                                synchronized (Global.mCCList) {
                                    Global.mCCList.addAll(bytes);
                                }
                            }
                        }
                        break;
                    case ADD:
                        mLayoutInsertProfile.setVisibility(View.VISIBLE);
                        mLayoutProfile.setVisibility(View.GONE);
                        break;
                }
            }
        };
        initView();
        initActionBar();
    }

    /**
     * Shows the four tool tips only once per install: the stored flag is set before the tips run,
     * so later calls, including those from focusLayoutSig, do nothing.
     */
    private void showTip() {
        if (!mPreferenceInfoManager.getHasSignHelp()) {
            mPreferenceInfoManager.setHasSignHelp(true);
            // The 500 ms delay gives the toolbar time to lay out before the tips attach to its
            // views by id.
            mTipsHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (tipsManager == null) {
                        tipsManager = new TipsManager();
                        String[] title = new String[4];
                        title[0] = getString(R.string.tip_size);
                        title[1] = getString(R.string.tip_color);
                        title[2] = getString(R.string.tip_del);
                        title[3] = getString(R.string.setting_sign_setting);

                        String[] value = new String[4];
                        value[0] = getString(R.string.tip_size_value);
                        value[1] = getString(R.string.tip_color_value);
                        value[2] = getString(R.string.tip_del_value);
                        value[3] = getString(R.string.tip_setting_value);

                        int[] id = new int[4];
                        id[0] = R.id.btn_pen_width;
                        id[1] = R.id.btn_pen_color;
                        id[2] = R.id.btn_clear;
                        id[3] = R.id.btn_sign_setting;

                        // The three arrays are matched by index, so tip i uses title[i], value[i]
                        // and the view id[i]; changing the count means changing all three and the
                        // loop bound.
                        for (int i = 0; i < 4; i++) {
                            TipsWindow tipsWindow = new TipsWindow(SignatureActivity.this);
                            tipsWindow.setTitle(title[i]);
                            tipsWindow.setDescription(value[i]);
                            tipsWindow.setMainTarget(new ViewTarget(id[i], SignatureActivity.this));
                            tipsWindow.setMainTargetVisible(true);
                            tipsWindow.setButtonDismiss(true);
                            tipsManager.add(tipsWindow);
                        }
                        tipsManager.play();
                    } else {
                        tipsManager.play();
                    }
                }
            }, 500);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sets the titles of the first three entries in mProfiles to the localized profile_name,
        // profile_address and profile_ltd strings on every resume.
        if (mProfiles != null && mProfiles.size() > 0) {
            ProfileItem profileItem = mProfiles.get(0);
            if (profileItem.equals(getString(R.string.profile_name)) == false) {
                String[] temp = new String[3];
                temp[0] = getString(R.string.profile_name);
                temp[1] = getString(R.string.profile_address);
                temp[2] = getString(R.string.profile_ltd);
                for (int i = 0; i < 3; i++) {
                    mProfiles.get(i).title = temp[i];
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        log("onStop");
    }

    @Override
    public void onClick(View v) {
        // Dispatches the action bar buttons, toolbar buttons and insert-panel icons registered
        // with this listener.
        switch (v.getId()) {
            case R.id.tv_send:
                // On the insert panel, Send sends the typed text as a data packet with line breaks
                // turned into CR LF; on the signature tab it clears the drawing and sends the
                // signature command.
                if (mLayoutInsertProfile.getVisibility() == View.VISIBLE) {
                    if (met_profileItem.length() > 0) {
                        String string = met_profileItem.getText().toString();
                        if (string.length() > 0) {
                            String newString = string.replace("\n", "\r\n");
                            ArrayList<byte[]> bytes = CommonUtility.splitData(PacketManager.createDataPacket(newString), 19);
                            synchronized (Global.mCCList) {
                                Global.mCCList.addAll(bytes);
                            }
                        }
                    }
                } else {
                    mSignatureView.clear();
                    sendPPCommand();
                }
                break;
            case R.id.tv_cancel:
            case R.id.tv_back:
                // A clear packet is queued before leaving only when the view holds drawn points.
                if (mSignatureView.hasPoint()) {
                    sendClearData();
                }
                finish();
                break;
            case R.id.tv_edit:
                Intent intent = new Intent(this, ProfileActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("is_from_SA", true);
                intent.putExtras(bundle);
                // Request code 4097 is matched in onActivityResult, which reloads the profiles
                // when the editor reports "is_modify".
                startActivityForResult(intent, 4097);
                break;
            case R.id.btn_insert_date:
                // Each tap flips the flag, shows or hides the date on the view and swaps the check
                // icon; the flag then decides whether sendPPCommand includes the date and time.
                mSendDate = (mSendDate) ? false : true;
                mSignatureView.showDate(mSendDate);
                if (mSendDate) {
                    mbtn_insert_date.setImageResource(R.drawable.fonesign_date_check);
                } else {
                    mbtn_insert_date.setImageResource(R.drawable.fonesign_date_uncheck);
                }
                break;
            case R.id.btn_insert_name:
                mSendName = (mSendName) ? false : true;
                mSignatureView.showName(mSendName);
                if (mSendName) {
                    mbtn_insert_name.setImageResource(R.drawable.fonesign_name_check);
                } else {
                    mbtn_insert_name.setImageResource(R.drawable.fonesign_name_uncheck);
                }
                break;
            case R.id.btn_pen_width:
                showSizePWindow();
                break;
            case R.id.btn_pen_color:
                showColorPWindow();
                break;
            case R.id.btn_clear:
                mSignatureView.clear();
                sendClearData();
                break;
            case R.id.btn_sign_setting:
                // The drawn path is passed through a static field of SignSettingActivity rather
                // than the Intent; the current time goes as the "CURRENT_TIME" extra and comes
                // back under the same key for request 4099.
                SignSettingActivity.DrawPath = mSignatureView.cloneDrawPath();
                Intent intent2 = new Intent(this, SignSettingActivity.class);
                Bundle bundle2 = new Bundle();
                bundle2.putBoolean("is_from_SA", true);
                intent2.putExtras(bundle2);
                intent2.putExtra("CURRENT_TIME", mCurrentTime);
                startActivityForResult(intent2, 4099);
                break;
            case R.id.btn_insert_profile:
                // Opening the insert panel shows Send and hides Edit, so Send in onClick takes the
                // typed-text branch.
                mtvSend.setVisibility(View.VISIBLE);
                mtvEdit.setVisibility(View.INVISIBLE);
                mLayoutInsertProfile.setVisibility(View.VISIBLE);
                mLayoutProfile.setVisibility(View.GONE);
                break;
            case R.id.iv_save_profile_item:
                // Saving with an empty text field does nothing; otherwise a dialog asks for the
                // entry's title.
                if (met_profileItem.getText().length() > 0) {
                    showAddTitleAlertDialog(false);
                }
                break;
            case R.id.iv_clear_profile_item:
                if (met_profileItem.getText().length() > 0) {
                    met_profileItem.setText("");
                }
                break;
        }
    }

    /**
     * Queues a clear packet so that, besides clearing the view, the drawing is also cleared on the
     * receiving side of the queue.
     */
    private void sendClearData() {
        ArrayList<byte[]> bytes = CommonUtility.splitData(PacketManager.createClearPacket(), 19);
        synchronized (Global.mCCList) {
            Global.mCCList.addAll(bytes);
        }
    }

    /**
     * Builds a popup of five pen colors above the color button, marks the stored color and, when
     * an entry is tapped, applies, stores and sends that color.
     */
    private void showColorPWindow() {
        // Clearing the field first makes the block below build a fresh popup on every call, so the
        // check mark always matches the stored color.
        mColorsPW = null;
        if (mColorsPW == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.layout_colors, null);
            mPreferenceInfoManager.getPenColor();
            final int[] colors = new int[5];
            colors[0] = 0xFF167095;
            colors[1] = 0xFF136C11;
            colors[2] = 0xFF794012;
            colors[3] = 0xFF181818;
            colors[4] = 0xFF747474;

            // colors, ll_Colors and iv_Checks are matched by index: entry i sets colors[i] and
            // shows check iv_Checks[i] when colors[i] equals the stored pen color.
            final int[] ll_Colors = new int[5];
            ll_Colors[0] = R.id.btn_blue;
            ll_Colors[1] = R.id.btn_green;
            ll_Colors[2] = R.id.btn_brown;
            ll_Colors[3] = R.id.btn_dkgray;
            ll_Colors[4] = R.id.btn_ligray;
            int[] iv_Checks = new int[5];
            iv_Checks[0] = R.id.iv_blue;
            iv_Checks[1] = R.id.iv_green;
            iv_Checks[2] = R.id.iv_brown;
            iv_Checks[3] = R.id.iv_dkgray;
            iv_Checks[4] = R.id.iv_ligray;
            int mCurrentColor = mPreferenceInfoManager.getPenColor();
            for (int i = 0; i < 5; i++) {
                // Copied into a final local so each listener keeps its own color instead of the
                // loop index.
                final int currentColor = colors[i];
                LinearLayout linearLayout = (LinearLayout) view.findViewById(ll_Colors[i]);
                if (linearLayout != null) {
                    linearLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The view, the stored preference and the remote side are updated
                            // together; sendPenStyle reads the color back from preferences, so it
                            // must come after setPenColor on the manager.
                            mSignatureView.setPenColor(currentColor);
                            mPreferenceInfoManager.setPenColor(currentColor);
                            sendPenStyle();
                            mColorsPW.dismiss();
                        }
                    });
                }

                if (mCurrentColor == colors[i]) {
                    ImageView imageView = (ImageView) view.findViewById(iv_Checks[i]);
                    if (imageView != null) {
                        imageView.setVisibility(View.VISIBLE);
                    }
                }
            }
            mColorsPW = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mColorsPW.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        mColorsPW.setFocusable(true);
        mColorsPW.setOutsideTouchable(true);
        View view = mColorsPW.getContentView();
        // Measuring with UNSPECIFIED gives the popup's natural size before it is shown, which the
        // offsets below need.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int num = 50;
        int popup_window_distance = 15;
        // The x offset centers the popup on the button: with a 300 px popup and a 100 px button it
        // is -150 + 50 = -100. The y offset lifts it above the anchor's bottom edge by its height
        // plus 50 dp plus 15 px, e.g. -(200 + 150 + 15) = -365 on a 3x density screen.
        int d50 = (int) CommonUtility.coverDPtoPixel(this, num);

        mColorsPW.showAsDropDown(mBtnPenColor,
                -view.getMeasuredWidth() / 2 + mBtnPenColor.getWidth() / 2,
                -(view.getMeasuredHeight() + d50 + popup_window_distance));
    }

    /**
     * Same layout and placement as the color popup, with the three widths 2, 5 and 8 matched by
     * index to the entry and check-mark ids.
     */
    private void showSizePWindow() {
        mSizesPW = null;
        if (mSizesPW == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.layout_sizes, null);
            mPreferenceInfoManager.getPenColor();
            final int currentSize;
            final int[] sizeList = new int[3];
            sizeList[0] = 2;
            sizeList[1] = 5;
            sizeList[2] = 8;
            final int[] ll_Sizes = new int[3];
            ll_Sizes[0] = R.id.btn_size_two;
            ll_Sizes[1] = R.id.btn_size_three;
            ll_Sizes[2] = R.id.btn_size_four;

            int[] iv_Checks = new int[3];
            iv_Checks[0] = R.id.iv_size_two;
            iv_Checks[1] = R.id.iv_size_three;
            iv_Checks[2] = R.id.iv_size_four;

            currentSize = mPreferenceInfoManager.getPenWidth();
            for (int i = 0; i < 3; i++) {
                final int iSize = sizeList[i];

                LinearLayout linearLayout = (LinearLayout) view.findViewById(ll_Sizes[i]);
                if (linearLayout != null) {
                    linearLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Applies the width to the view, stores it and sends it, then closes
                            // the popup held in mSizesPW.
                            mSignatureView.setPenWidth(iSize);
                            mPreferenceInfoManager.setPenWidth(iSize);
                            sendPenStyle();
                            mSizesPW.dismiss();
                        }
                    });
                }

                if (currentSize == sizeList[i]) {
                    ImageView imageView = (ImageView) view.findViewById(iv_Checks[i]);
                    if (imageView != null) {
                        imageView.setVisibility(View.VISIBLE);
                    }
                }
            }
            mSizesPW = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mSizesPW.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        mSizesPW.setFocusable(true);
        mSizesPW.setOutsideTouchable(true);
        View view = mSizesPW.getContentView();
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int num = 50;
        int popup_window_distance = 15;
        int d50 = (int) CommonUtility.coverDPtoPixel(this, num);
        mSizesPW.showAsDropDown(mBtnPenWidth,
                -view.getMeasuredWidth() / 2 + mBtnPenWidth.getWidth() / 2,
                -(view.getMeasuredHeight() + d50 + popup_window_distance));
    }

    /**
     * Builds the text that goes with the signature from the name and date flags, then queues
     * drawing area, pen style and the command packet in that order.
     */
    private void sendPPCommand() {
        String str = "";
        // With name N, date D and time T: both flags give "N D T" when getDateNameOrder() is true
        // and "D T N" when false; date only gives "D T"; name only gives "N"; neither gives an
        // empty string.
        if (mSendDate && mSendName) {
            if (mPreferenceInfoManager.getDateNameOrder()) {
                str = mUserName + " " + mCurrentDate + " " + mCurrentTime;
            } else {
                str = mCurrentDate + " " + mCurrentTime + " " + mUserName;
            }
        } else if (mSendDate) {
            str = mCurrentDate + " " + mCurrentTime;
        } else if (mSendName) {
            str = mUserName;
        }

        sendDrawingArea();
        sendPenStyle();

        // The command carries the text, the view's region and the stored bold, italic and
        // underline settings.
        ArrayList<byte[]> bytes = CommonUtility.splitData(PacketManager.createPPCommandPacket(
                str, mSignatureView.getRegion(), mPreferenceInfoManager.getHasBold(), mPreferenceInfoManager.getHasItalics(),
                mPreferenceInfoManager.getHasUnderline()), 19);

        synchronized (Global.mCCList) {
            Global.mCCList.addAll(bytes);
        }
    }

    /**
     * Looks up the views, applies the stored pen width and color, and routes each finished stroke
     * point into Global.mPointList.
     */
    private void initView() {
        mSignatureView = (SignaturesView) findViewById(R.id.sig_view);
        if (mSignatureView != null && mPreferenceInfoManager != null) {
            mSignatureView.initWidthAndColor(mPreferenceInfoManager.getPenWidth(), mPreferenceInfoManager.getPenColor());
        }
        mBtnClear = (ImageView) findViewById(R.id.btn_clear);
        mBtnPenColor = (ImageView) findViewById(R.id.btn_pen_color);
        mBtnPenWidth = (ImageView) findViewById(R.id.btn_pen_width);

        mLayoutSig = (RelativeLayout) findViewById(R.id.layout_sig);
        mLayoutInsertProfile = (RelativeLayout) findViewById(R.id.layout_insert_profile);
        mLayoutProfile = (RelativeLayout) findViewById(R.id.layout_profile);
        met_profileItem = (EditText) findViewById(R.id.et_profile_item);
        // Sets the text color of the insert panel's field.
        met_profileItem.setTextColor(0xFF055F81);

        mInsertProfileButton = (Button) findViewById(R.id.btn_insert_profile);
        ImageView iv_save_profile_item = (ImageView) findViewById(R.id.iv_save_profile_item);
        ImageView iv_clear_profile_item = (ImageView) findViewById(R.id.iv_clear_profile_item);
        mbtn_insert_date = (ImageView) findViewById(R.id.btn_insert_date);
        mbtn_insert_name = (ImageView) findViewById(R.id.btn_insert_name);

        ImageView btn_sign_setting = (ImageView) findViewById(R.id.btn_sign_setting);
        if (btn_sign_setting != null) {
            btn_sign_setting.setOnClickListener(this);
        }

        iv_save_profile_item.setOnClickListener(this);
        iv_clear_profile_item.setOnClickListener(this);
        mbtn_insert_date.setOnClickListener(this);
        mbtn_insert_name.setOnClickListener(this);
        mInsertProfileButton.setOnClickListener(this);
        mBtnClear.setOnClickListener(this);
        mBtnPenColor.setOnClickListener(this);
        mBtnPenWidth.setOnClickListener(this);

        // Points are added to Global.mPointList one at a time as the view reports them, not
        // through the chunked packet queue.
        mSignatureView.setOnStrokeFinishListener(new SignaturesView.OnStrokeFinishListener() {
            @Override
            public void onSendPoint(Point point) {
                Global.mPointList.add(point);
            }
        });
        initProfileListView();
    }

    /**
     * Loads all stored profiles into mProfiles and binds them to the list, using the click
     * listener created in init.
     */
    private void initProfileListView() {
        mlv_Profile = (ListView) findViewById(R.id.lv_profile);
        if (Global.mDBManger == null) {
            Global.mDBManger = new DBManger(this);
        }
        mProfiles = new ArrayList<ProfileItem>();
        Global.mDBManger.loadProfiles(mProfiles);
        mProfileAdapter = new ProfileAdapter(this, mProfiles, mProfileItemClickListener);
        mlv_Profile.setAdapter(mProfileAdapter);
        // Twenty entries is the cap: when the list holds exactly 20, the insert button is disabled
        // and greyed; the same check follows each reload.
        if (mProfiles.size() == 20) {
            mInsertProfileButton.setEnabled(false);
            mInsertProfileButton.setBackgroundResource(R.drawable.fonesign_btn_selector_diabled);
            mInsertProfileButton.setTextColor(0xFF7F7F7F);
        }
    }

    private void initActionBar() {
        mtvSign = (TextView) findViewById(R.id.tv_sign);
        mtvProfile = (TextView) findViewById(R.id.tv_profile);
        mtvCancel = (TextView) findViewById(R.id.tv_cancel);
        mtvSend = (TextView) findViewById(R.id.tv_send);
        mtvEdit = (TextView) findViewById(R.id.tv_edit);
        mtvBack = (TextView) findViewById(R.id.tv_back);

        // Leaving the insert panel with unsaved text first asks whether to save; true marks this
        // as a tab change, so the dialogs return to the signature tab.
        mtvSign.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLayoutInsertProfile.getVisibility() == View.VISIBLE) {
                    if (met_profileItem.getText().length() > 0) {
                        showSaveProfileQueryAlertDialog(true);
                    } else {
                        hideLayoutInsertProfile();
                        focusLayoutSig();
                    }
                } else {
                    focusLayoutSig();
                }
            }
        });

        mtvProfile.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to the profile tab, showing Edit and Back in the action bar in place of
                // Cancel and Send.
                mtvCancel.setVisibility(View.INVISIBLE);
                mtvSend.setVisibility(View.INVISIBLE);
                mtvEdit.setVisibility(View.VISIBLE);
                mtvBack.setVisibility(View.VISIBLE);
                mtvProfile.setTextColor(Color.WHITE);
                mtvProfile.setBackground(mTabFocusDrawable);
                mtvSign.setTextColor(Color.WHITE);
                mtvSign.setBackground(mTabUnfocusDrawable);
                mLayoutSig.setVisibility(View.GONE);
                mLayoutProfile.setVisibility(View.VISIBLE);
            }
        });

        mtvCancel.setOnClickListener(this);
        mtvSend.setOnClickListener(this);
        mtvEdit.setOnClickListener(this);
        mtvBack.setOnClickListener(this);
    }

    /**
     * Restores the signature tab and its Cancel and Send buttons; showTip runs here too but shows
     * tips only on first use.
     */
    private void focusLayoutSig() {
        mtvProfile.setTextColor(Color.WHITE);
        mtvProfile.setBackground(mTabUnfocusDrawable);
        mtvSign.setTextColor(Color.WHITE);
        mtvSign.setBackground(mTabFocusDrawable);
        mLayoutSig.setVisibility(View.VISIBLE);
        mLayoutProfile.setVisibility(View.GONE);

        mtvCancel.setVisibility(View.VISIBLE);
        mtvSend.setVisibility(View.VISIBLE);
        mtvEdit.setVisibility(View.INVISIBLE);
        mtvBack.setVisibility(View.INVISIBLE);
        showTip();
    }

    private void log(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Shows a short toast with a custom TextView styled with the toast_bg background.
     */
    private void toast(String msg) {
        Toast t = new Toast(this);
        t.setDuration(Toast.LENGTH_SHORT);
        TextView tv = new TextView(this);
        tv.setText(msg);
        tv.setTextColor(Color.parseColor("#228B22"));
        tv.setBackgroundResource(R.drawable.toast_bg);
        t.setView(tv);
        t.show();
    }

    private void showToast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * isTabChange decides where the user lands afterwards: the signature tab when true, the
     * profile list when false. Cancel discards the typed text; OK goes on to the title dialog.
     */
    private void showSaveProfileQueryAlertDialog(final boolean isTabChange) {
        AlertDialog.Builder saveDialog = new AlertDialog.Builder(this);
        saveDialog.setTitle(getString(R.string.app_name));
        saveDialog.setMessage(getString(R.string.general_save_query));
        saveDialog.setNegativeButton(getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                hideLayoutInsertProfile();

                if (isTabChange) {
                    focusLayoutSig();
                } else {
                    mLayoutProfile.setVisibility(View.VISIBLE);
                    mtvEdit.setVisibility(View.VISIBLE);
                    mtvSend.setVisibility(View.INVISIBLE);
                }
            }
        });
        saveDialog.setPositiveButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                showAddTitleAlertDialog(isTabChange);
            }
        });
        saveDialog.show();
    }

    /**
     * Hides the panel, empties its text and closes the soft keyboard tied to that field.
     */
    private void hideLayoutInsertProfile() {
        mLayoutInsertProfile.setVisibility(View.GONE);
        met_profileItem.setText("");
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(met_profileItem.getWindowToken(), 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with unsaved text on the insert panel opens the save query and returns false
        // without calling super, so the activity stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mLayoutInsertProfile.getVisibility() == View.VISIBLE) {
                if (met_profileItem.getText().length() > 0) {
                    showSaveProfileQueryAlertDialog(false);
                    return false;
                }
            }

            // Otherwise a clear packet is queued if anything was drawn, and the default handling
            // proceeds.
            if (mSignatureView.hasPoint()) {
                sendClearData();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Asks for a title for the text typed on the insert panel and stores the pair as a new
     * profile. isTabChange picks the screen to return to, as in showSaveProfileQueryAlertDialog.
     */
    private void showAddTitleAlertDialog(final boolean isTabChange) {
        AlertDialog.Builder addTitleDialog = new AlertDialog.Builder(this);
        View view = mLayoutInflater.inflate(R.layout.layout_edit_profile, null);

        addTitleDialog.setTitle(getString(R.string.signature_input_title));
        final EditText et_title = (EditText) view.findViewById(R.id.et_profile_title);
        final EditText et_value = (EditText) view.findViewById(R.id.et_profile_value);
        // The shared edit layout also has a value field, hidden here because the value comes from
        // met_profileItem.
        et_value.setVisibility(View.GONE);
        et_title.requestFocus();

        addTitleDialog.setView(view);
        addTitleDialog.setNegativeButton(getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                hideLayoutInsertProfile();
                if (isTabChange) {
                    focusLayoutSig();
                } else {
                    mLayoutProfile.setVisibility(View.VISIBLE);
                    mtvEdit.setVisibility(View.VISIBLE);
                    mtvSend.setVisibility(View.INVISIBLE);
                }
            }
        });
        addTitleDialog.setPositiveButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // An empty title only shows a toast; the dialog still closes, and the insert panel
                // stays open with its text.
                if (et_title.getText().length() > 0) {
                    ProfileItem newProfileItem = new ProfileItem(et_title.getText().toString(), met_profileItem.getText().toString());
                    Global.mDBManger.insertProfile(newProfileItem);
                    // mProfiles is refilled in place from the database rather than replaced, then
                    // the adapter is told to redraw the list.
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
                        mLayoutProfile.setVisibility(View.VISIBLE);
                        mtvEdit.setVisibility(View.VISIBLE);
                        mtvSend.setVisibility(View.INVISIBLE);
                    }
                } else {
                    showToast(getString(R.string.profile_title_is_empty));
                }
            }
        });
        addTitleDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4097 comes from ProfileActivity and 4099 from SignSettingActivity; both act only when
        // the result Bundle has "is_modify" set to true.
        switch (requestCode) {
            case 4097:
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        boolean isModify = extras.getBoolean("is_modify");
                        if (isModify) {
                            hideLayoutInsertProfile();
                            mProfiles.clear();
                            Global.mDBManger.loadProfiles(mProfiles);
                            if (mProfiles.size() == 20) {
                                mInsertProfileButton.setEnabled(false);
                                mInsertProfileButton.setTextColor(0xFF7F7F7F);
                                mInsertProfileButton.setBackgroundResource(R.drawable.fonesign_btn_selector_diabled);
                            }
                            mProfileAdapter.notifyDataSetChanged();

                            // If editing changed the first profile's value, the drawn name is
                            // updated and the view redrawn.
                            if (mProfiles.size() > 0) {
                                if (mUserName.equals(mProfiles.get(0).value) == false) {
                                    mUserName = mProfiles.get(0).value;
                                    mSignatureView.setUserName(mUserName);
                                    mSignatureView.reDraw();
                                }
                            }
                        }
                    }
                }
                break;
            case 4099:
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        boolean isModify = extras.getBoolean("is_modify");
                        if (isModify) {
                            // Takes the time returned by the settings screen, reloads the profiles
                            // and reapplies the stored font, position and show flags to the view.
                            mCurrentTime = data.getExtras().getString("CURRENT_TIME");
                            mProfiles.clear();
                            Global.mDBManger.loadProfiles(mProfiles);
                            if (mProfiles.size() > 0) {
                                mUserName = mProfiles.get(0).value;
                            }
                            mProfileAdapter.notifyDataSetChanged();

                            Rect rect = mPreferenceInfoManager.getSignNameDateLocation();
                            mSignatureView.setFontStyle(mPreferenceInfoManager.getHasBold(),
                                    mPreferenceInfoManager.getHasItalics(),
                                    mPreferenceInfoManager.getHasUnderline(),
                                    mUserName, mCurrentDate, mCurrentTime, mPreferenceInfoManager.getDateNameOrder(), rect,
                                    mPreferenceInfoManager.getIsShowDate(), mPreferenceInfoManager.getIsShowName());

                            // The name and date flags are reset to the stored preferences, which
                            // discards any toggle made with the insert buttons since the screen
                            // opened.
                            mSendName = mPreferenceInfoManager.getIsShowName();
                            mSendDate = mPreferenceInfoManager.getIsShowDate();

                            mSignatureView.reDraw();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Sends the stored pen color and width from preferences, not from the signature view, so
     * callers must store a change before calling this.
     */
    private void sendPenStyle() {
        ArrayList<byte[]> bytes = CommonUtility.splitData(
                PacketManager.createPenStyleDataPacket(mPreferenceInfoManager.getPenColor(), mPreferenceInfoManager.getPenWidth()), 19);
        synchronized (Global.mCCList) {
            Global.mCCList.addAll(bytes);
        }
    }

    /**
     * Sends the signature view's current size in pixels; before the first layout both values are
     * 0.
     */
    private void sendDrawingArea() {
        Log.d("wh", mSignatureView.getWidth() + " " + mSignatureView.getHeight());
        ArrayList<byte[]> bytes = CommonUtility.splitData(
                PacketManager.createDrawingAreaDataPacket(
                        mSignatureView.getWidth(), mSignatureView.getHeight()), 19);
        synchronized (Global.mCCList) {
            Global.mCCList.addAll(bytes);
        }
    }

}
