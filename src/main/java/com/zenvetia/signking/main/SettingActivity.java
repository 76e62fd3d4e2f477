/*
 * Runs a settings screen with three parts: the last paired device with a forget option, a fixed
 * list of help and info entries, and a cloud-storage login row. init wires up every view. The
 * cloud row starts a login through a provider-picking dialog. Results come back through one
 * CloudListener, which chains a login job (0) into a drive-info job (2) before setLoggedIn updates
 * the labels. The forget-device views and the preference manager sit in static fields so the
 * static handler mBleConnected can relabel the row, and onDestroy clears them, after which that
 * handler does nothing.
 */
package com.zenvetia.signking.main;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenvetia.cloudstorage.CloudInfo;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;
import com.zenvetia.phone2pc.R;
import com.zenvetia.signking.adapter.SettingAdapter;
import com.zenvetia.signking.fragment.CloudDialog;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.utility.CommonUtility;

import java.util.ArrayList;

public class SettingActivity extends FragmentActivity {

    /**
     * Provider display name put in front of the logout text in setLoggedIn; set by the
     * provider-picker handler or by the restore block at the end of init.
     */
    private String mCloudName;
    /**
     * Type string saved through setCloudType and read back by the restore block on the next init
     * to choose the provider code again.
     */
    private String mCloudType;
    /**
     * Non-cancelable spinner shown while a login or drive-info request runs; onReturn dismisses
     * it.
     */
    private ProgressDialog mLoadingDialog;
    private CloudListener mCloudListener = null;

    /**
     * Static so the static mBleConnected handler can reach it; onDestroy sets it back to null,
     * which makes the handler's guard fail.
     */
    private static PreferenceInfoManager mPreferenceInfoManager = null;
    /**
     * Bare forget label with no address. mBleConnected compares the view's text with it to learn
     * whether a suffix is already shown.
     */
    private static String mForgetDeviceStr = "";
    public static boolean isInSettingActivity = false;

    private TextView mtv_LoginState = null;
    private TextView mtv_CloudInfo = null;
    private TextView mtv_cloud_not_login = null;
    private TextView mtv_cloud_login = null;
    private static TextView mtv_forget_device = null;
    private static RelativeLayout mrl_forget_device = null;
    ScrollView scrollView;

