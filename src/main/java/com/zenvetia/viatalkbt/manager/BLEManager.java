/*
 * Runs Bluetooth LE for the app as one shared instance: it scans, connects to one GATT device and
 * writes to four characteristics of one service. Once connected, the GATT callback discovers
 * services, caches the mouse, keyboard, auth and CC characteristics, and then runs a two-step
 * exchange on the auth characteristic: write command 1, read the reply, write command 2, read
 * again. The outcome is posted to the Handler from setHandler as MSG_AUTH_RESULT, and keyboard and
 * CC writes are refused until it succeeds. mCurrentMode records the last kind of write so the
 * write callback can pick its follow-up read. The handler must be set before connecting, because
 * the auth read path posts to it without a null check.
 */
package com.zenvetia.viatalkbt.manager;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.protection.PPEncryptor;
import com.zenvetia.viatalkbt.utility.CommonUtility;

import java.util.List;

@SuppressLint("NewApi")
public class BLEManager {

	public static final String TAG = "BLEManager_dana";

	/**
	 * Created on the first getInstance call; the Context given then is kept, and contexts passed
	 * to later calls are ignored.
	 */
	private static BLEManager mInstance = null;

	private static BluetoothAdapter mBluetoothAdapter;

	/**
	 * Set by each write method just before it writes, and read in onCharacteristicWrite to choose
	 * the follow-up. It holds only one value, so a second write issued before the first callback
	 * replaces it.
	 */
	private int mCurrentMode = Define.BLE.Mode.MODE_CC;

	private boolean mIsConnecting = false;
	/**
	 * Set only by the keyboard and CC writes, and cleared by every write callback whatever its
	 * status.
	 */
	private boolean mIsBLEWriting = false;

	private BluetoothAdapter.LeScanCallback mLeScanCallback = null;

	/**
	 * Receives events forwarded from mGattCallback, so its methods run on the thread that delivers
	 * the GATT callbacks, not on mHandler.
	 */
	public interface BluetoothGattListener {
		void onServicesDiscovered(List<BluetoothGattService> gattServices);

		void onConnectionStateChange(int state);

		void onCharacteristicChanged(
				BluetoothGattCharacteristic characteristic);

		void onCharacteristicWrite(BluetoothGattCharacteristic characteristic);

		void onCharacteristicRead(BluetoothGattCharacteristic characteristic);
	}

	private BluetoothGattListener mBluetoothGattListener = null;

	/**
	 * Volatile because the GATT callback writes these fields while callers read them from other
	 * threads.
	 */
	private volatile BluetoothDevice mBLEDevice = null;
	private volatile BluetoothGatt mBLEGatt = null;

	/**
	 * These stay null until service discovery finds the service, and each write method returns
	 * false while its characteristic is null.
	 */
	private volatile BluetoothGattCharacteristic mMouseChar;
	private volatile BluetoothGattCharacteristic mKeyboardChar;
	private volatile BluetoothGattCharacteristic mAuthChar;
	private volatile BluetoothGattCharacteristic mCCChar;

	private volatile int mBLEConnectState = BluetoothProfile.STATE_DISCONNECTED;

	/**
	 * Command 1 is kept after it is sent so the reply to it can be checked against it;
	 * mIsCommand1Pass must be true before a 0x21 reply counts as success.
	 */
	private static byte[] mAuthCommand1;
	private static boolean mIsAuthPass = false;
	private static boolean mIsCommand1Pass = false;
	private Context mContext = null;
	private Handler mHandler;

	private BLEManager(Context context) {
		BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mContext = context;
		mBluetoothAdapter = bluetoothManager.getAdapter();

	}

