/*
 * Drives the signing home screen. The sign and profile buttons are enabled only while the
 * Bluetooth LE service reports a connection, and a one-time guided tour covers its five buttons.
 * The start and camera buttons go through goCamera, which decides whether a stored PDF must first
 * be uploaded, sent as a share link or deleted. Cloud login, logout and drive-info calls all
 * report to one shared CloudListener, and a pending upload resumes from the drive-info reply.
 * Packets for the device are split to the BLE buffer size and appended to the shared
 * Global.mCCList under its lock, and most branches depend on the package id and
 * Global.ismIsCNVersion.
 */
package com.zenvetia.viatalkbt.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.zenvetia.cloudstorage.CloudInfo;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;
import com.zenvetia.phone2pc.fragment.CloudDialog;
import com.zenvetia.phone2pc.main.EditImageActivity;
import com.zenvetia.phone2pc.main.FoneSignSettingActivity;
import com.zenvetia.phone2pc.main.SettingActivity;
import com.zenvetia.phone2pc.main.SignatureActivity;
import com.zenvetia.phone2pc.util.CreatePDFAndUploadDlg;
import com.zenvetia.ppcamera.CameraMainActivity;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.targets.ViewTarget;
import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.main.MainActivity;
import com.zenvetia.viatalkbt.manager.PacketManager;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.utility.CommonUtility;
import com.zenvetia.viatalkbt.view.MarqueeTextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Fragment for the signing screen, hosted only by MainActivity. It uses that activity's scan
 * dialog and its support fragment manager, and reads connection and cloud state from the static
 * fields in Global.
 */
public class FoneSignFragment extends Fragment {
    private static final String TAG = "FoneSignFragment_josh";
    private MainActivity mActivity;
    private PreferenceInfoManager mPreferenceInfoManager;
    private boolean mIsConnect = false;
    /**
     * Set just before a login started from uploadPDF, so the getDriveInfo reply calls uploadPDF
     * again once the login has succeeded. It is cleared when login returns false, and after that
     * resumed call.
     */
    private boolean mIsLoadPDF = false;
    private boolean mIsInitService = false;

    /**
     * Assigned in onResume, not in onCreateView. Until the first resume, updateMainButtons and
     * setMainButtonsBLEDisable return without touching the buttons.
     */
    private View mFragmentRootView;
    private ImageView mBtnLink = null;
    private ImageView mBtnStart = null;
    private ImageView mBtnSetting = null;
    private ImageView mBtnProfile = null;
    private ImageView mBtnCamera = null;

    //TIPS
    private ViewPager mTipViewPager;
    private ArrayList<Integer> mTipImageList = null;
    private ArrayList<View> mTipViewList = null;
    private RelativeLayout mrl_tip = null;
    private Handler mTipsHandler = new Handler();

    /**
     * Created once in onCreateView and passed to every login, logout and getDriveInfo call, so all
     * cloud replies arrive in the one switch in setCloudListener.
     */
    private CloudListener mCloudListener = null;

    /**
     * Built on the first showTips call and only replayed on later calls, so the five tip windows
     * are created once per fragment instance.
     */
    private TipsManager tipsManager = null;
    /**
     * One-shot request set through GotoFoneSignSettings. The next onResume clears it and clicks
     * the settings button once.
     */
    private boolean mGotoFoneSignSettingAfterFirstResume = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        log("MainFragment onAttach()");
        // The cast throws ClassCastException for any other host. Later code needs MainActivity for
        // mScanBleDialog and getSupportFragmentManager.
        this.mActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.mIsDelayedMore = true;
        log("FoneSignFragment onCreate()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_fone_sign, container, false);
        // Fetched before the listeners are attached and before onResume, because both read
        // mPreferenceInfoManager without fetching it again.
        mPreferenceInfoManager = PreferenceInfoManager.getInstance(mActivity);
        CommonUtility.checkSDSKDirExist();
        // initView must run before initClick, since initClick attaches listeners to the buttons
        // that initView looks up.
        initView(root);
        initClick();
        Global.mCurrentFragmentID = Define.Fragment.SignFragment;
        // The view can be inflated again when the fragment returns from the back stack, so the
        // listener is only created when none exists yet.
        if (mCloudListener == null)
            setCloudListener();

        // Restores the provider id from the saved cloud type so later isLoggedIn and login calls
        // use it. Any other saved string leaves the current provider unchanged.
        if (mPreferenceInfoManager != null) {
            if (Global.mCloudManager != null) {
                // service provider ids: 6 = Dropbox, 3 = Google
                switch (mPreferenceInfoManager.getCloudType()) {
                    case "Dropbox":
                        CloudStorageManager.setServiceProvider(6);
                        break;
                    case "Google":
                        CloudStorageManager.setServiceProvider(3);
                        break;
                }
            }
        }

        CommonUtility.sendTest(mActivity);
        return root;
    }

