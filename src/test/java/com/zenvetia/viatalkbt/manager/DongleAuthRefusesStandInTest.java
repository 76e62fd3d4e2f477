/*
 * Connects MainActivity to a simulated dongle through the scan dialog and the shadowed GATT, then
 * lets a fake auth characteristic answer BLEManager's two-step exchange. StandInAuth records every
 * value written and returns a scripted reply on reads: the supplied answer for a command starting
 * with 0x10, and 0x21 for anything else. connectTo picks the device from the list, adds a primary
 * service holding that characteristic to the GATT, and reports STATE_CONNECTED so that discovery
 * and authentication start. assertRefused checks that the link is up but unauthenticated, that
 * both write paths refuse data, and that the activity is finishing. A third test checks that two
 * challenges from PPEncryptor differ.
 */
package com.zenvetia.viatalkbt.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.widget.ListView;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.MainActivity;
import com.zenvetia.viatalkbt.fragment.AppSession;
import com.zenvetia.viatalkbt.protection.PPEncryptor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Authentication (PPEncryptor through BLEManager's exchange on the auth characteristic):
 * a device that answers without the dongle's secret is refused, keyboard and CC data stay
 * blocked, and MainActivity finishes as the code says.
 */
@RunWith(RobolectricTestRunner.class)
public class DongleAuthRefusesStandInTest {

    private static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * A stand-in dongle's auth characteristic: it answers command 1 its own way and command 2
     * with "passed" (0x21), but holds no key.
     */
    private static final class StandInAuth extends BluetoothGattCharacteristic {
        /**
         * Holds copies of every value the app wrote, in order, so the tests can count and inspect
         * the commands.
         */
        final List<byte[]> mWritten = new ArrayList<>();
        private final UnaryOperator<byte[]> mAnswer;
        /**
         * Stays null until the first write; reads before then fall back to the stored value.
         */
        private byte[] mReply;

        StandInAuth(UnaryOperator<byte[]> answer) {
            super(Define.BLE.UUID_AU_CHAR, PROPERTY_READ | PROPERTY_WRITE, PERMISSION_READ | PERMISSION_WRITE);
            mAnswer = answer;
        }

        @Override
        public boolean setValue(byte[] value) {
            mWritten.add(value.clone());
            // The reply is chosen at write time, so a read after each write sees the answer to
            // that command. Any first byte other than 0x10 is answered with 0x21.
            mReply = value[0] == 0x10 ? mAnswer.apply(value) : new byte[]{0x21};
            // Also stores the written value in the parent, which getValue falls back to before any
            // reply exists.
            return super.setValue(value);
        }

        @Override
        public byte[] getValue() {
            return mReply != null ? mReply : super.getValue();
        }
    }

    private AppSession mApp;

    @After
    public void stopService() throws InterruptedException {
        AppSession.end(mApp);
    }

    /** Picks the stand-in in the scan dialog and lets it answer the authentication. */
    private MainActivity connectTo(StandInAuth auth) {
        mApp = AppSession.pastConsent();
        MainActivity activity = mApp.activity;
        activity.onMenuItemClick(new RoboMenuItem(R.id.menu_search));
        ShadowLooper.idleMainLooper();
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName("ViaTalk BT");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(device, -50, new byte[0]);
        ShadowLooper.idleMainLooper();
        ListView list = activity.mScanBleDialog.findViewById(R.id.ble_device_listview);
        shadowOf(list).performItemClick(0);
        // Advancing the main looper 500 ms lets delayed connect steps that follow the row click
        // run.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        // The private mBLEGatt must point at the picked address, showing that the row click
        // started a connection to that device.
        BluetoothGatt gatt = ReflectionHelpers.getField(BLEManager.getInstance(activity), "mBLEGatt");
        assertEquals(ADDRESS, gatt.getDevice().getAddress());
        BluetoothGattService service = new BluetoothGattService(Define.BLE.UUID_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(auth);
        // Adding the service before the connected callback makes it available when service
        // discovery runs.
        shadowOf(gatt).addDiscoverableService(service);
        // The activity is not finishing yet, so the finish asserted later comes from the failed
        // authentication.
        assertFalse(activity.isFinishing());
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void assertRefused(MainActivity activity) {
        BLEManager manager = BLEManager.getInstance(activity);
        assertTrue(manager.isConnect());
        assertFalse(manager.isAuthPass());
        // Both keyboard and CC writes return false while authentication has not passed.
        assertFalse(manager.writeKeyboardCharacteristic(new byte[]{0, 0x04, 0}));
        assertFalse(manager.writeCCCharacteristic(new byte[20]));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void standInAnsweringTheChallengeWithoutTheKeyIsRefused() {
        // It answers 0x20 with the challenge itself as its tag.
        StandInAuth auth = new StandInAuth(command -> {
            byte[] reply = command.clone();
            // Echoes the challenge with only the command byte changed to 0x20, a reply produced
            // without any key.
            reply[0] = 0x20;
            return reply;
        });
        MainActivity activity = connectTo(auth);

        // Only the 0x10 challenge was written: the app rejects the answer and never sends command
        // 2.
        assertEquals("no command 2 follows", 1, auth.mWritten.size());
        assertEquals(0x10, auth.mWritten.get(0)[0]);
        assertRefused(activity);
    }

    @Test
    public void standInSkippingToPassedIsRefused() {
        // Answers the challenge with 0x21 straight away, skipping the 0x20 step.
        StandInAuth auth = new StandInAuth(command -> new byte[]{0x21});
        MainActivity activity = connectTo(auth);

        assertRefused(activity);
    }

    @Test
    public void everyChallengeIsFresh() {
        // The input is identical both times, so differing outputs can only come from something
        // fresh in each call.
        byte[] first = PPEncryptor.genEncryptCommand1(new byte[20]);
        byte[] second = PPEncryptor.genEncryptCommand1(new byte[20]);
        assertFalse(Arrays.equals(first, second));
    }
}