    /**
     * Adds the short device address to the forget row when a message arrives, but only while that
     * row shows the bare label, so repeated messages do not append a second suffix.
     */
    public static Handler mBleConnected = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Every static reference must still be set, so a message that arrives after onDestroy,
            // or before init, is ignored.
            if (mPreferenceInfoManager != null && mtv_forget_device != null && mForgetDeviceStr != null &&
                    mtv_forget_device.getText().equals(mForgetDeviceStr)) {
                String forgetLabel = mForgetDeviceStr;
                String deviceAddress = mPreferenceInfoManager.getLastDevice();
                String addressShort;
                if (deviceAddress != null) {
                    addressShort = deviceAddress.replace(":", "");
                    // Keeps the last 8 hex digits, for example 11:22:33:44:55:66 becomes
                    // 112233445566 (12 chars), then substring(4, 12) gives 33445566. Addresses of
                    // 8 chars or fewer are kept whole.
                    addressShort = addressShort.substring(addressShort.length() <= 8 ? 0 : (addressShort.length() - 8), addressShort.length());
                    forgetLabel +=  "(" + addressShort + ")";
                    mtv_forget_device.setText(forgetLabel);
                    // Undoes the disabled state that the forget click or init set while no device
                    // was stored.
                    mrl_forget_device.setEnabled(true);
                }
            }
        }
    };

    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        init();
    }

    private void init() {
        // Must be read before the handler can run, since the handler's label match depends on it.
        mForgetDeviceStr = getString(R.string.setting_forget_device);

        Button btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (mLoadingDialog == null) {
            mLoadingDialog = new ProgressDialog(this, R.style.transparentDialog);
        }
        // Loading dialog
        mLoadingDialog.setCancelable(false);

        mtv_LoginState = (TextView) findViewById(R.id.tv_cloud);
        mtv_CloudInfo = (TextView) findViewById(R.id.tv_cloud_info);
        mtv_cloud_not_login = (TextView) findViewById(R.id.tv_cloud_not_login);
        mtv_cloud_login = (TextView) findViewById(R.id.tv_cloud);

        mPreferenceInfoManager = PreferenceInfoManager.getInstance(this);

        ArrayList<String> otherList = new ArrayList<String>();

        // Same shortening as in mBleConnected. The label carries the suffix only when an address
        // is stored and non-empty.
        String forgetLabel = mForgetDeviceStr;
        String deviceAddress = mPreferenceInfoManager.getLastDevice();
        String addressShort;
        if (deviceAddress != null && deviceAddress.length() > 0) {
            addressShort = deviceAddress.replace(":", "");
            addressShort = addressShort.substring(addressShort.length() <= 8 ? 0 : (addressShort.length() - 8), addressShort.length());
            forgetLabel += "(" + addressShort + ")";
        }

        mtv_forget_device = (TextView) findViewById(R.id.tv_forget_device);
        if (mtv_forget_device != null) {
            // Only a null address dims and disables the row. An empty string leaves it enabled and
            // showing the bare label.
            if (deviceAddress == null) {
                mtv_forget_device.setTextColor(0xFF7F7F7F);
            }
            mtv_forget_device.setText(forgetLabel);
        }

        mrl_forget_device = (RelativeLayout) findViewById(R.id.rl_forget_device);
        if (mrl_forget_device != null) {
            if (deviceAddress == null) {
                mrl_forget_device.setEnabled(false);
            }
            mrl_forget_device.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resets the text to the exact bare label, so mBleConnected's equality check
                    // passes again when the next device message arrives.
                    mtv_forget_device.setTextColor(0xFF7F7F7F);
                    mtv_forget_device.setText(mForgetDeviceStr);
                    mrl_forget_device.setEnabled(false);
                    // The stored device is cleared before the disconnect callback runs, so
                    // anything reading getLastDevice during that callback sees null.
                    mPreferenceInfoManager.setLastDevice(null);
                    Global.mViaTalkAppCallback.runDisconnected();
                }
            });
        }

        // Insertion order sets the list positions that the click switch below relies on.
        otherList.add(getString(R.string.setting_help));
        otherList.add(getString(R.string.setting_tip));
        otherList.add(getString(R.string.setting_more_app));
        otherList.add(getString(R.string.setting_about));
        otherList.add(getString(R.string.setting_report));

        ListView lv_other = (ListView) findViewById(R.id.lv_setting);
        SettingAdapter settingAdapter = new SettingAdapter(this,
                otherList);
        lv_other.setAdapter(settingAdapter);
        lv_other.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View view,
                                    int position, long id) {
                Intent intent = null;

                // Positions 1 and 2 have no case and fall to default.
                switch (position) {
                    case 0:
                        CommonUtility.goWebView(SettingActivity.this,
                                getString(R.string.setting_help_http));
                        break;

                    case 3:
                        intent = new Intent();
                        intent.setClass(SettingActivity.this, AboutActivity.class);
                        SettingActivity.this.startActivity(intent);
                        break;

                    case 4:
                        CommonUtility.sendAppInfo(SettingActivity.this,
                                getContentResolver(), true);
                        break;

                    default:
                        break;
                }
            }
        });

        initSpinner();

        // A single listener serves every cloud job; jobId tells the callbacks apart (0 login, 1
        // logout, 2 drive info).
        mCloudListener = new CloudListener() {
            @Override
            public void onReturn(int jobId, int returnCode, String message,
                                 Object result) {
                Log.d("SettingActivity", "Kim 20170621 onReturn id:" + jobId + " returnCode:" + returnCode);
                switch (jobId) {
                    // login
                    case 0:
                        // A successful login does not update the UI here; it requests drive info
                        // as job 2, and that result sets the user name. A failed login only hides
                        // the spinner.
                        if (returnCode == 0) {
                            Global.mCloudManager.getDriveInfo(
                                    SettingActivity.this, 2, mCloudListener);
                        } else {
                            if (mLoadingDialog.isShowing())
                                mLoadingDialog.dismiss();
                        }
                        break;

                    // get info
                    case 2:
                        // Only return code 0 with a CloudInfo result stores the display name and
                        // marks the user as logged in. Any other result leaves the labels as they
                        // are.
                        switch (returnCode) {
                            case 0:
                                if (result instanceof CloudInfo) {
                                    if (result instanceof CloudInfo) {
                                        CloudInfo cloudInfo = (CloudInfo) result;
                                        mtv_CloudInfo
                                                .setText(cloudInfo.mDisplayName);
                                        mtv_cloud_not_login
                                                .setVisibility(View.GONE);
                                        mtv_cloud_login
                                                .setVisibility(View.VISIBLE);
                                        mPreferenceInfoManager
                                                .setCloudUser(cloudInfo.mDisplayName);
                                        // The cloud user is saved just above, so setLoggedIn takes
                                        // its non-empty branch and fills in the labels, with no
                                        // further request.
                                        setLoggedIn(true);
                                    }
                                }
                                break;

                            default:
                                break;
                        }
                        // Runs for every job-2 return code, so the spinner never stays up after a
                        // drive-info reply.
                        if (mLoadingDialog.isShowing()) {
                            mLoadingDialog.dismiss();
                        }
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onProgress(int jobId, long byteCurrent, long byteTotal) {
            }

        };
        LinearLayout ll_cloud = (LinearLayout) findViewById(R.id.ll_cloud);
        if (ll_cloud != null) {
            ll_cloud.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // When logged in, the row acts as logout. Otherwise it opens the provider
                    // picker.
                    if (Global.mCloudManager.isLoggedIn(SettingActivity.this)) {

                        Global.mCloudManager.logout(SettingActivity.this, 1,
                                mCloudListener);
                        // The UI is reset right away. The job-1 reply to logout reaches the
                        // default branch of onReturn and is ignored.
                        setLoggedIn(false);

                    } else {
                        CloudDialog
                                .newInstance(new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        super.handleMessage(msg);

                                        // The picker must post an Integer provider code in
                                        // msg.obj, otherwise the cast throws.
                                        int iServiceProvider = (Integer) msg.obj;
                                        CloudStorageManager
                                                .setServiceProvider(iServiceProvider);
                                        // Codes other than 3, 5 and 6 leave mCloudName and
                                        // mCloudType at their earlier values.
                                        switch (iServiceProvider) {
                                            case 3:
                                                mCloudName = getString(R.string.setting_cloud_google);
                                                mCloudType = "Google";
                                                break;

                                            case 5:
                                                mCloudName = getString(R.string.setting_cloud_vdisk);
                                                mCloudType = "VDisk";
                                                break;

                                            case 6:
                                                mCloudName = getString(R.string.setting_cloud_drobox);
                                                mCloudType = "Dropbox";
                                                break;
                                        }

                                        // The type is saved before login starts, so the restore
                                        // block can find it on the next init even if the login
                                        // never completes.
                                        mPreferenceInfoManager.setCloudType(mCloudType);

                                        // No loading dialog for provider 5 (VDisk)
                                        if (Global.mCloudManager.login(SettingActivity.this, SettingActivity.this, 0, mCloudListener) &&
                                                !mLoadingDialog.isShowing() && CloudStorageManager.getServiceProvider() != 5) {
                                            // Shown only when login returned true, no spinner is
                                            // already up, and the provider is not 5. onReturn
                                            // dismisses it after job 0 fails or after job 2
                                            // replies.
                                            mLoadingDialog.show();
                                        }
                                    }
                                })
                                .show(getSupportFragmentManager(), "CloudDialog");
                    }
                }
            });
        }

        // Restore last selected cloud service provider
        if (mPreferenceInfoManager != null && Global.mCloudManager != null) {
            // Turns the saved type into a flag and then into a provider code, for example the
            // string "Dropbox" gives flag 0, which gives provider 6 and that name.
            String str = mPreferenceInfoManager.getCloudType();
            int flag = 0;
            switch (str) {
                case "Google":
                    flag = 1;
                    break;
                case "VDisk":
                    flag = 2;
                    break;
                case "Dropbox":
                    flag = 0;
                    break;
                default:
                    // An unknown or empty saved type gives -1, which matches no case below, so the
                    // provider code stays as it was.
                    flag = -1;
                    break;
            }

            switch (flag) {
                case 0:
                    mCloudType = "Dropbox";
                    mCloudName = getString(R.string.setting_cloud_drobox);
                    CloudStorageManager.setServiceProvider(6);
                    break;
                case 1:
                    mCloudType = "Google";
                    mCloudName = getString(R.string.setting_cloud_google);
                    CloudStorageManager.setServiceProvider(3);
                    break;
                case 2:
                    mCloudType = "VDisk";
                    mCloudName = getString(R.string.setting_cloud_vdisk);
                    CloudStorageManager.setServiceProvider(5);
                    break;
            }
        }

        // Runs after the restore block so mCloudName is already set when setLoggedIn builds the
        // logout label.
        setLoggedIn(Global.mCloudManager.isLoggedIn(this));

        scrollView = (ScrollView) findViewById(R.id.sv_setting);
        scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Every layout change scrolls back to the top, so the screen opens at its first
                // row even after the list fills in.
                if (scrollView != null)
                    scrollView.setScrollY(0);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Resetting the static fields stops mBleConnected from touching views of a destroyed
        // activity.
        isInSettingActivity = false;

        mPreferenceInfoManager = null;
        mForgetDeviceStr = "";
        mtv_forget_device = null;
        mrl_forget_device = null;
    }

    /**
     * With true and a saved user name, it only updates the labels. With true and no saved name, it
     * fetches drive info as job 2, and that reply calls back in with the name saved. With false,
     * it clears the provider and the saved cloud data.
     */
    private void setLoggedIn(boolean loggedIn) {
        if (loggedIn) {
            if (mPreferenceInfoManager.getCloudUser().length() > 0) {
                mtv_LoginState.setText(mCloudName + " "
                        + getString(R.string.setting_cloud_logout));
                mtv_CloudInfo.setText(mPreferenceInfoManager.getCloudUser());
                mtv_CloudInfo.setVisibility(View.VISIBLE);
                mtv_cloud_not_login.setVisibility(View.GONE);
                mtv_cloud_login.setVisibility(View.VISIBLE);
            } else {
                // Same provider-5 exception as the login spinner, so provider 5 fetches drive info
                // with no spinner.
                if (!mLoadingDialog.isShowing() && CloudStorageManager.getServiceProvider() != 5) {
                    mLoadingDialog.show();
                }

                Global.mCloudManager.getDriveInfo(this, 2, mCloudListener);
            }
        } else {
            // Provider code 0 and empty user and type strings mean the restore block maps to flag
            // -1 on the next init.
            CloudStorageManager.setServiceProvider(0);
            mPreferenceInfoManager.setCloudUser("");
            mPreferenceInfoManager.setCloudType("");

            mtv_LoginState.setText(getString(R.string.setting_cloud_login));
            mtv_CloudInfo.setVisibility(View.GONE);
            mtv_cloud_not_login.setVisibility(View.VISIBLE);
            mtv_cloud_login.setVisibility(View.GONE);

        }
    }

    private void initSpinner() {
    }
}
