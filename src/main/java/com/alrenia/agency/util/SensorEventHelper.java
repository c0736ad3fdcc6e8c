/*
 * Listens to the rotation vector sensor and, once a marker is set, turns the marker to match the
 * phone's heading.
 */
package com.alrenia.agency.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.amap.api.maps.model.Marker;

/**
 * 方向传感器：让定位图标随手机朝向旋转。
 */
public class SensorEventHelper implements SensorEventListener {
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private Marker mMarker;
    private float[] mRotation = new float[9];
    private float[] mOrientation = new float[3];

    public SensorEventHelper(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    public void registerSensorListener() {
        // On a device without this sensor nothing is registered, and the marker never turns.
        if (mSensor != null) {
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void setCurrentMarker(Marker marker) {
        mMarker = marker;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events that arrive before setCurrentMarker are ignored.
        if (mMarker == null) {
            return;
        }
        SensorManager.getRotationMatrixFromVector(mRotation, event.values);
        SensorManager.getOrientation(mRotation, mOrientation);
        //方位角：正北为0，顺时针；Marker的旋转角为逆时针
        float angle = (float) Math.toDegrees(mOrientation[0]);
        // Azimuth runs from -180 to 180 degrees, so 360 minus it lies between 180 and 540, and the
        // modulo brings it into 0 to 360: 90 gives 270, and -90 gives 450 % 360 = 90.
        mMarker.setRotateAngle((360 - angle) % 360);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