	public static BLEManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new BLEManager(context);
		}
		return mInstance;
	}

	public void setLeScanCallback(BluetoothAdapter.LeScanCallback callback) {
		mLeScanCallback = callback;
	}

	public void setGattListener(BluetoothGattListener listener) {
		mBluetoothGattListener = listener;
	}

	public void setHandler(Handler mainUiHandler) {
		mHandler = mainUiHandler;
	}

	/**
	 * Does nothing until setLeScanCallback has supplied a callback; stopLeScan needs the same
	 * callback object.
	 */
	public void startLeScan() {

		Log.d(TAG, "Kurt 20170706 startScan mLeScanCallback:"+mLeScanCallback);
		if (mLeScanCallback != null) {
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
	}

	public void stopLeScan() {
		if (mLeScanCallback != null) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * Returning true means only that the connection request was issued; the link state arrives
	 * later through onConnectionStateChange. autoConnect is false, so this is a direct attempt.
	 * getRemoteDevice throws IllegalArgumentException for a malformed address.
	 */
	public boolean connect(String mac) {

		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);
		if (device == null) {

			return false;
		}
		mBLEDevice = device;
		mBLEGatt = mBLEDevice.connectGatt(mContext, false, mGattCallback);

		return true;

	}

	/**
	 * Marks the link disconnected at once instead of waiting for the callback, so isConnect and
	 * every write refuse straight away. The client is not released; closeGatt does that.
	 */
	public void disconnect() {

		log("disconnect");
		if (mBLEGatt != null) {

			mBLEGatt.disconnect();
			log("disconnect suc");
		}
		mIsAuthPass = false;
		mIsCommand1Pass = false;
		mBLEConnectState = BluetoothProfile.STATE_DISCONNECTED;
	}

	/**
	 * Releases the GATT client but leaves the connection state as it is.
	 */
	public void closeGatt() {

		log("close");
		mIsAuthPass = false;
		mIsCommand1Pass = false;
		if (mBLEGatt != null) {
			mBLEGatt.close();
			log("close suc");
		}
	}

	public boolean isAuthPass() {

		return mIsAuthPass;
	}

	public boolean isConnect() {

		return (mBLEConnectState == BluetoothProfile.STATE_CONNECTED);
	}

	public boolean isSupportBLE() {
		return mContext.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE);
	}

	public boolean isBLEWriting() {

		return mIsBLEWriting;
	}

	/**
	 * Needs a passed authentication. The mode and writing flag are set before the write so the
	 * callback can see them, and the return value only says whether the request was queued.
	 */
	public boolean writeKeyboardCharacteristic(byte[] b) {

		log("writeKeyboardCharacteristic");

		if ((mKeyboardChar == null) || (mBLEGatt == null) || (!isConnect())) {
			return false;
		}

		if (mIsAuthPass) {

			mCurrentMode = Define.BLE.Mode.MODE_KEYBOARD;
			mIsBLEWriting = true;
			mKeyboardChar.setValue(b);
			return mBLEGatt.writeCharacteristic(mKeyboardChar);
		} else {

			return false;
		}

	}

	public boolean writeCCCharacteristic(byte[] b) {

		log("writeCCCharacteristic");

		if ((mCCChar == null) || (b == null) || (mBLEGatt == null)
				|| (!isConnect())) {
			return false;
		}

		if (mIsAuthPass) {

			log(CommonUtility.getReadableHexValue(b));

			mCurrentMode = Define.BLE.Mode.MODE_CC;
			mIsBLEWriting = true;
			mCCChar.setValue(b);
			boolean ret = mBLEGatt.writeCharacteristic(mCCChar);
			log("ret = " + ret);
			return ret;
		} else {

			return false;
		}

	}

	/**
	 * Does not check mIsAuthPass, because it is the call that carries out authentication.
	 */
	public boolean writeAuthCharacteristic(byte[] b) {

		if ((mAuthChar == null) || (b == null) || (mBLEGatt == null)
				|| (!isConnect())) {
			return false;
		}

		mCurrentMode = Define.BLE.Mode.MODE_AU;
		mAuthChar.setValue(b);
		return mBLEGatt.writeCharacteristic(mAuthChar);
	}

	/**
	 * Needs no authentication and, unlike the keyboard and CC writes, leaves mIsBLEWriting
	 * unchanged.
	 */
	public boolean writeMouseCharacteristic(byte[] b) {
		log("writeMouseCharacteristic");
		if ((mMouseChar == null) || (b == null) || (mBLEGatt == null)
				|| (!isConnect())) {
			return false;
		}
		mCurrentMode = Define.BLE.Mode.MODE_MOUSE;
		mMouseChar.setValue(b);
		return mBLEGatt.writeCharacteristic(mMouseChar);
	}

	public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {

		if ((!isConnect()) || (characteristic == null) || (mBLEGatt == null)) {
			return false;
		}
		return mBLEGatt.readCharacteristic(characteristic);
	}

	private boolean setCharacteristicNotification(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, boolean enabled) {

		boolean ret = gatt.setCharacteristicNotification(characteristic,
				enabled);
		if (ret) {

			BluetoothGattDescriptor desc = characteristic
					.getDescriptor(Define.BLE.UUID_MS_CHAR);
			if (desc != null) {
				desc.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
						: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			}
			ret = gatt.writeDescriptor(desc);
		}
		return ret;
	}

	/**
	 * Messages are dropped when Global.ismIsCNVersion is true.
	 */
	private void log(String msg) {
		if (!Global.ismIsCNVersion) {
			Log.d(TAG, msg);
		}
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			super.onConnectionStateChange(gatt, status, newState);

			log("onConnectionStateChange");
			// Other statuses are ignored unless the link dropped: the state stays as it was and
			// the listener is not told.
			if ((status == BluetoothGatt.GATT_SUCCESS)
					|| (status == 8 /* BluetoothGatt.GATT_CONN_TIMEOUT */)
					|| (newState == BluetoothProfile.STATE_DISCONNECTED)) {

				mBLEConnectState = newState;
				switch (mBLEConnectState) {
				case BluetoothProfile.STATE_CONNECTED:
					// Discovery is what starts the auth exchange, in onServicesDiscovered.
					mBLEGatt.discoverServices();
					break;
				case BluetoothProfile.STATE_DISCONNECTED:

					// Clearing both flags means every new connection has to authenticate again.
					mIsAuthPass = false;
					mIsCommand1Pass = false;

					break;

				}
				if (mBluetoothGattListener != null) {
					mBluetoothGattListener
							.onConnectionStateChange(mBLEConnectState);
				}
			}

		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);

			log("onServicesDiscovered status = " + status);

			if (status == BluetoothGatt.GATT_SUCCESS) {

				List<BluetoothGattService> gattServices = gatt.getServices();
				BluetoothGattService service = gatt
						.getService(Define.BLE.UUID_SERVICE);
				// If the service is missing, the characteristic fields keep their earlier values,
				// which are null on a first connection, so later writes fail.
				if (service != null) {
					mMouseChar = service
							.getCharacteristic(Define.BLE.UUID_MS_CHAR);
					mKeyboardChar = service
							.getCharacteristic(Define.BLE.UUID_KB_CHAR);
					mAuthChar = service
							.getCharacteristic(Define.BLE.UUID_AU_CHAR);
					mCCChar = service
							.getCharacteristic(Define.BLE.UUID_CC_CHAR);
				}

				if (gattServices != null) {

					if (mBluetoothGattListener != null) {
						mBluetoothGattListener
								.onServicesDiscovered(gattServices);
					}

				}

				// A fresh command 1 is built for each discovery and stored for checking. Its write
				// completes in MODE_AU, which then reads the auth characteristic back.
				if (isConnect()) {
					mIsCommand1Pass = false;
					mAuthCommand1 = PPEncryptor
							.genEncryptCommand1(new byte[] { 0x00, 0x00, 0x00,
									0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
									0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
									0x00, 0x00, 0x00 });

					writeAuthCharacteristic(mAuthCommand1);

				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);

			log("onCharacteristicChanged");
			if (mBluetoothGattListener != null) {
				mBluetoothGattListener.onCharacteristicChanged(characteristic);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {

			log("onCharacteristicWrite status = " + status
					+ " current mode = " + mCurrentMode);

			// Cleared before the status is checked, so a failed write also ends the writing state.
			mIsBLEWriting = false;

			if (status == BluetoothGatt.GATT_SUCCESS) {

				switch (mCurrentMode) {
				case Define.BLE.Mode.MODE_KEYBOARD:

					// keyboard write
					break;
				case Define.BLE.Mode.MODE_CC:
					// cc write
					if (characteristic.getValue()[0] == (byte) 0x02) {

						// Only CC writes whose first byte is 0x02 are followed by a read of the
						// same characteristic.
						readCharacteristic(characteristic);
					}
					break;
				case Define.BLE.Mode.MODE_MOUSE:
					// mouse write
					break;
				case Define.BLE.Mode.MODE_AU:
					// auth write
					log("write = "
							+ CommonUtility.getReadableHexValue(characteristic
									.getValue()));
					// Blocks this callback thread for 50 ms before asking for the auth reply.
					sleep(50);
					readCharacteristic(mAuthChar);
					break;

				}
				// The listener hears only about successful writes.
				if (mBluetoothGattListener != null) {
					mBluetoothGattListener
							.onCharacteristicWrite(characteristic);
				}
			}

			super.onCharacteristicWrite(gatt, characteristic, status);

		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);

			log("onCharacteristicRead");

			// Auth replies are picked out by UUID; reads of any other characteristic go only to
			// the listener.
			if (characteristic.getUuid().equals(mAuthChar.getUuid())) {
				byte[] value = mAuthChar.getValue();
				log("read = " + CommonUtility.getReadableHexValue(value));
				// The first byte picks the step: 0x20 answers command 1, 0x21 answers command 2,
				// and 0x91 is a failure. Other values post nothing to the handler.
				switch (value[0]) {

				case 0x20:
					// command 1 answered, verify the dongle's response
					if (PPEncryptor.isDongleUsable(value, mAuthCommand1)) {
						log("command 1 passed");
						mIsCommand1Pass = true;
						// Command 2 is built from this reply. Its write callback runs in MODE_AU
						// and reads again, so a 0x21 reply ends with MSG_AUTH_RESULT true; the
						// whole trace is write, read 0x20, write, read 0x21.
						writeAuthCharacteristic(PPEncryptor
								.genEncryptCommand2(
										value,
										new byte[] { 0x00, 0x00, 0x00, 0x00,
												0x00, 0x00, 0x00, 0x00, 0x00,
												0x00, 0x00, 0x00, 0x00, 0x00,
												0x00, 0x00, 0x00, 0x00, 0x00,
												0x00 }));

					} else {
						log("command 1 failed");
						mIsCommand1Pass = false;

						// The Boolean result travels as the message object; false is sent here and
						// true only when command 2 passes.
						mHandler.obtainMessage(Define.Message.MSG_AUTH_RESULT, false)
								.sendToTarget();

					}
					break;
				case 0x21:
					// command 2 pass, only valid after command 1 was verified
					if (mIsCommand1Pass) {
						log("command 2 passed");
						// Clearing the flag means a repeated 0x21 without a new verified command 1
						// fails.
						mIsCommand1Pass = false;
						mIsAuthPass = true;

						mHandler.obtainMessage(Define.Message.MSG_AUTH_RESULT, true)
								.sendToTarget();
					} else {
						log("command 2 failed");
						mIsAuthPass = false;

						mHandler.obtainMessage(Define.Message.MSG_AUTH_RESULT, false)
								.sendToTarget();
					}

					break;
				case (byte) 0x91:
					mIsCommand1Pass = false;

					mHandler.obtainMessage(Define.Message.MSG_AUTH_RESULT, false)
							.sendToTarget();

					// command 1 or 2 failed
					log("command 1 or 2 failed");
					break;
				}

			}

			// The listener also gets every auth read, after any handler message has been posted.
			if (mBluetoothGattListener != null) {
				mBluetoothGattListener.onCharacteristicRead(characteristic);
			}
		}

		// If the thread is interrupted, the stack trace is printed and the wait ends early.
		private void sleep(long ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	};

}
