/*
 * Listener for BLE events: connection state, found devices with RSSI, incoming bytes, reads and
 * progress text.
 */
package com.alrenia.agency.ble;

import android.bluetooth.BluetoothDevice;

public interface BlueCallback {

    void onConnect(int state);

    void onDevice(BluetoothDevice device, int rssi);

    void onReceive(byte[] bytes);

    void onRead(String value, int state);

    void onProgress(String  message);

}
