/*
 * Listens for Wi-Fi broadcasts and turns network-state changes into callbacks on a static
 * WifiDetectListener, plus a message to the caller's Handler. The mReflashSSID flag makes each
 * transition fire once. It starts true, so the first CONNECTED event reports the SSID and clears
 * the flag, and only a later DISCONNECTED event calls onWifiDisconnect and sets it again. The
 * listener is static, so every instance shares it, and it must be set through
 * setWifiDetectListener to receive callbacks.
 */
package com.zenvetia.viatalkbt.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;

import com.zenvetia.viatalkbt.listener.WifiDetectListener;

public class WiFiBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "WiFiReceiver_kim";

    private Activity mActivity;
    private Handler mCallerHandler;
    private int mWifiChangeCallbackID;
    /**
     * True means the next CONNECTED event is reported; false means a connection was already
     * reported. Repeated CONNECTED broadcasts therefore produce a single onWifiConnect.
     */
    private boolean mReflashSSID = true;
    private String mSSID = "";

    /**
     * Shared by all receivers; when it is null, the state flag still changes but nobody is told.
     */
    public static WifiDetectListener mWifiDetectListener;

    /**
     * The activity is used only for its application context, in the path where the broadcast
     * carries no WifiInfo.
     */
    public WiFiBroadcastReceiver(Activity activity, Handler callerHandler, int wifiChangeCallbackID) {
        mActivity = activity;
        mCallerHandler = callerHandler;
        mWifiChangeCallbackID = wifiChangeCallbackID;
    }

    public static void setWifiDetectListener(WifiDetectListener listener) {
        mWifiDetectListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        /* If Wi-Fi toggle to have Wi-Fi state change */
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
        }
        /* If Wi-Fi connect/disconnect to AP */
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            Parcelable parcelableExtra = intent
                    .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

            WifiInfo wifiInfo = (WifiInfo) intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);

            if (parcelableExtra != null) {
                NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                NetworkInfo.State state = networkInfo.getState();
                // A DISCONNECTED event before any reported connection finds the flag still true
                // and is ignored.
                if (state == NetworkInfo.State.DISCONNECTED) {
                    log("WiFiBroadcastReceiver onReceive state == NetworkInfo.State.DISCONNECTED mReflashSSID: " + mReflashSSID);
                    if(!mReflashSSID) {
                        if(mWifiDetectListener != null)
                            mWifiDetectListener.onWifiDisconnect();
                        mReflashSSID = true;
                    }

                } else if (state == NetworkInfo.State.CONNECTED) {

                    // An SSID taken from WifiInfo is kept exactly as returned; quote stripping
                    // happens only in the fallback path below.
                    if(wifiInfo != null) {
                        mSSID = wifiInfo.getSSID();
                        log("WiFiBroadcastReceiver state == NetworkInfo.State.CONNECTED wifiInfo.getRssi(): " + wifiInfo.getRssi());
                    }else {
                        mSSID = ((ConnectivityManager)
                                mActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                                .getNetworkInfo(ConnectivityManager.TYPE_WIFI).getExtraInfo();

                        if(mSSID != null) {
                            Log.d("20181008kimlog", "bf mSSID: " + mSSID);
                            // Example: the string "Home" wrapped in double quotes loses the
                            // leading quote here and the trailing quote below, leaving Home.
                            if (mSSID.startsWith("\"")) {
                                mSSID = mSSID.substring(1, mSSID.length());
                            }
                            if (mSSID.endsWith("\"")) {
                                mSSID = mSSID.substring(0, mSSID.length() - 1);
                            }
                            Log.d("20181008kimlog", "af mSSID: " + mSSID);
                        }else {
                            mSSID = "";
                        }
                    }
                    log("WiFiBroadcastReceiver state == NetworkInfo.State.CONNECTED mSSID: " + mSSID + "mReflashSSID : " + mReflashSSID);

                    if(mReflashSSID) {
                        if(mWifiDetectListener != null)
                            mWifiDetectListener.onWifiConnect(mSSID);
                        mReflashSSID = false;
                    }
                }
                // Sent for every network-state broadcast that carries NetworkInfo, including
                // states such as CONNECTING that trigger no listener call.
                mCallerHandler.sendEmptyMessage(mWifiChangeCallbackID);
            }
        }
    }

    private void log(String msg) {
        Log.d(TAG, msg);
    }

}
