/*
 * Builds the settings screen, which has a back button, a row that forgets the last Bluetooth
 * device, a fixed list of menu entries and a row that logs in to or out of cloud storage. The
 * forget-device row reads the stored device address from PreferenceInfoManager, and the static
 * handler mBleConnected writes the address back into that row through static fields shared with
 * init(). The cloud row either opens CloudDialog to pick a provider and log in, or logs out. The
 * listener chains a successful login into a drive-info request, then stores the display name and
 * calls setLoggedIn(true). onDestroy clears the shared statics so the handler stops touching views
 * that are gone.
 */
package com.zenvetia.phone2pc.main;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.cloudstorage.CloudInfo;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;
import com.zenvetia.phone2pc.R;
import com.zenvetia.phone2pc.adapter.SettingAdapter;
import com.zenvetia.phone2pc.fragment.CloudDialog;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.utility.CommonUtility;

import java.util.ArrayList;

public class SettingActivity extends FragmentActivity {
    public static boolean isInSettingActivity = false;
    private Handler mHandler = new Handler();

    private ScrollView mScrollView;

    public static boolean mIsInSettingActivity = false;

    private TextView mLoginStateTV = null;
    private TextView mCloudInfoTV = null;
    private TextView mCloudNotLoginTV = null;
    private TextView mCloudLoginTV = null;
    private String mCloudName = null;
    private String mCloudType = null;
    /**
     * These three are static so the static handler mBleConnected can read and update the
     * forget-device row without an activity reference.
     */
    private static String mForgetDeviceStr = "";
    private static TextView mForgetDeviceTV = null;
    private static RelativeLayout mForgetDeviceRL = null;

