/*
 * Shows a fullscreen dialog that sends the phone's Wi-Fi or hotspot details to a PC and reports
 * the result. onStart reads the current SSID through checkSSID(), asks CommonUtility whether that
 * network needs a password, and wires the buttons. The answer comes back through the static
 * mConnectHandler, which runs checkSSID() again, and a change of network restarts the check. The
 * start button queues a connection packet on Global.mCCList and arms a 60-second timer;
 * showConnectionFinish() cancels the timer and saves the SSID and password, while the timer firing
 * shows a timeout through showConnectionFailed(). The back button reports the outcome to the
 * caller's handler.
 */
package com.zenvetia.viatalkbt.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.listener.WifiDetectListener;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.manager.PacketManager;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.receiver.WiFiBroadcastReceiver;
import com.zenvetia.viatalkbt.service.SocketServerService;
import com.zenvetia.viatalkbt.utility.CommonUtility;

import java.util.Timer;
import java.util.TimerTask;

public class ConnectToPCByWifiDlg extends Dialog {

    /**
     * Used as the phone's own address in the packet whenever the hotspot is on, instead of an
     * address read from WifiInfo.
     */
    private final String HOTSPOT_IP = "192.168.43.1";
    public static final String TAG = "ConnectToPCByWifiDlg_dev";

    private PreferenceInfoManager mPreferenceInfoManager;

    private EditText mEditTextPassword;
    private Button mButtonStartConnect;
    private Button mButtonBack;
    private EditText mTextViewSSID;
    private TextView mTextViewConnectionMsg;
    private LinearLayout mLinearLayoutSsidPwInputArea;
    private LinearLayout mLinearLayoutMsg;

    /**
     * Current network name. As read from WifiInfo it may be wrapped in quotes, so password checks
     * strip every quote and the Wi-Fi packet drops the first and last character.
     */
    private String mStrSSID;

    /**
     * Password and SSID saved by the last successful connection, reloaded from preferences on each
     * checkSSID() call.
     */
    private String mOldWifiCode;
    private String mOldSSID;

    private WifiInfo mWifiInfo;
    private WifiManager mWifiManager;

    private boolean mIsSameWifi = false;
    private boolean mIsConnectSuccess = false;
    /**
     * Set from the password check's answer and forced true when the check fails; while true, the
     * start button refuses an empty password field.
     */
    private boolean mIsNeedPassword = false;
    private boolean mIsUseHotspot = false;
    /**
     * Set by checkSSID() when the hotspot is on; it keeps onAttachedToWindow() from showing the
     * loading spinner.
     */
    private boolean mIsHotSpot = false;
    // True from the start of a Wi-Fi password check until its answer is handled.
    private boolean mIsCheckingPassword = false;

    /**
     * Created anew on each start click; fires the timeout after 60 seconds unless
     * showConnectionFinish() cancels it.
     */
    private Timer mInitResponseTimer;

	/** Receives the Wi-Fi password check result and Wi-Fi change notifications. */
	public static Handler mConnectHandler;

    /**
     * Non-cancelable spinner shown from the start click until the PC answers or the timeout fires.
     */
    protected ProgressDialog mProgressdialog = null;

	/**
	 * Non-cancelable spinner, created in onStart(), shown while a password check is running and
	 * dismissed when its answer arrives.
	 */
	private ProgressDialog mLoadingDialog;
	private Context mContext;
	/**
	 * Receives the back button's outcome message; it is null with the one-argument constructor, so
	 * back then only dismisses the dialog.
	 */
	private Handler mCallerHandler;

