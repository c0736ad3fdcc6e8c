/*
 * Bundles a GATT characteristic with an integer id and a write flag defaulting to true.
 */
package com.alrenia.agency.ble;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * 指令
 */

public class BleQuest {
    public boolean isWrite = true;
    public BluetoothGattCharacteristic mCharacteristic;
    public int id;
}