    /**
     * 載入訊息對話視窗
     */
    private ProgressDialog mLoadingDialog;
    /**
     * 偏好資訊管理者
     */
    private static PreferenceInfoManager mPreferenceInfoManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);
        // 初始化
        init();

    }

    @SuppressLint("HandlerLeak")
    private void init() {
        // The bare label is kept so the static handler can later tell whether the row still shows
        // no device suffix.
        mForgetDeviceStr = getString(R.string.menu_forget_device);

        // 返回 Button
        Button vButton = (Button) findViewById(R.id.btn_back);
        // 新增 Click Event
        vButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // An existing dialog is reused rather than replaced, so a dialog that is already showing
        // keeps its reference.
        if (mLoadingDialog == null) {
            mLoadingDialog = new ProgressDialog(this, R.style.transparentDialog);
        }

        mLoadingDialog.setCancelable(false);

        mLoginStateTV = (TextView) findViewById(R.id.tv_cloud);
        mCloudInfoTV = (TextView) findViewById(R.id.tv_cloud_info);
        mCloudNotLoginTV = (TextView) findViewById(R.id.tv_cloud_not_login);
        mCloudLoginTV = (TextView) findViewById(R.id.tv_cloud);
        mPreferenceInfoManager = PreferenceInfoManager.getInstance(this);
        ArrayList<String> vList = new ArrayList<String>();

        String vForgetDeviceStr = mForgetDeviceStr;
        String vLastDevice = mPreferenceInfoManager.getLastDevice();
        if(vLastDevice != null && vLastDevice.length() > 0) {
            String vAddress = vLastDevice.replace(":", "");
            // Colons are removed and at most the last 8 characters are kept. For example
            // "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF" (12 characters), and substring(4, 12)
            // appends "(CCDDEEFF)". A shorter value such as "12:34" keeps all of "1234".
            vForgetDeviceStr += ("(" + vAddress.substring(vAddress.length()<=8?0:vAddress.length()-8, vAddress.length()) + ")");
        }
        mForgetDeviceTV = (TextView) findViewById(R.id.tv_forget_device);
        if(mForgetDeviceTV != null) {
            // Only a null address greys the label here; an empty string skips the suffix above but
            // keeps the default color.
            if(vLastDevice == null) {
                mForgetDeviceTV.setTextColor(0xFF7F7F7F);
            }
            mForgetDeviceTV.setText(vForgetDeviceStr);
        }
        mForgetDeviceRL = (RelativeLayout) findViewById(R.id.rl_forget_device);
        if(mForgetDeviceRL != null) {
            if(vLastDevice == null) {
                mForgetDeviceRL.setEnabled(false);
            }
            mForgetDeviceRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resetting to the bare label matters: mBleConnected only rewrites the row
                    // when the text equals mForgetDeviceStr exactly.
                    mForgetDeviceTV.setTextColor(0xFF7F7F7F);
                    mForgetDeviceTV.setText(mForgetDeviceStr);
                    mForgetDeviceRL.setEnabled(false);
                    // The stored device is cleared before the app callback is told about the
                    // disconnect, so code reacting to it sees no last device.
                    mPreferenceInfoManager.setLastDevice(null);
                    Global.mViaTalkAppCallback.runDisconnected();
                }
            });
        }
        

        vList.add(getString(R.string.setting_help));
        vList.add(getString(R.string.setting_tip));
        vList.add(getString(R.string.setting_more_app));
        vList.add(getString(R.string.setting_about));
        vList.add(getString(R.string.setting_report));

        ListView vListSetting = (ListView) findViewById(R.id.lv_setting);
        SettingAdapter vAdapter = new SettingAdapter(this, vList);
        vListSetting.setAdapter(vAdapter);
        vListSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions follow the order of vList above: 3 is the fourth entry, 4 the fifth.
                // Positions 0 to 2 have no action in this switch.
                switch (i) {
                    case 3: // about
                        Intent vIntent = new Intent();
                        vIntent.setClass(SettingActivity.this, AboutActivity.class);
                        startActivity(vIntent);
                        break;
                    case 4: // 意見回饋
                        CommonUtility.sendAppInfo(SettingActivity.this, SettingActivity.this.getContentResolver(), true);
                        break;
                }
            }
        });
        initSpinner();

        // The listener must be assigned before setLoggedIn runs near the end of init(), because
        // setLoggedIn passes mCloudListener to getDriveInfo when it is called.
        mCloudListener = new CloudListener() {
            @Override
            public void onReturn(int p_What, int p_Status, String p_Message, Object p_Data) {

                switch (p_What) {
                    case Define.CloudFunction.login: // login
                        // Status 0 means success. A successful login does not dismiss the loading
                        // dialog; the following getDriveInfo result does.
                        if (p_Status == 0) {
                            Global.mCloudManager.getDriveInfo(SettingActivity.this, Define.CloudFunction.getDriveInfo, mCloudListener);
                        } else {
                            if (mLoadingDialog.isShowing()) {
                                mLoadingDialog.dismiss();
                            }
                        }
                        break;
                    case Define.CloudFunction.getDriveInfo: // user info
                        if (p_Status == 0) {
                            if (p_Data instanceof CloudInfo) {
                                CloudInfo vInfo = (CloudInfo) p_Data;
                                if (p_Data instanceof CloudInfo) {
                                    // Saving the display name as the cloud user makes
                                    // setLoggedIn(true) take its first branch, so it updates the
                                    // views instead of requesting drive info again.
                                    mCloudInfoTV.setText(vInfo.mDisplayName);
                                    mCloudNotLoginTV.setVisibility(View.GONE);
                                    mCloudLoginTV.setVisibility(View.VISIBLE);
                                    mPreferenceInfoManager.setCloudUser(vInfo.mDisplayName);
                                    setLoggedIn(true);
                                }
                            }
                        }
                        // The dialog is dismissed whatever the status, so a failed drive-info
                        // request does not leave the non-cancelable dialog on screen.
                        if (mLoadingDialog.isShowing()) {
                            mLoadingDialog.dismiss();
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onProgress(int p_Now, long p_Max, long p_Total) {

            }
        };

        LinearLayout vLL = (LinearLayout) findViewById(R.id.ll_cloud);
        if(vLL != null)
            vLL.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("HandlerLeak")
                @Override
                public void onClick(View v) {
                    // The row toggles. When not logged in it opens the provider chooser; when
                    // logged in it logs out and resets the views at once, without waiting for the
                    // logout result.
                    if (Global.mCloudManager.isLoggedIn(SettingActivity.this) == false) {
                        CloudDialog.newInstance(new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                // The chooser must send an Integer in msg.obj, or this cast
                                // throws. The provider is set before login() so the manager logs
                                // in to the chosen service.
                                int what = (Integer) msg.obj;
                                CloudStorageManager.setServiceProvider(what);

                                switch (what) {
                                    case 3: // Google Drive
                                        mCloudName = getString(R.string.setting_cloud_google);
                                        mCloudType = "Google";
                                        break;
                                    case 6: // Dropbox
                                        mCloudName = getString(R.string.setting_cloud_drobox);
                                        mCloudType = "Dropbox";
                                        break;
                                    // Any other value keeps the previous mCloudName and
                                    // mCloudType, and those are what get saved below.
                                    default:
                                        break;
                                }

                                // Saving the type before login lets the restore block in init()
                                // pick the same provider the next time the screen opens.
                                mPreferenceInfoManager.setCloudType(mCloudType);
                                if (Global.mCloudManager.login(SettingActivity.this, SettingActivity.this, Define.CloudFunction.login, mCloudListener)) {
                                    // The dialog opens only when login() returns true and the
                                    // provider is not 5. For provider 5 no loading dialog is shown
                                    // here.
                                    if (mLoadingDialog.isShowing() == false && CloudStorageManager.getServiceProvider() != 5) {
                                        mLoadingDialog.show();
                                    }
                                }
                            }
                        }).show(getSupportFragmentManager(), "CloudDialog");
                    } else {
                        Global.mCloudManager.logout(SettingActivity.this, Define.CloudFunction.logout, mCloudListener);
                        setLoggedIn(false);
                    }
                }
            });

        // Restores the provider from the saved type. Any other saved value, including the empty
        // type written on logout, matches neither case and leaves mCloudName null and the provider
        // unchanged.
        if(mPreferenceInfoManager != null && Global.mCloudManager != null) {
            String vCloudType = mPreferenceInfoManager.getCloudType();
            switch (vCloudType) {
                case "Google":
                    mCloudType = "Google";
                    mCloudName = getString(R.string.setting_cloud_google);
                    CloudStorageManager.setServiceProvider(3);
                    break;
                case "Dropbox":
                    mCloudType = "Dropbox";
                    mCloudName = getString(R.string.setting_cloud_drobox);
                    CloudStorageManager.setServiceProvider(6);
                    break;
            }
        }

        // This must follow the restore above, because the logged-in label is built from
        // mCloudName.
        setLoggedIn(Global.mCloudManager.isLoggedIn(this));

        mScrollView = (ScrollView) findViewById(R.id.sv_setting);
        // Every layout change, such as the cloud views switching visibility, scrolls the page back
        // to the top.
        mScrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mScrollView != null) {
                    mScrollView.setScrollY(0);
                }
            }
        });

    }

    private void initSpinner() {
    }

    @SuppressLint("HandlerLeak")
    public static Handler mBleConnected = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(mPreferenceInfoManager == null || mForgetDeviceTV == null || mForgetDeviceStr == null)
                return;
            if(mForgetDeviceTV.getText().equals(mForgetDeviceStr)) {
                String vNewStr = mForgetDeviceStr;
                String vLastDevice = mPreferenceInfoManager.getLastDevice();
                if(vLastDevice != null) {
                    String vAddress = vLastDevice.replace(":", "");
                    vNewStr += ("(" + vAddress.substring(vAddress.length()<=8?0:vAddress.length()-8, vAddress.length()) + ")");
                    mForgetDeviceTV.setText(vNewStr);
                    mForgetDeviceRL.setEnabled(true);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clearing the statics here is what makes mBleConnected return early after this screen is
        // gone.
        mIsInSettingActivity = false;
        isInSettingActivity = false;
        mPreferenceInfoManager = null;

        mForgetDeviceStr = "";
        mForgetDeviceTV = null;
        mForgetDeviceRL = null;
    }

    /**
     * Declared here but assigned in init(). It is null until then.
     */
    private com.zenvetia.cloudstorage.CloudListener mCloudListener = null;

    /**
     * @param loggedIn boolean
     */
    private void setLoggedIn(boolean loggedIn) {
        if (loggedIn) {
            // A non-empty stored user means the name is already known, so only the views are
            // updated.
            if (mPreferenceInfoManager.getCloudUser().length() > 0) {
                mLoginStateTV.setText(mCloudName + " " + getString(R.string.setting_cloud_logout));
                mCloudInfoTV.setText(mPreferenceInfoManager.getCloudUser());
                mCloudInfoTV.setVisibility(View.VISIBLE);

                mCloudNotLoginTV.setVisibility(View.GONE);
                mCloudLoginTV.setVisibility(View.VISIBLE);
            } else {
                // An empty stored user means the name has not been fetched yet. The loading dialog
                // is shown (except for provider 5) and drive info is requested. The listener then
                // stores the name and calls this method again, and the second pass takes the
                // branch above.
                if (mLoadingDialog.isShowing() == false && CloudStorageManager.getServiceProvider() != 5) {
                    mLoadingDialog.show();
                }
                Global.mCloudManager.getDriveInfo(this, Define.CloudFunction.getDriveInfo, mCloudListener);
            }
        } else {
            // Logging out resets the provider to 0 and empties the stored user and type. The next
            // init() then matches no saved type and shows the login label.
            CloudStorageManager.setServiceProvider(0);
            mPreferenceInfoManager.setCloudUser("");
            mPreferenceInfoManager.setCloudType("");
            mLoginStateTV.setText(getString(R.string.setting_cloud_login));
            mCloudInfoTV.setVisibility(View.GONE);

            mCloudNotLoginTV.setVisibility(View.VISIBLE);
            mCloudLoginTV.setVisibility(View.GONE);
        }
    }
}
