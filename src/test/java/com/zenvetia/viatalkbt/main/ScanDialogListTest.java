/*
 * Opens the BLE scan dialog from MainActivity's search menu item and feeds fake advertisements
 * into the single LE scan callback registered on the default adapter. advertise idles the main
 * looper after each callback, so the posted message has updated the list before the next
 * advertisement arrives. row reads the adapter's VTBluetoothDevice items so the tests can check
 * filtering by name, ordering by RSSI and one row per address. The After method ends each
 * AppSession.
 */
package com.zenvetia.viatalkbt.main;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.fragment.AppSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scan dialog: advertisements reach it through the scan callback that BLEService
 * registers (BLEService.onLeScan, then MainActivity's message 3); it lists "ViaTalk BT" devices
 * only, strongest signal first, one row per address.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanDialogListTest {

    private AppSession mApp;
    private ListView mList;

    @Before
    public void openScanDialog() {
        mApp = AppSession.pastConsent();
        MainActivity activity = mApp.activity;
        // Calls the menu handler directly with a fake item, as a tap on search would.
        activity.onMenuItemClick(new RoboMenuItem(R.id.menu_search));
        ShadowLooper.idleMainLooper();
        // The dialog must be showing; otherwise the list view lookup below finds nothing.
        assertTrue(activity.mScanBleDialog.isShowing());
        mList = activity.mScanBleDialog.findViewById(R.id.ble_device_listview);
    }

    @After
    public void stopService() throws InterruptedException {
        AppSession.end(mApp);
    }

    /** One advertisement, as the platform delivers it to the registered scan callback. */
    private static void advertise(String address, String name, int rssi) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        BluetoothAdapter.LeScanCallback callback =
                shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        // An empty scan record is enough here, because the rows depend only on the device name and
        // RSSI.
        callback.onLeScan(device, rssi, new byte[0]);
        ShadowLooper.idleMainLooper();
    }

    private VTBluetoothDevice row(int position) {
        return (VTBluetoothDevice) mList.getAdapter().getItem(position);
    }

    @Test
    public void onlyViaTalkBtDevicesAreListed() {
        advertise("00:11:22:33:44:01", "Headset", -40);
        // A device without a name must be skipped without a crash.
        advertise("00:11:22:33:44:02", null, -45);
        // The only device with the dongle's name is listed, even though its signal is the weakest.
        advertise("00:11:22:33:44:03", "ViaTalk BT", -70);

        ListAdapter adapter = mList.getAdapter();
        assertEquals(1, adapter.getCount());
        assertEquals("00:11:22:33:44:03", row(0).mBlueToothDevice.getAddress());
    }

    @Test
    public void strongestSignalIsListedFirst() {
        advertise("00:11:22:33:44:01", "ViaTalk BT", -85);
        advertise("00:11:22:33:44:02", "ViaTalk BT", -40);
        advertise("00:11:22:33:44:03", "ViaTalk BT", -60);

        assertEquals(3, mList.getAdapter().getCount());
        // Rows run from -40 down to -85, the larger (less negative) RSSI first, whatever the
        // arrival order.
        assertEquals(-40, row(0).mRssi);
        assertEquals(-60, row(1).mRssi);
        assertEquals(-85, row(2).mRssi);
    }

    @Test
    public void sameAddressIsOneRowWithItsLatestSignal() {
        advertise("00:11:22:33:44:01", "ViaTalk BT", -85);
        advertise("00:11:22:33:44:02", "ViaTalk BT", -60);
        // The first dongle again, as a new BluetoothDevice object, now closer.
        advertise("00:11:22:33:44:01", "ViaTalk BT", -30);

        // The address, not object identity, decides the row: two rows remain, and the updated -30
        // moves the first dongle to the top.
        assertEquals(2, mList.getAdapter().getCount());
        assertEquals("00:11:22:33:44:01", row(0).mBlueToothDevice.getAddress());
        assertEquals(-30, row(0).mRssi);
    }
}
