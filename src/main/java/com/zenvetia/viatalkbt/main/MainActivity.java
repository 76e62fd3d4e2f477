/*
 * Runs the app's main screen and its Bluetooth LE link to a dongle. It binds a BLE service that is
 * kept in Global.mService, receives scan hits through onLeScan, and reconnects on a timer in
 * mConnectRunnableV2, storing the last connected address in PreferenceInfoManager. Scan results
 * and connection changes can arrive off the main thread, so they pass through mHandler messages
 * and all list and UI updates run on the UI thread. Outgoing packets built here are split into
 * chunks and appended to the shared lists Global.mCCList and Global.mKeyboardList. onCreate sets
 * up speech recognition, the storage path, the tips pager and the receivers; onResume checks
 * privacy consent, Bluetooth, service binding and permissions before it starts auto-connect, and
 * onPause stops auto-connect.
 */
package com.zenvetia.viatalkbt.main;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenvetia.baiduspeechaar.VoiceRecognizeManager;
import com.zenvetia.cloudstorage.CloudStorageManager;
import com.zenvetia.permissionsmanager.PermissionMain;
import com.zenvetia.permissionsmanager.PermissionsPref;
import com.zenvetia.permissionsmanager.PermissionsResult;
import com.zenvetia.phone2pc.main.SettingActivity;
import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.fragment.AlertChangeModeDlg;
import com.zenvetia.viatalkbt.fragment.BaseFragment;
import com.zenvetia.viatalkbt.fragment.ConfirmUrlDlg;
import com.zenvetia.viatalkbt.fragment.ExitAppDlg;
import com.zenvetia.viatalkbt.fragment.KeyboardFragment;
import com.zenvetia.viatalkbt.fragment.MainFragment;
import com.zenvetia.viatalkbt.fragment.MainMenuFragment;
import com.zenvetia.viatalkbt.fragment.RecognitionWarningDlg;
import com.zenvetia.viatalkbt.fragment.ShowConnectionStateDlg;
import com.zenvetia.viatalkbt.fragment.VoiceFileFragment;
import com.zenvetia.viatalkbt.manager.BLEManager;
import com.zenvetia.viatalkbt.manager.PacketManager;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.receiver.WiFiBroadcastReceiver;
import com.zenvetia.viatalkbt.service.SocketServerService;
import com.zenvetia.viatalkbt.utility.CommonUtility;
import com.zenvetia.viatalkbt.utility.LogCollector;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