    private void initClick() {
        // With a stored PDF path outside the CN version, goCamera(true) deals with that PDF first
        // and may open the signature screen afterwards. In the CN version the path is cleared, and
        // the signature screen opens directly, as it also does when no path is stored.
        mBtnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceInfoManager preferenceInfoManager = PreferenceInfoManager.getInstance(mActivity);
                if (preferenceInfoManager != null) {
                    String str = preferenceInfoManager.getPDFPath();
                    if (str.length() > 0) {
                        if (!Global.ismIsCNVersion) {
                            goCamera(true);
                            return;
                        } else {
                            preferenceInfoManager.setPDFPath("");
                        }
                    }
                    Intent intent = new Intent(mActivity, SignatureActivity.class);
                    startActivity(intent);
                }
            }
        });
        // When connected, shows the dongle name followed by the tail of the MAC address. What
        // happens when disconnected depends on the package id.
        mBtnLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC) {
                    boolean isBLEConnected = Global.mService != null ? Global.mService.isBLEConnected() : false;
                    if (isBLEConnected) {
                        String macAddress = Global.mDevice.getAddress().replace(":", "");
                        // Keeps at most the last 8 hex digits. For example, "AA:BB:CC:DD:EE:FF"
                        // becomes "AABBCCDDEEFF" (12 characters), and substring(4, 12) gives
                        // "CCDDEEFF". Addresses of 8 characters or fewer are kept whole.
                        macAddress = macAddress.substring(macAddress.length() > 8 ? (macAddress.length() - 8) : 0, macAddress.length());
                        String deviceMessage = Global.mDevice.getName();
                        deviceMessage = CommonUtility.getDongleName(deviceMessage);
                        deviceMessage = deviceMessage + "(" + macAddress + ")";
                        toast(deviceMessage);
                    } else {
                        toast(getString(R.string.str_device_not_connected));
                    }
                } else{
                    if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN) {
                        boolean isBLEConnected = Global.mService != null ? Global.mService.isBLEConnected() : false;
                        if (isBLEConnected) {
                            String macAddress = Global.mDevice.getAddress().replace(":", "");
                            macAddress = macAddress.substring(macAddress.length() > 8 ? (macAddress.length() - 8) : 0, macAddress.length());
                            String deviceMessage = Global.mDevice.getName();
                            deviceMessage = CommonUtility.getDongleName(deviceMessage);
                            deviceMessage = deviceMessage + "(" + macAddress + ")";
                            toast(deviceMessage);
                        } else {
                            // In this package a disconnected link button opens the scan dialog. It
                            // is dismissed first so that show starts it afresh even when it is
                            // already on screen.
                            if (mActivity.mScanBleDialog.isShowing()) {
                                mActivity.mScanBleDialog.dismiss();
                            }
                            mActivity.mScanBleDialog.show();

                        }
                    }
                }
            }
        });
        // Only this package swaps the settings icon. Other packages keep the drawable from the
        // layout.
        if(CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN) {
            mBtnSetting.setImageDrawable(getActivity().getDrawable(R.drawable.app_fonesign_setting));
        }
        mBtnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips the click while the fragment is detached or the activity is finishing,
                // because both branches need a live activity.
                if(getActivity() != null && !getActivity().isFinishing()) {
                    String packageName = getActivity().getPackageName();
                    // Chooses by the actual application package name, not by
                    // CommonUtility.getPackageId. One package toggles cloud login or logout (a
                    // toast only in the CN version), and the other opens the settings screen for a
                    // result. Any other name does nothing.
                    if(packageName.equalsIgnoreCase("com.zenvetia.phone2pc")) {
                        if (Global.ismIsCNVersion) {
                            toast(getString(R.string.can_use_cloud));
                        } else {
                            cloudFunction();
                        }
                    }else if(packageName.equalsIgnoreCase("com.zenvetia.signking")){
                        Intent settings = new Intent(getActivity(), FoneSignSettingActivity.class);
                        // The static flag is set before the activity starts, so it is already true
                        // when the settings screen opens.
                        SettingActivity.isInSettingActivity = true;
                        startActivityForResult(settings, 4100);
                    }
                }

            }
        });
        mBtnProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the same signature screen as the start button, but with "isMacro" set to
                // true in its extras.
                Intent intent = new Intent(mActivity, SignatureActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("isMacro", true);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        mBtnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing false makes goCamera end at the camera screen rather than the signature
                // screen once any stored PDF has been dealt with.
                Log.d("BorisDebug20200114", "簽名要求進入相機 : goCamera with flag FALSE");
                goCamera(false);
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        log("FoneSignFragment onResume()");
        View root = getView();
        if (root != null) {
            log("FoneSignFragment onResume() if(root != null)");
            // The root is stored here so that the early returns in updateMainButtons stop applying
            // once the view is on screen.
            mFragmentRootView = root.findViewById(R.id.fragmentRoot);
        }
        //show tip for the first time guide
        if (!mPreferenceInfoManager.getFonesignHasTipGuide()) {
            // The tour is posted to the camera button's message queue so it runs after layout,
            // when the ViewTarget ids used in showTips can be found among laid-out views.
            if (mBtnCamera != null) {
                mBtnCamera.post(new Runnable() {
                    @Override
                    public void run() {
                        showTips();
                    }
                });
            }
        }

        updateMainButtons();
        // The flag is cleared before performClick, so the automatic click happens once and not on
        // every later resume.
        if (mGotoFoneSignSettingAfterFirstResume) {
            if (mBtnSetting != null) {
                mGotoFoneSignSettingAfterFirstResume = false;
                mBtnSetting.performClick();
            }
        }


        // Runs on every resume and requires Global.mMainMenuFragment to be set by then.
        Global.mMainMenuFragment.onConnectionStatesChanged();



    }

    private void initView(View root) {
        // Returning true consumes every touch that reaches the root, so touches on empty areas of
        // this screen are not passed to the views behind it.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mBtnStart = (ImageView) root.findViewById(R.id.btn_start);
        mBtnLink = (ImageView) root.findViewById(R.id.btn_link);
        mBtnSetting = (ImageView) root.findViewById(R.id.btn_setting);
        mBtnProfile = (ImageView) root.findViewById(R.id.btn_profile);
        mBtnCamera = (ImageView) root.findViewById(R.id.btn_camera);
        // Start and profile stay disabled until updateMainButtons sees a BLE connection.
        mBtnStart.setEnabled(false);
        mBtnProfile.setEnabled(false);
    }

    private void showTips() {
        if (tipsManager == null) {
            tipsManager = new TipsManager();
            // titles, values and targetViewIds are parallel arrays: index 0 is the link button,
            // then camera, start, profile and setting. The fifth entry depends on the package id
            // and is empty for any other package.
            String[] titles = new String[5];
            titles[0] = getString(R.string.str_ble_state);
            titles[1] = getString(R.string.tip_camera);
            titles[2] = getString(R.string.tip_sign);
            titles[3] = getString(R.string.tip_profile);
            if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC)
                titles[4] = getString(R.string.Tip_foensign_cloud_title);
            else if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN)
                titles[4] = getString(R.string.menu_settings);
            else
                titles[4] = "";
            String[] values = new String[5];
            values[0] = getString(R.string.tip_state_value);
            values[1] = getString(R.string.tip_camera_value);
            values[2] = getString(R.string.tip_sign_value);
            values[3] = getString(R.string.tip_profile_value);
            if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC) {
                values[4] = getString(R.string.setting_cloud_setting);
            } else if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN) {
                values[4] = getString(R.string.tip_setting_app);
            } else {
                values[4] = "";
            }
            int[] targetViewIds = new int[]{
                    R.id.btn_link,
                    R.id.btn_camera,
                    R.id.btn_start,
                    R.id.btn_profile,
                    R.id.btn_setting};

            // Each window points at its button by view id and closes from its own button. They are
            // added in array order before play.
            for (int i = 0; i < 5; i++) {
                TipsWindow tips = new TipsWindow(mActivity);
                tips.setTitle(titles[i]);
                tips.setDescription(values[i]);
                tips.setMainTarget(new ViewTarget(targetViewIds[i], mActivity));
                tips.setMainTargetVisible(true);
                tips.setButtonDismiss(true);
                tipsManager.add(tips);
            }
            tipsManager.play();
        } else
            tipsManager.play();
        // The guide is marked as shown right after it starts, so a later onResume does not
        // schedule it again, even if the user leaves before the last tip.
        mPreferenceInfoManager.setFonesignHasTipGuide(true);
    }


    /**
     * Both package branches apply the same rule. When connected, the link icon shows connected and
     * start and profile are enabled; otherwise the icon shows disconnected and both are disabled.
     * Any other package id leaves the buttons unchanged.
     */
    public void updateMainButtons() {
        PreferenceInfoManager.getInstance(mActivity);
        if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC) {

            if (mFragmentRootView == null)
                return;
            boolean isBLEConnected = Global.mService != null ? Global.mService.isBLEConnected() : false;
            if (isBLEConnected) {
                mBtnLink.setImageResource(R.drawable.fonesign_bt_link_connected);
                mBtnStart.setEnabled(true);
                mBtnProfile.setEnabled(true);
            } else {
                mBtnLink.setImageResource(R.drawable.fonesign_bt_link_disconnected);
                mBtnStart.setEnabled(false);
                mBtnProfile.setEnabled(false);
            }

        } else if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN) {
            if (mFragmentRootView == null)
                return;
            // A null Global.mService counts as disconnected; the && short-circuits before
            // isBLEConnected is called.
            boolean isBLEConnected = Global.mService != null && Global.mService.isBLEConnected();
            if (isBLEConnected) {
                mBtnLink.setImageResource(R.drawable.fonesign_bt_link_connected);
                mBtnStart.setEnabled(true);
                mBtnProfile.setEnabled(true);
            } else {
                mBtnLink.setImageResource(R.drawable.fonesign_bt_link_disconnected);
                mBtnStart.setEnabled(false);
                mBtnProfile.setEnabled(false);
            }
        }
    }

    /**
     * Forces the disconnected look without asking the service. This is used when a disconnect has
     * been requested but the service may still report a connection.
     */
    public void setMainButtonsBLEDisable() {
        if (mFragmentRootView == null)
            return;
        mBtnLink.setImageResource(R.drawable.fonesign_bt_link_disconnected);
        mBtnStart.setEnabled(false);
        mBtnProfile.setEnabled(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onDestroy() {
        // In that package, a landscape request is turned back to portrait before the fragment goes
        // away.
        if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC)
            if (mActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        super.onDestroy();
        log("onDestroy()");
        // The current fragment id goes back to the main fragment, undoing the value set in
        // onCreateView.
        Global.mCurrentFragmentID = Define.Fragment.MainFragment;
        if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC) {
            // The exit app-mode packet is split into BLE_BUFFER_SIZE chunks and queued. The list
            // is locked because Global.mCCList is a shared static queue that sendShareLink also
            // appends to.
            byte[] packet = PacketManager.createAppModePacket(Define.AppMode.Exit);
            synchronized (Global.mCCList) {
                Global.mCCList.addAll(CommonUtility.splitData(packet, Define.BLE.BLE_BUFFER_SIZE));
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private void cloudFunction() {
        // When logged in, this only offers logout. Otherwise the user picks a provider through
        // CloudDialog when none is set (id 0), or a login is tried with the current one.
        if (Global.mCloudManager.isLoggedIn(mActivity)) {
            cloudLogout();
        } else {
            if (CloudStorageManager.getServiceProvider() == 0) {
                CloudDialog.newInstance(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        // The dialog reports its choice as the message's obj, which must be an
                        // Integer provider id; it is unboxed here.
                        int servicesId = (int) msg.obj;
                        CloudStorageManager.setServiceProvider(servicesId);
                        String cloudType = "";
                        // service provider ids: 6 = Dropbox, 3 = Google
                        switch (servicesId) {
                            case 6:
                                cloudType = "Dropbox";
                                break;
                            case 3:
                                cloudType = "Google";
                                break;
                        }
                        // An id other than 6 or 3 stores an empty cloud type.
                        mPreferenceInfoManager.setCloudType(cloudType);

                        boolean check = Global.mCloudManager.login(mActivity, mActivity, Define.CloudFunction.login, mCloudListener);
                        // After a refused login, both the provider and the saved type are reset,
                        // so the next press shows the chooser again.
                        if (check == false) {
                            toast(getString(R.string.setting_login_fail));
                            mPreferenceInfoManager.setCloudType("");
                            CloudStorageManager.setServiceProvider(0);
                        }
                    }
                }).show(mActivity.getSupportFragmentManager(), "CloudDialog");
            } else {
                if (!Global.mCloudManager.isLoggedIn(mActivity)) {
                    boolean check = Global.mCloudManager.login(mActivity, mActivity, Define.CloudFunction.login, mCloudListener);
                    // A refused login is followed by logout. Only when that logout returns code 0
                    // does the listener reset the provider, user and type.
                    if (check == false) {
                        Global.mCloudManager.logout(mActivity, Define.CloudFunction.logout, mCloudListener);
                    } else {
                        // Confirms the attempt by naming the saved cloud type. The drive-info
                        // reply later shows a separate login toast.
                        String cloud = mPreferenceInfoManager.getCloudType();
                        switch (cloud) {
                            case "Dropbox":
                                toast(getString(R.string.setting_cloud_drobox));
                                break;
                            case "Google":
                                toast(getString(R.string.setting_cloud_google));
                                break;
                            default:
                                toast("");
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The dialog message names the saved cloud; an unknown type leaves it empty. Cancel does
     * nothing, and the logout button hands off to mCloudListener, which clears the provider, user
     * and type on code 0.
     */
    private void cloudLogout() {
        String cloudName = "";
        String cloudType = mPreferenceInfoManager.getCloudType();
        switch (cloudType) {
            case "Dropbox":
                cloudName = getString(R.string.setting_cloud_drobox);
                break;
            case "Google":
                cloudName = getString(R.string.setting_cloud_google);
                break;
            case "VDisk":
                cloudName = getString(R.string.setting_cloud_vdisk);
                break;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        dialog.setTitle(getString(R.string.setting_cloud_setting));
        dialog.setMessage(cloudName);
        dialog.setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
            }
        });
        dialog.setPositiveButton(getString(R.string.setting_cloud_logout), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                Global.mCloudManager.logout(mActivity, Define.CloudFunction.logout, mCloudListener);
            }
        });
        dialog.show();
    }

    /**
     * With true, any earlier upload result is reset and the signature screen opens. With false, it
     * continues only after a successful upload that produced a ShareLink; the stored path is then
     * cleared, the result reset and the signature screen opened. Otherwise nothing happens.
     */
    private void goSignature(boolean isWebUpload) {
        if (isWebUpload) {
            CreatePDFAndUploadDlg.ShareLink = null;
            CreatePDFAndUploadDlg.success = false;
            Intent intent = new Intent(mActivity, SignatureActivity.class);
            startActivity(intent);
        } else {
            if (CreatePDFAndUploadDlg.success && (CreatePDFAndUploadDlg.ShareLink != null)) {
                PreferenceInfoManager preferenceInfoManager = PreferenceInfoManager.getInstance(mActivity);
                if (preferenceInfoManager != null) {
                    String str = preferenceInfoManager.getPDFPath();
                    if (str.length() > 0)
                        delPDF();
                }
                CreatePDFAndUploadDlg.ShareLink = null;
                CreatePDFAndUploadDlg.success = false;
                Intent intent = new Intent(mActivity, SignatureActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * pdfPath is read by the caller before this runs, which matters because the stored path is
     * cleared below. The previous cloud type becomes a method byte: "Dropbox" gives 0, "Google" 1,
     * "VDisk" 2, and any other value 0.
     */
    private void sendShareLink(String pdfPath) {
        int method = 0;
        String cloud = mPreferenceInfoManager.getPrevCloudType();
        switch (cloud) {
            case "Dropbox":
                method = 0;
                break;
            case "Google":
                method = 1;
                break;
            case "VDisk":
                method = 2;
                break;
        }
        // The previous type and the PDF path are both cleared before sending. A later goCamera
        // then finds no pending PDF and goes straight on.
        mPreferenceInfoManager.setPrevCloudType("");

        ArrayList<byte[]> foneSignPacketForCloudLink = null;
        mPreferenceInfoManager.setPDFPath("");

        // Each package builds the packet with its own PacketManager, and the result is split into
        // BLE_BUFFER_SIZE chunks.
        if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC)
            foneSignPacketForCloudLink = CommonUtility.splitData(PacketManager.createSharedLinPacket(pdfPath, (byte) method), Define.BLE.BLE_BUFFER_SIZE);
        else if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN)
            foneSignPacketForCloudLink = CommonUtility.splitData(com.zenvetia.signaturesdk.manager.PacketManager.createSharedLinPacket(pdfPath, (byte) method), Define.BLE.BLE_BUFFER_SIZE);

        synchronized (Global.mCCList) {
            Global.mCCList.addAll(foneSignPacketForCloudLink);
        }
        // With true, goSignature resets the upload result and opens the signature screen.
        goSignature(true);
    }

    private void sendShareLink() {
        // Uses the static result left by CreatePDFAndUploadDlg. Provider 3 gives method 1, any
        // other provider gives 0, and the ShareLink itself is packed instead of a path.
        if (CreatePDFAndUploadDlg.success && (CreatePDFAndUploadDlg.ShareLink != null)) {
            int method = 0;
            if (CloudStorageManager.getServiceProvider() == 3)
                method = 1;
            ArrayList<byte[]> foneSignPacketForCloudLink = null;
            if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC)
                foneSignPacketForCloudLink = CommonUtility.splitData(PacketManager.createSharedLinPacket(CreatePDFAndUploadDlg.ShareLink, (byte) method), Define.BLE.BLE_BUFFER_SIZE);
            else if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN)
                foneSignPacketForCloudLink = CommonUtility.splitData(com.zenvetia.signaturesdk.manager.PacketManager.createSharedLinPacket(CreatePDFAndUploadDlg.ShareLink, (byte) method), Define.BLE.BLE_BUFFER_SIZE);

            synchronized (Global.mCCList) {
                Global.mCCList.addAll(foneSignPacketForCloudLink);
            }
        } else {
            toast(getString(R.string.cloud_upload_fail));
        }
    }

    /**
     * Passed to CreatePDFAndUploadDlg in uploadPDF. On export_finish, unless the dialog set
     * needCloseDlg, an OnlyUpload action sends the share link to the device and then opens the
     * signature screen. Other actions and messages are ignored.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case R.id.export_finish:
                    if (!CreatePDFAndUploadDlg.needCloseDlg) {
                        switch (CreatePDFAndUploadDlg.mActionType) {
                            case OnlyUpload:
                                sendShareLink(); // send share link to FoneSign
                                goSignature(false);
                                break;
                        }
                    }
                    break;
            }
        }
    };

    /**
     * With no stored PDF, isGoSign chooses between the signature screen and a fresh camera
     * session. With a stored PDF, the CN version discards it and goes to the camera in both cases;
     * otherwise a dialog is picked from network, BLE state and the previous cloud type. For
     * example, in the FONESIGN package, connected but offline with prev type "Google", this calls
     * showDelPDFDialog with the no-net message and isConnect true.
     */
    private void goCamera(boolean isGoSign) {
        PreferenceInfoManager preferenceInfoManager = PreferenceInfoManager.getInstance(mActivity);
        if (preferenceInfoManager.getPDFPath().length() > 0) {
            if (Global.ismIsCNVersion) {
                preferenceInfoManager.setPDFPath("");
                // The photo list and the image directory are cleared so the camera session starts
                // with no photos from an earlier document.
                if (EditImageActivity.PhotoInfoList.size() > 0) {
                    EditImageActivity.PhotoInfoList.clear();
                }
                CommonUtility.deleteDirectory(new File(Global.SKSDDirImagePath + File.separator));

                Intent intent = new Intent(mActivity, CameraMainActivity.class);
                startActivityForResult(intent, 4096);
            } else {
                boolean hasNet = CommonUtility.hasNet(mActivity);
                boolean isBLEConnected = Global.mService != null && Global.mService.isBLEConnected();
                String cloudType = PreferenceInfoManager.getInstance(mActivity).getPrevCloudType();
                if (cloudType.length() > 0) {
                    // With a previous cloud type recorded, the send dialog (share-link mode) is
                    // offered when connected. The FONESIGN package also needs network here; other
                    // packages only need the connection.
                    if (isBLEConnected && (CommonUtility.getPackageId() != Define.PACKAGE.FONESIGN || hasNet))
                        showSendPDFDialog(isGoSign, true);
                    else {
                        if (!hasNet && CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN) {
                            showDelPDFDialog(getString(R.string.str_del_query_on_no_net), isBLEConnected, isGoSign);
                        } else {
                            showDelPDFDialog(getString(R.string.str_del_query_on_no_connected), isBLEConnected, isGoSign);
                        }
                    }
                } else {
                    // Without a previous cloud type, uploading needs both network and connection.
                    // With network but no connection the no-connected message is used, and without
                    // network the no-net message is used whatever the connection state.
                    if (hasNet) {
                        if (isBLEConnected)
                            showSendPDFDialog(isGoSign, false);
                        else
                            showDelPDFDialog(getString(R.string.str_del_query_on_no_connected), isBLEConnected, isGoSign);
                    } else {
                        if (!isBLEConnected)
                            showDelPDFDialog(getString(R.string.str_del_query_on_no_net), isBLEConnected, isGoSign);
                        else {
                            showDelPDFDialog(getString(R.string.str_del_query_on_no_net), isBLEConnected, isGoSign);
                        }
                    }
                }
            }
        } else {
            if (isGoSign) {
                Intent intent = new Intent(mActivity, SignatureActivity.class);
                startActivity(intent);
            } else {
                if (EditImageActivity.PhotoInfoList.size() > 0) {
                    EditImageActivity.PhotoInfoList.clear();
                }
                CommonUtility.deleteDirectory(new File(Global.SKSDDirImagePath + File.separator));

                Intent intent = new Intent(mActivity, CameraMainActivity.class);
                startActivityForResult(intent, 4096);
            }
        }
    }

    /**
     * No keeps the PDF and only goes on to the signature screen when isGoSign. Retry opens the
     * scan dialog when disconnected, or otherwise runs goCamera again, which re-checks network and
     * connection. Yes deletes the file and the path, so the next goCamera goes straight to the
     * signature or camera screen.
     */
    private void showDelPDFDialog(String str, boolean isConnect, boolean isGoSign) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        int id = -1;

        if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC)
            id = R.string.app_name;
        else if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN)
            id = R.string.app_name_signking;
        dialog.setTitle(getString(id));

        dialog.setMessage(str);
        dialog.setNegativeButton(getString(R.string.str_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                if (isGoSign) {
                    Intent intent = new Intent(mActivity, SignatureActivity.class);
                    startActivity(intent);
                }
            }
        });
        dialog.setNeutralButton(getString(R.string.general_retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                if (!isConnect) {
                    if (mActivity.mScanBleDialog.isShowing()) {
                        mActivity.mScanBleDialog.dismiss();
                    }
                    mActivity.mScanBleDialog.show();
                } else {
                    goCamera(isGoSign);
                }
            }
        });
        dialog.setPositiveButton(getString(R.string.str_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                String str = mPreferenceInfoManager.getPDFPath();
                if (str.length() > 0) {
                    // Unlike delPDF, which only clears the stored path, this also deletes the file
                    // at that path.
                    CommonUtility.delFile(str);
                    mPreferenceInfoManager.setPDFPath("");
                }
                goCamera(isGoSign);
            }
        });
        dialog.show();
    }

    /**
     * toShareLink chooses what Yes does: send the stored path as a share link, or start an upload.
     * No with isGoSign keeps the PDF and opens the signature screen; without isGoSign, No discards
     * it and goes on to the camera.
     */
    private void showSendPDFDialog(boolean isGoSign, boolean toShareLink) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        int id = -1;

        if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC)
            id = R.string.app_name;
        else if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN)
            id = R.string.app_name_signking;
        dialog.setTitle(getString(id));
        dialog.setMessage(getString(R.string.str_upload_query));

        if (isGoSign) {
            // The delete button exists only on the signature path. Clearing the path makes the
            // following goCamera(true) open the signature screen directly.
            dialog.setNeutralButton(getString(R.string.str_del), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                    mPreferenceInfoManager.setPrevCloudType("");
                    delPDF();
                    goCamera(isGoSign);
                }
            });
        }
        dialog.setNegativeButton(getString(R.string.str_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                if (isGoSign) {
                    Intent intent = new Intent(mActivity, SignatureActivity.class);
                    startActivity(intent);
                } else {
                    mPreferenceInfoManager.setPrevCloudType("");
                    delPDF();
                    goCamera(isGoSign);
                }
            }
        });
        dialog.setPositiveButton(getString(R.string.str_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                if (toShareLink) {
                    // The stored path is read here, before sendShareLink clears it.
                    sendShareLink(mPreferenceInfoManager.getPDFPath());
                } else {
                    uploadPDF();
                }
            }
        });
        dialog.show();
    }

    /**
     * Only forgets the stored path; the file on disk is left in place.
     */
    private void delPDF() {
        mPreferenceInfoManager.setPDFPath("");
    }

    /**
     * Needs a chosen provider and a login before the upload dialog can open. When either is
     * missing, mIsLoadPDF is set and a login is started, and the drive-info reply in
     * setCloudListener calls this method again, now taking the logged-in branch.
     */
    @SuppressLint("HandlerLeak")
    private void uploadPDF() {
        // Fetched again in case the view has not yet been created, so the handler below can use
        // it.
        if (mPreferenceInfoManager == null)
            mPreferenceInfoManager = PreferenceInfoManager.getInstance(mActivity);

        if (CloudStorageManager.getServiceProvider() == 0) {
            CloudDialog.newInstance(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    int servicesId = (int) msg.obj;
                    CloudStorageManager.setServiceProvider(servicesId);
                    String cloudType = "";
                    // service provider ids: 6 = Dropbox, 3 = Google
                    switch (servicesId) {
                        case 6:
                            cloudType = "Dropbox";
                            break;
                        case 3:
                            cloudType = "Google";
                            break;
                    }
                    mPreferenceInfoManager.setCloudType(cloudType);
                    mIsLoadPDF = true;

                    boolean check = Global.mCloudManager.login(mActivity, mActivity, Define.CloudFunction.login, mCloudListener);
                    if (check == false) {
                        mIsLoadPDF = false;
                    }
                }
            }).show(mActivity.getSupportFragmentManager(), "CloudDialog");
        } else {
            if (!Global.mCloudManager.isLoggedIn(mActivity)) {
                mIsLoadPDF = true;
                boolean check = Global.mCloudManager.login(mActivity, mActivity, Define.CloudFunction.login, mCloudListener);
                if (check == false) {
                    mIsLoadPDF = false;
                    toast(getString(R.string.cloud_upload_fail));
                }

            } else {
                // Any CreatePDFAndUploadDlg still registered is removed in the same transaction,
                // so only one copy is shown. The transaction is added to the back stack, so Back
                // returns to this screen.
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment dialog = fm.findFragmentByTag("CreatePDFAndUploadDlg");
                if (dialog != null)
                    ft.remove(dialog);

                ft.addToBackStack(null);

                // Requires Global.mService to be set here. A dropped connection shows a toast
                // instead of opening the dialog.
                if (Global.mService.isBLEConnected()) {
                    CreatePDFAndUploadDlg.newInstance(mHandler, CreatePDFAndUploadDlg.ActionType.OnlyUpload).show(ft, "CreatePDFAndUploadDlg");
                } else {
                    toast(getString(R.string.str_reserve_query_on_no_connected));
                }
            }
        }
    }

    /**
     * Custom yes/no dialog built from dialog_simple_quest. Yes drops the stored PDF path, runs the
     * disconnect callback, forgets the last device, marks Global as disconnected, forces the
     * buttons off and reopens the scan dialog before closing itself. No only closes it.
     */
    private void showReconnectedDialog() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_simple_quest, null);
        AlertDialog.Builder sameScanDlg;
        AlertDialog sameDlg;
        TextView tv_title = (TextView) layout.findViewById(R.id.textView_title);
        TextView tv_message = (TextView) layout.findViewById(R.id.textView_message);
        MarqueeTextView btn_yes = (MarqueeTextView) layout.findViewById(R.id.btn_yes);
        MarqueeTextView btn_no = (MarqueeTextView) layout.findViewById(R.id.btn_no);
        btn_yes.setMarqueeEnable(true);
        btn_no.setMarqueeEnable(true);
        int id = -1;
        if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC)
            id = R.string.app_name;
        else if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN)
            id = R.string.app_name_signking;
        tv_title.setText(id);

        tv_message.setText(R.string.ble_reconnected);
        btn_yes.setText(R.string.str_yes);
        btn_no.setText(R.string.str_no);

        sameScanDlg = new AlertDialog.Builder(getActivity());
        sameScanDlg.setView(layout);
        // sameDlg is created before the listeners are attached so both buttons can dismiss it.
        sameDlg = sameScanDlg.create();
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceInfoManager.getInstance(mActivity).setPDFPath("");
                Global.mViaTalkAppCallback.runDisconnected();
                mPreferenceInfoManager.setLastDevice(null);
                Global.mIsConnect = false;
                setMainButtonsBLEDisable();

                if (mActivity.mScanBleDialog.isShowing()) {
                    mActivity.mScanBleDialog.dismiss();
                }
                mActivity.mScanBleDialog.show();

                sameDlg.dismiss();
            }
        });
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sameDlg.dismiss();
            }
        });
        sameDlg.show();
    }

    /**
     * Login success (code 0) requests drive info. Logout success resets the provider to 0 and
     * clears the user and type. Drive-info success stores the display name, resumes a pending
     * upload and shows a toast. Any non-zero code is ignored.
     */
    private void setCloudListener() {
        mCloudListener = new CloudListener() {
            @Override
            public void onReturn(int type, int code, String message, Object extra) {
                // request codes: 0 = login, 1 = logout, 2 = drive info
                switch (type) {
                    case Define.CloudFunction.login:
                        if (code == 0) {
                            // Drive info is requested right after login because a pending upload
                            // only resumes from that reply.
                            Global.mCloudManager.getDriveInfo(mActivity, Define.CloudFunction.getDriveInfo, mCloudListener);
                        }
                        break;
                    case Define.CloudFunction.logout:
                        if (code == 0) {
                            CloudStorageManager.setServiceProvider(0);
                            mPreferenceInfoManager.setCloudUser("");
                            mPreferenceInfoManager.setCloudType("");
                        }
                        break;
                    case Define.CloudFunction.getDriveInfo:
                        if (code == 0) {
                            if (extra instanceof CloudInfo) {
                                CloudInfo cloudInfo = (CloudInfo) extra;
                                mPreferenceInfoManager.setCloudUser(cloudInfo.mDisplayName);
                            }
                            if (mIsLoadPDF) {
                                uploadPDF();
                                // The flag is cleared after uploadPDF returns. If uploadPDF had
                                // started another login and set the flag again, this clears it.
                                mIsLoadPDF = false;
                            }
                            String str = getString(R.string.setting_cloud_login) + getString(R.string.Com_uninstall_finish);
                            toast(str);
                        }
                        break;
                }
            }

            @Override
            public void onProgress(int type, long downTotal, long downLoad) {
            }
        };
    }

    /**
     * The toast uses a plain TextView with the app's toast colour and background in place of the
     * default layout, and always shows for the short duration.
     */
    private void toast(String message) {
        Toast toast = new Toast(mActivity);
        toast.setDuration(Toast.LENGTH_SHORT);
        TextView textView = new TextView(mActivity);
        textView.setText(message);
        textView.setTextColor(getResources().getColor(R.color.toast));
        textView.setBackgroundResource(R.drawable.toast_bg);
        toast.setView(textView);
        toast.show();
    }

    /**
     * Debug logging is turned off in the CN version.
     */
    private void log(String str) {
        if (!Global.ismIsCNVersion) {
            Log.d(TAG, str);
        }
    }

    /**
     * The value only takes effect at the next onResume, which clicks the settings button once and
     * then clears it.
     */
    public void GotoFoneSignSettings(boolean value) {
        mGotoFoneSignSettingAfterFirstResume = value;
    }

}
