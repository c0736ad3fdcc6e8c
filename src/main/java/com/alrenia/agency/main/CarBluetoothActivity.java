/*
 * Connects over Bluetooth LE to one vehicle whose address comes from the launching intent, then
 * lets the user lock or unlock it, open the seat, read its status and record a battery change.
 * When the base class reports the service connection, it scans for a device whose colon-free
 * address matches and connects to it. On GATT discovery it sends a handshake, as AT text when
 * bleModel is 0 and as checksummed byte frames otherwise. Every outgoing command goes through the
 * shared fields stringCommand and byteCommand and is sent by mHandler messages 23 and 24. Replies
 * reaching setData are dispatched on their first code to queue the next query, enable the buttons
 * or redraw the lock icon. A charge reply is routed by mBaseAction either to an upload that fills
 * the status dialog or to a battery-change request.
 */
package com.alrenia.agency.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.ble.BleBaseActivity;
import com.alrenia.agency.ble.BluetoothLeService;
import com.alrenia.agency.callback.QuickLoadCallBack;
import com.alrenia.agency.util.DialogUtil;
import com.alrenia.agency.util.FormatUtil;
import com.alrenia.agency.util.NetUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

/**
 * Base-class fields and hooks used here (mBLE, bleCarInfo, bleModel, the command fields and the
 * set* callbacks) are inherited from BleBaseActivity; this class only decides what to send and how
 * to react.
 */
public class CarBluetoothActivity extends BleBaseActivity {
    private final String TAG = CarBluetoothActivity.class.getSimpleName();


    /**
     * One progress dialog reused for every wait message, so onShow replaces its text instead of
     * stacking dialogs.
     */
    private ProgressDialog mProgressDialog;
    private Button btnLock, btnSaddle,btnRealStatus,btnBattery;
    /**
     * Connection state as this screen sees it; only the connection timeout (message 256) reads it,
     * to decide whether to prompt.
     */
    public enum VehicleStatus{
        Initialize,
        Connected,
        DisConnected
    }
    /**
     * Becomes Connected when the handshake reply arrives (code 1 for model 0, 0x39 for model 1)
     * and DisConnected on a GATT disconnect.
     */
    private VehicleStatus mVehicleStatus = VehicleStatus.Initialize;
    /**
     * Records which button asked for the charge, because the status and battery buttons can send
     * the same query and the reply alone cannot tell them apart.
     */
    public enum BaseAction{
        Initialize,
        Battery,
        Status
    }
    /**
     * Initialize means a charge reply triggers neither the upload nor the battery-change request.
     */
    private BaseAction mBaseAction = BaseAction.Initialize;


    /**
     * Filled from the intent in onCreate (number, coordinates, lock type) or from replies in
     * setData (charge, mileage, fault text); electricityPercent must be set before messages 5 or 6
     * run, since both strip '%' from it.
     */
    private String carNumber,electricityPercent,mRemindMileage,latitude,longitude,mErrorStatus,locktype;
    /**
     * Time of the last lock-button tap, used by message 2 to keep the lock prompt visible for at
     * least one second.
     */
    private long mLockTime;

    /**
     * Shared by the status dialog and both onShowDialog prompts; whichever was created last is the
     * one message 2 and the cancel button dismiss, and while it is showing onShowDialog refuses to
     * open another.
     */
    private AlertDialog mRealStatusDialog = null;
    private RelativeLayout mRealProgressView,mRealContentView;
    private TextView mRealMessageView,mRealTitleView;
    private Button mRealCancelView;



