/*
 * Wraps a BluetoothDevice with the RSSI from its latest scan result and defines identity by
 * hardware address, so list lookups and removals match the same dongle across repeated scan
 * results. The RSSI can change and plays no part in equality.
 */
package com.zenvetia.viatalkbt.main;

import android.bluetooth.BluetoothDevice;

/**
 * A scanned dongle with its last RSSI. Two entries are equal when their devices have the same
 * address, so the scan list keeps one entry per dongle.
 */
public class VTBluetoothDevice {
    public BluetoothDevice mBlueToothDevice;
    public int mRssi;

    public VTBluetoothDevice(BluetoothDevice device, int rssi) {
        mBlueToothDevice = device;
        mRssi = rssi;
    }

    private String getAddress() {
        return mBlueToothDevice == null ? null : mBlueToothDevice.getAddress();
    }

    /**
     * 2 for an RSSI of -60 dBm or more, 1 for -80 dBm or more, 0 below.
     */
    public int getSignalStrength() {
        // Example: -65 dBm fails the first test and passes the second, which gives 1.
        if (mRssi >= -60)
            return 2;
        if (mRssi >= -80)
            return 1;
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof VTBluetoothDevice))
            return false;
        String address = getAddress();
        // A device without an address equals nothing but itself. hashCode gives such a device 0,
        // which keeps the two methods consistent.
        return address != null && address.equals(((VTBluetoothDevice) o).getAddress());
    }

    @Override
    public int hashCode() {
        String address = getAddress();
        return address == null ? 0 : address.hashCode();
    }

    @Override
    public String toString() {
        return "VTBluetoothDevice{" + getAddress() + ", rssi=" + mRssi + "}";
    }
}
