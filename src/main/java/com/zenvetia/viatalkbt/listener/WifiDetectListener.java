/*
 * Callbacks reporting a Wi-Fi connection, with its SSID, and a disconnection.
 */
package com.zenvetia.viatalkbt.listener;

public interface WifiDetectListener {
    void onWifiConnect(String ssid);

    void onWifiDisconnect();
}
