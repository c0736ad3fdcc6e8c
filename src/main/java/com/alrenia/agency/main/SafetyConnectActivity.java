/*
 * Drives one screen that finds a vehicle's Bluetooth LE lock and sends it lock and unlock
 * commands. On start it checks location permission, asks the server for the bike record by the
 * "Serial" intent extra, takes the Bluetooth address and lock type from it and binds the BLE
 * service. The service callbacks then start a scan and arm a connection timeout, and the scan
 * callbacks connect once an advertised address matches. Outgoing text commands go through the
 * stringCommand field and handler message 23, so a command must be stored before that message is
 * sent. Replies arrive in setData, which answers by the first value of each reply and enables the
 * controls, while flags read from bleCarInfo decide which command a click sends.
 */
package com.alrenia.agency.main;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.ble.BleBaseActivity;
import com.alrenia.agency.ble.BluetoothLeService;
import com.alrenia.agency.util.DialogUtil;
import com.alrenia.agency.util.FormatUtil;
import com.alrenia.agency.util.NetUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

/**
 * 说明：连接车辆
 */

public class SafetyConnectActivity extends BleBaseActivity {
    private final String TAG = SafetyConnectActivity.class.getSimpleName();
    private ImageView ivIcon;
    private Button btnLock, btnUnLock;
    /**
     * Starts at Initialize; becomes Connected only after a reply whose first value is 0x01 reaches
     * setData, and DisConnected on handler message 4. The timeout message and onStart read it to
     * decide whether the connect prompt or the timeout dialog is still needed.
     */
    private VehicleStatus mVehicleStatus = VehicleStatus.Initialize;


    /**
     * One reusable progress dialog for the connect wait; onShow creates it lazily and reuses it,
     * onDismiss hides it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Holds the alert last shown by either onShowDialog overload; while it is showing, further
     * onShowDialog calls return without showing anything, and handler message 2 dismisses it.
     */
    private android.support.v7.app.AlertDialog mRealStatusDialog;
    /**
     * Time in milliseconds when a lock or unlock command was issued from a click; handler message
     * 2 compares it with the reply time so the status dialog stays up for about one second at
     * least.
     */
    private long mLockTime;

    private String mRemindMileage;

    private String electricityPercent;
    /**
     * Bike id from the queryBike response; onOperateRecord posts it as the bikeid field.
     */
    private String carNumber;
    private String mErrorStatus;

    /**
     * Lock type string from the bike record: "1" shows an unlocking message, any other value asks
     * the rider to hold the brake. The click switches need it non-null, which holds because the
     * controls are enabled only after a connection that starts from the loaded record.
     */
    private String locktype;

    /**
     * Main-thread handler keyed by message code; BLE callbacks post here so view changes and
     * writes run on the UI thread. Created without a Looper argument, it binds to the looper of
     * the thread that builds the activity.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {

                /* 蓝牙连接已断开 */
                case 4:
                    // All three controls are disabled so no command can be written without a link;
                    // only a later 0x01 reply in setData enables them again.
                    mVehicleStatus = VehicleStatus.DisConnected;
                    ivIcon.setImageResource(R.mipmap.lock_disable);
                    ivIcon.setEnabled(false);
                    btnLock.setEnabled(false);
                    btnUnLock.setEnabled(false);
                    break;

                /* 发送字节指令 */
                case 24:
                    mBLE.sendMsgToBle(byteCommand);
                    break;

