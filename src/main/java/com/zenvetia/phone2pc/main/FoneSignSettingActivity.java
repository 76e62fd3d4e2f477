/*
 * Settings screen for the FoneSign variant, covering the remembered Bluetooth device, the cloud
 * storage login and a fixed menu of help, tip, privacy, about and report actions. init wires every
 * view. Cloud calls go through the shared Global.mCloudManager and answer asynchronously in
 * mCloudListener, which chains a successful login into a drive-info query and updates the labels.
 * The forget-device fields are static so the static mBleConnected handler can refresh that row
 * after a connection, and onDestroy clears them. setLoggedIn switches the cloud row between its
 * logged-in and logged-out look.
 */
package com.zenvetia.phone2pc.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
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
import com.zenvetia.viatalkbt.main.MainActivity;
import com.zenvetia.viatalkbt.main.PrivacyPolicyActivity;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.utility.CommonUtility;

import java.util.ArrayList;

public class FoneSignSettingActivity extends FragmentActivity {
	
	/**
	 * Public flag reset to false in onDestroy, together with SettingActivity.isInSettingActivity.
	 */
	public static boolean isInSettingActivity = false;
	
	private Global.ViaTalkAppCallback mGlobal = null;
	private CloudListener mCloudListener = null;
	
	private TextView mtv_LoginState = null;
	private TextView mtv_CloudInfo = null;
	private TextView mtv_cloud_not_login = null;
	private TextView mtv_cloud_login = null;
	
	/**
	 * Static so mBleConnected can reach it. It is null until init runs and again after onDestroy,
	 * which is why the handler checks it.
	 */
	private static PreferenceInfoManager mPreferenceInfoManager;
	
	private Handler mHandler = new Handler();
	
    private String mCloudName;

    private String mCloudType;
    
    private ProgressDialog mLoadingDialog;
    
    /**
     * The handler acts only while the row still shows exactly this bare string, so repeated
     * messages never append a second device suffix.
     */
    private static String mForgetDeviceStr = "";
    private static TextView mtv_forget_device = null;
    private static RelativeLayout mrl_forget_device = null;
    
