/*
 * Keeps process-wide static state: the BLE device and service, byte-chunk lists for keyboard,
 * mouse and control data, fragment bookkeeping, feature flags and storage paths. The nested
 * Application subclass registers itself for activity lifecycle callbacks and keeps a shared
 * counter that tells whether any activity is still active. On disconnect it adds a packet to
 * mCCList and then stops the BLE service after a delay. initGlobal and clearDataList reset the
 * shared lists.
 */
package com.zenvetia.viatalkbt.main;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.zenvetia.baiduspeechaar.VoiceRecognizeManager;
import com.zenvetia.cloudstorage.CloudStorageManager;
import com.zenvetia.phone2pc.manager.DBManger;
import com.zenvetia.signaturesdk.Point;
import com.zenvetia.signaturesdk.Stroke;
import com.zenvetia.viatalkbt.fragment.BaseFragment;
import com.zenvetia.viatalkbt.fragment.MainMenuFragment;
import com.zenvetia.viatalkbt.manager.PacketManager;
import com.zenvetia.viatalkbt.utility.CommonUtility;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;

public class Global
{
    /*For Debug*/
    public static final String TAG = "ViatalkBT_Sam";
    public static final String VersionString = "3.0.0";

    public static int mCurrentFragmentID = Define.Fragment.MainFragment;

    public static BluetoothDevice mDevice;
    public static BLEService mService;

    /**
     * Each list holds byte[] chunks. sendDisconnected and clearDataList lock on the list object
     * itself before changing it.
     */
    public static final ArrayList<byte[]> mKeyboardList = new ArrayList<>();
    public static final ArrayList<byte[]> mMouseList = new ArrayList<>();
    public static final ArrayList<byte[]> mCCList = new ArrayList<>();

    public static ArrayList<BaseFragment> mFragmentList = new ArrayList<>();

    public static boolean mIsTipShowing = false;
    public static int mTipShowIndex = 0;

    public static boolean ismIsCNVersion = false;
    public static boolean mIsChangeSpeechEngine = false;
    public static boolean mIsCN = false;
    public static int mWhichSpeechEngine = 0;

    public static String mTextToBeSend = "";

    public static boolean mIsConnect = false;
    public static boolean mIsGoToSettingActivity = false;

    /*
     * Handler for disconnection
     */
    private static Handler mDisconnectHandler = new Handler();

    /**
     * These paths are computed once when Global loads, from the external storage root:
     * root/Phone2PC/Sign, with PDF, Log and Image folders beneath it.
     */
    public static final String SKSDDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
            "Phone2PC" + File.separator + "Sign";

    public static final String SKSDDirPDFPath = SKSDDirPath + File.separator + "PDF";
    public static final String SKSDDirLogPath = SKSDDirPath + File.separator + "Log";
    public static final String SKSDDirImagePath = SKSDDirPath + File.separator + "Image";

    public static Stroke mEmptyStroke;
    public static CloudStorageManager mCloudManager = CloudStorageManager.getInstance();

    public static DBManger mDBManger = null;

    public static com.zenvetia.viatalkbt.main.Global.ViaTalkAppCallback mViaTalkAppCallback;

    /**
     * Counts started and resumed activities; zero means the app is in the background.
     */
    private static int mActiveActivityCounter = 0;


