/*
 * Callbacks a socket server uses to report received status notifications, errors and send
 * requests, finished initialisation and failed connection checks.
 */
package com.zenvetia.viatalkbt.listener;

import java.net.Socket;

public interface SocketServerListener {
    void onStatusNotificationReceive(Socket socket, byte[] data, final byte identifier, int len);

    void onErrorReceive(byte[] data, int len);

    void onRequestToSendReceive(Socket socket, byte[] data, int reqType, long dataByteSize, byte dataType);

    void onInitProcessFinish();

    void onConnectCheckFailed();
}
