/*
 * Bound Android service that fronts a BLEManager singleton for scanning, connecting and writing,
 * and relays its GATT and scan callbacks to whoever binds. Scan results go to a Handler as
 * MSG_UPDATE_LIST messages, and GATT events go to one optional listener. A background thread
 * started in onCreate drains the shared queues in Global: pen points become CC packets, and CC and
 * keyboard packets are written one per pass. Static helpers send intents so that disconnect and
 * GATT close run on the IntentService worker thread.
 */
package com.zenvetia.viatalkbt.main;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.zenvetia.signaturesdk.Point;
import com.zenvetia.viatalkbt.manager.BLEManager;
import com.zenvetia.viatalkbt.manager.PacketManager;
import com.zenvetia.viatalkbt.utility.CommonUtility;

import java.util.ArrayList;
import java.util.List;

public class BLEService extends IntentService implements BLEManager.BluetoothGattListener, BluetoothAdapter.LeScanCallback {
    private static final String TAG = "BLEService_dev";
    /**
     * Loop condition for SendDataThread. onCreate sets it true, and onDestroy or
     * setStartThreadOrStop(false) makes the thread leave its loop.
     */
    public static boolean mIsStartThread = true;
    private final IBinder mBinder = new ServiceBinder();
    /**
     * Static so the static sendMousePoint can reach it, which means onCreate must have run before
     * that call.
     */
    private static BLEManager mBleManager;
    private Handler mHandler;
    /**
     * Single downstream receiver for GATT events; when it is null, events are dropped.
     */
    private BLEManager.BluetoothGattListener mGattListener;

    private static final String ACTION_DISCONNECT_BLE = "com.zenvetia.viatalkbt.main.action.DISCONNECT.BLE";
    private static final String ACTION_CLOSE_GATT = "com.zenvetia.viatalkbt.main.action.STOP.CLOSE.GATT";

    /**
     * Work is queued to onHandleIntent and not done on the caller's thread.
     */
    public static void disconnectBle(Context context) {
        Intent intent = new Intent(context, BLEService.class);
        intent.setAction(ACTION_DISCONNECT_BLE);
        context.startService(intent);
    }

    public static void closeGatt(Context context) {
        Intent intent = new Intent(context, BLEService.class);
        intent.setAction(ACTION_CLOSE_GATT);
        context.startService(intent);
    }

    public class ServiceBinder extends Binder {
        public BLEService getService() {
            return BLEService.this;
        }
    }

