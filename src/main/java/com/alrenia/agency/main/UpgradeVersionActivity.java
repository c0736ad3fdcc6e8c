/*
 * Runs a Bluetooth firmware upgrade screen. onStart binds BlueService, and onServiceConnected
 * registers this activity as the service's CallBack and scans for the address passed in the
 * Intent. onRead then fills in the device versions (type 1 into mVersion, type 3 into mHard). The
 * target comes from the Intent in local mode or from a server text file in online mode, and
 * compareVersions decides whether the upgrade button is enabled. A click starts onUpgradeFile,
 * onProgress drives the percentage view, and Handler messages 1 and 2 time out connection attempts
 * based on connectState.
 */
package com.alrenia.agency.main;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.alrenia.agency.R;
import com.alrenia.agency.ble.BlueService;
import com.alrenia.agency.ble.CallBack;
import com.alrenia.agency.util.NetUtil;
import com.alrenia.agency.view.PercentageContainerView;
import com.alrenia.agency.view.PercentageView;

import org.xutils.http.RequestParams;

/**
 * 蓝牙升级
 */

public class UpgradeVersionActivity extends BaseActivity implements CallBack {
    private TextView tvMode;
    private TextView tvInfo;
    private TextView tvTip;
    private Button btnSubmit;
    private PercentageContainerView mContainerView;