public class MainActivity extends FragmentActivity implements BluetoothAdapter.LeScanCallback, BLEManager.BluetoothGattListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Request code for the system enable-Bluetooth prompt. onActivityResult acts on a result with
     * this code only while mIsStartBluetooth is still true.
     */
    private final short BTRequest = 0x2001;
    /**
     * Request code for the PermissionMain activity that checkPermissions starts. The result it
     * returns decides whether this activity finishes.
     */
    private final int PERMISSIONS_MANAGER_REQUESTCODE = 2012;
    /**
     * Type values for initService: BLE binds BLEService and SOCKET binds SocketServerService.
     */
    private final int BLE = 0;
    public final int SOCKET = 1;
    private final String TAG = "MainActivity_dana";
    /**
     * Devices seen in the current scan round, sorted strongest signal first. The list backs
     * mListAdapter and is cleared at each auto-connect attempt, on disconnect and whenever the
     * scan dialog opens.
     */
    private final ArrayList<VTBluetoothDevice> mBLEDeviceList = new ArrayList<>();

    /**
     * Local copy of the link state. onConnectionStateChange sets it and mirrors it into
     * Global.mIsConnect, and mConnectRunnableV2 tries to connect only while it is false.
     */
    private boolean mIsConnect = false;
    /**
     * Set just before the enable-Bluetooth prompt is launched. While it is true, onResume does not
     * launch the prompt again. It also lets onActivityResult recognise the answer, and
     * onActivityResult then clears it.
     */
    private boolean mIsStartBluetooth = false;
    private boolean mIsShowPopup = false;
    private boolean mIsSaveInstanceState = false;
    private boolean mIsDelayMore = true;
    private boolean mIsOnCreate = false;
    /**
     * Set by doFinish after it has unregistered both receivers and released the recognizer.
     * onDestroy then returns early instead of repeating that cleanup, because unregistering a
     * receiver that is no longer registered throws IllegalArgumentException.
     */
    private boolean mAlreadyDoFinish = false;

    /**
     * Wi-Fi receiver registered in onCreate and unregistered in onDestroy or doFinish, whichever
     * runs the cleanup.
     */
    private BroadcastReceiver mWifiReceiver = null;

    private IntentFilter mIntentFilter;

    /**
     * Static, so it is shared across the app. It is true from the moment a GATT connect is
     * requested until onConnectionStateChange reports back. While it is true, mConnectRunnableV2
     * only re-polls every 500 ms and starts no new connection.
     */
    public static boolean mIsConnecting;

    public final static String TIPS_REQUEST_FROM_FONESIGN = "TIPS_REQUEST_FROM_FONESIGN";
    /**
     * Request code whose result onActivityResult forwards unchanged to the main menu fragment.
     */
    public final static int KEY_INTENT_WIFI_REQUEST = 0x3B5;

    private BluetoothDevice mBluetoothDevice;
    private AlertDialog mDialog = null;
    private PreferenceInfoManager mPreferenceInfoManager;
    private ArrayList<View> mTipViewList;
    private ViewPager mTipViewPager;
    private GuidePageAdapter mTipPagerAdapter;
    private ArrayList<Integer> mTipImageList;
    private RelativeLayout mTipLayout, mMainLayout;
    /**
     * Holds the result of the BLEService bindService call in initService. onDestroy unbinds
     * mServiceConnection only when this is true.
     */
    private boolean mDownloadServiceBinded = false;
    /**
     * Result of the SocketServerService bind. onDestroy also requires this flag before it unbinds
     * the socket connection.
     */
    private boolean mSocketServerServiceBinded = false;
    /**
     * A single toast created in onCreate. Its text is replaced before each show instead of a new
     * toast being built.
     */
    private Toast mToast = null;

    /**
     * Folder given to the speech manager as the offline package store. The static default is
     * overwritten by takeAppSystemStorePath during onCreate, before the manager reads it.
     */
    public static String mDirectoryPath = "/sdcard/";

    private RelativeLayout mRootView;

    private AlertDialog mClearAddrDialog;
    private AlertDialog mCheckGoogleQuickSearchBoxDialog;

    /**
     * Handler given to VoiceRecognizeManager and to the Wi-Fi receiver. It turns their R.id
     * message codes into progress-dialog, Wi-Fi status and language-ready actions.
     */
    private Handler mMainActivityHandler = null;
    private AlertDialog mCheckGoogleLocateDialog;
    /**
     * Each field holds a dialog only while it is up. Every button and cancel path sets the field
     * back to null, and onResume checks for null before it builds another GPS prompt.
     */
    private AlertDialog mOpenGPSDialog, mCrashReportDialog;

    private OrientationEventListener orientationEventListener;
    private int current_orientation = -1;

    // Bluetooth was turned off: forget the device and ask the user to enable it again
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only when Bluetooth has really gone off: the extra must report STATE_OFF and
            // the default adapter must also report disabled. The steps match the Bluetooth-off
            // branch in onResume, so both paths forget the remembered device, clear both
            // connection flags and raise the same prompt.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())
                    && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF
                    && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                mIsStartBluetooth = true;
                mPreferenceInfoManager.setLastDevice(null);
                mIsConnect = false;
                Global.mIsConnect = false;
                // The update message makes mHandler empty the scan list, post mDisconnectRunnable
                // and refresh the action bar for the lost link.
                mHandler.sendEmptyMessage(Define.Message.MSG_UPDATE_CONNECTION);
                Intent BTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // mIsStartBluetooth is now true, so onActivityResult finishes the activity if the
                // user declines this prompt.
                startActivityForResult(BTIntent, BTRequest);
            }
        }
    };

    /**
     * Main-thread message hub. onLeScan, onConnectionStateChange and the menu post here, and the
     * same handler is also handed to BLEService and VoiceRecognizeManager. As a result, every
     * list, dialog and toast change runs on the UI thread. Message codes not listed in the switch
     * are ignored.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Define.Message.MSG_UPDATE_LIST: //device scan
                    // msg.obj is the VTBluetoothDevice built in onLeScan. A null object ends
                    // handling for this message.
                    VTBluetoothDevice device = (VTBluetoothDevice) msg.obj;
                    if (device == null)
                        break;
                    BluetoothDevice bluetoothDevice = device.mBlueToothDevice;
                    // The list work is posted again to the same handler, so it runs after any
                    // messages that are already queued.
                    this.post(new Runnable() {
                        @Override
                        public void run() {
                            log("device = " + device);
                            if (bluetoothDevice == null || bluetoothDevice.getName() == null)
                                return;

                            // Only devices advertising exactly this name are listed. Every other
                            // scan hit is dropped, as are devices whose name is null.
                            if (bluetoothDevice.getName().equals("ViaTalk BT")) {
                                // A repeat sighting is detected through VTBluetoothDevice.equals.
                                // A repeat only refreshes the stored RSSI of the existing entry
                                // and never adds a second row.
                                if (!mBLEDeviceList.contains(device)) {
                                    mBLEDeviceList.add(device);
                                    mListAdapter.notifyDataSetChanged();
                                } else {
                                    for (VTBluetoothDevice vtBluetoothDevice : mBLEDeviceList) {
                                        if (vtBluetoothDevice.equals(device))
                                            vtBluetoothDevice.mRssi = device.mRssi;
                                    }
                                }

                                // Sorts strongest first. rhs minus lhs is negative when lhs is
                                // stronger: for example, lhs -50 and rhs -70 give -20, so the -50
                                // device comes first.
                                Collections.sort(mBLEDeviceList, new Comparator<VTBluetoothDevice>() {
                                    @Override
                                    public int compare(VTBluetoothDevice lhs, VTBluetoothDevice rhs) {
                                        return rhs.mRssi - lhs.mRssi;
                                    }
                                });
                                mListAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    break;

                case Define.Message.MSG_UPDATE_CONNECTION: // device connection changed
                    Log.d("MikaDebug20200113", "藍牙連線狀態變更, Connected ? " + Global.mIsConnect);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A missing service counts as disconnected. On disconnect, the shared
                            // data list and the scan list are emptied and a disconnect is posted.
                            // On connect, the scan and forget-address dialogs are closed because a
                            // link now exists.
                            if (Global.mService == null || !Global.mService.isBLEConnected()) {
                                mIsDelayMore = true;
                                Global.clearDataList();
                                synchronized (mBLEDeviceList) {
                                    mBLEDeviceList.clear();
                                    mListAdapter.notifyDataSetChanged();
                                }
                                mHandler.post(mDisconnectRunnable);
                            } else {
                                // Dismissing the scan dialog runs its dismiss listener, which
                                // stops scanning and posts mConnectRunnableV2 again after 5 s.
                                mScanBleDialog.dismiss();
                                mClearAddrDialog.dismiss();
                            }
                            // Runs for both outcomes, so the main menu fragment reports its
                            // current fragment after every connection change.
                            if (Global.mMainMenuFragment != null)
                                Global.mMainMenuFragment.sendCurrentFrangmentToPC();
                        }
                    });
                    // updateActionRunnable then stores the address of a connected device, or shows
                    // a not-connected toast, and redraws the action bar.
                    this.post(updateActionRunnable);
                    break;

                case Define.Message.MSG_AUTH_RESULT: // auth result
                    // msg.obj must be a Boolean; true means authentication succeeded.
                    boolean result = (Boolean) msg.obj;
                    if (result) {
                        int start = 0;
                        if (mBluetoothDevice != null) {
                            log("mBluetoothDevice.getAddress(): " + mBluetoothDevice.getAddress());
                            // Builds the short id shown to the user: the colons are removed and
                            // the last 8 hex digits are kept. For example, AA:BB:CC:DD:EE:FF
                            // becomes AABBCCDDEEFF, start is 12 - 8 = 4, and the result is
                            // CCDDEEFF. An address of 8 characters or fewer is kept whole.
                            String addr = mBluetoothDevice.getAddress().replace(":", "");
                            log("addrShort: " + addr);
                            if (addr.length() > 8)
                                start = addr.length() - 8;
                            log("startIndex: " + start);
                            addr = addr.substring(start, addr.length());
                            log("addrShort: " + addr);
                            String name = CommonUtility.getDongleName(mBluetoothDevice.getName());

                            CommonUtility.toast(MainActivity.this, name + "(" + addr + ")");
                            log("toast: " + mBluetoothDevice.getName() + "(" + addr + ")");
                            // Clears mIsDelayMore 10 s after a successful authentication. The
                            // disconnect branch of MSG_UPDATE_CONNECTION sets it back to true.
                            this.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mIsDelayMore = false;
                                }
                            }, 10000);
                            // Queues the diagnosis, app-info and device-info packets right after
                            // authentication succeeds.
                            sendTest();
                        }
                    } else {
                        log("auth failed");
                        // A failed authentication closes the activity.
                        finish();
                    }
                    break;

                // Records that the speech-engine tip has been shown and that the first talk is
                // over.
                case R.id.click_tips: // click
                    PreferenceInfoManager preferenceInfoManager = PreferenceInfoManager.getInstance(MainActivity.this);
                    preferenceInfoManager.setHasShowSpeechEngineTips(true);
                    preferenceInfoManager.setIsFirstTimeTalk(false);
                    break;

            }
        }
    };

    /**
     * Performs the setup that does not yet need Bluetooth. The privacy prompt, the Bluetooth
     * check, service binding and the connection are left to onResume. Order matters here: the
     * preference manager is read before the crash check, and VoiceRecognizeManager is created
     * before initView and before its engine, path and handler are set. takeAppSystemStorePath must
     * also run before setBaiduOfflinePackageStorePath reads mDirectoryPath.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.Package = CommonUtility.getPackageId();
        setContentView(R.layout.activity_main);
        Log.d("20180330danaloga", "onCreate");
        mToast = Toast.makeText(MainActivity.this, R.string.str_recognition_warning, Toast.LENGTH_SHORT);
        mPreferenceInfoManager = PreferenceInfoManager.getInstance(this);
        int count = mPreferenceInfoManager.getHasCrashTimes();
        // A restored instance, or a stored crash count above three (for example 4), calls
        // CommonUtility.reStartApp. onCreate then carries on with the steps below.
        if (savedInstanceState != null || count > 3) {
            CommonUtility.reStartApp(this, MainActivity.class);
        }
        // Installs ExceptionHandler as the default handler for uncaught exceptions on all threads.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        //尋找是否有支援語音辨識的引擎
        Intent intentTest = new Intent("android.speech.RecognitionService");
        // Lists the recognition services for logging only; the result does not change what happens
        // next.
        List<ResolveInfo> supportList = getPackageManager().queryIntentServices(intentTest,0);
        if(supportList != null && supportList.size() > 0){
            Log.d("MikaDebug20190916" ,"找到的語音引擎數量 : " + supportList.size());
            for (ResolveInfo info : supportList) {
                Log.d("MikaDebug20190916" ,"喜好順序是? : " + info.preferredOrder);
                Log.d("MikaDebug20190916" ,"服務名稱是? : " + info.serviceInfo.name);
                Log.d("MikaDebug20190916" ,"服務包名是? : " + info.serviceInfo.packageName);
            }
        }else {
            Log.d("MikaDebug20190916","沒有語音辨識的支援引擎");
        }

        //是否 Google 語音辨識可以使用 (沒停用?)
        if(!CommonUtility.isRecognitionGoogleSearchAvailable(this)) {
            Log.d("MikaDebug20190916","如果Google語音識別沒有啟動, 現在啟動");
            SpeechRecognizer mSpeechRecognizer = null;
            try {
                // Tries to build a recognizer bound to the component name that CommonUtility
                // returns. Any exception is logged and leaves the recognizer null.
                mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(this,
                        ComponentName.unflattenFromString(CommonUtility.getGoogleRecognitionServiceName(this)));
            } catch (Exception e) {
                log(e.getMessage());
                e.printStackTrace();
            }
            // If creation failed, the warning toast is shown and the activity finishes. The
            // isFinishing check keeps this from running for an activity that is already closing.
            if (mSpeechRecognizer == null && !isFinishing()) {
                if (mToast != null) {
                    mToast.setText(R.string.str_recognition_warning);
                    mToast.setDuration(Toast.LENGTH_SHORT);
                    mToast.show();
                }
                finish();
            }
        }
        // The spinner cannot be cancelled by the user. It is shown and closed through
        // showOrCloseTaskProDialog when the speech manager sends show_progress_dialog or
        // dismiss_progress_dialog.
        if (mInitialProDialog == null) {
            mInitialProDialog = new ProgressDialog(this);
            mInitialProDialog.setTitle(R.string.str_initialize_data);
            mInitialProDialog.setMessage(getString(R.string.str_initializing));
            mInitialProDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mInitialProDialog.setCancelable(false);
        }
        //讓在recognition_library中的方法可以觸發MainActivity中的一般Handler
        mMainActivityHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == R.id.show_progress_dialog) {
                    showOrCloseTaskProDialog(true);
                } else if (msg.what == R.id.dismiss_progress_dialog) {
                    showOrCloseTaskProDialog(false);
                } else if (msg.what == R.id.wifi_status_change) {
                    Global.mMainMenuFragment.onConnectionStatesChanged();
                } else if (msg.what == R.id.receiver_system_language_finish) {
                    Log.d("MikaDebug20200206","要求設立VoiceRecognizeManager.getSupport Language. isFinishing? " + MainActivity.this.isFinishing());
                    Log.d("MikaDebug20200206","要求設立VoiceRecognizeManager.getSupport Language. mAlreadyDoFinish? " + mAlreadyDoFinish);
                    // Language setup is skipped once the activity is finishing or doFinish has
                    // run, because doFinish releases the speech manager and sets it to null.
                    if (!MainActivity.this.isFinishing() && !mAlreadyDoFinish) {
                        setSpeechEngineConfig();
                    }
                }

                super.handleMessage(msg);
            }
        };
        //VoiceRecognizeManager Singleton setup
        Global.mViaTalkAppCallback = (Global.ViaTalkAppCallback) getApplicationContext();
        // The R.id values passed here are the message codes the manager later sends to
        // mMainActivityHandler.
        Global.mVoiceRecognizeManager = VoiceRecognizeManager.getInstance(MainActivity.this, mMainActivityHandler, R.id.receiver_system_language_finish, R.id.show_progress_dialog, R.id.dismiss_progress_dialog);

        /*********  For china version  ***********/
        Global.ismIsCNVersion = !checkApkExist(this, "com.android.vending") || !CommonUtility.isProcessRunning(this);
        log("MainActivity onCreate checkApkExist()a: " + checkApkExist(this, "com.android.vending"));
        // Keeps the screen on while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Creates only the last folder of Global.FileHome; File.mkdir does not create missing
        // parent folders.
        File path = new File(Global.FileHome);
        if (!path.exists()) {
            path.mkdir();
        }
        mIsSaveInstanceState = false;
        // Global state is reset before the fragment list and the views are built on top of it.
        Global.initGlobal();
        takeAppSystemStorePath();
        // getIsFirstRun returns false on the first launch and is set to true further down, so this
        // branch runs once. It sets the cloud storage key for the current package and picks the
        // speech engine through checkCountry. Later launches reuse the engine saved in
        // preferences.
        if (!mPreferenceInfoManager.getIsFirstRun()) {

            // The provider id is changed only while the key is set and is then restored to 0.
            CloudStorageManager.setServiceProvider(6);
            if(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC){
                Global.mCloudManager.setKey(MainActivity.this, getString(R.string.Phone2PC_DropBoxKey));
            } else if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN){
                Global.mCloudManager.setKey(MainActivity.this, getString(R.string.FoneSign_DropBoxKey));
            }
            CloudStorageManager.setServiceProvider(0);

            checkCountry(mPreferenceInfoManager);
        } else {
            Global.mWhichSpeechEngine = mPreferenceInfoManager.getSpeechEngine();
        }


        Global.mIsTipShowing = PreferenceInfoManager.getInstance(this).getIsTipFirst();
        // The list is rebuilt on every create, so re-created activities do not accumulate
        // fragments. Index 0 holds MainFragment and index 1 holds KeyboardFragment.
        if (Global.mFragmentList != null)
            Global.mFragmentList.clear();
        else
            Global.mFragmentList = new ArrayList<BaseFragment>();

        Global.mFragmentList.add(MainFragment.newInstance());
        Global.mFragmentList.add(KeyboardFragment.newInstance());

        initView();

        Global.mVoiceRecognizeManager.setSpeechEngine(Global.mWhichSpeechEngine);
        Global.mVoiceRecognizeManager.setBaiduOfflinePackageStorePath(mDirectoryPath);
        Global.mVoiceRecognizeManager.setHandler(mHandler);
        Global.mVoiceRecognizeManager.setVoiceOpenOrCloseBeepSound(mPreferenceInfoManager.getIsOpenOrCloseBeepSound());

        initDialog();

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The tips cover the main layout until the user finishes them. Global.mIsTipShowing was
        // copied from getIsTipFirst above, so the second check only fires for the FONESIGN package
        // after the tips are done.
        if (mPreferenceInfoManager.getIsTipFirst()) {
            mTipLayout.setVisibility(View.VISIBLE);
            mMainLayout.setVisibility(View.GONE);
        }
        if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN && !Global.mIsTipShowing) {
            mMainLayout.setVisibility(View.VISIBLE);
            mTipLayout.setVisibility(View.GONE);
        }

        // Delivers Bluetooth on/off changes to mReceiver. It is unregistered in onDestroy, or in
        // doFinish when that runs first.
        registerReceiver(mReceiver, new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED));
        mIsOnCreate = true;

        // Later launches with internet bump the reminder count unless it is -1.
        // isNeedToShowPromotionAd then fires at 5, 10, 15 and so on.
        if (!mPreferenceInfoManager.getIsFirstRun()) {
            mPreferenceInfoManager.setIsFirstRun(true);
        } else {
            if (CommonUtility.checkInternetConnection(this)) {
                mPreferenceInfoManager.setIsShownPromotionAd(false);
                int count_reminder = mPreferenceInfoManager.getReminderCount();
                if (count_reminder != -1) {
                    mPreferenceInfoManager.setReminderCount(count_reminder + 1);
                }
                if (isNeedToShowPromotionAd())
                    startActivity(new Intent(this, PromotionAdActivity.class));
            }
        }

        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mIntentFilter.addAction("android.net.wifi.STATE_CHANGE");
        // Wi-Fi changes reach mMainActivityHandler as wifi_status_change, which tells the main
        // menu fragment to refresh its connection state.
        mWifiReceiver = new WiFiBroadcastReceiver(this, mMainActivityHandler, R.id.wifi_status_change);
        registerReceiver(mWifiReceiver, mIntentFilter);

        if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN) {
            // FONESIGN only. On each orientation event, the display rotation is compared with
            // mLastRotation. A new rotation is remembered and gets the stable, full-screen and
            // hidden-navigation flags; an unchanged rotation gets a different visibility value.
            orientationEventListener = new OrientationEventListener(this) {
                @Override
                public void onOrientationChanged(int orientation) {
                    WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                    int display_rotating = windowManager.getDefaultDisplay().getRotation();
                    if (display_rotating != mLastRotation) {
                        mLastRotation = display_rotating;
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    } else {
                        getWindow().getDecorView().setSystemUiVisibility(16);
                    }
                }
            };
        }
    }

    /**
     * Makes the main layout visible and then asks the speech manager for its language list through
     * setSpeechEngineConfig. The alternative path shows needSetGoogleSpeechDialog, which can only
     * end the activity.
     */
    private void initGoogleOrBaiduLanguage() {
        if (checkApkExist(this, "com.android.vending") && CommonUtility.isProcessRunning(this)) {
            mMainLayout.setVisibility(View.VISIBLE);
            //非中國手機
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 || CommonUtility.isProcessRunning(this)) {
                setSpeechEngineConfig();
            } else {
                needSetGoogleSpeechDialog();
            }
        } else {
            mMainLayout.setVisibility(View.VISIBLE);
            setSpeechEngineConfig();
        }
    }

    /**
     * Notice with a single confirm button, which finishes the activity. The title resource depends
     * on the package id.
     */
    public void needSetGoogleSpeechDialog() {
        mCheckGoogleQuickSearchBoxDialog = new AlertDialog.Builder(this)
                .setTitle(getString(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC ? R.string.app_name : CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN ? R.string.app_name_signking : -1))
                .setMessage(getString(R.string.open_google_quick_searchbox))
                .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        finish();
                        mCheckGoogleQuickSearchBoxDialog.dismiss();
                    }
                }).create();
        mCheckGoogleQuickSearchBoxDialog.show();
    }

    /**
     * Returns true when PackageManager knows the package. GET_UNINSTALLED_PACKAGES also counts
     * packages that were uninstalled but kept their data. A null or empty name, or a
     * NameNotFoundException, gives false.
     */
    public boolean checkApkExist(Context context, String packageName) {
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Prompt that cannot be cancelled by touching outside it. Set opens the system location
     * settings; Cancel finishes the activity.
     */
    private void showOpenGPSDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setCancelable(false);
        builder.setMessage(R.string.Com_open_gps);
        builder.setPositiveButton(R.string.Com_set, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // When the user returns from settings, onResume runs again and re-checks location.
                // It shows a fresh prompt if location is still off, because mOpenGPSDialog is
                // already null.
                startActivityForResult(intent, 0);
                mOpenGPSDialog = null;
            }
        });
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
                mOpenGPSDialog = null;
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mOpenGPSDialog = null;
            }
        });
        mOpenGPSDialog = builder.create();
        mOpenGPSDialog.show();
    }

    /**
     * Chooses the speech engine from Global.ismIsCNVersion, not from the time zone;
     * convertIDToCode is only logged here. The CN build gets engine 1, turns CN-local on and turns
     * the location option off. Any other build gets engine 0. The choice is stored in preferences
     * either way.
     */
    private void checkCountry(PreferenceInfoManager preferenceInfoManager) {
        Log.d("20180322danaLog", "checkCountry convertIDToCode(): " + convertIDToCode());

        if (Global.ismIsCNVersion) {
            // Baidu speech engine
            Global.mWhichSpeechEngine = 1;
            PreferenceInfoManager prefMgr = PreferenceInfoManager.getInstance(this);
            prefMgr.setIsCNlocal(true);
            preferenceInfoManager.setSpeechEngine(Global.mWhichSpeechEngine);
            prefMgr.setIsOpenOrCloseLocation(false);
        } else {
            // Google speech engine
            Global.mWhichSpeechEngine = 0;
            preferenceInfoManager.setSpeechEngine(Global.mWhichSpeechEngine);
        }
    }

    /**
     * Maps the default time-zone ID to a two-letter region code, using its first part and, for
     * Asia, its second part. Example: Asia/Taipei splits into Asia and Taipei and gives TW. An ID
     * that matches no rule is returned unchanged; for example, Europe/London stays Europe/London.
     */
    public String convertIDToCode(){
        String[] region;
        String temp = "";

        temp = TimeZone.getDefault().getID();
        region = temp.split("/");


        if (region[0].contains("ROC")) {
            temp = "TW";
        }
        else if (region[0].contains("Hongkong")) {
            temp = "HK";
        }
        else if (region[0].contains("PRC")) {
            temp = "CN";
        }
        else if (region[0].contains("Singapore")) {
            temp = "SG";
        }
        else if (region[0].contains("Asia")) {

            if (region[1].contains("Taipei")) {
                temp = "TW";
            }
            else if (region[1].contains("Hong_Kong")) {
                temp = "HK";
            }
            else if (region[1].contains("Macao")) {
                temp = "HK";
            }
            else if (region[1].contains("Macau")) {
                temp = "HK";
            }
            else if (region[1].contains("Choibalsan")) {
                temp = "CN";
            }
            else if (region[1].contains("Chongqing")) {
                temp = "CN";
            }
            else if (region[1].contains("Harbin")) {
                temp = "CN";
            }
            else if (region[1].contains("Shanghai")) {
                temp = "CN";
            }
            else if (region[1].contains("Singapore")) {
                temp = "SG";
            }
            else if (region[1].contains("Kuala_Lumpur")) {
                temp = "SG";
            }

        }else if (region[0].contains("America") || region[0].contains("US") || region[0].contains("Canada")) {
            // IDs under America, US or Canada all map to US.
            temp = "US";
        }

        return temp;

    }

    /**
     * Last display rotation seen by the orientation listener; it starts at 0.
     */
    private int mLastRotation = 0;

    /**
     * Runs a chain of checks, each of which can return early: privacy consent, Bluetooth LE
     * support, then Bluetooth enabled. Only after all three pass are services bound, fragments and
     * languages refreshed, and the auto-connect loop started 3 s later. onPause cancels that loop.
     * Crash report, location and permission prompts follow last.
     */
    @Override
    protected void onResume() {
        super.onResume();

        /*****   Privacy policy dialog   ****/
        if (!PreferenceInfoManager.getInstance(this).getPrivacyValue()) {
            // Closes any earlier copy of the consent dialog so that repeated resumes do not stack
            // dialogs.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.prompt_for_privace_policy,null);
            TextView text_view = (TextView)layout.findViewById(R.id.textView_prompt_for_privacy_policy);
            text_view.setText(getString(R.string.Com_Prompt_for_Privacy_Policy_message));
            Button button_launchPrivacyPolicy = (Button)layout.findViewById(R.id.btn_launch_privacy_policy_display);

            mDialog  = new AlertDialog.Builder(this)
                    .setView(layout)
                    .setPositiveButton(getString(R.string.eula_accept), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface mDialog, int which) {
                            mDialog.dismiss();
                            PreferenceInfoManager.getInstance(MainActivity.this).setPrivacyValue(true);
                            // Accepting calls onResume directly, so the rest of the startup chain
                            // runs without waiting for the next resume.
                            onResume();
                        }
                    })
                    .setNegativeButton(getString(R.string.eula_refuse), new DialogInterface.OnClickListener() { // The Negative button event
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            PreferenceInfoManager.getInstance(MainActivity.this).setPrivacyValue(false);
                            // Refusing stores the choice, finishes every activity in the task and
                            // ends the process.
                            finishAffinity();
                            System.exit(0);
                        }
                    })
                    .setCancelable(false)
                    .create();

            //Buttons for privacy policy
            if(button_launchPrivacyPolicy != null){
                button_launchPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (CommonUtility.checkInternetConnection(MainActivity.this)) {
                            Intent intent = new Intent();
                            intent.setClass(MainActivity.this, PrivacyPolicyActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            // The policy page needs a network connection. Without one, only a
                            // toast is shown and the consent dialog stays open.
                            mDialog.dismiss();
                        } else {
                            if(!isFinishing() && mToast != null) {
                                mToast.setText(R.string.voice_recognize_error_server_offline);
                                mToast.show();
                            }
                        }
                    }
                });
            }
            if (!isFinishing()) {
                mDialog.show();
            }
            // Nothing below runs until consent has been stored.
            return;
        }
        Log.d("20180330danaloga", "onResume");
        if (!mIsSaveInstanceState) {
            mIsShowPopup = false;
        }

        // PHONE2PC only. If the process check fails while engine 0 is selected and the tips are
        // not showing, the user is offered the switch to engine 1. The beep setting is then pushed
        // to the speech manager, which is rebuilt here if doFinish or onDestroy had released it.
        if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC) {
            if (!CommonUtility.isProcessRunning(this) &&
                    Global.mWhichSpeechEngine == 0 && !Global.mIsTipShowing) {
                checkToChangeToBaiduSearchEngine();
            }
            //讓在recognition_library中的方法可以觸發MainActivity中的一般Handler
            if (Global.mVoiceRecognizeManager == null) {
                Global.mVoiceRecognizeManager = VoiceRecognizeManager.getInstance(MainActivity.this, mMainActivityHandler, R.id.receiver_system_language_finish, R.id.show_progress_dialog, R.id.dismiss_progress_dialog);
            }
            Global.mVoiceRecognizeManager.setVoiceOpenOrCloseBeepSound(mPreferenceInfoManager.getIsOpenOrCloseBeepSound());
            // The two values are inverse: beep on passes false to adjustGoogleBeepSound, and beep
            // off passes true.
            if (mPreferenceInfoManager.getIsOpenOrCloseBeepSound()) {
                Global.mVoiceRecognizeManager.adjustGoogleBeepSound(false);
            } else {
                Global.mVoiceRecognizeManager.adjustGoogleBeepSound(true);
            }
            if (Global.mIsChangeSpeechEngine) {
                Global.mVoiceRecognizeManager.stopListening();
                Global.mVoiceRecognizeManager.setSpeechEngine(Global.mWhichSpeechEngine);
            }
        }


        // Without Bluetooth LE, the No_Ble dialog opens; its button or a cancel finishes the
        // activity.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showDialog(Define.Dialog.No_Ble);
            return;
        }
        CommonUtility.logRecognitionServices(this);
        log("MainActivity onResume checkApkExist()a: " + checkApkExist(this, "com.android.vending"));
        // The warning shows only when the com.android.vending package exists, the process check
        // passes and recognition is reported unavailable.
        if (checkApkExist(this, "com.android.vending") && CommonUtility.isProcessRunning(this) && !CommonUtility.isRecognitionAvailable(this)) {
            log("not using google voice recognition");
            RecognitionWarningDlg dlg = new RecognitionWarningDlg();
            dlg.show(getSupportFragmentManager(), "recognition_warning");
        }

        // mIsStartBluetooth stops this from relaunching the prompt on every resume while the
        // prompt is open. The method stops here until Bluetooth is on.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            //如果沒有藍牙，請打開藍牙
            if (!mIsStartBluetooth) {
                mIsStartBluetooth = true;
                mPreferenceInfoManager.setLastDevice(null);
                mIsConnect = false;
                Global.mIsConnect = false;
                mHandler.sendEmptyMessage(Define.Message.MSG_UPDATE_CONNECTION);
                Intent BTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(BTIntent, BTRequest);
            }
            return;
        }
        //有藍牙
        checkService();
        // Gives the current fragment the saved keyboard mode, clears its text and shows its
        // keyboard. Language loading is skipped while the voice file fragment is current. The
        // language refresh itself runs only when the init progress dialog is not already on
        // screen.
        if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC && !Global.mIsTipShowing) {
            BaseFragment fragment = Global.getCurrentFragment();
            if (fragment != null) {
                fragment.clearOutputText();
                fragment.setMode(PreferenceInfoManager.getInstance(this).getKeyboardMode());
                fragment.showKeyboard();
            }
            if (Global.mCurrentFragmentID != Define.Fragment.VoiceFileFragment) {
                /*****  set support  language  *****/
                Log.d("20171005danaLoga", "onResume() initGoogleOrBaiduLanguage Global.mVoiceRecognizeManager.reFreshSupportedLanguages()");
                if (mInitialProDialog != null && !mInitialProDialog.isShowing()) {
                    Global.mVoiceRecognizeManager.reFreshSupportedLanguages();
                }
                initGoogleOrBaiduLanguage();
            }
        }

        mIsOnCreate = false;
        // First auto-connect attempt after 3 s; mConnectRunnableV2 then reschedules itself.
        mHandler.postDelayed(mConnectRunnableV2, 3000);
        setActionbar();

        /*****   Crash Report dialog   ****/
        if (new File(mPreferenceInfoManager.getHasCrashPath()).exists()) {
            // A crash file left from an earlier run is offered for reporting. Clearing the stored
            // path and count stops the same file from being offered again on the next resume.
            showCrashReportDialog(mPreferenceInfoManager.getHasCrashPath());
            mPreferenceInfoManager.setHasCrashPath("");
            mPreferenceInfoManager.setHasCrashTimes(0);
        }

        /*****   Android api 23 open gps need dialog   ****/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // mOpenGPSDialog is null only when no location prompt is already up, so resumes do not
            // stack prompts.
            if (!CommonUtility.isOpenGps(this) && mOpenGPSDialog == null) {
                showOpenGPSDialog();
            }
        }
        /*****   Permission Manager   ****/

        ArrayList<String> permissions = new ArrayList<>();
        permissions.add("android.permission.ACCESS_FINE_LOCATION");
        permissions.add("android.permission.ACCESS_COARSE_LOCATION");
        permissions.add("android.permission.READ_EXTERNAL_STORAGE");
        permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        permissions.add("android.permission.GET_ACCOUNTS");
        permissions.add("android.permission.RECORD_AUDIO");
        permissions.add("android.permission.CAMERA");

        // aPermissionsAllDone becomes true as soon as any permission in the list is still missing,
        // and then the permission activity is launched.
        boolean[] permissionsDone = PermissionMain.isPermissionsDone(this, permissions);
        boolean aPermissionsAllDone = false;

        for (int i = 0; i < permissionsDone.length; i++) {
            if (!permissionsDone[i]) {
                aPermissionsAllDone = true;
            }
        }
        if (aPermissionsAllDone) {
            checkPermissions();
        }
    }

    /**
     * Launches PermissionMain for seven permissions. The three lists are parallel: entry i of the
     * reason and manual-grant texts belongs to permission i, so any addition must keep the same
     * position in all three. The order differs from the list onResume checks, which only tests
     * whether all permissions are granted.
     */
    private void checkPermissions() {
        ArrayList<String> permissions = new ArrayList<>();
        ArrayList<String> permissionsReason = new ArrayList<>();
        ArrayList<String> permissionsManualGrant = new ArrayList<>();
        permissions.add("android.permission.ACCESS_FINE_LOCATION");
        permissions.add("android.permission.ACCESS_COARSE_LOCATION");
        permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        permissions.add("android.permission.READ_EXTERNAL_STORAGE");
        permissions.add("android.permission.GET_ACCOUNTS");
        permissions.add("android.permission.CAMERA");
        permissions.add("android.permission.RECORD_AUDIO");

        permissionsReason.add(getResources().getString(R.string.Com_permissions_access_location_reason));
        permissionsReason.add(getResources().getString(R.string.Com_permissions_access_coarse_location_reason));
        permissionsReason.add(getResources().getString(R.string.Com_permissions_write_external_reason));
        permissionsReason.add(getResources().getString(R.string.Com_permissions_read_external_reason));
        permissionsReason.add(getResources().getString(R.string.Com_permissions_get_account_reason));
        permissionsReason.add(getResources().getString(R.string.Com_permissions_camera_reason));
        permissionsReason.add(getResources().getString(R.string.Com_permissions_record_audio_reason));

        permissionsManualGrant.add(getResources().getString(R.string.Com_permissions_manual_access_location_reason));
        permissionsManualGrant.add(getResources().getString(R.string.Com_permissions_manual_access_coarse_location_reason));
        permissionsManualGrant.add(getResources().getString(R.string.Com_permissions_manual_write_external));
        permissionsManualGrant.add(getResources().getString(R.string.Com_permissions_manual_read_external));
        permissionsManualGrant.add(getResources().getString(R.string.Com_permissions_manual_get_account));
        permissionsManualGrant.add(getResources().getString(R.string.Com_permissions_manual_camera));
        permissionsManualGrant.add(getResources().getString(R.string.Com_permissions_record_audio_reason));

        // The preferences travel in the intent as a Serializable under PERMISSION_PREF. The answer
        // comes back to onActivityResult under PERMISSIONS_MANAGER_REQUESTCODE.
        PermissionsPref permissionsPref = new PermissionsPref(permissions, permissionsReason, permissionsManualGrant, true, R.string.str_confirm, R.string.str_cancel);
        Intent i = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("PERMISSION_PREF", permissionsPref);
        i.putExtras(bundle);
        i.setClass(this, PermissionMain.class);
        startActivityForResult(i, PERMISSIONS_MANAGER_REQUESTCODE);
    }

    /**
     * Report gathers logs for the crash file at aPath through LogCollector and
     * CommonUtility.logCollect. The other button and cancel just close the dialog, and every path
     * clears mCrashReportDialog.
     */
    private void showCrashReportDialog(final String aPath) {
        AlertDialog.Builder builer = new AlertDialog.Builder(this);
        builer.setMessage(
                String.format(
                        getString(R.string.Com_crash_dialog_content),
                        getString(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC ? R.string.app_name : CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN ? R.string.app_name_signking : -1)
                )
        );
        builer.setPositiveButton(R.string.Com_report, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //do report function
                LogCollector collector = new LogCollector(MainActivity.this);
                CommonUtility.logCollect(collector, MainActivity.this, mPreferenceInfoManager, aPath);
                mCrashReportDialog = null;
            }
        });
        builer.setNegativeButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mCrashReportDialog = null;
            }
        });
        builer.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mCrashReportDialog = null;
            }
        });
        mCrashReportDialog = builer.create();
        mCrashReportDialog.show();
    }

    /**
     * Always requests the BLE service bind, and requests the socket service bind only when
     * SocketServerService is not already running. Nothing happens while the activity is finishing.
     */
    private void checkService() {
        Log.d("20180330danaloga", "MainActivity.checkService");
        if (isFinishing())
            return;
        Log.d("20180330danaloga", "MainActivity.checkService 2");
        String[] downloadServices = {
                "com.zenvetia.viatalkbt.service.DownloadService"
        };
        String[] bleServices = {"com.zenvetia.viatalkbt.main.BLEService"};
        String[] socketServices = {"com.zenvetia.viatalkbt.service.SocketServerService"};
        boolean[] serviceDownload = CommonUtility.isServiceRunning(this, downloadServices);
        boolean[] serviceBLE = CommonUtility.isServiceRunning(this, bleServices);
        boolean[] serviceSocket = CommonUtility.isServiceRunning(this, socketServices);
        initService(BLE);
        if (!serviceSocket[0])
            initService(SOCKET);
    }

    /**
     * Removing mConnectRunnableV2 pauses auto-connect until onResume posts it again. The music
     * stream is unmuted unless the user is on the way to the settings screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d("20180330danaloga", "onPause m");
        if (!Global.mIsGoToSettingActivity) {
            setSoundOn();
        }

        log("onPause");
        mHandler.removeCallbacks(mConnectRunnableV2);
    }


    /**
     * Rebuilds the toolbar state and looks up its views on every call, so it can run after any
     * connection change. For PHONE2PC it wires the connection, mode and settings buttons; for
     * FONESIGN it hides them. The connection icon follows Global.mService's link state, and a
     * missing service counts as disconnected.
     */
    public void setActionbar() {
        View setting = findViewById(R.id.setting);
        TextView tv = (TextView) findViewById(R.id.textView);
        ImageView connected = (ImageView) findViewById(R.id.img_connection);
        final ImageView imgMode = (ImageView) findViewById(R.id.img_mode);

        RelativeLayout mMainMenuToolbarRelativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout_toolbar);
        // Consumes every touch on the toolbar so that touches do not pass through to views beneath
        // it.
        mMainMenuToolbarRelativeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });


        imgMode.setImageResource(mPreferenceInfoManager.getKeyboardMode() == Define.Keyboard.Mode.INSTANT ? R.drawable.instant_mode : R.drawable.non_instant_mode);
        if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC) {
            tv.setText(R.string.app_name);
            connected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC) {
                        // When connected, the toast shows the dongle name with the last 8 hex
                        // digits of Global.mDevice's address; otherwise it shows a not-connected
                        // toast.
                        if (Global.mService != null ? Global.mService.isBLEConnected() : false) {
                            String addr = Global.mDevice.getAddress().replace(":", "");
                            int start = 0;
                            if (addr.length() > 8)
                                start = addr.length() - 8;
                            addr = addr.substring(start, addr.length());
                            String name = CommonUtility.getDongleName(Global.mDevice.getName());

                            CommonUtility.toast(MainActivity.this, name + "(" + addr + ")");
                        } else {
                            CommonUtility.toast(MainActivity.this, getString(R.string.str_device_not_connected));
                        }
                    } else if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN) {
                        if (Global.mService != null ? Global.mService.isBLEConnected() : false) {
                            String addr = Global.mDevice.getAddress().replace(":", "");
                            int start = 0;
                            if (addr.length() > 8)
                                start = addr.length() - 8;
                            addr = addr.substring(start, addr.length());
                            String name = CommonUtility.getDongleName(Global.mDevice.getName());
                            CommonUtility.toast(MainActivity.this, name + "(" + addr + ")");
                        } else {
                            if (mScanBleDialog.isShowing()) {
                                mScanBleDialog.dismiss();
                            }
                            mScanBleDialog.show();
                        }
                    }
                }
            });

            imgMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Switching from instant to sentence mode is always allowed, and the first
                    // such switch also opens AlertChangeModeDlg. Every fragment in
                    // Global.mFragmentList gets the new mode and loses its pending text.
                    if (mPreferenceInfoManager.getKeyboardMode() == Define.Keyboard.Mode.INSTANT) {
                        toastWithG(getString(R.string.str_non_auto_send));
                        if (mPreferenceInfoManager.getIsFirstChangeMode()) {
                            mPreferenceInfoManager.setIsFirstChangeMode(false);
                            AlertChangeModeDlg dlg = AlertChangeModeDlg.newInstance();
                            dlg.show(getSupportFragmentManager(), "dialog");
                        }
                        mPreferenceInfoManager.setKeyboardMode(Define.Keyboard.Mode.SENTENCE);
                        imgMode.setImageResource(R.drawable.non_instant_mode);

                        for (BaseFragment fragment : Global.mFragmentList) {
                            fragment.setMode(Define.Keyboard.Mode.SENTENCE);
                            fragment.clearOutputText();
                        }
                    } else {
                        toastWithG(getString(R.string.str_auto_send));
                        BaseFragment fragment = Global.getCurrentFragment();
                        // Switching to instant mode happens directly only when there is no current
                        // fragment or its text is empty. Otherwise the Warning_Text_Not_empty
                        // dialog asks before the text is cleared.
                        if (fragment == null || fragment.getOutText().isEmpty()) {
                            for (BaseFragment fragment_ : Global.mFragmentList) {
                                fragment_.clearOutputText();
                                fragment_.setMode(Define.Keyboard.Mode.INSTANT);
                            }
                            mPreferenceInfoManager.setKeyboardMode(Define.Keyboard.Mode.INSTANT);
                            imgMode.setImageResource(R.drawable.instant_mode);
                        } else
                            showDialog(Define.Dialog.Warning_Text_Not_empty);
                    }
                }
            });

            setting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(v);
                }
            });
        } else if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN) {
            tv.setText(R.string.app_name_signking);
            if (imgMode != null)
                imgMode.setVisibility(View.GONE);
            if (setting != null)
                setting.setVisibility(View.GONE);
            if (connected != null)
                connected.setVisibility(View.GONE);
        }

        if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC) {
            if (Global.mService != null ? Global.mService.isBLEConnected() : false)
                connected.setImageResource(R.drawable.main_menu_bluetooth_connected_selector);
            else
                connected.setImageResource(R.drawable.main_menu_bluetooth_g);
        } else if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN) {
            if (Global.mService != null ? Global.mService.isBLEConnected() : false)
                connected.setImageResource(R.drawable.main_menu_bluetooth_connected_selector);
            else
                connected.setImageResource(R.drawable.main_menu_bluetooth_g);
        }
    }

    /**
     * Unmutes STREAM_MUSIC, the stream that onCreate passes to setVolumeControlStream.
     */
    private void setSoundOn() {
        AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamMute(AudioManager.STREAM_MUSIC, false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        log("onStop");
        Log.d("20180330danaloga", "onStop");
    }


    /**
     * Unbinds the given connection and ignores null. unbindService still throws for a connection
     * that is not bound, so onDestroy checks its bind flags before calling this.
     */
    public void unbindUseService(ServiceConnection useService) {
        if (null != useService) {
            unbindService(useService);
        }
    }

    public void unbindSocketService() {
        if (null != mSocketServiceConnection) {
            unbindService(mSocketServiceConnection);
        }
    }

    /**
     * Tears down the BLE link, stops BLEService, clears the device and connection state, and
     * unbinds any services whose binds were accepted. If doFinish already ran, it returns before
     * the receiver, notification and recognizer cleanup that doFinish has already done, and it
     * resets the flag.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d("20180330danaloga", "c onDestroy mIsConnecting: " + mIsConnecting + " mAlreadyDoFinish: " + mAlreadyDoFinish);
        if (!Global.mIsGoToSettingActivity)
            setSoundOn();
        // Scanning, the link and the GATT are closed in that order, and only then is the service
        // stopped.
        if (Global.mService != null) {
            if (Global.mService != null) {
                Global.mService.stopLeScan();
            }

            if (Global.mService != null) {
                Global.mService.disconnect();
            }

            if (Global.mService != null) {
                Global.mService.closeGatt();
            }
            stopService(new Intent(this, BLEService.class));
        }
        mBLEDeviceList.clear();
        mBluetoothDevice = null;
        Global.mDevice = null;
        mIsConnect = false;
        Global.mIsConnect = false;
        String[] downloadServices = {
                "com.zenvetia.viatalkbt.service.DownloadService",
                "com.zenvetia.viatalkbt.service.SocketServerService"
        };
        boolean[] serviceDownload = CommonUtility.isServiceRunning(this, downloadServices);
        // Unbinding is done only when the bind earlier succeeded, and for the socket service only
        // while it is still running.
        // unbindService on a connection that is not bound throws IllegalArgumentException.
        if (mServiceConnection != null && mDownloadServiceBinded) {
            unbindUseService(mServiceConnection);
            mDownloadServiceBinded = false;
        }
        if (mSocketServiceConnection != null && serviceDownload[1] && mSocketServerServiceBinded) {
            unbindUseService(mSocketServiceConnection);
            mSocketServerServiceBinded = false;
        }

        log("onDestroy");
        if (mAlreadyDoFinish) {
            mAlreadyDoFinish = false;
            return;
        }
        unregisterReceiver(mReceiver);
        unregisterReceiver(mWifiReceiver);

        // If DownloadService is still running, a notification with the default notification sound
        // shows the download and fail strings. The offline-package flag is cleared as well.
        if (isServiceRunning(MainActivity.this)) {
            //make system notify sound.
            Uri notification = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(getApplicationContext());
            builder.setSmallIcon(android.R.drawable.stat_sys_warning);
            builder.setContentTitle(getString(R.string.Com_download));
            builder.setContentText(getString(R.string.Com_fail));
            builder.setSound(notification);

            notificationManager.notify(1, builder.build());

            PreferenceInfoManager.getInstance(this).setHasBaiduOfflinePackage(false);
        }
        if (Global.mVoiceRecognizeManager != null) {
            Global.mVoiceRecognizeManager.release();
            Global.mVoiceRecognizeManager = null;
        }

        // Recycles the tip bitmaps; the pager must not draw them after this.
        if (mTipPagerAdapter != null)
            mTipPagerAdapter.gc();
    }


    /**
     * Called when this activity receives the configuration change itself. The dialogs and tips are
     * rebuilt for the new configuration, and every fragment refreshes its content.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        log("onConfigurationChanged");
        // Emptying the lists and notifying the old adapter first lets the pager drop its pages
        // before initTips installs a new adapter.
        if (mTipImageList != null)
            mTipImageList.clear();
        if (mTipViewList != null)
            mTipViewList.clear();
        if (mTipViewPager != null)
            mTipViewPager.getAdapter().notifyDataSetChanged();
        // initDialog builds new scan and forget-address dialogs, and mScanBleDialog now points to
        // the new scan dialog.
        initDialog();
        initTips();
        for (BaseFragment fragment : Global.mFragmentList) {
            fragment.updateContent();
        }
    }

    /**
     * Builds the dialogs for the legacy showDialog ids. Activity keeps each dialog after its first
     * creation, so later showDialog calls with the same id reuse that instance. Other ids fall
     * through to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        log("onCreateDialog : id = " + id);
        switch (id) {
            // The only way out of this dialog is through finish, because both the button and a
            // cancel call it.
            case Define.Dialog.No_Ble: // Bluetooth LE not supported
                return new AlertDialog.Builder(this)
                        .setTitle(
                                getString(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC ? R.string.app_name : CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN ? R.string.app_name_signking : -1)
                        )
                        .setMessage(R.string.str_ble_not_supported)
                        .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        })
                        .create();
            // Switch clears the pending text in every fragment and stores instant mode. Cancel
            // leaves everything unchanged, and the dialog cannot be closed by touching outside it.
            case Define.Dialog.Warning_Text_Not_empty: // output text not empty
                return new AlertDialog.Builder(this)
                        .setTitle(getString(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC ? R.string.app_name : CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN ? R.string.app_name_signking : -1))
                        .setMessage(R.string.str_text_not_empty)
                        .setPositiveButton(R.string.Com_switch, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                for (BaseFragment fragment_ : Global.mFragmentList) {
                                    fragment_.clearOutputText();
                                    fragment_.setMode(Define.Keyboard.Mode.INSTANT);
                                }
                                PreferenceInfoManager.getInstance(MainActivity.this).setKeyboardMode(Define.Keyboard.Mode.INSTANT);
                            }
                        })
                        .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        })
                        .setCancelable(false)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            }
                        })
                        .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Scan dialog, rebuilt by initDialog. Opening it starts a fresh scan and pauses auto-connect;
     * closing or cancelling it stops scanning and restarts auto-connect after 5 s.
     */
    public Dialog mScanBleDialog;
    /**
     * May arrive off the main thread for every advertisement. It only wraps the device together
     * with its RSSI and hands it to mHandler, where filtering and list changes happen.
     */
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        VTBluetoothDevice d = new VTBluetoothDevice(device, rssi);
        mHandler.obtainMessage(Define.Message.MSG_UPDATE_LIST, d).sendToTarget();
    }

    /**
     * Called by the BLE service for state changes. It clears mIsConnecting so auto-connect resumes
     * its normal pace, and it cancels a pending mDisconnectRunnable. Connected sets both flags.
     * Disconnected clears both flags and forgets the last device. Any other state leaves the flags
     * as they were. MSG_UPDATE_CONNECTION then refreshes the UI on the main thread.
     */
    @Override
    public void onConnectionStateChange(int stateConnect) {
        log("onConnectionStateChange bf : mIsConnect = " + mIsConnect);
        mIsConnecting = false;
        mHandler.removeCallbacks(mDisconnectRunnable);
        if (stateConnect == BluetoothProfile.STATE_CONNECTED) {
            mIsConnect = true;
            Global.mIsConnect = true;
        } else if (stateConnect == BluetoothProfile.STATE_DISCONNECTED) {
            mPreferenceInfoManager.setLastDevice(null);
            mIsConnect = false;
            Global.mIsConnect = false;
        }
        Log.d("20180626danaLog", "onConnectionStateChange Global.mIsConnect: " + Global.mIsConnect);
        mHandler.sendEmptyMessage(Define.Message.MSG_UPDATE_CONNECTION);
    }

    /**
     * BLEManager.BluetoothGattListener requires these GATT callbacks, but this class does nothing
     * in them.
     */
    @Override
    public void onServicesDiscovered(List<BluetoothGattService> service) {
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
    }

    /**
     * The menu key is consumed. Back with fragments on the back stack in PHONE2PC goes to the
     * default handling, which pops the stack. Otherwise back opens ExitAppDlg instead of closing.
     * Other keys return false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        } else {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0 && CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC) {
                return super.onKeyDown(keyCode, event);
            } else {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    ExitAppDlg dlg = ExitAppDlg.newInstance();
                    dlg.show(getSupportFragmentManager(), "ExitAppDlg");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Handles the settings popup. Every item clears mIsShowPopup, and false is returned for all
     * items.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Intent i = new Intent();
        switch (item.getItemId()) {
            case R.id.menu_search:
                mIsShowPopup = false;
                mScanBleDialog.show();
                break;
            // Reopens the tips over the main screen at the first page and posts a hide of the soft
            // keyboard.
            case R.id.menu_pc_download:
                mIsShowPopup = false;
                mMainLayout.setVisibility(View.GONE);
                mTipLayout.setVisibility(View.VISIBLE);
                mTipViewPager.setCurrentItem(0);
                mHandler.post(mHideIMERunnable);

                Global.mIsTipShowing = true;
                break;
            case R.id.menu_forget_device: // forget device
                mIsShowPopup = false;
                PreferenceInfoManager.getInstance(this).setLastDevice(null);
                // The packet depends on the package: PHONE2PC uses its disconnect packet and
                // FONESIGN uses a diagnosis packet built with false. It is queued in
                // BLE-buffer-sized chunks before the link is dropped.
                byte[] data = null;
                if(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC) {
                    data = PacketManager.createDiagnosisDisconnectPacket();
                }else if(CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN){
                    data = com.zenvetia.signaturesdk.manager.PacketManager.createDiagnosisPacket(false);
                }

                synchronized (Global.mCCList) {
                    Global.mCCList.addAll(CommonUtility.splitData(data, Define.BLE.BLE_BUFFER_SIZE));
                }

                mHandler.post(mDisconnectRunnable);
                mHandler.obtainMessage(Define.Message.MSG_UPDATE_CONNECTION).sendToTarget();
                break;
            case R.id.menu_settings:
                // The flag tells onPause and onDestroy not to unmute the sound, and the current
                // link state is saved in Global.mIsBluetooth for the settings screen.
                Global.mIsGoToSettingActivity = true;
                mIsShowPopup = false;
                if (Global.mService != null) {
                    Global.mIsBluetooth = Global.mService.isBLEConnected();
                }
                i.setClass(this, SettingsActivity.class);
                startActivity(i);
                break;
            case R.id.menu_connect_test: // connection test
                mIsShowPopup = false;
                CommonUtility.toast(this, getString(R.string.str_connect_test_confirm));
                sendTest();
                break;
        }
        return false;
    }

    /**
     * MainMenuFragment is kept in Global.mMainMenuFragment so other code can reach it. It is
     * placed in layout_main before the tips are built.
     */
    private void initView() {
        Global.mMainMenuFragment = new MainMenuFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.layout_main, Global.mMainMenuFragment).commit();
        initTips();
    }

    /**
     * Rebuilds the tip image list, the page dots and the pager adapter; it is called from onCreate
     * and after configuration changes. Both packages add six images, which is why GuidePageAdapter
     * treats position 5 as the last page.
     */
    private void initTips() {
        mTipImageList = new ArrayList<>();
        if(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC){
            Log.d("MikaDebug20191230", "這是手機控的包");
            mTipImageList.add(R.drawable.tips1);
            mTipImageList.add(R.drawable.tips2);
            mTipImageList.add(R.drawable.tips3);
            mTipImageList.add(R.drawable.tips4);
            mTipImageList.add(R.drawable.tips5);
            mTipImageList.add(R.drawable.tips6);
        }else if(CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN){
            Log.d("MikaDebug20191230", "這是簽名王的包");
            mTipImageList.add(R.drawable.fonesign_tips1);
            mTipImageList.add(R.drawable.fonesign_tips2);
            mTipImageList.add(R.drawable.fonesign_tips3);
            mTipImageList.add(R.drawable.fonesign_tips4);
            mTipImageList.add(R.drawable.fonesign_tips5);
            mTipImageList.add(R.drawable.fonesign_tips6);
        }

        mRootView = (RelativeLayout) findViewById(R.id.root);
        mTipLayout = (RelativeLayout) findViewById(R.id.layout_tip);
        mMainLayout = (RelativeLayout) findViewById(R.id.layout_main);

        mTipViewList = new ArrayList<>();
        ViewGroup guideGroup = (ViewGroup) findViewById(R.id.tip_main_indicator);
        guideGroup.removeAllViews();

        for (int i = 0; i < mTipImageList.size(); i++) {
            ImageView imgView = new ImageView(this);
            // Each dot is 20 by 20 pixels, not dp. The first dot starts focused, and
            // GuidePageChangeListener moves the focus as pages change.
            imgView.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
            imgView.setPadding(0, 0, 0, 0);
            if (i == 0) {
                imgView.setBackgroundResource(R.drawable.page_indicator_focused);
            } else {
                imgView.setBackgroundResource(R.drawable.page_indicator);
            }
            mTipViewList.add(imgView);

            guideGroup.addView(imgView);
        }
        // The old adapter's bitmaps are recycled before the new adapter decodes its own set.
        if (mTipPagerAdapter != null)
            mTipPagerAdapter.gc();
        mTipPagerAdapter = new GuidePageAdapter(mTipImageList);
        mTipViewPager = (ViewPager) findViewById(R.id.tip_main_frame);
        mTipViewPager.setAdapter(mTipPagerAdapter);
        mTipViewPager.setOnPageChangeListener(new GuidePageChangeListener());
        // Restores the page stored in Global.mTipShowIndex.
        mTipViewPager.setCurrentItem(Global.mTipShowIndex);
    }

    /**
     * Builds the scan dialog with its device list and listeners, and the forget-address dialog.
     * The listeners tie scanning and auto-connect together: while the scan dialog is open,
     * mConnectRunnableV2 is removed, and it is re-posted when the dialog closes.
     */
    private void initDialog() {
        mScanBleDialog = new Dialog(this);
        Window window = mScanBleDialog.getWindow();
        if(window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = getWindow().getAttributes().width;
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        mScanBleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mScanBleDialog.setContentView(R.layout.layout_scan_ble);
        // Each opening stops any earlier scan, empties the list and starts scanning again.
        // mDeviceNotFoundRunnable checks the result 3 s later.
        mScanBleDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (Global.mService != null) {
                    Global.mService.stopLeScan();
                }
                mBLEDeviceList.clear();
                mListAdapter.notifyDataSetChanged();
                mScanBleDialog.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                ((TextView) mScanBleDialog.findViewById(R.id.progress_title)).setText(R.string.str_searching);
                if (Global.mService != null) {
                    Global.mService.startLeScan();
                }

                mHandler.removeCallbacks(mConnectRunnableV2);

                mHandler.removeCallbacks(mDeviceNotFoundRunnable, 3000);
                mHandler.postDelayed(mDeviceNotFoundRunnable, 3000);
            }
        });
        // Stops scanning and restarts auto-connect 5 s after the dialog closes.
        mScanBleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mHandler.removeCallbacks(mDeviceNotFoundRunnable);
                mHandler.removeCallbacks(mConnectRunnableV2);
                if (Global.mService != null) {
                    Global.mService.stopLeScan();
                }
                mHandler.postDelayed(mConnectRunnableV2, 5000);
            }
        });
        // Same steps as on dismiss, for a dialog closed by back or an outside touch.
        mScanBleDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                log("mScanBleDialog.setOnCancelListener: onCancel");
                mHandler.removeCallbacks(mDeviceNotFoundRunnable);
                mHandler.removeCallbacks(mConnectRunnableV2);
                if (Global.mService != null) {
                    Global.mService.stopLeScan();
                }
                mHandler.postDelayed(mConnectRunnableV2, 5000);
            }
        });

        ListView listView = (ListView) mScanBleDialog.findViewById(R.id.ble_device_listview);
        listView.setAdapter(mListAdapter);
        // A tap records the chosen device in both mBluetoothDevice and Global.mDevice, stops the
        // scan and closes any current link and GATT. It then connects to the tapped device.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (null != mScanBleDialog && mScanBleDialog.isShowing()) {
                    mBluetoothDevice = mBLEDeviceList.get(position).mBlueToothDevice;
                    Global.mDevice = mBLEDeviceList.get(position).mBlueToothDevice;
                    if (Global.mService != null) {
                        Global.mService.stopLeScan();
                    }

                    if (Global.mService != null) {
                        Global.mService.disconnect();
                    }
                    if (Global.mService != null) {
                        Global.mService.closeGatt();
                    }

                    // The connect runs 500 ms later, after the disconnect and GATT close issued
                    // just above. mIsConnecting then keeps mConnectRunnableV2 from starting its
                    // own connect until a state change arrives.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (Global.mService != null) {
                                Global.mService.setGattListener(MainActivity.this);
                            }
                            mIsConnecting = true;
                            if (Global.mService != null) {
                                Global.mService.connect(mBluetoothDevice.getAddress());
                            }
                        }
                    }, 500);

                    // The dismiss listener re-posts auto-connect, but it only polls while
                    // mIsConnecting is true.
                    mScanBleDialog.dismiss();
                }
            }
        });

        // The message holds the remembered address as it is read now, cut to its last 8 hex
        // digits, or an empty string when none is stored. It stays that way until initDialog runs
        // again.
        PreferenceInfoManager preferenceInfoManager = PreferenceInfoManager.getInstance(this);
        String clearStr = "";
        if (preferenceInfoManager.getLastDevice() != null) {
            clearStr = preferenceInfoManager.getLastDevice().replace(":", "");
            clearStr = clearStr.substring((clearStr.length() > 8) ? clearStr.length() - 8 : 0, clearStr.length());
        }
        mClearAddrDialog = new AlertDialog.Builder(MainActivity.this)
                .setTitle(getString(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC ? R.string.app_name : CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN ? R.string.app_name_signking : -1))
                .setMessage(String.format(getString(R.string.str_reset_bt_dongle), clearStr))
                .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        // Confirm forgets the remembered device and opens the scan dialog so the
                        // user can pick a device again.
                        PreferenceInfoManager.getInstance(MainActivity.this).setLastDevice(null);
                        mScanBleDialog.show();

                    }
                })
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        if (null != mScanBleDialog && mScanBleDialog.isShowing())
                            mScanBleDialog.dismiss();
                    }
                })
                .create();
    }

    /**
     * Builds the diagnosis, app-info and device-info packets with the PacketManager of the current
     * package. It splits each packet into BLE_BUFFER_SIZE chunks and appends them to
     * Global.mCCList while holding the list's lock, so the three groups land together and in order
     * with respect to other code that locks the same list.
     */
    public void sendTest() {
        byte[] list_diagnosis = null;
        byte[] list_app_info = null;
        byte[] list_device_info = null;
        if(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC) {
            list_diagnosis = PacketManager.createDiagnosisPacket();
            list_app_info = PacketManager.createAppInfoPacket(this);
            list_device_info = PacketManager.createDeviceInfoPacket();
        } else if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN){
            list_diagnosis = com.zenvetia.signaturesdk.manager.PacketManager.createDiagnosisPacket(true);
            list_app_info = com.zenvetia.signaturesdk.manager.PacketManager.createAppInfoPacket();
            list_device_info = com.zenvetia.signaturesdk.manager.PacketManager.createDeviceInfoPacket();
        }

        synchronized (Global.mCCList) {
            Global.mCCList.addAll(CommonUtility.splitData(list_diagnosis, Define.BLE.BLE_BUFFER_SIZE));
            Global.mCCList.addAll(CommonUtility.splitData(list_app_info, Define.BLE.BLE_BUFFER_SIZE));
            Global.mCCList.addAll(CommonUtility.splitData(list_device_info, Define.BLE.BLE_BUFFER_SIZE));
        }
    }

    /**
     * Hides the soft keyboard through the root view's window token. It is skipped before initTips
     * has found the root view.
     */
    public Runnable mHideIMERunnable = new Runnable() {
        @Override
        public void run() {
            if (mRootView != null) {
                /******     Force hide Input Method Editor (IME)        *****/
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mRootView.getWindowToken(), 0);
            }
            // Also removes any further copies still queued, so one run is enough.
            mHandler.removeCallbacks(mHideIMERunnable);
        }
    };

    /**
     * Started 3 s after each auto-connect attempt clears the list, so new results can arrive
     * before the next attempt.
     */
    private Runnable mStartLeScanRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("20191018MikaLog", "mStartLeScanRunnable, mService = " + Global.mService);
            if (Global.mService != null)
                Global.mService.startLeScan();
        }
    };

    /**
     * Asks the service to disconnect and clears the global flag at once, without waiting for
     * onConnectionStateChange.
     */
    private Runnable mDisconnectRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("20180626danaLog", "mDisconnectRunnable");
            if (Global.mService != null) {
                Global.mService.disconnect();
            }
            Global.mIsConnect = false;
        }
    };

    /**
     * True when the count is a multiple of 5. Java's % keeps the sign, so the value -1, which
     * stops the counting, gives -1 and never matches; a stored 0 does match.
     */
    private boolean isNeedToShowPromotionAd() {
        int count = PreferenceInfoManager.getInstance(this).getReminderCount();
        if (count % 5 == 0)
            return true;
        else
            return false;
    }

    /**
     * Runs 3 s after the scan dialog opens. It hides the spinner and stops scanning. An empty list
     * gives a not-found toast and closes the dialog; otherwise the title changes to the search
     * result text and the list stays open for a choice.
     */
    private Runnable mDeviceNotFoundRunnable = new Runnable() {
        @Override
        public void run() {
            mScanBleDialog.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
            if (Global.mService != null) {
                Global.mService.stopLeScan();
            }
            if (mBLEDeviceList == null || mBLEDeviceList.isEmpty()) {
                CommonUtility.toast(MainActivity.this, getString(R.string.str_ble_not_found));
                mScanBleDialog.dismiss();
            } else {
                ((TextView) mScanBleDialog.findViewById(R.id.progress_title))
                        .setText(R.string.str_search_result);
            }
        }
    };

    /**
     * Performs the receiver, notification and recognizer cleanup ahead of onDestroy, and sets
     * mAlreadyDoFinish so that onDestroy skips it. It may run only once per instance, because
     * unregistering the receivers a second time throws. This notification uses the package's app
     * icon.
     */
    public void doFinish() {
        mAlreadyDoFinish = true;
        unregisterReceiver(mReceiver);
        unregisterReceiver(mWifiReceiver);

        if (isServiceRunning(MainActivity.this)) {
            //make system notify sound.
            Uri notification = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(getApplicationContext());
            builder.setSmallIcon(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC ? R.mipmap.app_icon : CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN ? R.mipmap.fonesign : -1);
            builder.setContentTitle(getString(R.string.Com_download));
            builder.setContentText(getString(R.string.Com_fail));
            builder.setSound(notification);

            notificationManager.notify(1, builder.build());

            PreferenceInfoManager.getInstance(this).setHasBaiduOfflinePackage(false);
        }
        if (Global.mVoiceRecognizeManager != null) {
            Global.mVoiceRecognizeManager.release();
            Global.mVoiceRecognizeManager = null;
        }

        if (mTipPagerAdapter != null)
            mTipPagerAdapter.gc();
        System.gc();
    }

    /**
     * Pager adapter for the tips. Every page bitmap is decoded in the constructor and kept until
     * gc recycles them. Each page is one inflated layout whose buttons are shown or hidden by
     * position, and their clicks act on the activity.
     */
    class GuidePageAdapter extends PagerAdapter {
        private ArrayList<Bitmap> mBitmapList = new ArrayList<>();
        private ArrayList<Integer> mImageList;

        public GuidePageAdapter(ArrayList<Integer> imageList) {
            mImageList = imageList;
            for (int i : mImageList) {
                Bitmap orgBitmap = CommonUtility.getBitmapFromID(MainActivity.this, i);
                mBitmapList.add(orgBitmap);
            }
        }

        @Override
        public int getCount() {
            return mImageList.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(ViewGroup viewgroup, int position, Object object) {
            viewgroup.removeView((View) object);
        }

        @Override
        public Object instantiateItem(final ViewGroup viewGroup, int position) {
            // Every call inflates a new page and destroyItem removes it; pages are not reused.
            View view = getLayoutInflater().inflate(R.layout.tip_page, null);
            ImageView tipImage = (ImageView) view.findViewById(R.id.tip_page_image);
            tipImage.setImageBitmap(mBitmapList.get(position));

            Button windowsButton = (Button) view.findViewById(R.id.btn_windows);
            Button macButton = (Button) view.findViewById(R.id.btn_mac);
            Button tipButton = (Button) view.findViewById(R.id.tip_main_button);
            Button connection_button = (Button) view.findViewById(R.id.tip_connection_button);
            Button prevButton = (Button) view.findViewById(R.id.tip_prev_button);
            Button nextButton = (Button) view.findViewById(R.id.tip_next_button);

            macButton.setOnClickListener(btnListener);
            if(CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN)
                macButton.setVisibility(View.GONE);
            windowsButton.setOnClickListener(btnListener);

            // setTipPage moves one page forward or back; ViewPager clamps an index that is out of
            // range.
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mTipViewPager != null) {
                        setTipPage(mTipViewPager.getCurrentItem() + 1);
                    }
                }
            });
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mTipViewPager != null) {
                        setTipPage(mTipViewPager.getCurrentItem() - 1);
                    }
                }
            });
            connection_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowConnectionStateDlg dlg = ShowConnectionStateDlg.newInstance(mIsConnect);
                    dlg.show(getSupportFragmentManager(), "dialog");
                }
            });
            // Leaves the tips for the main screen and records that the tips were seen. If the
            // com.android.vending package exists but the process check fails, the engine switch is
            // offered. PHONE2PC then shows the menu tips. FONESIGN resets the request extra to
            // false in the activity's intent before attaching its fragment.
            tipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMainLayout.setVisibility(View.VISIBLE);
                    mTipLayout.setVisibility(View.GONE);
                    if (checkApkExist(MainActivity.this, "com.android.vending")) {
                        log("btnStartApp checkApkExist()a: " + checkApkExist(MainActivity.this, "com.android.vending"));
                        if (!CommonUtility.isProcessRunning(MainActivity.this)) {
                            checkToChangeToBaiduSearchEngine();
                        }
                    } else {
                        log("btnStartApp !checkApkExist()a: " + checkApkExist(MainActivity.this, "com.android.vending"));
                    }
                    PreferenceInfoManager.getInstance(MainActivity.this).setIsTipFirst(false);
                    Global.mIsTipShowing = false;
                    if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC) {
                        if (Global.mMainMenuFragment != null) {
                            Global.mMainMenuFragment.showTips();
                        }
                    } else if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN) {
                        Intent intent = getIntent();
                        boolean request_tips_from_fonesign_menu = intent.getBooleanExtra(TIPS_REQUEST_FROM_FONESIGN, false);
                        setIntent(intent.putExtra(TIPS_REQUEST_FROM_FONESIGN, false));
                        Global.mMainMenuFragment.attachFoneSignFragment();
                    }
                }
            });

            // Page layout by position: no Previous button on page 0 and no Next on page 5, the
            // connection check only on page 1, the Windows and Mac download buttons only on page
            // 3, and the start button only on page 5.
            if (position == 0) prevButton.setVisibility(View.GONE);
            if (position == 5) nextButton.setVisibility(View.GONE);
            if (position != 1) connection_button.setVisibility(View.GONE);
            if (position != 3) {
                macButton.setVisibility(View.GONE);
                windowsButton.setVisibility(View.GONE);
            }
            if (position != 5) tipButton.setVisibility(View.GONE);

            viewGroup.addView(view);
            return view;
        }

        /**
         * Recycles every bitmap not already recycled. The adapter cannot draw pages after this,
         * which is why initTips replaces it.
         */
        public void gc() {
            for (Bitmap b : mBitmapList) {
                if (!b.isRecycled())
                    b.recycle();
            }
            System.gc();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity is the test.
            return view == object;
        }
    }

    /**
     * Types a download address on the connected PC. Each byte becomes a key-down packet with the
     * two bytes from convertAsciiToHidCode plus a zero, followed by an all-zero key-up packet, and
     * Enter is sent the same way at the end. An address of n bytes therefore adds 2n + 2 packets.
     * The matching confirm dialog is also shown.
     */
    private View.OnClickListener btnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Default address, replaced below for the Windows and Mac buttons of each package.
            byte[] lUrl = "http://ftp.vendor.example/public/Download/ViaTalk_BT/ViaTalk_BT_Win_V1.exe".getBytes();
            switch (v.getId()) {
                case R.id.btn_windows:
                    ConfirmUrlDlg dlg = ConfirmUrlDlg.newInstance(true);
                    dlg.show(getSupportFragmentManager(), "dialog");
                    if(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC) {
                        lUrl = (" http://mobile.vendor.example/download/Phone2PCW/").getBytes();
                    } else if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN){
                        lUrl = (" http://mobile.vendor.example/download/FoneSign/").getBytes();
                    }
                    break;
                case R.id.btn_mac:
                    ConfirmUrlDlg dlg2 = ConfirmUrlDlg.newInstance(false);
                    dlg2.show(getSupportFragmentManager(), "dialog");
                    if(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC) {
                        lUrl = (" http://mobile.vendor.example/download/Phone2PCM/").getBytes();
                    } else if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN){
                        lUrl = (" http://mobile.vendor.example/download/FoneSign/").getBytes();
                    }
                    break;
            }
            // Type the download address on the PC as HID key down / key up packets
            synchronized (Global.mKeyboardList) {
                // Holding the list's lock while appending keeps the whole sequence in one block
                // with respect to other code that locks the list.
                for (int i = 0; i < lUrl.length; i++) {
                    byte[] hidASCIIByt = CommonUtility.convertAsciiToHidCode(lUrl[i]);
                    byte[] lDownPacket = {hidASCIIByt[0], hidASCIIByt[1], 0};
                    byte[] lUpPacket = {0, 0, 0};
                    Global.mKeyboardList.add(lDownPacket);
                    Global.mKeyboardList.add(lUpPacket);
                }
                byte[] hidASCIIByt = CommonUtility.convertAsciiToHidCode(Define.Keyboard.ENTER);
                byte[] lDownPacket = {hidASCIIByt[0], hidASCIIByt[1], 0};
                byte[] lUpPacket = {0, 0, 0};
                Global.mKeyboardList.add(lDownPacket);
                Global.mKeyboardList.add(lUpPacket);
            }
        }
    };

    /**
     * On connect, the bound BLE service becomes Global.mService and receives this activity as its
     * GATT listener and mHandler for its messages. On disconnect, Global.mService becomes null;
     * callers in this class check for that before each use.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Global.mService = ((BLEService.ServiceBinder) service).getService();
            if (Global.mService != null) {
                Global.mService.setGattListener(MainActivity.this);
            }
            if (Global.mService != null) {
                Global.mService.setHandler(mHandler);
            }
            Log.d("20180330danaloga", "a onServiceConnected");
            Log.d("MikaDebug20200115", "藍牙服務已經連接 : " + Global.mService);
            log("onServiceConnected");
            if (Global.mService != null)
                log("ble connected = " + Global.mService.isBLEConnected());
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            Log.d("MikaDebug20200115", "藍牙服務已經斷線");
            Global.mService = null;
            log("onServiceDisconnected");
        }
    };

    /**
     * Only logs; the bind itself is what matters, and its result is kept in
     * mSocketServerServiceBinded.
     */
    private ServiceConnection mSocketServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            log("onSocketServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            log("onSocketServiceDisconnected");
        }
    };

    /**
     * Routes each returning request: the Bluetooth prompt, file picking, the Wi-Fi request and the
     * permission activity. Each is matched by its request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log("onActivityResult");

        // mIsStartBluetooth is true only while the enable prompt is out. A refusal finishes the
        // activity, and an acceptance cancels any pending disconnect.
        if (mIsStartBluetooth && requestCode == BTRequest) {
            mIsStartBluetooth = false;
            if (resultCode == RESULT_CANCELED)
                finish();
            else {
                mHandler.removeCallbacks(mDisconnectRunnable);
            }
        }

        // A picked voice file rebinds the services and is passed on to the main menu fragment. The
        // Wi-Fi request result is passed on whatever its result code.
        if (requestCode == VoiceFileFragment.KEY_SELECT_FILE) {
            if (resultCode == RESULT_OK) {
                checkService();
                if (Global.mMainMenuFragment != null) {
                    Global.mMainMenuFragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        } else if (requestCode == KEY_INTENT_WIFI_REQUEST) {
            if (Global.mMainMenuFragment != null) {

                Global.mMainMenuFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
        // Status 0 carries a PermissionsResult. If any of the mRequestNumber requested permissions
        // was not granted, the activity closes. Other statuses and a missing data intent are
        // ignored.
        if (requestCode == PERMISSIONS_MANAGER_REQUESTCODE && data != null) {
            Bundle bundle = data.getExtras();
            int status = bundle.getInt("ActivityPermissionsResultStatus");

            if (status == 0) {
                PermissionsResult result = (PermissionsResult) data.getSerializableExtra("PermissionsResultStatus");
                boolean aPermissionsAllDone = true;

                for (int i = 0; i < result.mRequestNumber; i++) {
                    if (!result.mIsGranted.get(i)) {
                        aPermissionsAllDone = false;
                    }
                }

                if (!aPermissionsAllDone) {
                    finish();
                }
            }

        }
    }


    /**
     * Binds the service chosen by type with BIND_AUTO_CREATE and records whether the bind was
     * accepted; onDestroy unbinds only accepted binds. If the BLE bind is refused, the service is
     * started without a binding. Nothing happens while the activity is finishing.
     */
    public void initService(int type) {
        Log.d("20180330danaloga", "MainActivity.initService");
        if (isFinishing())
            return;
        Log.d("20180330danaloga", "MainActivity.initService 2");
        Intent service = new Intent(this, BLEService.class);
        switch (type) {
            case BLE:
                Log.d("20180330danaloga", "MainActivity.initService, mServiceConnection = " + mServiceConnection);
                Log.d("MikaDebug20200115", "MainActivity.initService, 要求綁定藍牙服務 : mServiceConnection = " + mServiceConnection);
                mDownloadServiceBinded = bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
                if (!mDownloadServiceBinded) {
                    startService(service);
                }
                break;
            case SOCKET:
                mSocketServerServiceBinded = bindService(new Intent(this, SocketServerService.class), mSocketServiceConnection, Context.BIND_AUTO_CREATE);
                break;
        }
    }

    /**
     * Keeps the page dots in step with the pager: only the dot at the selected index shows as
     * focused.
     */
    class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int aPosition) {
            log("GuidePageChangeListene onPageSelected aPosition: " + aPosition);

            for (int i = 0; i < mTipViewList.size(); i++) {
                if (aPosition == i) {
                    mTipViewList.get(i).setBackgroundResource(
                            R.drawable.page_indicator_focused);
                } else {
                    mTipViewList.get(i).setBackgroundResource(
                            R.drawable.page_indicator);
                }
            }
        }
    }


    /**
     * Moves the tips pager to index; nothing happens before initTips has created the pager.
     */
    public void setTipPage(int index) {
        if (mTipViewPager != null)
            mTipViewPager.setCurrentItem(index);
    }

    /**
     * Shows the init spinner if it is not already up, or closes it if it is up. Closing also makes
     * every fragment refresh its content, so the views catch up with a newly loaded language list.
     */
    private void showOrCloseTaskProDialog(boolean isShow) {
        if (isShow) {
            //call dialog
            if (mInitialProDialog != null && !mInitialProDialog.isShowing()) {
                mInitialProDialog.show();
            }
        } else {
            //dismiss dialog
            if (mInitialProDialog != null && mInitialProDialog.isShowing()) {
                mInitialProDialog.dismiss();
            }
            for (BaseFragment fragment : Global.mFragmentList) {
                fragment.updateContent();
            }
        }
    }

    /**
     * Spinner created once in onCreate and driven by the speech manager's messages through
     * showOrCloseTaskProDialog.
     */
    public ProgressDialog mInitialProDialog;

    /**
     * Asks the speech manager for the language list of the selected engine: 0 uses
     * getSupportedLanguages and 1 uses getSupportedBaiduLanguages. The request is skipped when the
     * phone's language list is null or empty, or when the manager is null. The spinner is closed
     * in every case.
     */
    private void setSpeechEngineConfig() {
        switch (Global.mWhichSpeechEngine) {
            case 0: // Google speech engine
                if (VoiceRecognizeManager.getPhoneSupportLanguageArrayList() != null && VoiceRecognizeManager.getPhoneSupportLanguageArrayList().size() != 0 && Global.mVoiceRecognizeManager != null) {
                    Global.mVoiceRecognizeManager.getSupportedLanguages();
                } else
                    Log.d("20171005danaLoga", "setSpeechEngineConfig: GOOGLE_SPEECH_RECOGNIZE null");
                break;

            case 1: // Baidu speech engine
                if (VoiceRecognizeManager.getPhoneSupportLanguageArrayList() != null && VoiceRecognizeManager.getPhoneSupportLanguageArrayList().size() != 0 && Global.mVoiceRecognizeManager != null) {
                    Global.mVoiceRecognizeManager.getSupportedBaiduLanguages();
                } else
                    Log.d("20171005danaLoga", "setSpeechEngineConfig: BAIDU_SPEECH_RECOGNIZE null");
                break;

            default:
                break;
        }
        showOrCloseTaskProDialog(false);
    }

    private ArrayList<String> mPhoneSupportedCountryCode;

    private void sleep(long aWaitTime) {
        if (aWaitTime == 0) {
            return;
        }
        try {
            Thread.sleep(aWaitTime);
        } catch (InterruptedException aE) {
            aE.printStackTrace();
        }
    }

    /**
     * Shows a custom green toast near the top end of the screen. pixels is 48 dp rounded, for
     * example 48 × 2.0 + 0.5 = 96.5, truncated to 96. offsetX is 96 - (width - 96) = 192 - width,
     * so a 150 px wide text gives 42.
     */
    private void toastWithG(String message) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Toast toast = new Toast(this);
        toast.setDuration(Toast.LENGTH_SHORT);
        TextView tv = new TextView(this);
        tv.setText(message);
        //toast 的距离
        int pixels = (int) ((48) * (dm.density) + 0.5f);
        // 计算 Toast view 的高宽
        tv.measure(0, 0);
        int offsetX = pixels - (tv.getMeasuredWidth() - pixels);

        log("tv.getMeasuredWidth() =: " + tv.getMeasuredWidth());
        tv.setTextColor(Color.parseColor("#228B22"));
        tv.setBackgroundResource(R.drawable.toast_bg);
        toast.setGravity(Gravity.TOP | Gravity.END, offsetX, pixels);
        toast.setView(tv);
        toast.show();
    }


    /**
     * Despite its general name, it looks only for DownloadService among the running services; the
     * context only supplies ActivityManager.
     */
    public boolean isServiceRunning(Context aContext) {

        boolean isRunning = false;

        ActivityManager am = (ActivityManager) aContext.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(Integer.MAX_VALUE);

        for (int idx = 0; idx < serviceList.size(); idx++) {
            ActivityManager.RunningServiceInfo service = serviceList.get(idx);
            String pkgName = "com.zenvetia.viatalkbt.service.DownloadService";
            if (pkgName.equals(service.service.getClassName())) {
                log("tservice.pid =: " + service.pid + " service.uid: " + service.uid);
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    /**
     * Chooses the storage folder for mDirectoryPath from the API level and the mount state of
     * external storage.
     */
    private void takeAppSystemStorePath() {
        String path = null;

        // Before KitKat, the app-specific external folder is used unless a removable card is
        // unmounted, in which case internal storage is the fallback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    && Environment.isExternalStorageRemovable()) {
                //SDcard was removed
                path = getFilesDir().getPath();
            } else {
                File externalFilesDir = MainActivity.this.getExternalFilesDir("");
                if (externalFilesDir.getPath() != null) {
                    path = externalFilesDir.getPath();
                } else {
                    path = getFilesDir().getPath();
                }
            }
        } else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && Environment.isExternalStorageRemovable()) {
            //SDcard was removed
            path = "/sdcard/";
            if (!isFinishing() && mToast != null) {
                mToast.setText("No mount external SDcard.");
                mToast.show();
            }
        } else {
            // On KitKat and newer, getExternalFilesDirs lists primary storage first. The second
            // entry is used only when the storage root in front of its Android folder can be
            // listed and is not empty. Example: /storage/card/Android/data/pkg/files splits to
            // /storage/card/, and that folder must contain entries.
            File[] fileFilesDirs = getExternalFilesDirs("");
            if (fileFilesDirs.length >= 2) {
                if (fileFilesDirs[1] != null) {
                    // Use the secondary storage only when its root can be listed and is not empty
                    String[] subString = fileFilesDirs[1].toString().split("Android");
                    File a = new File(subString[0]);
                    File[] files = a.listFiles();
                    if (files != null) {
                        if (files.length != 0) {
                            path = fileFilesDirs[1].getPath();
                        } else {
                            path = fileFilesDirs[0].getPath();
                        }
                    } else {
                        path = fileFilesDirs[0].getPath();
                    }
                } else {
                    path = fileFilesDirs[0].getPath();
                }

            } else {
                path = fileFilesDirs[0].getPath();
            }
        }
        mDirectoryPath = path;
    }

    /**
     * Auto-connect loop, started by onResume and by the scan dialog closing, and stopped by
     * onPause or the dialog opening. Each run picks a device from the latest scan results,
     * connects to it, clears the results and rescans. It repeats every 5 s, or every 500 ms while
     * a connect is pending.
     */
    private Runnable mConnectRunnableV2 = new Runnable() {
        @Override
        public void run() {
            Log.d("20180626danaLog", "a mConnectRunnableV2 mIsConnecting: " + mIsConnecting);
            if (!mIsConnecting) {
                Log.d("Acme20190910", "G.mS = " + Global.mService);
                if (Global.mService != null) {
                    Global.mService.stopLeScan();
                } else if (!mIsConnect) {
                    checkService();
                }
                Log.d("Acme20190910", "2 G.mS = " + Global.mService);
                if (!mIsConnect) {
                    BluetoothDevice dongleDevice = null;

                    String lastDeviceAddress = PreferenceInfoManager.getInstance(MainActivity.this).getLastDevice();

                    // Selection rules: with no remembered address, exactly one device found is
                    // taken; with a remembered address, the device with that address is taken.
                    // Example: a remembered address with two devices found connects to the
                    // matching one. If the remembered device was not seen, nothing connects this
                    // round.
                    if (lastDeviceAddress == null) {
                        if (mBLEDeviceList.size() == 1) {
                            dongleDevice = mBLEDeviceList.get(0).mBlueToothDevice;
                        }
                    } else {
                        for (VTBluetoothDevice device : mBLEDeviceList) {
                            log("getAddress= " + device.mBlueToothDevice.getAddress());
                            if (device.mBlueToothDevice.getAddress().equals(lastDeviceAddress)) {
                                dongleDevice = device.mBlueToothDevice;
                            }
                        }
                    }
                    if (dongleDevice != null) {
                        log("start connect");
                        mBluetoothDevice = dongleDevice;
                        Global.mDevice = dongleDevice;
                        if (Global.mService != null) {
                            Global.mService.setGattListener(MainActivity.this);
                        }
                        mIsConnecting = true;
                        if (Global.mService != null) {
                            Global.mService.connect(dongleDevice.getAddress());
                        }
                    } else if (lastDeviceAddress == null && !mBLEDeviceList.isEmpty() && !SettingActivity.isInSettingActivity) {
                        // Several dongles found and none remembered: let the user pick one
                        mHandler.removeCallbacks(mStartLeScanRunnable);
                        mScanBleDialog.show();
                    }
                    // Every attempt ends by clearing the results and restarting the scan 3 s
                    // later, so the next run 5 s from now judges only recent sightings.
                    synchronized (mBLEDeviceList) {
                        mBLEDeviceList.clear();
                        mListAdapter.notifyDataSetChanged();
                    }
                    mHandler.postDelayed(mStartLeScanRunnable, 3000);
                }
                mHandler.postDelayed(this, 5000);
            } else {
                // While a connect is in progress, the loop only rechecks every 500 ms until
                // onConnectionStateChange clears mIsConnecting.
                mHandler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Adapter that shows mBLEDeviceList in the scan dialog. Each row shows the dongle name from
     * CommonUtility, the last 8 hex digits of the address and a signal icon, and reuses
     * convertView when one is given.
     */
    private BaseAdapter mListAdapter = new BaseAdapter() {
        private String dongleDeviceName = "Phone2PC";
        @Override
        public int getCount() {
            return mBLEDeviceList.size();
        }

        @Override
        public Object getItem(int position) {
            return mBLEDeviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = LayoutInflater.from(MainActivity.this).inflate(R.layout.layout_device_list, parent, false);
            }

            BluetoothDevice device = mBLEDeviceList.get(position).mBlueToothDevice;
            int rssi = mBLEDeviceList.get(position).getSignalStrength();

            TextView name = (TextView) v.findViewById(R.id.device_name);
            TextView address = (TextView) v.findViewById(R.id.device_address);
            ImageView signal = (ImageView) v.findViewById(R.id.device_signal_strength);
            String macA = device.getAddress().replace(":", "");
            String macAddr;
            int start = 0;
            if (macA.length() > 8) start = macA.length() - 8;
            macAddr = macA.substring(start, macA.length());

            dongleDeviceName = CommonUtility.getDongleName(device.getName());
            name.setText(dongleDeviceName);
            address.setText(macAddr);
            // getSignalStrength is expected to return 0, 1 or 2. Any other value leaves whatever
            // icon the recycled row already had.
            switch (rssi) {
                case 0:
                    signal.setImageResource(R.drawable.signal_0);
                    break;
                case 1:
                    signal.setImageResource(R.drawable.signal_1);
                    break;
                case 2:
                    signal.setImageResource(R.drawable.signal_2);
                    break;
            }
            return v;
        }
    };

    /**
     * Offers to switch to engine 1 and closes any earlier copy first. Switching converts the
     * stored language code to the new engine's form, or uses the manager's default when none is
     * stored, reloads the language list and saves the engine choice. Close finishes the activity.
     */
    private void checkToChangeToBaiduSearchEngine() {
        if (mCheckGoogleQuickSearchBoxDialog != null)
            mCheckGoogleQuickSearchBoxDialog.dismiss();
        mCheckGoogleQuickSearchBoxDialog = new AlertDialog.Builder(this)
                .setTitle(getString(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC ? R.string.app_name : CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN ? R.string.app_name_signking : -1))
                .setMessage(getResources().getString(R.string.str_can_not_get_google_switch_baidu))
                .setPositiveButton(getResources().getString(R.string.str_switch_baidu), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        // Baidu speech engine
                        Global.mWhichSpeechEngine = 1;
                        Global.mVoiceRecognizeManager.setSpeechEngine(Global.mWhichSpeechEngine);
                        String voiceCode = Global.mVoiceRecognizeManager.getLangCodeFromSharePreference();

                        if (voiceCode != null) {
                            voiceCode = Global.mVoiceRecognizeManager.coverGoogleLangCodeToBaiduLangCode(voiceCode);
                        } else {
                            voiceCode = Global.mVoiceRecognizeManager.getDefaultLanguageCode();
                        }
                        Global.mVoiceRecognizeManager.setLangCodeToSharePreference(voiceCode);
                        setSpeechEngineConfig();

                        PreferenceInfoManager preferenceInfoManager = PreferenceInfoManager.getInstance(MainActivity.this);
                        preferenceInfoManager.setSpeechEngine(Global.mWhichSpeechEngine);
                        mCheckGoogleQuickSearchBoxDialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        finish();
                    }
                })
                .create();
        mCheckGoogleQuickSearchBoxDialog.show();
    }

    /**
     * Runs after each connection change. While the activity is finishing it does nothing. A
     * connected device's address becomes the remembered device; without a link, a not-connected
     * toast is shown. The action bar is redrawn in both cases.
     */
    private Runnable updateActionRunnable = new Runnable() {
        @Override
        public void run() {
            if (isFinishing()) {
                return;
            }
            Global.mMainMenuFragment.onConnectionStatesChanged();

            if (mBluetoothDevice != null && mIsConnect) {
                log("save mBluetoothDevice = " + mBluetoothDevice.getAddress());
                PreferenceInfoManager.getInstance(MainActivity.this).setLastDevice(mBluetoothDevice.getAddress());
                setActionbar();
            } else {
                CommonUtility.toast(MainActivity.this, getString(R.string.str_device_not_connected));
                setActionbar();
            }
        }
    };

    /**
     * Builds the settings popup. Connection test is disabled when the service exists but has no
     * link. Forget device is disabled when no address is stored; otherwise its title gets the last
     * 8 hex digits of the remembered address.
     */
    private void showPopupMenu(View v) {
        PreferenceInfoManager preferenceInfoManager = PreferenceInfoManager.getInstance(MainActivity.this);

        PopupMenu popupMenu = new PopupMenu(this, v);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.mainfragment_mode_main, popupMenu.getMenu());

        MenuItem forget_device = popupMenu.getMenu().findItem(R.id.menu_forget_device);
        MenuItem connect_test = popupMenu.getMenu().findItem(R.id.menu_connect_test);
        String clearStr = preferenceInfoManager.getLastDevice();

        if (Global.mService != null)
            if (!Global.mService.isBLEConnected())
                connect_test.setEnabled(false);

        if (clearStr == null) {
            forget_device.setEnabled(false);
        } else {
            clearStr = clearStr.replace(":", "");
            clearStr = clearStr.substring((clearStr.length() > 8) ? clearStr.length() - 8 : 0, clearStr.length());
            forget_device.setTitle(forget_device.getTitle() + " (" + clearStr + ")");
        }
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    /**
     * Debug logging with this class's tag, written only when Global.ismIsCNVersion is false.
     */
    private void log(String msg) {
        if (!Global.ismIsCNVersion) {
            Log.d(TAG, msg);
        }
    }
}