    /**
     * Appends the saved device address to the forget-device label and re-enables the row. The
     * address is shown with its colons removed and only its last 8 characters kept, in
     * parentheses.
     */
    public static Handler mBleConnected  = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            if (mPreferenceInfoManager != null && mtv_forget_device != null 
            		&& mForgetDeviceStr != null && mtv_forget_device.getText().equals(mForgetDeviceStr)) {
            	String forgetDeviceStr = mForgetDeviceStr;
				String powerItem = mPreferenceInfoManager.getLastDevice();
				if (powerItem != null) {
					String deviceAddress = powerItem.replace(":", "");
					int startIndex = 0;
					// Addresses of 8 characters or fewer after removing colons are shown whole.
					if (deviceAddress.length() > 8) {
						startIndex = deviceAddress.length() - 8;
					}
					forgetDeviceStr += "(" + deviceAddress.substring(startIndex, deviceAddress.length())
									+ ")";
					mtv_forget_device.setText(forgetDeviceStr);
					mrl_forget_device.setEnabled(true);
				}
			}
        }
    };
    
    private int mLastRotation = 0;
    private OrientationEventListener orientationEventListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fone_sign_activity_setting);	
		
		init();
		
		// On each orientation callback the current display rotation is compared with the last one
		// seen. A change re-hides the navigation and status bars; otherwise a fixed visibility
		// value is applied.
		orientationEventListener = new OrientationEventListener(this) {
			
			@Override
			public void onOrientationChanged(int orientation) {
				
				int rotate = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
				
				if (mLastRotation != rotate) {
					mLastRotation = rotate;
					
					// hide the navigation bar
					getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
				} else {
					getWindow().getDecorView().setSystemUiVisibility(16);
				}
			}
		};
	}
	
	private void initSpinner(){
	}
	
	private void init(){
		// Must be read before the forget-device label is built below, because that label starts
		// from this string.
		mForgetDeviceStr = getString(R.string.menu_forget_device);
		Button btn_back = (Button)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		/* get progress dialog for loading cloud info */
		if (mLoadingDialog == null) {
			mLoadingDialog = new ProgressDialog(this, R.style.transparentDialog);
		}
		// Non-cancelable, so the user cannot back out while a login or drive-info call is pending.
		// The dialog is dismissed from mCloudListener.
		mLoadingDialog.setCancelable(false);
		
		mtv_LoginState = (TextView) findViewById(R.id.tv_cloud);
		mtv_CloudInfo = (TextView) findViewById(R.id.tv_cloud_info);
		mtv_cloud_not_login = (TextView) findViewById(R.id.tv_cloud_not_login);
		mtv_cloud_login = (TextView) findViewById(R.id.tv_cloud);
		
		// The application object is cast to ViaTalkAppCallback. Its runDisconnected is called when
		// the device is forgotten.
		mGlobal = (Global.ViaTalkAppCallback) getApplicationContext();
		mPreferenceInfoManager = PreferenceInfoManager.getInstance(this);
		
		ArrayList<String> listString = new ArrayList<String>();
		String forget_device_string = FoneSignSettingActivity.mForgetDeviceStr;
		String powerItem = mPreferenceInfoManager.getLastDevice();
		// Same suffix rule as mBleConnected: colons removed, last 8 characters shown in
		// parentheses.
		if (powerItem != null && powerItem.length() > 0) {
			String deviceAddress = powerItem.replace(":", "");
			int startIndex = 0;
			if (deviceAddress.length() > 8) {
				startIndex = deviceAddress.length() - 8;
			}
			forget_device_string += "(" + deviceAddress.substring(startIndex, deviceAddress.length())
										+ ")";
		}
		mtv_forget_device = (TextView) findViewById(R.id.tv_forget_device);
		if (mtv_forget_device != null) {
			// Only a null saved device greys the label and disables the row.
			if (powerItem == null) {
				mtv_forget_device.setTextColor(0xff7F7F7F);
			}
			mtv_forget_device.setText(forget_device_string);
		}
		
		mrl_forget_device = (RelativeLayout) findViewById(R.id.rl_forget_device);
		if (mrl_forget_device != null) {
			if (powerItem == null) {
				mrl_forget_device.setEnabled(false);
			}
			// Forgetting resets the label to the bare string, clears the saved device and asks the
			// app to disconnect. The bare label lets mBleConnected add a suffix again after the
			// next connection.
			mrl_forget_device.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					mtv_forget_device.setTextColor(0xff7F7F7F);
					mtv_forget_device.setText(mForgetDeviceStr);
					mrl_forget_device.setEnabled(false);
					mPreferenceInfoManager.setLastDevice(null);
					mGlobal.runDisconnected();
				}
			});
		}
		
		// The order of these entries fixes the positions used by the click switch below: 0 help, 1
		// tip, 2 privacy, 3 about, 4 report.
		listString.add(getString(R.string.setting_help));
		listString.add(getString(R.string.setting_tip));
		listString.add(getString(R.string.setting_privacy_policy_title));
		listString.add(getString(R.string.setting_about));
		listString.add(getString(R.string.setting_report));
		
		ListView lv_setting_list = (ListView)findViewById(R.id.lv_setting);
		SettingAdapter settingAdapter = new SettingAdapter(this, listString);    
		lv_setting_list.setAdapter(settingAdapter);
		
		lv_setting_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				switch(position){
				case 0:
					CommonUtility.goWebView(FoneSignSettingActivity.this , getString(R.string.setting_help_http));
					break;
				case 1:
					// Re-arms the first-run tip, starts MainActivity and finishes this screen.
					PreferenceInfoManager.getInstance(FoneSignSettingActivity.this).setIsTipFirst(true);
					Global.mIsTipShowing = true;
					Intent intentMain = new Intent();
					intentMain.setClass(FoneSignSettingActivity.this, MainActivity.class);
					intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intentMain);
					finish();
					break;
				case 2:
					Intent intentPrivacyPolicy = new Intent();
					intentPrivacyPolicy.setClass(FoneSignSettingActivity.this, PrivacyPolicyActivity.class);
					startActivity(intentPrivacyPolicy);
					break;
				case 3:
					Intent intent = new Intent();
					intent.setClass(FoneSignSettingActivity.this, AboutActivity.class);
					startActivity(intent);
					break;
				case 4:
					CommonUtility.sendAppInfo(FoneSignSettingActivity.this, getContentResolver(), true);
					break;
				} 
			}

		});
		
		/* callbacks for asynchronous functions: 0 = login, 1 = logout, 2 = drive info */
		mCloudListener = new CloudListener() {
            @Override
            public void onReturn(int cloudService, int resultCode, String message, Object obj) {

                    switch (cloudService) {
                        // A successful login at once requests drive info, and the loading dialog
                        // stays up until that second callback arrives. A failed login dismisses
                        // the dialog here.
                        case Define.CloudFunction.login:
                            if (resultCode == 0) {
                                Global.mCloudManager.getDriveInfo(FoneSignSettingActivity.this, Define.CloudFunction.getDriveInfo, mCloudListener);
                            }
                            else
                            {
                            	/* dismiss the loading dialog */
                    			if (mLoadingDialog.isShowing()) {
                    				mLoadingDialog.dismiss();
                    			}
                            }
                            break;

                        case Define.CloudFunction.logout:
                            break;

                        // On success this shows the account's display name, stores it as the cloud
                        // user and calls setLoggedIn(true), which now finds a non-empty user. The
                        // loading dialog is dismissed whatever the result code.
                        case Define.CloudFunction.getDriveInfo:
                            if (resultCode == 0) {
                                if (obj instanceof CloudInfo) {
                                    if (obj instanceof CloudInfo) {
                                        CloudInfo quota = (CloudInfo) obj;

                                        mtv_CloudInfo.setText(quota.mDisplayName);
                                        mtv_cloud_not_login.setVisibility(View.GONE);
                						mtv_cloud_login.setVisibility(View.VISIBLE);
                                        mPreferenceInfoManager.setCloudUser(quota.mDisplayName);
                                        setLoggedIn(true);
                                    }
                                }
                            }
                            
                            /* dismiss the loading dialog */
                			if (mLoadingDialog.isShowing()) {
                				mLoadingDialog.dismiss();
                			}
                    }
                }

            @Override
            public void onProgress(int actionID, long loadedSize, long totalSize) {
            }
        };
		
		LinearLayout ll_cloud = (LinearLayout)findViewById(R.id.ll_cloud);
		if(ll_cloud != null){
			ll_cloud.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
	                // Tapping the cloud row toggles the state. Logging out resets the UI at once
	                // without waiting for the logout callback, which does nothing. Otherwise the
	                // provider picker opens.
	                if (Global.mCloudManager.isLoggedIn(FoneSignSettingActivity.this)) {
	                	Global.mCloudManager.logout(FoneSignSettingActivity.this, Define.CloudFunction.logout, mCloudListener);
	                    setLoggedIn(false);
	                } else {
	                	CloudDialog.newInstance(new Handler() {
	        				@Override
	        				public void handleMessage(Message msg) {
	        					super.handleMessage(msg);
	        					// msg.obj is the Integer provider id sent by CloudDialog. The
	        					// provider is set before login so that login uses it.
	        					int cloudType = (Integer) msg.obj;
	        					CloudStorageManager.setServiceProvider(cloudType);
	        					switch (cloudType) {
        						case 6:
        							mCloudName = getString(R.string.setting_cloud_drobox);
        							mCloudType = "Dropbox";
        							break;
        						case 3:
        							mCloudName = getString(R.string.setting_cloud_google);
        							mCloudType = "Google";
        							break;
	        					}
	        					mPreferenceInfoManager.setCloudType(mCloudType);
	        					//login cloud
	                            if (Global.mCloudManager.login(FoneSignSettingActivity.this, FoneSignSettingActivity.this, Define.CloudFunction.login, mCloudListener)) {
	                                // The spinner is not shown when login returns false or when
	                                // the provider id is 5.
	                                if (!mLoadingDialog.isShowing() && CloudStorageManager.getServiceProvider() != 5) {
	                                	mLoadingDialog.show();
	                                }
	                            }
	        				}
	        			}).show(getSupportFragmentManager(), "CloudDialog");
	                }
				}
			});
		}

		// Restores the provider and its display name from the saved type string, so the logged-in
		// label names the right service. An unrecognised string leaves both unchanged.
		if (mPreferenceInfoManager != null && mGlobal != null
				&& Global.mCloudManager != null) {
			String cloudTypeID = mPreferenceInfoManager.getCloudType();
			switch (cloudTypeID) {
				case "Dropbox":
					mCloudType = "Dropbox";
					mCloudName = getString(R.string.setting_cloud_drobox);
					CloudStorageManager.setServiceProvider(6);
					break;
				case "Google":
					mCloudType = "Google";
					mCloudName = getString(R.string.setting_cloud_google);
					CloudStorageManager.setServiceProvider(3);
					break;
			}
		}
		
		// Runs after the restore above, because the logged-in label uses mCloudName.
		setLoggedIn(Global.mCloudManager.isLoggedIn(FoneSignSettingActivity.this));
		
		this.scrollView = (ScrollView) findViewById(R.id.sv_setting);

		// Every layout change scrolls back to the top, so content growing or shrinking keeps the
		// view pinned at its start.
		this.scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
									   int bottom, int oldLeft, int oldTop, int oldRight,
									   int oldBottom) {
				if (scrollView != null) {
					scrollView.setScrollY(0);
				}
			}
		});
	}
	ScrollView scrollView;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isInSettingActivity = false;
		SettingActivity.isInSettingActivity = false;
		// Dropping these static references makes mBleConnected's null checks skip all work once
		// this screen is gone.
		mPreferenceInfoManager = null;
		mForgetDeviceStr = "";
		mtv_forget_device = null;
		mrl_forget_device = null;
	}
	
	/**
	 * Three outcomes. Logged in with a cached user name: show the provider name with the logout
	 * text, plus the user. Logged in without a name: show the spinner and fetch drive info, whose
	 * callback stores the name and calls back in here. Logged out: reset the provider to 0, clear
	 * the stored user and type, and show the login prompt.
	 */
	private void setLoggedIn(boolean state) {
        if (state) {
            if (mPreferenceInfoManager.getCloudUser().length() > 0) {
                this.mtv_LoginState.setText(mCloudName + " " + getString(R.string.setting_cloud_logout));
                this.mtv_CloudInfo.setText(mPreferenceInfoManager.getCloudUser());
                this.mtv_CloudInfo.setVisibility(View.VISIBLE);
                mtv_cloud_not_login.setVisibility(View.GONE);
				mtv_cloud_login.setVisibility(View.VISIBLE);
            } else {
            	if (!mLoadingDialog.isShowing() && CloudStorageManager.getServiceProvider() != 5) {
                	mLoadingDialog.show();
                }
            	Global.mCloudManager.getDriveInfo(FoneSignSettingActivity.this, Define.CloudFunction.getDriveInfo, mCloudListener);
            }
        } else {
            CloudStorageManager.setServiceProvider(0);
            mPreferenceInfoManager.setCloudUser("");
            mPreferenceInfoManager.setCloudType("");
            this.mtv_LoginState.setText(getString(R.string.setting_cloud_login));
            this.mtv_CloudInfo.setVisibility(View.GONE);
            this.mtv_cloud_not_login.setVisibility(View.VISIBLE);
			mtv_cloud_login.setVisibility(View.GONE);
        }
    }

}