    private BlueService mBlueService;
    /**
     * Device address from the "Bluetooth" extra; it is handed to the service before every scan
     * started from onServiceConnected.
     */
    private String mBluetooth;
    /**
     * Filled from onRead type 1; until then it is null, and formatting upgrade_version_info with
     * it shows that null.
     */
    private String mVersion;
    private String mHard;
    /**
     * Both start as Intent extras; in online mode onRefreshVersion overwrites them with the parsed
     * server entry before the button can be enabled.
     */
    private String mUpgradeVersion;
    private String mUpgradeHard;
    /**
     * Chooses between comparing against the Intent's target hardware version (true) and fetching
     * the target from the server (false).
     */
    private boolean isLocal = false;
    private float angle = 0;
    /**
     * -1 means no status reported yet or the screen is closing, 0 means the last onConnect was not
     * STATE_CONNECTED, and 1 means connected. The timeouts act only on 0, so if no onConnect
     * arrives at all they do nothing.
     */
    private int connectState = -1;

    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    /**
     * Two-stage connection timeout: message 1 is queued from onCreate with a 10 second delay, and
     * message 1 queues message 2 another 13 seconds later.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // 10秒后仍未连接则重新连接
                    if (connectState == 0) {
                        Log.i("BlueService", "开始重新连接");
                        mBlueService.onRestartConnect();
                        btnSubmit.setEnabled(false);
                        btnSubmit.setText("正在连接");
                        tvTip.setText("重新连接蓝牙中...");
                        String tips = isLocal ? getResources().getString(R.string.upgrade_version_mode_local, mUpgradeVersion) : "升级模式：在线升级";
                        tvMode.setText(tips);
                        mContainerView.setMode(PercentageView.Mode.ReConnecting);
                        mContainerView.setImage(R.mipmap.bluetooth_version_reconnect);
                        // If the reconnect succeeds first, onConnect sets connectState to 1 and
                        // this second stage leaves the screen alone.
                        mHandler.sendEmptyMessageDelayed(2, 13000);
                    }
                    break;
                case 2:
                    // 重新连接13秒后仍未连接则显示无蓝牙连接状态
                    if (connectState == 0) {
                        btnSubmit.setEnabled(false);
                        btnSubmit.setText("连接失败");
                        tvTip.setText("蓝牙被连接或者不在范围内");
                        String tips = isLocal ? getResources().getString(R.string.upgrade_version_mode_local, mUpgradeVersion) : "升级模式：在线升级";
                        tvMode.setText(tips);
                        mContainerView.setMode(PercentageView.Mode.DisConnect);
                        mContainerView.setImage(R.mipmap.bluetooth_version_blue_failure);
                    }
                    break;

            }
        }
    };

    /**
     * Binding is the entry point of the whole flow: scanning, and so every later callback, starts
     * only once this connection delivers the service.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A binder of another type leaves mBlueService null; the exit paths check for that
            // before disconnecting.
            if (service instanceof BlueService.BleBinder) {
                BlueService.BleBinder binder = (BlueService.BleBinder) service;
                mBlueService = binder.getService();
                mBlueService.setCallback(UpgradeVersionActivity.this);
                boolean isMatch = mBlueService.isMatch();
                mBlueService.setDeviceAddress(mBluetooth);
                // When isMatch is false, openAccessBlue is called and the scan waits 4.5 seconds;
                // otherwise scanning starts at once.
                if (isMatch) {
                    mBlueService.onScann();
                } else {
                    mBlueService.openAccessBlue();
                    // 4.5秒后扫描
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mBlueService.onScann();
                        }
                    }, 4500);
                }
            } else {
                Log.e("BlueService", "绑定失败！");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_version);

        Intent intent = getIntent();
        mBluetooth = intent.getStringExtra("Bluetooth");
        mUpgradeHard = intent.getStringExtra("HardVersion");
        mUpgradeVersion = intent.getStringExtra("Version");
        isLocal = intent.getBooleanExtra("Local", false);
        // toolbar and tv_toolbar are not declared in this class and are assigned as fields
        // inherited from BaseActivity.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tv_toolbar = (TextView) findViewById(R.id.tv_toolbar);
        tv_toolbar.setText("");
        toolbar.setTitle("蓝牙升级");
        toolbar.setTitleTextColor(getResources().getColor(R.color.icons));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_white); // Back Button
        // Same exit sequence as the back key and the home item: disconnect if bound, then reset
        // connectState to -1 so that any queued timeout that still runs does nothing, then drop
        // messages 1 and 2 and finish.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBlueService != null) {
                    mBlueService.onDisConnected();
                }
                connectState = -1;
                mHandler.removeMessages(1);
                mHandler.removeMessages(2);
                finish();
            }
        });

        tvMode = (TextView) findViewById(R.id.upgrade_version_mode);
        tvInfo = (TextView) findViewById(R.id.upgrade_version_info);
        tvTip = (TextView) findViewById(R.id.upgrade_version_tips);
        btnSubmit = (Button) findViewById(R.id.upgrade_version_submit);
        mContainerView = (PercentageContainerView) findViewById(R.id.upgrade_version_view);

        tvTip.setText("蓝牙连接中...");
        // In local mode the mode line formats upgrade_version_mode_local with the target version;
        // online mode uses a fixed label.
        String tips = isLocal ? getResources().getString(R.string.upgrade_version_mode_local, mUpgradeVersion) : "升级模式：在线升级";
        tvMode.setText(tips);
        tvInfo.setText("");
        angle = 2;
        mContainerView.setMode(PercentageView.Mode.Connecting);

        btnSubmit.setText("检查蓝牙版本中");
        // The button stays disabled until onRead type 3 or the server response decides that an
        // upgrade is possible.
        btnSubmit.setEnabled(false);
        // Sends mUpgradeVersion to the service. In online mode this is the .bin name parsed from
        // the server; in local mode it is the Intent's value.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnSubmit.setEnabled(false);
                btnSubmit.setText("蓝牙升级中");
                tvTip.setText("蓝牙升级中...");
                String tips = isLocal ? getResources().getString(R.string.upgrade_version_mode_local, mUpgradeVersion) : "升级模式：在线升级";
                tvMode.setText(tips);
                String  text = getResources().getString(R.string.upgrade_version_info, mVersion, mHard);
                tvInfo.setText(text);
                mContainerView.setMode(PercentageView.Mode.Upgrade);
                mContainerView.setImage(R.mipmap.bluetooth_version_upgrade);
                mBlueService.onUpgradeFile(mUpgradeVersion);
            }
        });

        // Starts the first timeout stage; it is removed only by the exit paths, not by a
        // successful connect.
        mHandler.sendEmptyMessageDelayed(1, 10000);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent bindIntent = new Intent(this, BlueService.class);
        // Binding here and unbinding in onStop means each return to the foreground rebinds, and
        // onServiceConnected then scans again.
        bindService(bindIntent, mServiceConnection, BIND_AUTO_CREATE);

    }



    @Override
    protected void onPause() {
        super.onPause();
        Window window = getWindow();
        // FLAG_KEEP_SCREEN_ON is held only between onResume and onPause.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Android 6.0 及以上请求定位权限，用于扫描BLE设备
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        PERMISSION_REQUEST_COARSE_LOCATION);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                int grantResult = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;
                return;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mBlueService != null) {
                mBlueService.onDisConnected();
            }

            connectState = -1;
            mHandler.removeMessages(1);
            mHandler.removeMessages(2);
            finish();
            return true;
        }

        // 调用父类的方法
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (mBlueService != null) {
                mBlueService.onDisConnected();
            }

            connectState = -1;
            mHandler.removeMessages(1);
            mHandler.removeMessages(2);
            finish();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // unbindService throws IllegalArgumentException when the connection is not bound, so
            // the exception is caught and logged.
            unbindService(mServiceConnection);
        } catch (Exception ex) {
            Log.e("OnlineUpdateActivity", ex.getMessage() + "");
        }
    }

    @Override
    public void onDevice(BluetoothDevice device, int rssi) {

    }

    /**
     * Only STATE_CONNECTED counts as connected. Any other status, including an intermediate one,
     * sets 0 and arms the pending timeout.
     */
    @Override
    public void onConnect(int status) {
        if (status == BluetoothProfile.STATE_CONNECTED) {
            // 连接成功
            connectState = 1;
        } else {
            // 连接失败
            connectState = 0;

        }
    }

