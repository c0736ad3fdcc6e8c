/*
 * Parses as BaseCar does, and after each version parse copies the inherited code field into
 * mVersion.
 */
package com.alrenia.agency.ble;

import android.content.Context;

/**
 * 车辆信息，解析同 BaseCar，另记下固件版本
 */
public class VehicleInfo extends BaseCar {
    public String mVersion = "";

    public VehicleInfo(Context context) {
    }

    @Override
    public String getVersion(byte[] valueBytes) {
        String str = super.getVersion(valueBytes);
        mVersion = code;
        return str;
    }
}
