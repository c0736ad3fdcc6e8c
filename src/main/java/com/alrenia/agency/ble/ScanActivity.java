/*
 * Scans for nearby named Bluetooth LE devices, lists them, and returns the tapped one to the
 * calling activity. Scanning is driven through a Handler: message 1 stops any running scan and
 * starts a new one, and message 2 stops it. On API 24 (N) and above it uses the BluetoothLeScanner
 * with a ScanCallback, and below that the adapter's legacy LeScanCallback; the scanner, adapter
 * and manager fields come from the base class. Both callbacks turn each result into a JSONObject
 * of name, address and signal and add it to the list adapter. Pull-to-refresh and a granted
 * permission both post message 1, and tapping a row sets RESULT_OK with the extras bleName and
 * bleAddress and finishes.
 */
package com.alrenia.agency.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.alrenia.agency.R;
import com.alrenia.agency.adapter.ScanAdapter;

import java.util.List;

import org.json.JSONObject;

public class ScanActivity extends BleBaseActivity {
    private final String TAG = ScanActivity.class.getSimpleName();

    private RecyclerView mDeviceView;

    private SwipeRefreshLayout mRefreshView;

    private ScanAdapter mDeviceAdapter;

    /**
     * Each scan result puts a fresh object here before adding it, so list rows never share one
     * JSONObject.
     */
    private JSONObject mDeviceObject;

    /**
     * The no-argument Handler binds to the looper of the constructing thread, so message handling
     * runs on the UI thread along with the refresh view updates.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Restart scanning: stop any running scan, then start a new one
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (mBluetoothLeScanner != null) {
                            mBluetoothLeScanner.stopScan(mScanCallBack);
                        }
                    } else {
                        if (mBluetoothAdapter != null) {
                            mBluetoothAdapter.stopLeScan(mLeScanCallBack);
                        }
                    }
                    // The spinner is cleared as soon as a restart begins, so it does not stay
                    // visible for the length of the scan.
                    mRefreshView.setRefreshing(false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // The scanner is fetched again when missing. getBluetoothLeScanner returns
                        // null while Bluetooth is off, and startScan then throws into the catch
                        // below.
                        if (mBluetoothLeScanner == null) {
                            mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                            mBluetoothAdapter = mBluetoothManager.getAdapter();
                            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                        }
                        try {
                            mBluetoothLeScanner.startScan(mScanCallBack);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failed start is retried every 200 ms, so with Bluetooth off the
                            // handler keeps rescheduling message 1 until a scan starts.
                            mHandler.sendEmptyMessageDelayed(1,200);
                        }
                    } else {
                        if (mBluetoothAdapter == null) {
                            mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                            mBluetoothAdapter = mBluetoothManager.getAdapter();
                        }
                        // The legacy start has no try block, so any exception here leaves the
                        // handler.
                        mBluetoothAdapter.startLeScan(mLeScanCallBack);
                    }
                    break;
                case 2:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // The stop calls here do no null checks, so they need the scanner or
                        // adapter to be set already.
                        mBluetoothLeScanner.stopScan(mScanCallBack);
                    } else {
                        mBluetoothAdapter.stopLeScan(mLeScanCallBack);
                    }
                    mRefreshView.setRefreshing(false);
                    break;
            }
        }
    };

    private ScanCallback mScanCallBack = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Results without a device or without a name are dropped, so unnamed devices never
            // reach the list.
            if (result == null)
                return;
            BluetoothDevice mDevice = result.getDevice();
            if (mDevice != null) {
                mBLEName = mDevice.getName();
                if (mBLEName == null)
                    return;
                try {
                    mDeviceObject = new JSONObject();
                    mDeviceObject.put("BluetoothName", mBLEName);
                    mDeviceObject.put("BluetoothAddress", mDevice.getAddress());
                    // The RSSI is stored as a string, so a reading of -67 becomes "-67".
                    mDeviceObject.put("BluetoothSignal", result.getRssi() + "");
                    mDeviceAdapter.addDevice(mDeviceObject);
                    Log.i(TAG, mDeviceObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            if (results == null)
                return;
            for (ScanResult data : results) {
                BluetoothDevice device = data.getDevice();
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };


    private BluetoothAdapter.LeScanCallback mLeScanCallBack = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The name goes into the inherited mBLEName, which holds whichever device reported
            // last.
            mBLEName = device.getName();
            if (mBLEName == null)
                return;
            try {
                mDeviceObject = new JSONObject();
                mDeviceObject.put("BluetoothName", mBLEName);
                mDeviceObject.put("BluetoothAddress", device.getAddress());
                // Same string form as the newer callback, so both paths give the adapter the same
                // three keys.
                mDeviceObject.put("BluetoothSignal", rssi + "");
                mDeviceAdapter.addDevice(mDeviceObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        initToolbar(true, "", "设备列表");
        mDeviceView = findViewById(R.id.rv_scan);
        mRefreshView = findViewById(R.id.srl_scan);
        mDeviceView.setLayoutManager(new LinearLayoutManager(this));
        mDeviceAdapter = new ScanAdapter();
        mDeviceView.setAdapter(mDeviceAdapter);
        // The base class setup runs first; on N and above the scanner is then read straight from
        // the system service.
        initBluetooth();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mBluetoothLeScanner = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
        }
        // The first scan starts at once, without waiting for a refresh gesture.
        mHandler.sendEmptyMessage(1);
        mRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The old list is cleared before the 100 ms delayed restart, so only devices seen
                // in the new scan are shown.
                mDeviceAdapter.onClear();
                mHandler.sendEmptyMessageDelayed(1, 100);
            }
        });

        mDeviceAdapter.setOnItemClickListener(new ScanAdapter.onItemClickListener() {
            @Override
            public void onItemClick(JSONObject object) {
                Intent intent = new Intent();
                // optString returns an empty string for a missing key, so the caller gets empty
                // extras and never null ones.
                intent.putExtra("bleName", object.optString("BluetoothName"));
                intent.putExtra("bleAddress", object.optString("BluetoothAddress"));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result of request 1 is checked before scanning restarts.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mHandler.sendEmptyMessageDelayed(1, 100);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a pending restart and the running scan before the base class clears the adapter.
        mHandler.removeMessages(1);
        // Stop errors are only printed, so super.onDestroy always runs even if stopping the scan
        // throws.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (mBluetoothLeScanner != null) {
                    mBluetoothLeScanner.stopScan(mScanCallBack);
                }
            } else if (mBluetoothAdapter != null) {
                mBluetoothAdapter.stopLeScan(mLeScanCallBack);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