    @Override
    public void onReceive(byte[] data) {
    }

    /**
     * type 1 stores the device's software version, type 2 shows the write-failure state, and type
     * 3 stores the hardware version and triggers the upgrade decision, so type 1 must arrive
     * before type 3 for the info text and the comparisons to use it.
     */
    @Override
    public void onRead(String data, int type) {
        if (type == 1) {
            mVersion = data;
        }else if (type == 2) {
            btnSubmit.setEnabled(false);
            btnSubmit.setText("蓝牙写入失败");
            tvTip.setText("蓝牙升级失败请重启蓝牙后再次尝试");
            String tips = isLocal ? getResources().getString(R.string.upgrade_version_mode_local, mUpgradeVersion) : "升级模式：在线升级";
            tvMode.setText(tips);
            String  text = getResources().getString(R.string.upgrade_version_info, mVersion, mHard);
            tvInfo.setText(text);
            mContainerView.setMode(PercentageView.Mode.Failure);
            mContainerView.setImage(R.mipmap.bluetooth_version_failure);
        }else if (type == 3) {
            mHard = data;
            if (isLocal) {
                String tips = getResources().getString(R.string.upgrade_version_mode_local, mUpgradeVersion);
                tvMode.setText(tips);
                String  text = getResources().getString(R.string.upgrade_version_info, mVersion, mHard);
                tvInfo.setText(text);
                // compareVersions returns 1 when the target is higher, for example mHard "1.2" and
                // mUpgradeHard "1.3": the second parts are 3 and 2, so it returns 1 and the button
                // is enabled.
                int nValue = compareVersions(mHard, mUpgradeHard);
                if (nValue > 0) {
                    mContainerView.setMode(PercentageView.Mode.Connected);
                    mContainerView.setImage(R.mipmap.bluetooth_version_connecting);
                    btnSubmit.setEnabled(true);
                    btnSubmit.setText("升级蓝牙");
                    tvTip.setText("蓝牙已经连接，可以升级蓝牙");
                }else {
                    // This is a substring check, so the target name only has to include the
                    // device's version text. A result of -1 (target lower, or input that cannot be
                    // parsed) also falls to the else branch below and enables the upgrade.
                    if (mUpgradeVersion.contains(mVersion) && nValue == 0) {
                        mContainerView.setMode(PercentageView.Mode.Last);
                        mContainerView.setImage(R.mipmap.bluetooth_version_last);
                        btnSubmit.setEnabled(false);
                        btnSubmit.setText("已是最新版本");
                        tvTip.setText("蓝牙已是最新版本");
                    }else {
                        mContainerView.setMode(PercentageView.Mode.Connected);
                        mContainerView.setImage(R.mipmap.bluetooth_version_connecting);
                        btnSubmit.setEnabled(true);
                        btnSubmit.setText("升级蓝牙");
                        tvTip.setText("蓝牙已经连接，可以升级蓝牙");
                    }
                }
            }else {
                // 在线升级请求服务器最新版本
                onRefreshVersion();
            }
        }
    }