    /**
     * Created on the activity's own thread, so every message and posted Runnable here runs on the
     * main thread and may touch views; replies use it to get back onto that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Message codes: 1 disable buttons, 2 lock state changed, 3 drop connection, 4
            // disconnected, 5 upload status, 6 battery change, 7 start scan, 23/24 send
            // text/bytes, 25 keep-alive frame, 256 connection timeout.
            switch (msg.what) {
                case 5:
                    onUpdateData();
                    break;
                case 6:
                    onChangeBattery();
                    break;
                // Sends whatever byteCommand holds when the message is handled, so a later
                // assignment before handling replaces the earlier command.
                case 24:
                    if (mBLE != null) {
                        mBLE.sendMsgToBle(byteCommand);
                    }
                    break;
                // Same rule as message 24, for the AT text in stringCommand.
                case 23:{
                    if (mBLE != null) {
                        mBLE.sendMsgToBle(stringCommand);
                    }
                    break;
                }
                // The null check makes a repeated 3 do nothing; the service is unbound only when a
                // connection object existed.
                case 3: {
                    if (mBLE != null) {
                        mBLE.close();
                        mBLE = null;
                        unbindService(mServiceConnection);
                    }
                    break;
                }
                // Frame for model 1 sent 20 seconds after the handshake and again 20 seconds after
                // each 0x32 reply, so it repeats for as long as the vehicle keeps answering.
                case 25:{
                    byte[] bytes = {0x32,0x04,0x0A,0x0A,0x05,0x05,0x00};
                    // Checksum over the first six bytes: 0x32+0x04+0x0A+0x0A+0x05+0x05 = 0x54,
                    // stored in the last slot.
                    bytes[bytes.length-1] = sumCheck(bytes,bytes.length-1);
                    if (mBLE != null) {
                        mBLE.sendMsgToBle(bytes);
                    }
                    break;
                }
                // Arrives after a lock or unlock reply (and after the model 1 handshake) with
                // bleCarInfo already updated by the base class.
                case 2: { //锁状态更新
                    // If more than a second has passed since the lock tap, the prompt closes now;
                    // otherwise it closes one second from now, so it stays up for at least that
                    // second and at most about two.
                    if((System.currentTimeMillis()-mLockTime)>1000){
                        if(mRealStatusDialog!=null){
                            mRealStatusDialog.dismiss();
                        }
                    }else{
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(mRealStatusDialog!=null){
                                    mRealStatusDialog.dismiss();
                                }
                            }
                        },1000);
                    }
                    // Also clears any progress dialog left from connecting.
                    onDismiss();
                    // The icon follows isElectOpen, while the lock button decides its action from
                    // isGuarded.
                    if(bleCarInfo.isElectOpen){
                        btnLock.setBackgroundResource(R.mipmap.lock);
                    }else {
                        btnLock.setBackgroundResource(R.mipmap.unlock);
                    }

                    break;
                }
                // Starts scanning with whichever scanner API the platform level supports; both
                // callbacks stop the scan themselves once the wanted device is seen.
                case 7:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // stopScanDevice nulls the scanner, so a later scan request rebuilds it
                        // from the adapter.
                        if (mBluetoothLeScanner == null) {
                            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                            mBluetoothAdapter = mBluetoothManager.getAdapter();
                            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                        }
                        try {
                            mBluetoothLeScanner.startScan(mScanCallBack);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // When starting the scan throws, it retries every 200 ms until a start
                            // succeeds.
                            mHandler.sendEmptyMessageDelayed(7, 200);
                        }

                    } else {
                        if (mBluetoothAdapter == null) {
                            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                            mBluetoothAdapter = mBluetoothManager.getAdapter();
                        }
                        mBluetoothAdapter.startLeScan(mLeScanCallBack);
                    }
                    break;
                // Scheduled 18 s after the service connects and again 20 s after each retry; it
                // only prompts while no handshake has marked the vehicle Connected.
                case 256: { //连接超时提示
                    if (mVehicleStatus != VehicleStatus.Connected) {
                        try {
                            onDismiss();
                            onShowDialog("连接超时请再次尝试！", new DialogUtil.NoticeCallBack() {
                                @Override
                                public void confirm() {
                                    // Restarts the radio: off now, on after 800 ms, scan again at
                                    // 1200 ms and a fresh 20 s timeout, so the prompt can come
                                    // back if the retry also fails.
                                    if (mBluetoothAdapter.isEnabled()) {
                                        mBluetoothAdapter.disable();
                                    }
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
                                    // Declining stops the service and leaves the screen.
                                    stopBleService();
                                    finish();
                                }
                            });
                        } catch (Exception e) {
                            // If building the prompt throws, the screen is closed instead.
                            finish();
                        }
                    }
                    break;
                }
                // Same button disabling as message 1, and also marks the vehicle DisConnected so a
                // pending timeout will prompt.
                case 4:
                    mVehicleStatus = VehicleStatus.DisConnected;
                    btnLock.setBackgroundResource(R.mipmap.lock_disable);
                    btnLock.setEnabled(false);
                    btnRealStatus.setEnabled(false);
                    btnSaddle.setEnabled(false);
                    btnBattery.setEnabled(false);
                    break;
                // Used by the toolbar tap just before message 3 closes the connection.
                case 1:{ //禁用操作按钮
                    btnLock.setBackgroundResource(R.mipmap.lock_disable);
                    btnLock.setEnabled(false);
                    btnRealStatus.setEnabled(false);
                    btnSaddle.setEnabled(false);
                    btnBattery.setEnabled(false);
                    break;
                }
            }
        }
    };

    /**
     * Each button builds a command for the current bleModel, stores it in the shared command field
     * and queues message 23 (text) or 24 (bytes).
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // Toggles the lock: an armed vehicle (isGuarded) is unlocked, any other is locked,
                // and the reply leads to message 2, which closes the prompt and redraws the icon.
                case R.id.btn_lock: { //开锁/上锁
                    mLockTime = System.currentTimeMillis();
                    if(bleCarInfo.isGuarded){
                        // Lock type "1" gets its own prompt text; every other value, including an
                        // unknown one, gets the brake-hold prompt.
                        switch (locktype){
                            case "1":  //电机锁
                                onShowDialog("正在解锁中");
                                break;
                            default:
                                onShowDialog("请长按刹车解锁");
                                break;
                        }
                        if (bleModel == 0) {
                            stringCommand = "AT+ElectLock=0";
                            mHandler.sendEmptyMessage(23);
                        } else {
                            byte[] bytes = {0x2C, 0x07, 0x0A, 0x0A, 0x05, 0x05, 0x03, 0x64, 0x00,0x00};
                            // Passing the full length is harmless because the checksum slot is
                            // still zero when summed: 0x2C+0x07+0x0A+0x0A+0x05+0x05+0x03+0x64 =
                            // 0xB8.
                            bytes[bytes.length-1] = sumCheck(bytes,bytes.length);
                            byteCommand = bytes;
                            mHandler.sendEmptyMessage(24);
                        }
                    }else{
                        // For model 1 the lock path shows no prompt; the frame's checksum is
                        // 0x2B+0x06+0x0A+0x0A+0x05+0x05+0x01+0x64 = 0xB4.
                        if (bleModel == 0) {
                            onShowDialog("上锁中");
                            stringCommand = "AT+ElectLock=1";
                            mHandler.sendEmptyMessage(23);
                        } else {
                            byte[] bytes = {0x2B, 0x06, 0x0A, 0x0A, 0x05, 0x05, 0x01, 0x64, 0x00};
                            bytes[bytes.length-1] = sumCheck(bytes,bytes.length);
                            byteCommand = bytes;
                            mHandler.sendEmptyMessage(24);
                        }
                    }
                    break;
                }
                // Opens a dialog that shows only a spinner, then asks for the status; onUpdateData
                // later swaps in the text once the upload succeeds.
                case R.id.btn_now_status: { //当前状态
                    AlertDialog.Builder builder = new AlertDialog.Builder(CarBluetoothActivity.this);
                    View dialogView = LayoutInflater.from(CarBluetoothActivity.this).inflate(R.layout.bluetooth_dialog_view,null);
                    mRealProgressView = (RelativeLayout) dialogView.findViewById(R.id.rl_bluetooth_dialog_progress);
                    mRealContentView = (RelativeLayout) dialogView.findViewById(R.id.rl_bluetooth_dialog_content);
                    mRealMessageView = (TextView) dialogView.findViewById(R.id.tv_bluetooth_dialog_content);
                    mRealCancelView = (Button) dialogView.findViewById(R.id.btn_bluetooth_dialog_action);
                    mRealTitleView = (TextView) dialogView.findViewById(R.id.tv_bluetooth_dialog_title);
                    // Content, title and close button stay hidden until the post-upload Runnable
                    // reveals them.
                    mRealContentView.setVisibility(View.GONE);
                    mRealProgressView.setVisibility(View.VISIBLE);
                    mRealCancelView.setVisibility(View.INVISIBLE);
                    mRealTitleView.setVisibility(View.INVISIBLE);

                    mRealCancelView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(mRealStatusDialog!=null){
                                mRealStatusDialog.dismiss();
                            }
                        }
                    });
                    builder.setView(dialogView);
                    mRealStatusDialog = builder.create();
                    mRealStatusDialog.show();
                    // Tells the charge reply to go to message 5 (upload and show) rather than 6.
                    mBaseAction = BaseAction.Status;
                    // For model 0 this starts the chain in setData: the code 7 reply asks for
                    // faults, code 5 asks for charge, and code 6 finally dispatches on
                    // mBaseAction.
                    if (bleModel == 0) {
                        stringCommand = "AT+Mileage=?";
                        mHandler.sendEmptyMessage(23);
                    } else {
                        // Same charge query the battery button sends; checksum
                        // 0x2A+0x04+0x0A+0x0A+0x05+0x05 = 0x4C.
                        byte[] bytes = {0x2A, 0x04, 0x0A, 0x0A, 0x05, 0x05, 0x00};
                        bytes[bytes.length - 1] = sumCheck(bytes,bytes.length-1);
                        byteCommand = bytes;
                        mHandler.sendEmptyMessage(24);
                    }
                    break;
                }
                case R.id.btn_seat_lock: { //坐垫
                    Toast.makeText(CarBluetoothActivity.this, "鞍座正在打开", Toast.LENGTH_SHORT).show();
                    if (bleModel == 0) {
                        stringCommand = "AT+SeatLock=0";
                        mHandler.sendEmptyMessage(23);
                    } else {
                        // Unlike the other frames, the checksum of the first six bytes (0x56) is
                        // written at index 6 and the three trailing zero bytes are sent as they
                        // are.
                        byte[] bytes = {0x34, 0x04, 0x0A, 0x0A, 0x05, 0x05, 0x00, 0x00, 0x00, 0x00};
                        bytes[6] = sumCheck(bytes,6);
                        byteCommand = bytes;
                        mHandler.sendEmptyMessage(24);
                    }
                    break;
                }
                case R.id.btn_change_bettary: { //换电
                    // The charge reply will now lead to message 6 and the battery-change request.
                    mBaseAction = BaseAction.Battery;
                    if (bleModel == 0) {
                        stringCommand = "AT+Q=?";
                        mHandler.sendEmptyMessage(23);
                    } else {
                        byte[] bytes = {0x2A, 0x04, 0x0A, 0x0A, 0x05, 0x05, 0x00};
                        bytes[bytes.length-1] = sumCheck(bytes,bytes.length-1);
                        byteCommand = bytes;
                        mHandler.sendEmptyMessage(24);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };
    /**
     * Reads the vehicle's details from the intent, wires the four buttons, turns the radio on and
     * binds the LE service; scanning starts only once the base class reports the service
     * connected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_ble);
        initToolbar(true, "车辆控制", "");


        btnLock = (Button) findViewById(R.id.btn_lock);
        btnSaddle = (Button) findViewById(R.id.btn_seat_lock);
        btnRealStatus = (Button) findViewById(R.id.btn_now_status);
        btnBattery = (Button) findViewById(R.id.btn_change_bettary);

        btnLock.setOnClickListener(onClickListener);
        btnSaddle.setOnClickListener(onClickListener);
        btnBattery.setOnClickListener(onClickListener);
        btnRealStatus.setOnClickListener(onClickListener);

        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // Asks the adapter to switch on without prompting the user; scanning later retries if it
        // is not ready yet.
        mBluetoothAdapter.enable();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mBluetoothLeScanner = ((BluetoothManager) (this.getSystemService(BLUETOOTH_SERVICE))).getAdapter().getBluetoothLeScanner();
        }

        // The address is expected without colons, since scan results are compared after removing
        // theirs.
        mBLEAddress = getIntent().getStringExtra("bleAddress");
        carNumber = getIntent().getStringExtra("bikeid");
        latitude = getIntent().getStringExtra("latitude");
        longitude = getIntent().getStringExtra("longitude");
        locktype = getIntent().getStringExtra("locktype");
        // The extra must be a decimal integer string: 0 selects the AT text protocol, while
        // setData treats only 1 as the byte protocol.
        bleModel = Integer.parseInt(getIntent().getStringExtra("bleModel"));

        // With an empty address nothing is bound and confirming the notice closes the screen.
        if(mBLEAddress.equals("")){
            onShowDialog("电动车未绑定蓝牙,请先设置蓝牙地址", new DialogUtil.NoticeCallBack() {
                @Override
                public void confirm() {
                    CarBluetoothActivity.this.finish();
                }

                @Override
                public void cancel() {

                }
            });
        }else{
            bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Tapping the toolbar title disables the buttons and then closes the connection; the
        // handler keeps the two messages in that order.
        tv_toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHandler.sendEmptyMessage(1);
                mHandler.sendEmptyMessage(3);
            }
        });
        // Shown in every case; it is cleared by message 2, by the connection timeout, or replaced
        // by a later onShow.
        onShow("正在连接设备");
    }



    /**
     * Only logs the requested permissions and their results, tab-separated; nothing else reacts to
     * the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String permissionLog = "";
        if (permissions != null) {
            for (String permission : permissions) {
                permissionLog += permission + "\t";
            }
        }
        String grantLog = "";
        if (grantResults != null) {
            for (int grantResult : grantResults) {
                grantLog += grantResult + "\t";
            }
        }
        Log.e(TAG, "Permission: " + permissionLog + "\n GrantResult:" + grantLog);
    }

    /**
     * upload vehicle info
     */
    private void onUpdateData() {
        // Uploads the vehicle's position and charge, then on success fills the open status dialog;
        // a session error (60001) triggers a quick login and a full retry.
        String url = "https://app.rental.example/android/appcustomer/bike/updateBikeInfo.json";
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("bikeid", carNumber);
        params.addBodyParameter("lat", latitude);
        params.addBodyParameter("lng", longitude);
        // Strips the percent sign, e.g. "85%" is sent as "85".
        params.addBodyParameter("electricity", electricityPercent.replace("%", ""));
        // Mileage is always sent as "0", whatever mRemindMileage holds.
        params.addBodyParameter("mileage", 0 + "");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    int status = jsonObject.optInt("status");
                    String msg = jsonObject.optString("msg");
                    // Any status other than 1 or 0 only shows the server's message as a toast.
                    switch (status) {
                        case 1:
                            Toast.makeText(CarBluetoothActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
                            // Text is filled only when a status dialog has been created; the
                            // battery path reaches here only through message 5, which it never
                            // sends.
                            if (mRealStatusDialog != null) {
                                // The one-second delay runs before the spinner is swapped for the
                                // text.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            mRealProgressView.setVisibility(View.GONE);
                                            mRealContentView.setVisibility(View.VISIBLE);
                                            String message = "";
                                            // Model 1 shows charge and coordinates only; other
                                            // models add the raw charge counters, fault text and
                                            // firmware code from bleCarInfo.
                                            if (bleModel == 1) { //小安
                                                message = "电量:" + electricityPercent + "\n" +
                                                        getString(R.string.Lat) + ": " + latitude + "\n" +
                                                        getString(R.string.Lng) + ": " + longitude + "\n";
                                            } else {
                                                // An empty fault string from the vehicle is shown as
                                                // the no-fault text.
                                                if(mErrorStatus.equals("")){
                                                    mErrorStatus = "无故障";
                                                }
                                                message = "电量:" + electricityPercent + "("+bleCarInfo.Qremainder+"/"+bleCarInfo.Qmax +")" + "\n" +
                                                        "故障信息:" + mErrorStatus +  "\n" +
                                                        "固件版本:"+ bleCarInfo.code +"\n"+
                                                        getString(R.string.Lat) + ": " + latitude + "\n" +
                                                        getString(R.string.Lng) + ": " + longitude + "\n";
                                            }
                                            mRealMessageView.setText(message);
                                            mRealCancelView.setVisibility(View.VISIBLE);
                                            mRealTitleView.setVisibility(View.VISIBLE);
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                }, 1000);

                            }

                            break;
                        // On status 0 only error code 60001 is handled: a successful quick login
                        // repeats the whole upload, a failed one sends the user to log in again;
                        // other codes show nothing.
                        case 0:
                            String errorcode = jsonObject.optString("errorcode");
                            if (errorcode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean aBoolean) {
                                        if (aBoolean) {
                                            onUpdateData();
                                        } else {
                                            reLogin(CarBluetoothActivity.this);
                                        }
                                    }
                                });
                            }
                            break;
                        default:
                            Toast.makeText(CarBluetoothActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Records a battery change with the current charge; the progress dialog covers the request and
     * closes on any reply, including one whose JSON cannot be parsed.
     */
    public void onChangeBattery() {
        String URL = "https://app.rental.example/android/appcustomer/bike/changeBattery.json";
        RequestParams params = new RequestParams(URL);
        params.addBodyParameter("bikeid", carNumber);
        params.addBodyParameter("electricity", electricityPercent.replace("%", ""));
        onShow("正在换电");
        doHttp(params, new NetUtil.CallBack() {

            @Override
            public void onResponse(String s) {
                // Dismissed before parsing so a bad reply does not leave the spinner up.
                onDismiss();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    int status = jsonObject.optInt("status");
                    String msg = jsonObject.optString("msg");

                    // Only statuses 1 and 0 are handled; any other status shows nothing.
                    switch (status) {
                        case 1:
                            Toast.makeText(CarBluetoothActivity.this, "换电成功!", Toast.LENGTH_SHORT).show();
                            break;
                        // Session error 60001 retries the whole request after a quick login; other
                        // errors show the server message.
                        case 0:
                            String errorcode = jsonObject.optString("errorcode");
                            if (errorcode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean aBoolean) {
                                        if (aBoolean) {
                                            onChangeBattery();
                                        } else {
                                            reLogin(CarBluetoothActivity.this);
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(CarBluetoothActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }


    /**
     * Logs a CONNECT operation for this vehicle; the reply is parsed but its status changes
     * nothing.
     */
    private void onOperateRecord() {
        String url = "https://app.rental.example/android/appcustomer/open/logUserOperation.json";
        RequestParams requestParams = new RequestParams(url);
        requestParams.addBodyParameter("bikeid", carNumber);
        requestParams.addBodyParameter("operatetype", "CONNECT");
        doHttp(requestParams, new NetUtil.CallBack() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    jsonObject.optInt("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Requests the user record after each GATT discovery; only the session-expired case (status
     * "0", code 60001) acts, by logging in again and repeating the request.
     */
    private void onUpdateAgency() {
        String URL = "https://app.rental.example/android/appcustomer/user/getUser.json";
        RequestParams params = new RequestParams(URL);
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // Status is read as a string here, unlike the other requests, so the cases
                    // compare "1" and "0".
                    String status = jsonObject.optString("status");
                    switch (status) {
                        case "1":
                            break;
                        case "0":
                            String errorcode = jsonObject.optString("errorcode");
                            if (errorcode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean aBoolean) {
                                        if (aBoolean) {
                                            onUpdateAgency();
                                        } else {
                                            reLogin(CarBluetoothActivity.this);
                                        }
                                    }
                                });
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Stops any running scan before the base class tears down, so no scan callback arrives after
     * the activity is gone.
     */
    @Override
    protected void onDestroy() {
        stopScanDevice();
        super.onDestroy();
    }


    /**
     * Stops scanning with the API matching the platform level; on the newer path the scanner is
     * also nulled so the next scan request fetches a fresh one.
     */
    public void stopScanDevice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (mBluetoothLeScanner != null) {
                try {
                    mBluetoothLeScanner.stopScan(mScanCallBack);
                    mBluetoothLeScanner = null;
                } catch (Exception e) {
                    mBluetoothLeScanner = null;
                }
            }
        } else {
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.stopLeScan(mLeScanCallBack);
            }
        }
    }

    //    判断蓝牙 先扫描出来
    private ScanCallback mScanCallBack = new ScanCallback() {
        // Compares each result with the wanted address after dropping colons, e.g.
        // "AA:BB:CC:DD:EE:FF" must equal "AABBCCDDEEFF" exactly, including letter case.
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (result == null) {
                return;
            }
            // Without an address there is nothing to match, so results are ignored.
            if (mBLEAddress==null){
                return;
            }
            BluetoothDevice device = result.getDevice();
            Log.e("ScanActivity", "" + device.getAddress());
            try {
                if (!mBLEAddress.equals("")) {
                    if (mBLEAddress.equals(device.getAddress().replace(":", ""))) {
                        // The scan is stopped only while the adapter reports STATE_ON; the connect
                        // call below runs either way.
                        if ((mBluetoothAdapter != null) && (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)) {
                            mBluetoothLeScanner.stopScan(mScanCallBack);
                        }
                        // Keeps the matched device and asks the service to connect; any exception,
                        // such as no service yet, is only logged.
                        mBleDevice = device;
                        mBLE.connect(mBleDevice.getAddress());
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Batch results are looked at but never acted on; matching happens only in onScanResult.
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            if (results == null) {
                return;
            }
            for (ScanResult result : results) {
                result.getDevice();
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };
    /**
     * Matching for platforms below N: same colon-free, exact comparison as mScanCallBack.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallBack = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (!mBLEAddress.equals("")) {
                if (mBLEAddress.equals(device.getAddress().replace(":", ""))) {
                    if ((mBluetoothAdapter != null) && (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)) {
                        mBluetoothAdapter.stopLeScan(mLeScanCallBack);
                    }
                    mBluetoothAdapter.stopLeScan(mLeScanCallBack);
                    mBleDevice = device;
                    try {
                        mBLE.connect(mBleDevice.getAddress());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };




    /**
     * Called once services are discovered: sends the handshake for the protocol in use and checks
     * the session with onUpdateAgency.
     */
    @Override
    protected void setGattDiscovered() {
        // Model 0 greets with "AT+BLEConnect", and its reply (code 1) enables the buttons.
        if (bleModel == 0) {
            stringCommand = "AT+BLEConnect";
            mHandler.sendEmptyMessage(23);
        } else {
            // Resets the charge routing so the handshake's reply triggers no upload or battery
            // request.
            mBaseAction = BaseAction.Initialize;
            // The second value is the decimal literal 07; the checksum over the first nine bytes
            // is 0x39+7+0x0A+0x0A+0x05+0x05+0x01+0x05+100 = 0xC8.
            byte[] bytes = {0x39, 07, 0x0A, 0x0A, 0x05, 0x05, 0x01, 0x05, 100,0x00};
            bytes[bytes.length-1] = sumCheck(bytes,bytes.length-1);

            byteCommand = bytes;
            mHandler.sendEmptyMessage(24);
        }
        onUpdateAgency();
    }

    /**
     * Starts scanning once the service is bound and arms the first 18-second connection timeout.
     */
    @Override
    protected void setServiceConnected() {
        mHandler.sendEmptyMessage(7);
        //连接超时检查
        mHandler.sendEmptyMessageDelayed(256, 18000);
    }

    /**
     * Disables the controls and marks the vehicle DisConnected through message 4.
     */
    @Override
    protected void setGattDisconnected() {
        mHandler.sendEmptyMessage(4);
    }

    /**
     * Converts the notification to ints in the shared bleCode and dispatches on its first value;
     * for model 0 most replies just queue the next AT query, so one request walks through several
     * steps.
     */
    @Override
    protected void setData(byte[] data) {
        bleCode = FormatUtil.arrayByteToInt(data);
        // Only bleModel 1 uses the byte protocol here; every other value is handled as AT text.
        if (bleModel == 1) { //小安
            xiaoAnSetData(bleCode);
        } else { //常规
            switch (bleCode[0]) {
                // Handshake reply: asks for device info and enables the controls on the main
                // thread, which also lets a pending timeout pass without prompting.
                case 1:
                    stringCommand = "AT+DevInfo=?";
                    mHandler.sendEmptyMessage(23);
                    // Posted because this callback may not be on the main thread, and the view
                    // changes must be.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mVehicleStatus = VehicleStatus.Connected;
                            btnLock.setEnabled(true);
                            btnRealStatus.setEnabled(true);
                            btnSaddle.setEnabled(true);
                            btnBattery.setEnabled(true);
                        }
                    });
                    break;
                // Last step of the status or battery chain; with mBaseAction Initialize nothing
                // further happens.
                case 6: //电量
                    //更新电量百分比
                    electricityPercent = bleCarInfo.electricityPercent;
                    // Message 6 starts the battery-change request, message 5 the upload that fills
                    // the status dialog.
                    if (mBaseAction == BaseAction.Battery) {
                        mHandler.sendEmptyMessage(6);
                    } else if (mBaseAction == BaseAction.Status) {
                        mHandler.sendEmptyMessage(5);
                    }
                    break;
                // Follows with a hardware version query.
                case 2:
                    stringCommand = "AT+HardwareVersion=?";
                    mHandler.sendEmptyMessage(23);
                    break;
                case 14: {
                    stringCommand = "AT+ElectLock=?";
                    mHandler.sendEmptyMessage(23);
                    break;
                }
                // Keeps the remaining mileage and asks for the fault status next.
                case 7: //剩余里程
                    mRemindMileage = bleCarInfo.strRemainderMileage;

                    stringCommand = "AT+ErrorStatus=?";
                    mHandler.sendEmptyMessage(23);

                    break;
                // Shows the seat state text from bleCarInfo for this reply, on the main thread.
                case 18:{ // 鞍座
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            String str = bleCarInfo.getSeatStatus(data);
                            Toast.makeText(CarBluetoothActivity.this, str, Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
                }
                // Echoes the lock state back as a guard setting (1 when isElectOpen) and then lets
                // message 2 close the prompt and redraw the icon.
                case 15 : //锁车状态
                    if (bleCarInfo.isElectOpen) {
                        stringCommand = "AT+GuardStatus=1";
                        mHandler.sendEmptyMessage(23);
                    } else {
                        stringCommand = "AT+GuardStatus=0";
                        mHandler.sendEmptyMessage(23);
                    }
                    mHandler.sendEmptyMessage(2);
                    break;
                // Logs the connection on the server and sends the frame built by
                // FormatUtil.timeToRent(1, 0, 0, 0).
                case 4:
                    onOperateRecord();
                    byteCommand = FormatUtil.timeToRent(1, 0, 0, 0);
                    mHandler.sendEmptyMessage(24);
                    break;
                // Keeps the fault text and asks for the charge next.
                case 5:
                    //返回故障码
                    mErrorStatus = bleCarInfo.mErrorStatus;
                    stringCommand = "AT+Q=?";
                    mHandler.sendEmptyMessage(23);
                    break;
                // When the second value is 0, it builds the timeToRent frame, replaces its first
                // three bytes with 0x30, 0x00, 0x00 and sends it directly through mBLE rather than
                // through message 24.
                case 48 :{
                    if(bleCode[1]==0){
                        byteCommand = FormatUtil.timeToRent(1, 0, 0,0);
                        byteCommand[0] = 0x30;
                        byteCommand[1] = 0x00;
                        byteCommand[2] = 0x00;
                        mBLE.sendMsgToBle(byteCommand);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Handles byte-protocol replies by their first byte, reading the shared bleCode that setData
     * just filled with the same array.
     */
    private void xiaoAnSetData(int[] Code) {
        switch (bleCode[0]) {
            // Handshake reply: enables the controls and logs the connection on the main thread,
            // closes any prompt via message 2 and starts the 20-second keep-alive cycle of message
            // 25.
            case 0x39: { //握手
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mVehicleStatus = VehicleStatus.Connected;
                        btnLock.setEnabled(true);
                        btnRealStatus.setEnabled(true);
                        btnSaddle.setEnabled(true);
                        btnBattery.setEnabled(true);
                        //记录连接操作
                        onOperateRecord();
                    }
                });
                mHandler.sendEmptyMessage(2);
                mHandler.sendEmptyMessageDelayed(25, 20000);
                break;
            }
            // Charge reply: the same frame serves both buttons, so mBaseAction picks the upload
            // (Status) or the battery change (Battery).
            case 0x2A:
                electricityPercent = bleCarInfo.electricityPercent;
                if (mBaseAction == BaseAction.Status) {
                    mHandler.sendEmptyMessage(5);
                } else if (mBaseAction == BaseAction.Battery) {
                    mHandler.sendEmptyMessage(6);
                }
                break;
            // Reply to the keep-alive frame schedules the next one 20 seconds later; if no reply
            // comes, the cycle stops.
            case 0x32:{
                mHandler.sendEmptyMessageDelayed(25,20000);
                break;
            }
            // Replies to the lock (0x2B) and unlock (0x2C) frames both go to message 2, which
            // redraws the icon from bleCarInfo.
            case 0x2B:{
                mHandler.sendEmptyMessage(2);
                break;
            }
            case 0x2C:{
                mHandler.sendEmptyMessage(2);
                break;
            }
        }

    }

    /**
     * Shows msg in the single progress dialog, creating it on first use and dismissing a visible
     * one before showing the new text.
     */
    private void onShow(String msg) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        } else if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog.setMessage(msg);
        mProgressDialog.show();
    }

    /**
     * Safe to call before any progress dialog exists, since it then does nothing.
     */
    private void onDismiss() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Shows a non-cancelable two-button prompt that forwards the choice to callBack, which may be
     * null; the request is dropped while another prompt or the status dialog is showing.
     */
    private void onShowDialog(String str, final DialogUtil.NoticeCallBack callBack) {
        if ((mRealStatusDialog != null) && (mRealStatusDialog.isShowing())) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示").setMessage(str)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (callBack != null) {
                            callBack.confirm();
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (callBack != null) {
                            callBack.cancel();
                        }
                    }
                }).setCancelable(false);
        // Stored in the shared field so message 2 and the status dialog's close button can dismiss
        // it too.
        mRealStatusDialog = builder.create();
        mRealStatusDialog.show();
    }

    /**
     * One-button variant used for the lock and unlock prompts; it also stays up until dismissed by
     * message 2 or the user, and is dropped while another prompt is showing.
     */
    public void onShowDialog(String str) {
        if ((mRealStatusDialog != null) && (mRealStatusDialog.isShowing())) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(CarBluetoothActivity.this);
        builder.setMessage(str).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(false);
        mRealStatusDialog = builder.create();
        mRealStatusDialog.show();
    }

    /**
     * Adds the first length bytes as signed Java bytes, so values from 0x80 upward subtract;
     * length must not exceed bytes.length.
     */
    public byte sumCheck(byte[] bytes,int length) {
        int checkSum = 0x00; //初始化校验
        for (int i = 0; i < length; i++) { //求累加和

            checkSum += bytes[i];
        }
        // Only sums above 255 are negated in two's complement, e.g. 300 becomes -300, whose low
        // byte is 0xD4; sums from 0 to 255 pass unchanged, and negative sums keep their own low
        // byte.
        if (checkSum > 0xff) { //计算补码
            checkSum = ~checkSum + 0x01;
        }
        Log.e("sum","sum:"+checkSum);
        // Keeps the low eight bits, so 0x54 is returned as the byte 0x54 and 0xB4 as the negative
        // byte -76.
        return  (byte) (checkSum&0xff);
    }
}