                /* 开始扫描设备 */
                case 7:
                    // 系统版本不低于24时使用新版扫描接口
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // The scanner is fetched lazily because getBluetoothLeScanner returns null
                        // while Bluetooth is off, which can be the case when onCreate runs just
                        // after enable().
                        if (mBluetoothLeScanner == null) {
                            mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                            mBluetoothAdapter = mBluetoothManager.getAdapter();
                            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                        }
                        try {
                            mBluetoothLeScanner.startScan(mScanCallBack);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // If starting the scan throws, the same message is retried every 200
                            // ms until a start succeeds.
                            this.sendEmptyMessageDelayed(7, 200);
                        }
                    } else {
                        if (mBluetoothAdapter == null) {
                            mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                            mBluetoothAdapter = mBluetoothManager.getAdapter();
                        }
                        // Below API 24 the older adapter scan is used with mLeScanCallBack; both
                        // callbacks connect on the same address match.
                        mBluetoothAdapter.startLeScan(mLeScanCallBack);
                    }
                    break;

                /* 连接超时 */
                case 256:
                    // Acts only if setData has not marked the link Connected, so a timeout that
                    // fires after a successful connect does nothing.
                    if (mVehicleStatus != VehicleStatus.Connected) {
                        try {
                            onDismiss();
                            onShowDialog("连接超时请再次尝试！", new DialogUtil.NoticeCallBack() {
                                @Override
                                public void confirm() {
                                    // 重启蓝牙后重新扫描
                                    if (mBluetoothAdapter.isEnabled()) {
                                        mBluetoothAdapter.disable();
                                    }
                                    // The adapter is re-enabled after 800 ms and the scan
                                    // restarted at 1200 ms, so the scan message comes after the
                                    // enable request; a fresh 20-second timeout is armed, longer
                                    // than the 18 seconds used on the first attempt.
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mBluetoothAdapter.enable();
                                        }
                                    }, 800);
                                    mHandler.sendEmptyMessageDelayed(7, 1200);
                                    onShow("正在连接设备");
                                    mHandler.sendEmptyMessageDelayed(256, 20000);
                                }

                                @Override
                                public void cancel() {
                                    // Cancel stops the BLE service and closes the screen.
                                    stopBleService();
                                    finish();
                                }
                            });
                        } catch (Exception e) {
                            // If showing the prompt throws, the screen closes instead of waiting
                            // with no dialog.
                            finish();
                        }
                    }
                    break;

                /* 特征值写入消息*/
                case 23:
                    mBLE.sendMsgToBle(stringCommand);
                    break;
                /* 上锁开锁结果返回 */
                case 2:
                    // Keeps the status dialog up for at least one second after the click. Example:
                    // a reply 300 ms after the click goes to the else branch and closes the dialog
                    // 1000 ms later, about 1300 ms in total; a reply after 1500 ms closes it at
                    // once.
                    if (System.currentTimeMillis() - mLockTime > 1000) {
                        if (null != mRealStatusDialog) {
                            mRealStatusDialog.dismiss();
                        }
                    } else {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (null != mRealStatusDialog) {
                                    mRealStatusDialog.dismiss();
                                }
                            }
                        }, 1000);
                    }
                    onDismiss();
                    // The icon follows bleCarInfo.isElectOpen, which the buttons treat as locked:
                    // true shows the lock image, false the unlock image.
                    if (bleCarInfo.isElectOpen) {
                        ivIcon.setImageResource(R.mipmap.lock);
                    } else {
                        ivIcon.setImageResource(R.mipmap.unlock);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safety_connect);
        initToolbar(true, "", "连接车辆");
        ivIcon = (ImageView) findViewById(R.id.iv_safety_connect_icon);
        btnLock = (Button) findViewById(R.id.btn_safety_connect_lock);
        btnUnLock = (Button) findViewById(R.id.btn_safety_connect_unlock);

        btnLock.setOnClickListener(onClickListener);
        btnUnLock.setOnClickListener(onClickListener);
        ivIcon.setOnClickListener(onClickListener);
        mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // enable() returns before the adapter is on, so the scanner requested below may be null;
        // handler message 7 fetches it again in that case.
        mBluetoothAdapter.enable();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = bluetoothManager.getAdapter();

            mBluetoothLeScanner = adapter.getBluetoothLeScanner();
        }

        // Controls start disabled and stay so until the first 0x01 reply in setData.
        btnLock.setEnabled(false);
        btnUnLock.setEnabled(false);
        ivIcon.setEnabled(false);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // On API 23 and later the bike record is loaded only once both location permissions are
        // granted, as BLE scan results need location access there; otherwise the flow continues in
        // onRequestPermissionsResult with request code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            } else {
                onLoadData();
            }
        } else {
            onLoadData();
        }

        // The progress dialog is shown on every start until connected. setGattDiscovered or the
        // timeout closes it.
        if (mVehicleStatus != VehicleStatus.Connected) {
            onShow("正在连接设备");
        }
    }

    /** 上传连接操作记录 */
    private void onOperateRecord() {
        // Posts a CONNECT operation for carNumber; it is called after GATT discovery, by which
        // point onLoadData has set carNumber.
        RequestParams params = new RequestParams("https://app.vendor.example/android/appcustomer/open/logUserOperation.json");
        params.addBodyParameter("bikeid", carNumber);
        params.addBodyParameter("operatetype", "CONNECT");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                try {
                    new JSONObject(result).optInt("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void onLoadData() {
        // The launching intent must carry the bike code as the "Serial" extra.
        String bikeCode = getIntent().getStringExtra("Serial");
        RequestParams params = new RequestParams("https://app.vendor.example/android/appcustomer/bike/queryBike.json");
        params.addBodyParameter("bikecode", bikeCode);
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                Log.i(TAG, result);
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    // Status "1" carries the bike record and "0" a message to toast; any other
                    // value is ignored, and a missing status field throws into the catch below,
                    // which only logs it.
                    String status = jsonObject.getString("status");
                    switch (status) {
                        case "1":
                            JSONObject resultObj = jsonObject.optJSONObject("result");
                            JSONObject bike = resultObj.optJSONObject("bike");
                            // Only an address stored without colons can match, because both scan
                            // callbacks strip colons before comparing: a value of AABBCCDDEEFF
                            // matches a device reporting AA:BB:CC:DD:EE:FF.
                            mBLEAddress = bike.optString("bluetooth");
                            locktype = bike.optString("locktype");
                            carNumber = bike.optString("bikeid");
                            // An empty address means no lock is bound, so no service is bound and
                            // no scan starts; confirming closes the screen.
                            if (mBLEAddress.equals("")) {
                                onShowDialog("电动车未绑定蓝牙,请先设置蓝牙地址", new DialogUtil.NoticeCallBack() {
                                    @Override
                                    public void confirm() {
                                        finish();
                                    }

                                    @Override
                                    public void cancel() {

                                    }
                                });
                            } else {
                                Intent gattServiceIntent = new Intent(SafetyConnectActivity.this, BluetoothLeService.class);
                                // Binding starts the connection chain: setServiceConnected,
                                // overridden below, starts the scan and the timeout.
                                bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
                            }
                            break;
                        case "0":
                            String msg = jsonObject.getString("msg");
                            Toast.makeText(SafetyConnectActivity.this, msg, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Drops the pending scan and timeout messages and stops a running scan; the base class
        // then releases the service.
        mHandler.removeCallbacksAndMessages(null);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (mBluetoothLeScanner != null) {
                    // stopScan throws IllegalStateException when the adapter is off, hence the
                    // try.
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

    /**
     * Each branch stores the command in stringCommand before sending message 23, since the handler
     * reads the field only when the message runs.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_safety_connect_icon:
                    // The icon toggles on isGuarded, unlike the buttons, which check isElectOpen:
                    // guarded sends the unlock command, otherwise the lock command.
                    mLockTime = System.currentTimeMillis();
                    if (bleCarInfo.isGuarded) {
                        switch (locktype) {
                            case "1":
                                onShowDialog("正在解锁中");
                                break;
                            default:
                                onShowDialog("请长按刹车解锁");
                                break;
                        }
                        stringCommand = "AT+ElectLock=0";
                        mHandler.sendEmptyMessage(23);
                    } else {
                        onShowDialog("上锁中");
                        stringCommand = "AT+ElectLock=1";
                        mHandler.sendEmptyMessage(23);
                    }
                    break;
                case R.id.btn_safety_connect_lock: // 上锁
                    // Lock is refused while isElectOpen is already true, so for these buttons
                    // isElectOpen true means locked.
                    if (bleCarInfo.isElectOpen) {
                        Toast.makeText(SafetyConnectActivity.this, "车辆已经上锁!", Toast.LENGTH_SHORT).show();
                    } else {
                        mLockTime = System.currentTimeMillis();
                        onShowDialog("上锁中");
                        stringCommand = "AT+ElectLock=1";
                        mHandler.sendEmptyMessage(23);
                    }
                    break;
                case R.id.btn_safety_connect_unlock://解锁
                    if (!bleCarInfo.isElectOpen) {
                        Toast.makeText(SafetyConnectActivity.this, "车辆已经解锁!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    switch (locktype) {
                        case "1":
                            onShowDialog("正在解锁中");
                            break;
                        default:
                            onShowDialog("请长按刹车解锁");
                            break;
                    }
                    stringCommand = "AT+ElectLock=0";
                    mHandler.sendEmptyMessage(23);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void setGattDiscovered() {
        // After service discovery, sends the AT+BLEConnect text command, hides the connecting
        // prompt, and posts the connect record upload so it runs after the current handler
        // messages.
        stringCommand = "AT+BLEConnect";
        mHandler.sendEmptyMessage(23);
        onDismiss();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onOperateRecord();
            }
        });
    }

    @Override
    protected void setServiceConnected() {
        // Starts scanning at once and arms the 18-second timeout; message 256 later checks whether
        // setData has marked the link Connected.
        mHandler.sendEmptyMessage(7);
        mHandler.sendEmptyMessageDelayed(256, 18 * 1000);
    }

    @Override
    protected void setGattDisconnected() {
        // Routed through message 4 so the views change on the main thread.
        mHandler.sendEmptyMessage(4);
    }

    @Override
    protected void setData(byte[] byteResponse) {
        bleCode = FormatUtil.arrayByteToInt(byteResponse);

        // Dispatches on the first value of the converted reply; replies with other first values
        // are ignored.
        switch (bleCode[0]) {
            case 48:
                if (bleCode[1] == 0) {
                    // When the second value is 0, the array from FormatUtil.timeToRent gets its
                    // first three bytes overwritten and is written straight to the link, so it
                    // must be at least three bytes long.
                    byteCommand = FormatUtil.timeToRent(1, 0, 0, 0);
                    byteCommand[0] = 0x30;
                    byteCommand[1] = 0x00;
                    byteCommand[2] = 0x00;
                    mBLE.sendMsgToBle(byteCommand);
                }
                break;
            /* 控制指令 */
            case 0x01:
                // A 0x01 reply queries the lock state with a text command and marks the link
                // Connected on the main thread, which also makes the pending timeout do nothing.
                stringCommand = "AT+ElectLock=?";
                mHandler.sendEmptyMessage(23);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mVehicleStatus = VehicleStatus.Connected;
                        btnUnLock.setEnabled(true);
                        ivIcon.setEnabled(true);
                        btnLock.setEnabled(true);
                    }
                });
                break;
            /* 上锁开锁返回的状态信息 */
            case 3:
                // Lock results go through message 2 so the dialog and icon update on the main
                // thread.
                mHandler.sendEmptyMessage(2);
                break;
            /* 查询防盗状态信息 */
            case 0x0f:
                // Answers with a guard status taken from isElectOpen: 1 when it is true, 0
                // otherwise.
                if (bleCarInfo.isElectOpen) {
                    stringCommand = "AT+GuardStatus=1";
                    mHandler.sendEmptyMessage(23);
                } else {
                    stringCommand = "AT+GuardStatus=0";
                    mHandler.sendEmptyMessage(23);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // For request code 1 the next step depends only on whether the GPS provider is on,
                // not on grantResults.
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    new android.app.AlertDialog.Builder(this)
                            .setTitle("提示")
                            .setMessage("打开定位，可以看到你和车辆的位置哦！")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    //跳转GPS设置界面
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    // Request code 8 comes back through onActivityResult, which
                                    // loads the bike record whatever the user chose in settings.
                                    startActivityForResult(intent, 8);
                                }
                            })
                            .setCancelable(false).show();
                } else {
                    onLoadData();
                }
            }
        }
        // Logs every permission and grant result, tab-separated, for any request code.
        String permissionLog = "";
        if (permissions != null) {
            for (String permission : permissions) {
                permissionLog += permission + "\t";
            }
        }
        String grantLog = "";
        if (grantResults != null) {
            for (int i : grantResults) {
                grantLog += i + "\t";
            }
        }
        Log.e(TAG, "Permission: " + permissionLog + "\n GrantResult:" + grantLog);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 8:
                onLoadData();
                break;
        }
    }

    private ScanCallback mScanCallBack = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Results that arrive before onLoadData sets the address are skipped by the null
            // check.
            if (result != null && mBLEAddress != null) {
                BluetoothDevice device = result.getDevice();
                try {
                    if (!mBLEAddress.equals("") && mBLEAddress.equals(device.getAddress().replace(":", ""))) {
                        if (mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                            // The scan is stopped only while the adapter is on, since stopScan
                            // throws otherwise; connecting goes ahead either way.
                            mBluetoothLeScanner.stopScan(mScanCallBack);
                        }
                        // mBleDevice keeps the matched device.
                        mBleDevice = device;
                         /* 连接设备 */
                        mBLE.connect(device.getAddress());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            if (results == null) return;
            for (ScanResult scanResult : results) {
                BluetoothDevice device = scanResult.getDevice();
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
            // mBLEAddress is read without a null check here, so this callback relies on onLoadData
            // having set it, which holds because scanning starts only after the service is bound
            // from that load.
            if (!mBLEAddress.equals("") && mBLEAddress.equals(device.getAddress().replace(":", ""))) {
                if (mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallBack);
                }
                mBluetoothAdapter.stopLeScan(mLeScanCallBack);
                mBleDevice = device;
                try {
                    /* 连接设备 */
                    mBLE.connect(mBleDevice.getAddress());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * A showing dialog is dismissed and shown again with the new text, so only one ProgressDialog
     * instance ever exists.
     */
    private void onShow(String msg) {
        if (null == mProgressDialog) {
            mProgressDialog = new ProgressDialog(this);
        } else {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
        mProgressDialog.setMessage(msg);
        mProgressDialog.show();
    }

    /**
     * Does nothing if onShow has never run.
     */
    private void onDismiss() {
        if (null != mProgressDialog) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * 系统提示
     */
    private void onShowDialog(String msg, final DialogUtil.NoticeCallBack callBack) {
        // Returns while another alert from either overload is visible, so the given callback never
        // fires in that case; the timeout prompt, for one, is not shown while a lock status dialog
        // is open.
        if (null != mRealStatusDialog && mRealStatusDialog.isShowing()) {
            return;
        }
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle("提示")
                .setMessage(msg)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (null != callBack) {
                            callBack.confirm();
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (null != callBack) {
                            callBack.cancel();
                        }
                    }
                })
                .setCancelable(false);
        // Stored in mRealStatusDialog so the guard above and handler message 2 can reach it.
        mRealStatusDialog = builder.create();
        mRealStatusDialog.show();
    }

    /**
     * 系统提示
     */
    public void onShowDialog(String msg) {
        // Shows a cancel-only message used as the lock status prompt; it stays until cancelled or
        // closed by handler message 2.
        if (null != mRealStatusDialog && mRealStatusDialog.isShowing()) {
            return;
        }
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false);
        mRealStatusDialog = builder.create();
        mRealStatusDialog.show();
    }

    /**
     * 车辆状态枚举
     */
    public enum VehicleStatus {
        /**
         * Initialize before any link, then Connected or DisConnected as setData and handler
         * message 4 decide.
         */
        Initialize, Connected, DisConnected
    }
}