    @Override
    public void onProgress(float current, float total) {
        // Exact float equality: the service's final progress call must pass current equal to
        // total, or the screen never reaches the restart state.
        if (current == total) {
            btnSubmit.setEnabled(false);
            btnSubmit.setText("蓝牙写入成功");
            tvTip.setText("等待蓝牙自动断开重启...");
            mContainerView.setMode(PercentageView.Mode.ReStart);
            mContainerView.setImage(R.mipmap.bluetooth_version_restart);
            // 10秒后自动重新连接蓝牙
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBlueService.onScann();
                    btnSubmit.setEnabled(false);
                    btnSubmit.setText("蓝牙写入成功");
                    tvTip.setText("重新连接蓝牙中...");
                    mContainerView.setMode(PercentageView.Mode.ReConnecting);
                    mContainerView.setImage(R.mipmap.bluetooth_version_reconnect);
                }
            }, 10000);
        }else {
            // The view receives a fraction, not a percent; for example, 512 of 2048 gives 0.25.
            mContainerView.setPercentage(current / total);
        }
    }

    private void onRefreshVersion() {
        Log.i("BlueService", "当前版本： " + mVersion);
        // The server file is named after the device's software version, so a null mVersion
        // requests a file named "null.txt".
        RequestParams params = new RequestParams("http://app.example/bcoadbin/" + mVersion + ".txt");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                // An empty body means the server has no entry for this version, so the screen
                // shows the Empty state and the button stays disabled.
                if (response.length() == 0) {
                    btnSubmit.setEnabled(false);
                    btnSubmit.setText("无此蓝牙版本");
                    tvTip.setText("服务器无此蓝牙版本");
                    tvMode.setText("升级模式：在线升级");
                    String  text = getResources().getString(R.string.upgrade_version_info, mVersion, mHard);
                    tvInfo.setText(text);
                    mContainerView.setMode(PercentageView.Mode.Empty);
                    mContainerView.setImage(R.mipmap.bluetooth_version_empty);
                    return;
                }
                // Only the first comma-separated field is used. It is read as "hardware=file"; for
                // example, "2.0=fw_2.0.bin" gives a target hardware of "2.0" and the file
                // "fw_2.0.bin".
                String[] array = response.split(",");
                String version = array[0];
                if (version == null) {
                    btnSubmit.setEnabled(false);
                    btnSubmit.setText("无此蓝牙版本");
                    tvTip.setText("服务器无此蓝牙版本");
                    tvMode.setText("升级模式：在线升级");
                    String  text = getResources().getString(R.string.upgrade_version_info, mVersion, mHard);
                    tvInfo.setText(text);
                    mContainerView.setMode(PercentageView.Mode.Empty);
                    mContainerView.setImage(R.mipmap.bluetooth_version_empty);
                    return;
                }
                try {
                    String[] arrayVersions = version.split("=");
                    String v = arrayVersions[1];
                    int length = v.length();
                    // Values longer than 8 characters are cut just after the first ".bin":
                    // "fw_2.0.bin\n" has ".bin" at index 6, so substring(0, 10) keeps "fw_2.0.bin"
                    // and drops the newline.
                    if (length > 8) {
                        // 截取到 .bin 结尾
                        String binSuffix = ".bin";
                        int nIndex = v.indexOf(binSuffix);
                        if (nIndex >= 0) {
                            nIndex += binSuffix.length();
                            v = v.substring(0, nIndex);
                        }
                    }
                    mUpgradeHard = arrayVersions[0];
                    mUpgradeVersion = v;
                    int num = compareVersions(mHard, mUpgradeHard);
                    // compareVersions only yields -1, 0 or 1. A target that is equal, lower or
                    // cannot be parsed shows "latest version", and only a higher target enables
                    // the button.
                    if (num == 0 || num < 0) {
                        tvMode.setText("升级模式：在线升级");
                        String  text = getResources().getString(R.string.upgrade_version_info, mVersion, mHard);
                        tvInfo.setText(text);
                        mContainerView.setMode(PercentageView.Mode.Last);
                        mContainerView.setImage(R.mipmap.bluetooth_version_last);
                        btnSubmit.setEnabled(false);
                        btnSubmit.setText("已是最新版本");
                        tvTip.setText("蓝牙已是最新版本");
                    }else if (num == 1) {
                        tvMode.setText("升级模式：在线升级");
                        String  text = getResources().getString(R.string.upgrade_version_info, mVersion, mHard);
                        tvInfo.setText(text);
                        mContainerView.setMode(PercentageView.Mode.Connected);
                        mContainerView.setImage(R.mipmap.bluetooth_version_connecting);
                        btnSubmit.setEnabled(true);
                        btnSubmit.setText("升级蓝牙");
                        tvTip.setText("蓝牙已经连接，可以升级蓝牙");
                    }
                }catch (Exception ex) {
                    Log.e("UpgradeVersion", "" + ex.getMessage());
                }
            }
        });
    }

    /**
     * Compares the dot-separated parts numerically from left to right, for as many parts as local
     * has. It returns 1 at the first part where online is higher, -1 where it is lower, and 0 if
     * all checked parts match. For example, "1.2" vs "1.10" gives 1, and "1.2" vs "1.2.1" gives 0
     * because the extra online part is never read. Null input, a non-numeric part, or an online
     * string with fewer parts ("1.2.0" vs "1.2") throws and returns -1.
     */
    private int compareVersions(String local,String online){
        try {
            // 本地
            String[] localArray = local.split("\\.");
            // 线上
            String[] onlineArray = online.split("\\.");

            Integer localNum = 0;
            Integer onlineNum = 0;
            for (int i = 0; i < localArray.length;i++) {
                localNum = Integer.valueOf(localArray[i]);
                onlineNum = Integer.valueOf(onlineArray[i]);
                // Unboxed ints are compared here because == on two Integer objects compares
                // references, which can differ for equal values outside the small-integer cache.
                if (onlineNum.intValue() == localNum.intValue()) {
                    // 下个循环
                }else if (onlineNum > localNum) {
                    // 线上版本大于本地版本 需要升级
                    return 1;
                }else {
                    return -1;
                }
            }

            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

}