    public BLEService() {
        super("MyIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("20180330devloga", "BLEService onCreate");
        // The manager's callbacks are registered before the writer thread starts, so events from
        // it reach this service from the start.
        mBleManager = BLEManager.getInstance(this);
        mBleManager.setGattListener(this);
        mBleManager.setLeScanCallback(this);
        mIsStartThread = true;
        new SendDataThread().start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and unknown actions are ignored.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        if (action.equals(ACTION_CLOSE_GATT)) {
            closeGatt();
        } else if (action.equals(ACTION_DISCONNECT_BLE)) {
            disconnect();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("20180330devloga", "BLEService onDestroy");
        // Stops the writer thread after its current pass; it does not interrupt a sleep.
        mIsStartThread = false;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        log("onLeScan device addr = " + device.getAddress());
        // Scan results arriving before setHandler has been called are discarded.
        if (mHandler == null) {
            return;
        }
        VTBluetoothDevice vtBtDevice = new VTBluetoothDevice(device, rssi);
        Message msg = mHandler.obtainMessage(Define.Message.MSG_UPDATE_LIST,
                vtBtDevice);
        msg.sendToTarget();
    }

    @Override
    public void onConnectionStateChange(int newState) {
        // Any state other than connected switches CC write pacing to the longer 130 ms delay;
        // nothing in this class sets it back.
        if (newState != BluetoothProfile.STATE_CONNECTED) {
            Global.mIsDelayedMore = true;
        }
        if (mGattListener != null) {
            mGattListener.onConnectionStateChange(newState);
        }
    }

    @Override
    public void onServicesDiscovered(List<BluetoothGattService> services) {
        if (mGattListener != null) {
            mGattListener.onServicesDiscovered(services);
        }
    }

    @Override
    public void onCharacteristicChanged(
            BluetoothGattCharacteristic characteristic) {
        if (mGattListener != null) {
            mGattListener.onCharacteristicChanged(characteristic);
        }
    }

    @Override
    public void onCharacteristicWrite(
            BluetoothGattCharacteristic characteristic) {
        if (mGattListener != null) {
            mGattListener.onCharacteristicWrite(characteristic);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        if (mGattListener != null) {
            mGattListener.onCharacteristicRead(characteristic);
        }
    }

    /**
     * The handler is kept only if the manager exists, so onLeScan stays silent otherwise.
     */
    public void setHandler(Handler handler) {
        if (mBleManager != null) {
            mBleManager.setHandler(handler);
            mHandler = handler;
        }
    }

    public void startLeScan() {
        if (mBleManager != null) {
            mBleManager.startLeScan();
        }
    }

    public void stopLeScan() {
        if (mBleManager != null) {
            mBleManager.stopLeScan();
        }
    }

    public void disconnect() {
        if (mBleManager != null) {
            mBleManager.disconnect();
        }
    }

    public void closeGatt() {
        if (mBleManager != null) {
            mBleManager.closeGatt();
        }
    }

    public void setGattListener(BLEManager.BluetoothGattListener gattListener) {
        mGattListener = gattListener;
    }

    public void connect(String address) {
        if (mBleManager != null) {
            mBleManager.connect(address);
        }
    }

    public boolean isBLEConnected() {
        if (mBleManager != null) {
            return mBleManager.isConnect();
        }
        return false;
    }

    public boolean isSupportBLE() {
        // False until onCreate has created the manager.
        return (mBleManager != null && mBleManager.isSupportBLE());
    }


    /**
     * Writer loop: on each pass it turns buffered points into CC packets, writes at most one CC
     * packet and one keyboard packet, and then sleeps.
     */
    private class SendDataThread extends Thread {
        @Override
        public void run() {
            ArrayList<byte[]> ccCharacterList = new ArrayList<byte[]>();

            while (mIsStartThread) {
                // Cleared at the start of each pass so packets built in an earlier pass are not
                // appended again.
                ccCharacterList.clear();

                // While a write is still in flight the pass restarts at once, with no sleep.
                if (mBleManager.isBLEWriting()) {
                    continue;
                }

                if (!Global.mPointList.isEmpty()) {
                    sendPoint(ccCharacterList);
                }

                // Appending and writing happen under the list's lock, so producers block during
                // the write and the 50 or 130 ms sleep that follows it.
                synchronized (Global.mCCList) {
                    Global.mCCList.addAll(ccCharacterList);

                    if (!Global.mCCList.isEmpty() && mBleManager.isAuthPass()) {
                        byte[] data = Global.mCCList.get(0);
                        // Only the head is sent, and it is removed only when the write is
                        // accepted, so a failed packet is retried next pass in the same order.
                        boolean isSuccess = mBleManager.writeCCCharacteristic(data);

                        if (isSuccess) {
                            Global.mCCList.remove(0);
                        }

                        if (Global.mIsDelayedMore) {
                            try {
                                sleep(130);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                synchronized (Global.mKeyboardList) {
                    // Keyboard packets wait until authentication passes; they are paced at 55 ms
                    // and removed only on success.
                    if (Global.mKeyboardList.isEmpty() || !mBleManager.isAuthPass()) {
                        continue;
                    }
                    Log.d("20170811devLog", "BLEService Global.mKeyboardList");
                    byte[] data = Global.mKeyboardList.get(0);
                    boolean isSuccess = mBleManager.writeKeyboardCharacteristic(data);

                    if (isSuccess) {
                        Global.mKeyboardList.remove(0);
                    }
                    try {
                        sleep(55);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static void setStartThreadOrStop(boolean isStartThread) {
        mIsStartThread = isStartThread;
    }

    /**
     * Writes straight from the caller's thread, ignores the result and blocks the caller for 45
     * ms.
     */
    public static void sendMousePoint(byte[] data) {
        mBleManager.writeMouseCharacteristic(data);
        sleep(45);
    }

    /**
     * Splits Global.mPointList into stroke groups of at most nine points, ending a group early at
     * the first pen-down or pen-up marker, and turns each group into packets added to
     * ccCharacterList.
     */
    private void sendPoint(ArrayList<byte[]> ccCharacterList) {
        //here to send points stored in the list

        synchronized (Global.mPointList) {
            if (Global.mPointList.size() > 0) {  //split points list to 9 points in each group
                // The packet builders read from this copy while the originals are removed from the
                // shared list.
                ArrayList<Point> p = (ArrayList<Point>) Global.mPointList.clone();
                int total_cnt;
                boolean startFlag = false;
                boolean endFlag = false;
                int j = 0;

                do {
                    startFlag = false;
                    endFlag = false;
                    // With 12 buffered points and no markers, the group holds 9 points; with only
                    // 5 points, it holds 5.
                    if (p.size() >= 9) {
                        total_cnt = 9;
                    } else {
                        total_cnt = p.size();
                    }

                    // A pen-down or pen-up point closes the group just after it. A down at index 3
                    // gives total_cnt 4 and startFlag true.
                    for (j = 0; j < total_cnt; j++) {
                        if (p.get(j) != null) {
                            if (p.get(j).isDown == true) {
                                startFlag = true;
                                endFlag = false;
                                total_cnt = j + 1;
                                break;
                            } else if (p.get(j).isUp == true) {
                                startFlag = false;
                                endFlag = true;
                                total_cnt = j + 1;
                                break;
                            }
                        }
                    }

                    // A group is sent if it holds a pen-down, ends in a pen-up, or is full.
                    // Otherwise it is short with no marker, and its points stay buffered for a
                    // later pass.
                    if (startFlag == true || (total_cnt < 9 && endFlag == true) || total_cnt == 9) {

                        // The packet format follows the package id. For any other id no packet is
                        // built, but the points are still removed below.
                        if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC)
                            PacketManager.createStrokeDataPacket(p, startFlag, endFlag, total_cnt, ccCharacterList);
                        else if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN)
                            com.zenvetia.signaturesdk.manager.PacketManager.createStrokeDataPacket(p, startFlag, endFlag, total_cnt, ccCharacterList);

                        // Drops the points just handled from the head of the shared list, guarding
                        // against it being empty.
                        for (int i = 0; i < total_cnt; i++) {
                            if (Global.mPointList.size() > 0)
                                Global.mPointList.remove(0);
                        }

                    } else {
                        break;
                    }

                } while (true);
            }
        }
    }

    public static void sleep(long ms) {
        // Zero returns at once; an interrupt is logged and swallowed, so the sleep can end early.
        if (ms == 0) {
            return;
        }

        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void log(String msg) {
        Log.d(TAG, msg);
    }
}
