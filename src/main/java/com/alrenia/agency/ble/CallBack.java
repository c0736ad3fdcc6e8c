package com.alrenia.agency.ble;

import android.bluetooth.BluetoothDevice;

/**
 * BlueService 的回调，全部在主线程调用
 */
public interface CallBack {

    /**
     * 连接状态：BluetoothProfile 的状态值，2 为已连接，4 为连接意外断开
     */
    void onConnect(int state);

    void onDevice(BluetoothDevice device, int rssi);

    void onReceive(byte[] bytes);

    /**
     * state：1 软件版本，2 写入失败，3 硬件版本
     */
    void onRead(String value, int state);

    void onProgress(float current, float total);

}
