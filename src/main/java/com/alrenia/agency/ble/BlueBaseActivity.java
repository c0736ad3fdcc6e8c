/*
 * Abstract activity base that binds BlueService as soon as it is created. Once bound, it registers
 * itself as the service's callback and then calls the subclass's initialization. On each resume on
 * Android M and later it asks for coarse location if not granted, and it stops the inherited
 * location client. The callback methods are empty so subclasses override only what they need.
 * disConnected tells the service to disconnect and then unbinds.
 */
package com.alrenia.agency.ble;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.main.LocationBaseActivity;

/**
 *  基础粗放界面
 */

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class BlueBaseActivity extends LocationBaseActivity implements CallBack {

    /**
     * Null until onServiceConnected runs, so subclasses can rely on it only from initialization
     * onward; disConnected does not clear it.
     */
    public BlueService mBlueService;
    protected ServiceConnection mServiceConnection = new ServiceConnection() {

        /* 服务 服务提供给系统的 Bind类*/
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Any other binder type is logged and initialization never runs.
            if (service instanceof BlueService.BleBinder) {
                BlueService.BleBinder bleBinder = (BlueService.BleBinder) service;
                mBlueService = bleBinder.getService();
                // Set before initialization so events raised during setup already reach this
                // activity.
                mBlueService.setCallback(BlueBaseActivity.this);
                initialization();
            } else {
                Log.e("BlueService", "ServiceConnection 当前未找到Bind 类");
            }
        }

        /* 服务异常断开时触发的方法 */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only on unexpected loss; mBlueService is left as it was.
            Log.e("BlueService", "onServiceDisconnected 服务器连接数据失败！");
        }
    };

    abstract public void initialization();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent bleIntent = new Intent(BlueBaseActivity.this, BlueService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(bleIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
            }
        }
        //位置的操作
        locationClient.stopLocation();  // 停止定位后，本地定位服务并不会被销毁
    }

    /**
     * One request code serves both the permission request and the onActivityResult check.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A cancelled result shows the toast and skips super.
            if (requestCode == PERMISSION_REQUEST_COARSE_LOCATION && resultCode == RESULT_CANCELED) {
                Toast.makeText(BlueBaseActivity.this, this.getString(R.string.BleOadOpenBluetooth), Toast.LENGTH_LONG).show();
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                }
            }
        }
    }


    /**
     * Empty callback defaults, so a subclass overrides only the events it handles.
     */
    @Override
    public void onDevice(BluetoothDevice device, int rssi) {
    }

    @Override
    public void onReceive(byte[] bytes) {
    }

    @Override
    public void onRead(String value, int state) {
    }

    @Override
    public void onProgress(float current, float total) {
    }

    /* 返回需要结束掉服务 */
    protected void disConnected() {
        // unbindService throws when not bound, as on a second call; the catch only logs it.
        try {
            if (mBlueService != null) {
                // Sent before unbinding, while the service is still reachable.
                mBlueService.onDisConnected();
            }
            unbindService(mServiceConnection);
            Log.e("BlueService", "断开当前的蓝牙服务");
        } catch (Exception e) {
            Log.e("BlueService", "注销该服务");
        }
    }

}