	public ConnectToPCByWifiDlg(Context context) {
		super(context, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
		mContext = context;
		mCallerHandler = null;
	}

	public ConnectToPCByWifiDlg(Context context, Handler callerHandler) {
		super(context, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
		mContext = context;
		mCallerHandler = callerHandler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // init() looks up views with findViewById, so it must run after the layout is set.
        setContentView(R.layout.dialog_connect_to_pc_by_wifi);
        init();
    }

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The spinner covers the wait for the Wi-Fi password check. It is skipped in hotspot mode,
		// where checkSSID() has set mIsHotSpot. It is only shown here if onStart() has already
		// created it, and only while the check has not answered yet.
		if( mLoadingDialog != null
			&& !mLoadingDialog.isShowing()
			&& mIsCheckingPassword
			&& !mIsHotSpot) {
			mLoadingDialog.show();
		}
	}

    // Initial all elements in the dialog.
    private void init() {

        // Read here only for logging; the start button and checkSSID() query the hotspot state
        // again each time they run.
        mIsUseHotspot = CommonUtility.isApEnabled(mContext);
		Log.d("20180110devLog", String.valueOf(mIsUseHotspot));
		// Puts this dialog's listener on WiFiBroadcastReceiver; onStop() asks VoiceFileFragment to
		// set its listener again.
		initWifiDetectListener();

		mPreferenceInfoManager = PreferenceInfoManager.getInstance(mContext);

		this.mReflashBT = findViewById(R.id.imageview_reflash);
        this.mEditTextPassword = findViewById(R.id.editText_wifi_password);
        this.mButtonStartConnect = findViewById(R.id.button_startConnect);
        this.mButtonBack = findViewById(R.id.button_back);
        this.mTextViewSSID = findViewById(R.id.textView_ssid_content);
        this.mTextViewConnectionMsg = findViewById(R.id.textView_connect_message);
        this.mLinearLayoutSsidPwInputArea = findViewById(R.id.linearLayout_ssid_pw_input_area);
        this.mLinearLayoutMsg = findViewById(R.id.linearLayout_message);

        // init Progress Dialog
        mProgressdialog = new ProgressDialog(mContext);
        mProgressdialog.setCancelable(false);
        mProgressdialog.setMessage(mContext.getResources().getString(R.string.str_wifi_connecting));
		mProgressdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}

	// Detects the SSID and sets up the handler and button listeners.
    @Override
    @SuppressLint("HandlerLeak")
	public void onStart () {

		// checkSSID() below reads mWifiManager when the hotspot is off, so it is fetched first.
		mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

		checkSSID();

		mLoadingDialog = new ProgressDialog(mContext, R.style.transparentDialog);
		mLoadingDialog.setCancelable(false);

		// Recreated on every onStart(), replacing the static handler left by any earlier dialog.
		mConnectHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				if (msg.what == R.id.search_wifi_has_password_finish) {
					mIsCheckingPassword = false;
					// An arg1 of 0 means the check produced an answer in obj, and a null obj keeps
					// the previous value; any other arg1 is treated as "password needed" so the
					// user is asked for one.
					if (msg.arg1 == 0) { //have result
						if (msg.obj != null) {
							mIsNeedPassword = (Boolean)msg.obj;
						}
					} else {
						mIsNeedPassword = true;
					}

					// Re-reads the SSID and refills the password from preferences, since the
					// network may have changed while the check ran.
					checkSSID();

					if (mLoadingDialog != null) {
						mLoadingDialog.dismiss();
					}

				} else if (msg.what == R.id.detect_change_wifi) {

					String strNewSSID = (String) msg.obj;
					// Only a different name starts a new check; e.g. a repeated notice for
					// "\"Home\"" while mStrSSID already holds "\"Home\"" is ignored.
					if (!mStrSSID.equals(strNewSSID)) {
						if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
							mLoadingDialog.show();
						}
						mStrSSID = strNewSSID;
						mIsCheckingPassword = true;
						CommonUtility.checkWifiHasPassword(mContext,
								mStrSSID.replace("\"", ""),
								mConnectHandler,
								R.id.search_wifi_has_password_finish);
					}
				}
			}
		};

		// The first check starts only after mConnectHandler exists, because that handler is passed
		// as the target for the answer; mIsCheckingPassword lets onAttachedToWindow() show the
		// spinner meanwhile.
		mIsCheckingPassword = true;
		CommonUtility.checkWifiHasPassword(mContext,
				mStrSSID.replace("\"", ""),
				mConnectHandler,
				R.id.search_wifi_has_password_finish);

        // Click this button to send the WiFi information (SSID, IP, port, password) to the PC, then wait for a response.
        mButtonStartConnect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Neither WiFi nor hotspot is available.
                if (!CommonUtility.isWifiConnected(mContext)
                	&&!CommonUtility.isApEnabled(mContext)) {
                    CommonUtility.toast(mContext, mContext.getString(R.string.str_no_wifi));
                   
                } else if (mIsNeedPassword
                    && mEditTextPassword.getText().toString().isEmpty()) {

                    CommonUtility.toast(mContext, mContext.getString(R.string.Com_enter_code));

                } else {

					String strWifiCodeInput;

					// Either branch ends with the text currently in the password field, because
					// the saved code is used only when it equals that text.
					if( !mIsSameWifi ) {
						strWifiCodeInput = mEditTextPassword.getText().toString();
                    } else {
						if( !mOldWifiCode.equals(mEditTextPassword.getText().toString()) ) {
							strWifiCodeInput = mEditTextPassword.getText().toString();
						} else {
							strWifiCodeInput = mOldWifiCode;
						}
                    }

					String strIp;
					boolean isApEnabled = CommonUtility.isApEnabled(mContext);
					if (isApEnabled){
						strIp = HOTSPOT_IP;
					} else {
						// mWifiInfo is normally set by checkSSID(); this fetch covers the case
						// where the hotspot was on at that time and is off now.
						if (mWifiInfo == null) {
							mWifiInfo = mWifiManager.getConnectionInfo();
						}
						// getIpAddress() holds the first part of the address in its lowest byte,
						// so the bytes are printed from low to high; e.g. 0x0101A8C0 gives
						// 192.168.1.1.
						int nIp = mWifiInfo.getIpAddress();
						strIp = String.format("%d.%d.%d.%d",
								(nIp & 0xff),
								(nIp >> 8 & 0xff),
								(nIp >> 16 & 0xff),
								(nIp >> 24 & 0xff));
					}

					log("ConnectToPCByWifiDlg mButtonStartConnect setOnClickListener mobile IP ipStr: " + strIp);
                    if( mProgressdialog != null
						&& !mProgressdialog.isShowing()) {
                        mProgressdialog.show();
                    }

                    // The packet uses the name shown in the field, which the user can edit when
                    // the hotspot name came back empty.
                    mStrSSID = mTextViewSSID.getText().toString().trim();
                    Log.d("20180417devLoga", "mStrSSID: " + mStrSSID);

                    byte[] cBuf;
                    // In hotspot mode the name is sent as is; for Wi-Fi the first and last
                    // characters are dropped, e.g. "\"Home\"" becomes Home, so the field must hold
                    // at least two characters.
                    if (isApEnabled){
                        cBuf = PacketManager.createInitialWifiConnectionPacket(
                                mStrSSID,
                                strIp,
                                SocketServerService.SERVER_PORT,
                                strWifiCodeInput);
                    } else {
                        // The WiFi SSID is wrapped in quotes; strip them.
                        cBuf = PacketManager.createInitialWifiConnectionPacket(
                                mStrSSID.substring(1, mStrSSID.length()-1),
                                strIp,
                                SocketServerService.SERVER_PORT,
                                strWifiCodeInput);
                    }
                    // The packet is cut by CommonUtility.splitData for Define.BLE.BLE_BUFFER_SIZE
                    // and the pieces are appended to the shared Global.mCCList while holding the
                    // list's monitor, so the append is atomic against code that synchronizes on
                    // the same list.
                    synchronized (Global.mCCList) {
                        Global.mCCList.addAll(CommonUtility.splitData(cBuf, Define.BLE.BLE_BUFFER_SIZE));
                    }

                    mInitResponseTimer = new Timer();
                    // The task runs on the Timer's own thread, so it moves to the UI thread before
                    // touching views; mContext must be an Activity for that cast.
                    mInitResponseTimer.schedule(new TimerTask() {

                        @Override
                        public void run() {

                            ((Activity)mContext).runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    log("ConnectToPCByWifiDlg mButtonStartConnect setOnClickListener 60 seconds Time out");

                                    if( mProgressdialog != null
										&& mProgressdialog.isShowing() ) {
                                        mProgressdialog.dismiss();
                                    }

                                    Toast.makeText(mContext, R.string.str_respond_timeout, Toast.LENGTH_SHORT).show();
                                    showConnectionFailed(mContext.getResources().getString(R.string.str_respond_timeout));
                                }
                            });
                        }
                    }, 60 * 1000);
                }
            }
        });

        // Click this button to go back to previous UI.
        mButtonBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

	            // Sends show_transfer_voice_file after a success and show_transfer_voice_file_fail
	            // otherwise, then closes the dialog in both cases.
	            if (mIsConnectSuccess) {
		            if (mCallerHandler != null) {
			            mCallerHandler.sendEmptyMessage(R.id.show_transfer_voice_file);
		            }
	            } else {
		            if (mCallerHandler != null) {
			            mCallerHandler.sendEmptyMessage(R.id.show_transfer_voice_file_fail);
		            }
	            }
	            dismiss();
            }
        });

        mReflashBT.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Re-reads the SSID and saved password without starting a new password check, so
				// mIsNeedPassword keeps its last value.
				checkSSID();

			}
		});

    }

	@Override
	protected void onStop() {
		super.onStop();
		// Sent on every stop, because init() put this dialog's listener on WiFiBroadcastReceiver.
		if (VoiceFileFragment.mVoiceFileHandler != null)
			VoiceFileFragment.mVoiceFileHandler.sendEmptyMessage(R.id.set_wifi_listener);
	}

	private void initWifiDetectListener() {

		WiFiBroadcastReceiver.setWifiDetectListener(new WifiDetectListener() {
			@Override
			public void onWifiConnect(String strChangeWifiName) {

				// Same as the detect_change_wifi branch: a new name shows the spinner and starts a
				// fresh check whose answer goes to mConnectHandler.
				if (!mStrSSID.equals(strChangeWifiName)) {
					if( mLoadingDialog != null
						&& !mLoadingDialog.isShowing() ) {
						mLoadingDialog.show();
					}

                    mStrSSID = strChangeWifiName;
					mIsCheckingPassword = true;

					CommonUtility.checkWifiHasPassword(mContext,
							mStrSSID.replace("\"", ""),
							mConnectHandler,
							R.id.search_wifi_has_password_finish);
				}

			}

			@Override
			public void onWifiDisconnect() {

			}
		});
	}

	private void checkSSID() {

        // With the hotspot on, the name comes from the hotspot settings; an empty name leaves the
        // SSID field editable so the user can type one.
        if (CommonUtility.isApEnabled(mContext)){

        	log("ConnectToPCByWifiDlg checkSSID() a");

            mStrSSID = CommonUtility.getHotSpotName(mContext);

			if (!mStrSSID.equals("")) {
				log("ConnectToPCByWifiDlg checkSSID() b");
				mTextViewSSID.setEnabled(false);
			} else {
            	log("ConnectToPCByWifiDlg checkSSID() c mStrSSID: " + mStrSSID);
                mTextViewSSID.setEnabled(true);
            }
            mIsHotSpot = true;

        } else {

            mTextViewSSID.setEnabled(false);

			// Refreshes mWifiInfo, which the start button later reads for the phone's address.
			mWifiInfo = mWifiManager.getConnectionInfo();

			mStrSSID = mWifiInfo.getSSID();
			// Signal strength is read only for the log line below.
			int rssi = mWifiInfo.getRssi();

			log("ConnectToPCByWifiDlg checkSSID() mStrSSID: " + mStrSSID + "rssi: " + rssi);

		}

		mTextViewSSID.setText(mStrSSID);

		mOldSSID = mPreferenceInfoManager.getWifiSSID();
		mOldWifiCode = mPreferenceInfoManager.getWifiCode();

		// The saved password is restored when the current name matches a non-empty saved name, or
		// when no name was found; e.g. saved "\"Home\"" and current "\"Home\"" refills it, while
		// current "\"Office\"" clears the field.
		if(((mOldSSID.equals(mStrSSID) && !mOldSSID.equals("")))
					|| mStrSSID.equals("")) {
			// same WiFi as last time, show saved wifiCode
			mIsSameWifi = true;
			mEditTextPassword.setText(mOldWifiCode);
			// Puts the cursor after the restored password.
			mEditTextPassword.setSelection(mOldWifiCode.length());
		} else {
			mIsSameWifi = true;
			mEditTextPassword.setText("");
		}
	}

	/**
	 * Can be called off the UI thread, since it posts all its work through runOnUiThread; mContext
	 * must be an Activity.
	 */
	public void showConnectionFinish() {
		
		log("ConnectToPCByWifiDlg showConnectionFinish() PC connect Mobile success");

		((Activity)mContext).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				mIsConnectSuccess = true;
				if( mProgressdialog != null
					&& mProgressdialog.isShowing() ) {
					mProgressdialog.dismiss();
				}
				
				mLinearLayoutSsidPwInputArea.setVisibility(View.GONE);
				mLinearLayoutMsg.setVisibility(View.VISIBLE);
				
				mButtonStartConnect.setVisibility(View.GONE);
				mButtonBack.setVisibility(View.VISIBLE);

				// Stops the pending timeout so it cannot replace the success screen with a failure
				// message.
				if( mInitResponseTimer != null ) {
					mInitResponseTimer.cancel();
				}

				TextView textViewSsidSuccess = findViewById(R.id.textView_ssid_success);
				textViewSsidSuccess.setText(mStrSSID);

				//show Over -> success
				ImageView imageViewMatchStatus = findViewById(R.id.imageView_match_status);
				imageViewMatchStatus.setImageResource(R.drawable.wifi_pc_match_success);
				
				// Saving the shown SSID and the entered password lets the next checkSSID() prefill
				// the password for the same network.
				mPreferenceInfoManager.setWifiSSID(mStrSSID);
				mPreferenceInfoManager.setWifiCode(mEditTextPassword.getText().toString());

				mTextViewConnectionMsg.setText(R.string.str_connection_success);
			}
		});
	}

	/**
	 * Changes views directly, so callers must be on the UI thread, as the timeout task is; it
	 * neither cancels the timer nor saves anything.
	 */
	public void showConnectionFailed(String aMsg) {
		
		log("ConnectToPCByWifiDlg showConnectionFinish() PC connect Mobile failed aMsg: " + aMsg);
		
		mIsConnectSuccess = false;
		mLinearLayoutSsidPwInputArea.setVisibility(View.GONE);
		mLinearLayoutMsg.setVisibility(View.VISIBLE);
		
		mButtonStartConnect.setVisibility(View.GONE);
		mButtonBack.setVisibility(View.VISIBLE);

		mTextViewConnectionMsg.setText(aMsg);
	}

	private ImageView mReflashBT;

	// local log
	private void log(String msg) {
		// Logs every message under TAG, without any version check.
		Log.d(TAG, msg);
	}
}
