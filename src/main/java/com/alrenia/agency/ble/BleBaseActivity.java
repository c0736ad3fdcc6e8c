/*
 * Abstract activity base that ties a screen to a bound BluetoothLeService and turns its broadcasts
 * into overridable hooks. A subclass sets mBLEAddress, calls initBluetooth, then startBleService.
 * The bind completes in mServiceConnection, which passes bleModel to the service, shares its
 * bleCarInfo and calls setServiceConnected. From the first resume until destroy, one receiver maps
 * GATT action strings to setGattConnected, setGattDisconnected, setGattDiscovered and setData. A
 * second receiver unbinds when the adapter turns off and rebinds 200 ms after it turns on.
 * onDestroy unregisters both receivers and tears the service down.
 */
package com.alrenia.agency.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.alrenia.agency.main.LocationBaseActivity;

abstract public class BleBaseActivity extends LocationBaseActivity {

    private final static String TAG = "基础界面";

    /**
     * mBLEAddress must be non-empty before startBleService, or no bind happens.
     */
    protected String mBLEName = "";
    protected String mBLEAddress = "";

    protected BluetoothAdapter mBluetoothAdapter;
    protected BluetoothManager mBluetoothManager;
    protected BluetoothLeScanner mBluetoothLeScanner;

    protected BluetoothAdapter.LeScanCallback mLeScanCallback;
    protected BluetoothDevice mBleDevice;
    protected BaseCar bleCarInfo;

    protected BluetoothLeService mBLE;
    protected byte[] mBleData;

    protected String stringCommand = "";
    protected byte[] byteCommand;

    protected int[] bleCode;
    protected byte[] heartbyteCommand;

    /**
     * Registration happens in onResume but undoing it waits for onDestroy, so this flag stops a
     * second registration on every return to the screen; receivers keep firing while paused.
     */
    protected boolean isRegistered = false;
    protected boolean isConnected = false;

    protected BluetoothAdapter.LeScanCallback newLeScanCallback;
    protected ScanCallback mScanCallback;
    //车子的类型
    public int bleModel = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "现在是Resume");
        if (!isRegistered) {
            //注册订阅广播
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), getPackageName() + ".permission.BLE_DATA", null);
            registerReceiver(mBluetoothState, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            isRegistered = true;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "现在是Pause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "现在是Destroy");
        if (isRegistered) {
            //注销订阅广播
            unregisterReceiver(mGattUpdateReceiver);
            unregisterReceiver(mBluetoothState);
            isRegistered = false;
        }
        // Runs after the receivers are gone, so the STATE_OFF branch cannot race this teardown.
        stopBleService();

    }

    protected void initBluetooth() {
        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // enable() only requests the change; the later STATE_ON broadcast triggers startBleService
        // through mBluetoothState.
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
    }

    /**
     * Hook run once the bound service has initialized; not reached if initialize fails.
     */
    protected void setServiceConnected() {  //定一个service的绑定后的回调动作

    }


    protected final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBLE = ((BluetoothLeService.LocalBinder) service).getService();
            // Copies the reference, so this activity and the service share one BaseCar object.
            bleCarInfo = mBLE.bleCarInfo;
            mBLE.bleModel = bleModel;
            // On false the activity finishes and setServiceConnected is never called.
            if (!mBLE.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            } else {
                setServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i("AndroidService", "异常断开");
            mBLE.close();
            mBLE = null;
        }
    };


    //开启服务
    protected void startBleService() {
        // With no adapter or Bluetooth off, only a toast is shown; binding is retried by the
        // STATE_ON receiver. After stopBleService clears mBluetoothAdapter, this branch is taken
        // until initBluetooth runs again.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Toast.makeText(BleBaseActivity.this, "正在帮您打开蓝牙!", Toast.LENGTH_SHORT).show();
        } else {
            // mBLE is set only once the bind completes, so it guards against rebinding an already
            // connected service.
            if (mBLE == null && !mBLEAddress.equals("")) {
                Intent gattServiceIntent = new Intent(BleBaseActivity.this, BluetoothLeService.class);
                bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
            } else {
                Log.i("AndroidService", "启动失败:已经启动或者蓝牙地址不存在");
            }
        }


    }

    //销毁服务
    protected void stopBleService() {
        if (mBluetoothAdapter != null) {
            // Stops any legacy LE scan started with mLeScanCallback.
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mBluetoothAdapter = null;
        }
        if (mBLE != null) {
            // unbindService throws if the connection is no longer bound; that exception is
            // swallowed here.
            try{
                mBLE.close();
                mBLE = null;
                unbindService(mServiceConnection);
            }catch (Exception e){
            }
        }
    }


    protected void setGattConnected() {

    }

    protected void setGattDisconnected() {

    }

    protected void setGattDiscovered() {

    }

    /**
     * data may be null when the broadcast carries no EXTRA_DATA.
     */
    protected void setData(byte[] data) {

    }

    //订阅广播的过滤器
    private static IntentFilter makeGattUpdateIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    //订阅广播接收
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("ACTION_GATT_CONNECTED".equals(action)) {
                setGattConnected();
            } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                setGattDisconnected();
            } else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                setGattDiscovered();
            } else if ("ACTION_DATA_AVAILABLE".equals(action)) {
                mBleData = intent.getByteArrayExtra("EXTRA_DATA");
                setData(mBleData);
            }
        }
    };

    //蓝牙的状态
    private final BroadcastReceiver mBluetoothState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields -1, which matches no case and is ignored.
            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                case BluetoothAdapter.STATE_OFF:
                    Log.i(TAG, "蓝牙关了");
                    if (mBLE != null) {
                        // mBLE is cleared before unbinding so stopBleService will not unbind a
                        // second time; close is not called on this path.
                        mBLE = null;
                        unbindService(mServiceConnection);
                    }
                    break;
                case BluetoothAdapter.STATE_ON:
                    Log.i(TAG, "蓝牙开了");
                    // Receivers run on the main thread, so this Handler posts back to it;
                    // startBleService runs 200 ms later.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startBleService();
                        }
                    }, 200);
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    Log.i(TAG, "正在开蓝牙");
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Log.i(TAG, "正在关蓝牙");
                    break;
            }
        }
    };

    @Override
    public void onLocationChanged(AMapLocation location) {
        // Only results with error code 0 are logged; others are dropped.
        if (location.getErrorCode() == 0) {
            Log.i("定位", location.getLongitude() + "," + location.getLatitude());
        }
    }


}