    /**
     * This Application subclass becomes its own ActivityLifecycleCallbacks once onCreate registers
     * it. Started and resumed each add one to mActiveActivityCounter, and paused and stopped each
     * subtract one. As a result, a resumed activity counts 2 and a paused but unstopped one counts
     * 1, and the counter returns to 0 only when every activity has been paused and stopped.
     */
    public static class ViaTalkAppCallback extends MultiDexApplication implements
            Application.ActivityLifecycleCallbacks
    {
        private int startActvities;
        private int stopActvities;
        public boolean mAppIsOnPause;

        @Override
        public void onCreate()
        {
            super.onCreate();
            Log.d(TAG, "Alex 20161111 onCreate");

            // Application.onCreate runs before any activity is created, so Crashlytics and
            // mEmptyStroke are ready, and the lifecycle callbacks registered, before the first
            // activity starts.
            Fabric.with(this, new Crashlytics());
            Global.mEmptyStroke = new Stroke();
            startActvities = stopActvities = 0;
            mAppIsOnPause = false;
            registerActivityLifecycleCallbacks(ViaTalkAppCallback.this);
        }

        @Override
        public void onTerminate()
        {
            super.onTerminate();
            Log.d(TAG, "Alex 20161111 onTerminate");
            unregisterActivityLifecycleCallbacks(this);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
        }

        @Override
        public void onActivityStarted(Activity activity)
        {
            startActvities++;
            mAppIsOnPause = false;
            mActiveActivityCounter++;
            Log.d(TAG, "Alex 20161111 onActivityStarted mActiveActivityCounter:" + mActiveActivityCounter);
        }

        @Override
        public void onActivityResumed(Activity activity)
        {
            mActiveActivityCounter++;
            mAppIsOnPause = false;
        }

        @Override
        public void onActivityPaused(Activity activity)
        {
            mActiveActivityCounter--;
            Log.d(TAG, "Alex 20161111 onActivityPaused mActiveActivityCounter:" + mActiveActivityCounter);
        }

        @Override
        public void onActivityStopped(Activity activity)
        {
            mActiveActivityCounter--;
            stopActvities++;
            Log.d(TAG, "Alex 20161111 onActivityStopped mActiveActivityCounter:" + mActiveActivityCounter);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {
        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {
        }

        /**
         * Queues the disconnect packet first, then tears down BLE 500 ms later. A second call
         * within that window cancels the pending teardown and restarts the delay, so only one
         * teardown runs.
         */
        public void runDisconnected()
        {
            sendDisconnected();

            mDisconnectHandler.removeCallbacks(disconnectBleRunnable);
            // For example, calls at 0 ms and 300 ms lead to a single teardown at 800 ms.
            // mDisconnectHandler is a no-argument Handler, so it posts to the Looper of whichever
            // thread first loaded Global.
            mDisconnectHandler.postDelayed(disconnectBleRunnable, 500);
        }

        private final Runnable disconnectBleRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                disconnectBle();
                mDisconnectHandler.removeCallbacks(disconnectBleRunnable);
            }
        };

        private void disconnectBle()
        {
            // The steps run in this order: disconnect the GATT link, close it, then stop
            // BLEService. stopService returns true only if a matching service was running, and
            // that result picks the log line.
            BLEService.disconnectBle(this);
            BLEService.closeGatt(this);
            if (stopService(new Intent(this, BLEService.class))) {
                Log.d("ChrisDebug20200113", "停止藍牙服務已經成功");
            } else {
                Log.d("ChrisDebug20200113", "停止藍牙服務失敗");
            }
        }

        public boolean isGoToBackGround()
        {
            // The counter is 0 only after every started activity has been both paused and stopped,
            // following the counting on the class.
            return (Global.mActiveActivityCounter == 0);
        }

        private void sendDisconnected()
        {
            byte[] data;
            // The package id is compared with the PACKAGE values. For any other id, data stays
            // null and is still passed to splitData.
            if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC)
            {
                data = (PacketManager.createDiagnosisDisconnectPacket());
            }
            else if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN)
            {
                data = (com.zenvetia.signaturesdk.manager.PacketManager.createDiagnosisPacket(false));
            }
            else
            {
                data = null;
            }

            // Holding the mCCList lock makes the split chunks go in as one block with respect to
            // other code that locks the same list.
            synchronized (mCCList)
            {
                mCCList.addAll(CommonUtility.splitData(data, Define.BLE.BLE_BUFFER_SIZE));
            }
        }
    }

    /**
     * Resets the current fragment to MainFragment, drops the service reference, empties the
     * keyboard and control lists and clears the tip flag. The mouse list, mDevice and
     * mFragmentList are left as they are.
     */
    public static void initGlobal()
    {
        mCurrentFragmentID = Define.Fragment.MainFragment;
        mService = null;
        mKeyboardList.clear();
        mCCList.clear();
        mIsTipShowing = false;
    }

    public final static ArrayList<Point> mPointList = new ArrayList<Point>();

    public static void clearDataList()
    {
        synchronized (mCCList)
        {
            mCCList.clear();
        }
        synchronized (mKeyboardList)
        {
            mKeyboardList.clear();
        }
    }

    public static boolean mIsDelayedMore = true;

    /**
     * Used to get current fragment.
     *
     * @return current fragment
     */
    public static BaseFragment getCurrentFragment()
    {
        // Only ids 0 and 1 index the list, so the default MainFragment id (6) gives null. A list
        // with fewer entries than the id makes ArrayList.get throw.
        if (mFragmentList != null && mCurrentFragmentID < 2)
        {
            return mFragmentList.get(mCurrentFragmentID);
        }
        return null;
    }

    /**
     * Used to get non-current fragment.
     *
     * @return non-current fragment
     */
    public static BaseFragment getNonCurrentFragment()
    {
        if (mFragmentList.size() == 2)
        {
            // (id + 1) % 2 picks the other of the first two entries: id 0 gives 1, id 1 gives 0,
            // and id 6 gives (6+1)%2 = 1.
            return mFragmentList.get((mCurrentFragmentID + 1) % 2);
        }
        return null;
    }

    /**
     * Checks whether the first two fragments exist.
     *
     * @return judge result
     */
    public static boolean isAllFragmentExists()
    {
        boolean isAllFragmentExists = true;
        // A null entry counts as missing. The list needs at least two entries, because
        // ArrayList.get throws IndexOutOfBoundsException on a shorter list instead of returning
        // false.
        for (int i = 0; i < 2; i++)
        {
            if (!isAllFragmentExists || mFragmentList.get(i) == null)
            {
                return false;
            }
        }
        return isAllFragmentExists;
    }

    /**
     * SKSDDirPath is this folder plus the separator and "Sign".
     */
    public static final String FileHome = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Phone2PC";

    /**
     * This field is non-final and starts at UNKNOWN until something assigns it.
     */
    public static int Package = Define.PACKAGE.UNKNOWN;

    public static void log(String msg)
    {
        Log.d(TAG, msg);
    }

    public static VoiceRecognizeManager mVoiceRecognizeManager;

    public static boolean mIsBluetooth = false;

    public static MainMenuFragment mMainMenuFragment;
}
