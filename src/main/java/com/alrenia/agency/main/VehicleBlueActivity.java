/*
 * Drives a Bluetooth session with one vehicle. It connects using the address from the launching
 * intent. It reacts to each BlueService reply by its first decoded value, often sending the next
 * AT command so that one reply triggers the next query. Buttons send lock, seat-lock and status
 * commands, or post battery-change and status updates over HTTP through doHttp. A Handler carries
 * timed messages: 1 and 3 open a connection-timeout prompt and 2 restarts the link, while enable()
 * cancels message 1 and drops the connecting dialog, which turns a pending message 3 into a no-op.
 * Parsed readings are kept in mVehicle and later fill the status popup and the HTTP bodies.
 */
package com.alrenia.agency.main;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.ble.BlueBaseActivity;
import com.alrenia.agency.ble.BlueService;
import com.alrenia.agency.ble.ScanActivity;
import com.alrenia.agency.ble.VehicleInfo;
import com.alrenia.agency.callback.QuickLoadCallBack;
import com.alrenia.agency.util.DialogUtil;
import com.alrenia.agency.util.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class VehicleBlueActivity extends BlueBaseActivity {
    /**
     * Static, so the value is shared by every instance of this activity and outlives any one of
     * them; the shown code only ever sets it to true, when a heartbeat arrives.
     */
    private static boolean isHeart = false;
    /**
     * Replaced in onCreate by the bleAddress intent extra and handed to BlueService in
     * initialization().
     */
    protected String mBLEAddress = "";
    /**
     * Created in init(); its parse methods fill fields such as isGuarded, isElectOpen, mVersion
     * and the battery readings that later replies and button handlers read.
     */
    private VehicleInfo mVehicle;
    private Button btn_lock, btn_seat_lock, btn_now_status, btn_change_bettary;
    private PopupWindow mFailureWindow;
    private String carNumber = "";//车辆编号
    /**
     * Empty until the fault-status reply copies it from mVehicle; the HTTP calls send it with any
     * percent sign stripped.
     */
    private String electricityPercent = "";//电量
    private String strRemainderMileage = "";//剩余公里数
    private String errorStatus = "";//错误状态码
    /**
     * Taken from the launching intent and used only in the status popup text.
     */
    private String latitude = "", longitude = "";
    private String locktype = "";
    /**
     * Connecting dialog created in init(); while it is non-null the vehicle has not yet been
     * reported usable, which message 3 checks before prompting.
     */
    private ProgressDialog progressDialog;


    /**
     * Only status 4 acts: it posts message 2, which shows a reconnect dialog and asks BlueService
     * to restart the connection; the other statuses are logged only.
     */
    @Override
    public void onConnect(int status) {
        Log.e("BlueService", "onConnect  当前的连接状态： " + status);
        switch (status) {
            case 0:
                break;
            case 1:

                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                mHandler.sendEmptyMessage(2);
                break;
        }
    }

    /**
     * Marks the vehicle usable: removes any pending 28 s retry timeout (message 1), closes every
     * connecting dialog and the timeout window, then enables the four buttons. Nulling
     * progressDialog makes a later message 3 skip its prompt. Dismiss failures are caught, so the
     * buttons are still enabled.
     */
    private void enable() {
        mHandler.removeMessages(1);
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            DialogUtil.dismissProgressDialog();
            if (mFailureWindow != null) {
                mFailureWindow.dismiss();
            }
        } catch (Exception e) {
            Log.e("BlueService", " dialog is null!");
        }
        btn_lock.setEnabled(true);
        btn_now_status.setEnabled(true);
        btn_seat_lock.setEnabled(true);
        btn_change_bettary.setEnabled(true);
        Log.e("BlueService", " enable 显示当前的控件！");
    }

    /**
     * Counterpart of enable(), used before rescanning: greys the lock icon and disables the
     * buttons so no command can be sent while no vehicle is connected.
     */
    private void disable() {
        btn_lock.setBackgroundResource(R.mipmap.lock_disable);
        btn_lock.setEnabled(false);
        btn_now_status.setEnabled(false);
        btn_seat_lock.setEnabled(false);
        btn_change_bettary.setEnabled(false);
        Log.e("BlueService", " disable 隐藏当前的控件！");
    }


    /**
     * Stopping drops the Bluetooth link and all three pending handler messages, so no timeout
     * prompt or reconnect fires while the activity is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        disConnected();
        mHandler.removeMessages(1);
        mHandler.removeMessages(2);
        mHandler.removeMessages(3);
    }


    /**
     * Dispatches on the first value decoded from a reply; several cases parse into mVehicle and at
     * once send the next AT query, forming chains. For example, case 6 stores battery and asks
     * Mileage=?, case 7 stores mileage and asks ErrorStatus=?, and case 5 builds the popup.
     * Unknown codes are only logged.
     */
    @Override
    public void onReceive(final byte[] data) {
        int values[] = BlueService.arrayByteToInt(data);
        switch (values[0]) {
            case 1://查询当前的固件版本
                if (mBlueService != null) {
                    mBlueService.sendCommonData("AT+DevInfo=?");
                }
                break;
            case 3://查询设防信息
                // Fills mVehicle.isGuarded, which the lock button and the version reply (case 14)
                // read to choose between the lock and unlock paths.
                mVehicle.getGuardStatus(data);
                if (mBlueService != null) {

                    mBlueService.sendCommonData("AT+HardwareVersion=?");
                }

                break;
            case 2://车辆上下锁
                // A sub-code of 1 brings the controls back and queries the electric-lock state; 0
                // instead parses a deadline into mVehicle; other sub-codes do nothing.
                if (values[1] == 1) {
                    enable();//显示当前的控件按钮

                    if (mBlueService != null) {
                        mBlueService.sendCommonData("AT+ElectLock=?");
                    }
                    DialogUtil.dismissProgressDialog();
                }
                if (values[1] == 0) {
                    mVehicle.getDeadline(data);
                }
                break;
            case 4://读取保存信息
                // After parsing device info, the connection is reported to the server and the
                // bytes built by BlueService.timeToRent(1, 0, 0, 0) are written to the vehicle.
                mVehicle.getDeviceInfo(data);
                logUserOperation();
                byte[] bytes = BlueService.timeToRent(1, 0, 0, 0);

                if (mBlueService != null) {
                    mBlueService.sendCommonData(bytes);
                }

                break;
            case 14://基本信息
                DialogUtil.dismissProgressDialog();
                mVehicle.getVersion(data);//版本信息
                // The icon reflects the parsed state: guarded shows the lock image, otherwise the
                // unlock image.
                if (mVehicle.isGuarded) {
                    btn_lock.setBackgroundResource(R.mipmap.lock);
                } else {
                    btn_lock.setBackgroundResource(R.mipmap.unlock);
                }
                break;
            case 15://防盗锁
                // Mirrors the electric-lock state into the guard setting: open sends
                // GuardStatus=1, closed sends GuardStatus=0.
                mVehicle.getElecLock(data);
                if (mVehicle.isElectOpen) {
                    if (mBlueService != null) {
                        mBlueService.sendCommonData("AT+GuardStatus=1");
                    }
                } else {
                    if (mBlueService != null) {
                        mBlueService.sendCommonData("AT+GuardStatus=0");
                    }
                }
                break;
            case 19://防盗锁
                DialogUtil.dismissProgressDialog();

                break;
            case 18://鞍座锁状态
                DialogUtil.dismissProgressDialog();
                // getSeatStatus turns values[1] into a message; for example, 1 gives the locked
                // text and 4 falls to the generic default.
                Toast.makeText(VehicleBlueActivity.this, getSeatStatus(values), Toast.LENGTH_SHORT).show();
                break;

            case 6://查询电池电量
                mVehicle.getElectric(data);
                if (mBlueService != null) {
                    mBlueService.sendCommonData("AT+Mileage=?");
                }
                break;
            case 7://查询剩余里程
                mVehicle.getMileage(data);
                if (mBlueService != null) {
                    mBlueService.sendCommonData("AT+ErrorStatus=?");
                }
                break;
            case 5://查询设备状态和故障信息
                mVehicle.getErrorStatus(data);

                // Readings are copied out of mVehicle so setChange_bettary and setCarStatus send
                // the latest battery value.
                electricityPercent = mVehicle.electricityPercent;
                strRemainderMileage = mVehicle.strRemainderMileage;
                errorStatus = mVehicle.mErrorStatus;


                // Five lines joined by newlines; their count drives the popup height below.
                String info = getString(R.string.BleVersion) + ": " + mVehicle.mVersion + "\n"
                        + getString(R.string.BleFault) + ": " + errorStatus + "\n"
                        + getString(R.string.Lat) + ": " + latitude + "\n"
                        + getString(R.string.Lng) + ": " + longitude + "\n"
                        + getString(R.string.BikeEleTitle) + ": " + electricityPercent + "(" + mVehicle.Qremainder + "/" + mVehicle.Qmax + ")";


                final View v = LayoutInflater.from(this).inflate(R.layout.item_bluetooth_status, null);
                final PopupWindow mPopWindow = DialogUtil.showMapMenu(VehicleBlueActivity.this, btn_now_status, v);

                // Height grows with the line count: the five lines here, with say a 20 px line
                // dimension and a 60 px base, give 5 * 20 + 60 = 160 px.
                int popHeight = (int) (info.split("\n").length * getResources().getDimension(R.dimen.pop_space_line) + getResources().getDimension(R.dimen.pop_space_height));
                int popWidth = (int) getResources().getDimension(R.dimen.pop_width);

                TextView item_bluetooth_status_message = (TextView) v.findViewById(R.id.item_bluetooth_status_message);
                RelativeLayout container = (RelativeLayout) v.findViewById(R.id.item_bluetooth_container);
                // Explicit width and height replace the layout's own size so the container fits
                // the text and stays centred.
                RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(popWidth, popHeight);
                containerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                container.setLayoutParams(containerParams);
                Button item_bluetooth_status_ok = (Button) v.findViewById(R.id.item_bluetooth_status_ok);

                item_bluetooth_status_message.setText(info);
                item_bluetooth_status_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mPopWindow.dismiss();
                        // OK closes the popup and uploads the collected vehicle status.
                        setCarStatus();//上传车辆信息

                    }
                });


                break;
            case 224:

                // Only sub-code 4 leads to the firmware version query; any other sub-code is
                // ignored.
                if (values[1] == 4) {
                    if (mBlueService != null) {
                        mBlueService.sendCommonData("AT+DevInfo=?");//查询当前的固件版本
                    }
                }
                break;
            case 48://心跳数据
                // A heartbeat with sub-code 0 gets a reply: the timeToRent buffer is reused with
                // its first three bytes overwritten, 0x30 being 48, the same code as this case.
                if (values[1] == 0) {
                    byte[] heartbeatReply = BlueService.timeToRent(1, 0, 0, 0);
                    heartbeatReply[0] = 0x30;
                    heartbeatReply[1] = 0x00;
                    heartbeatReply[2] = 0x00;
                    if (mBlueService != null) {
                        mBlueService.sendCommonData(heartbeatReply);
                    }
                }
                isHeart = true;

                // Any heartbeat counts as a live link, so the controls are enabled here too, which
                // also cancels the pending retry timeout.
                if (mBlueService != null) {
                    enable();//显示当前的控件按钮
                }

                break;
        }
        Log.e("BlueService", "onReceive  蓝牙接收参数： " + values[0]);
    }

    /**
     * 上报连接车辆的操作记录
     */
    private void logUserOperation() {
        // Reports a CONNECT operation for carNumber; the response status is parsed but nothing is
        // shown to the user.
        RequestParams params = new RequestParams("https://app.service.example/android/appcustomer/open/logUserOperation.json");
        params.addBodyParameter("bikeid", carNumber);
        params.addBodyParameter("operatetype", "CONNECT");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject obj = new JSONObject(s);
                    int status = obj.optInt("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Maps the sub-code in values[1] to seat-lock text; 4 and anything outside 0 to 6 get the
     * generic default. values must hold at least two entries.
     */
    public String getSeatStatus(int[] values) {
        int state = values[1];
        String info = "";
        switch (state) {
            case 0:
                info = "鞍座锁解锁状态";
                break;
            case 1:
                info = "鞍座锁上锁状态";
                break;
            case 2:
                info = "鞍座锁解锁执行中";
                break;
            case 3:
                info = "鞍座锁上锁执行中";
                break;
            case 5:
                info = "打卡失败，请在电机停止状态打开鞍座锁";
                break;
            case 6:
                info = "发热保护，此时为上锁状态，请在20s后再试";
                break;
            default:
                info = "鞍座锁状态";
                break;
        }
        return info;
    }


    /**
     * If the service is not bound, the activity closes. If Bluetooth is off, adapter.enable()
     * returns before the radio is on, so the connect waits 7 s. A fresh 8 s timeout (message 3) is
     * posted once that connect starts, i.e. 15 s after this call.
     */
    @Override
    public void initialization() {
        if (mBlueService == null) {
            Toast.makeText(VehicleBlueActivity.this, "蓝牙绑定服务失败！", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mBlueService.setDeviceAddress(mBLEAddress);
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = manager.getAdapter();
        if (!adapter.isEnabled()) {
            //开启蓝牙
            adapter.enable();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBlueService.onConnect();// 进行连接车辆
                    mHandler.sendEmptyMessageDelayed(3, 8000);//若是8s后未连接上蓝牙设备，则提示重新连接
                }
            }, 7000);

        } else {
            mBlueService.onConnect();// 进行连接车辆
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate, so mBLEAddress and the other fields are already
        // set when the base class's onCreate runs.
        mBLEAddress = getIntent().getStringExtra("bleAddress");
        carNumber = getIntent().getStringExtra("bikeid");
        latitude = getIntent().getStringExtra("latitude");
        longitude = getIntent().getStringExtra("longitude");
        locktype = getIntent().getStringExtra("locktype");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_ble);
        init();
    }

    /**
     * Wires the buttons, starts location updates and the connecting dialog, and posts the 8 s
     * timeout; mVehicle is created first because the lock button reads it.
     */
    private void init() {
        mVehicle = new VehicleInfo(this);
        initToolbar(true, "车辆控制", "");
        locationClient.startLocation();
        btn_lock = (Button) findViewById(R.id.btn_lock);
        btn_seat_lock = (Button) findViewById(R.id.btn_seat_lock);
        btn_now_status = (Button) findViewById(R.id.btn_now_status);
        btn_change_bettary = (Button) findViewById(R.id.btn_change_bettary);


        // Leaves the current vehicle: disables controls, drops the link and clears the stored
        // address before opening ScanActivity with request code 1.
        tv_toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disable();//隐藏当前的控件按钮
                if (mBlueService != null) {
                    mBlueService.onDisConnected();//断开连接
                    mBlueService.setDeviceAddress(null);

                }
                Intent intent = new Intent(VehicleBlueActivity.this, ScanActivity.class);
                startActivityForResult(intent, 1);
            }
        });
        btn_now_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBlueService != null) {
                    // Starts the status query; the readings and popup appear only once replies
                    // arrive in onReceive.
                    mBlueService.sendCommonData("AT+Q=?");
                }
            }
        });
        btn_lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The command follows the parsed guard state: guarded sends ElectLock=0 under an
                // unlocking prompt, otherwise ElectLock=1 under a locking one. Only locktype 1
                // gets the in-progress unlock text; every other value asks for a long brake press.
                if (mVehicle.isGuarded) {
                    switch (locktype) {
                        case "0":
                            DialogUtil.showProgressDialog(VehicleBlueActivity.this, "请长按刹车解锁", false, true);
                            break;
                        case "1":
                            DialogUtil.showProgressDialog(VehicleBlueActivity.this, "正在解锁中", false, true);
                            break;
                        default:
                            DialogUtil.showProgressDialog(VehicleBlueActivity.this, "请长按刹车解锁", false, true);
                            break;
                    }
                    if (mBlueService != null) {
                        mBlueService.sendCommonData("AT+ElectLock=0");
                    }

                } else {
                    DialogUtil.showProgressDialog(VehicleBlueActivity.this, "上锁中", false, false);
                    if (mBlueService != null) {
                        mBlueService.sendCommonData("AT+ElectLock=1");
                    }
                }

            }
        });
        btn_seat_lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog stays until a seat-lock reply (case 18) dismisses it.
                DialogUtil.showProgressDialog(VehicleBlueActivity.this, "鞍座正在打开");
                if (mBlueService != null) {
                    mBlueService.sendCommonData("AT+SeatLock=0");
                }
            }
        });
        btn_change_bettary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setChange_bettary();
            }
        });


        // Shown before message 3 is posted below, so that message finds it non-null if nothing has
        // connected within 8 s.
        try {
            progressDialog = new ProgressDialog(VehicleBlueActivity.this);
            progressDialog.setMessage("正在连接车辆");
            progressDialog.show();
        } catch (Exception e) {
            Log.e("BlueService", "弹窗失败");
        }

        mHandler.sendEmptyMessageDelayed(3, 8000);//若是8s后未连接上蓝牙设备，则提示重新连接
    }


    /**
     * 换电提交
     */
    private void setChange_bettary() {
        // Sends the battery-change request with the last battery reading, e.g. 85% goes out as 85.
        // Status 0 with error code 60001 runs quickLogin and, on success, repeats this whole
        // request; otherwise reLogin is called. Other status-0 replies show msg, status 1 shows
        // success, and any other status shows nothing.
        RequestParams params = new RequestParams("https://app.service.example/android/appcustomer/bike/changeBattery.json");
        params.addBodyParameter("bikeid", carNumber);
        params.addBodyParameter("electricity", electricityPercent.replace("%", ""));
        DialogUtil.showProgressDialog(VehicleBlueActivity.this, "正在换电");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String s) {
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject obj = new JSONObject(s);
                    int status = obj.optInt("status");
                    String msg = obj.optString("msg");
                    switch (status) {
                        case 0:
                            if (obj.optString("errorcode").equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean ok) {
                                        if (ok) {
                                            setChange_bettary();
                                        } else {
                                            reLogin(VehicleBlueActivity.this);
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(VehicleBlueActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 1:
                            Toast.makeText(VehicleBlueActivity.this, "换电成功!", Toast.LENGTH_SHORT).show();

                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * 上传车辆信息
     */
    private void setCarStatus() {

        // Uploads the status with empty lat and lng and mileage 0. Unlike setChange_bettary, a
        // status-0 reply without code 60001 shows nothing, while statuses other than 0 and 1 show
        // msg.
        RequestParams params = new RequestParams("https://app.service.example/android/appcustomer/bike/updateBikeInfo.json");
        params.addBodyParameter("bikeid", carNumber);
        params.addBodyParameter("lat", "");
        params.addBodyParameter("lng", "");
        params.addBodyParameter("electricity", electricityPercent.replace("%", ""));
        params.addBodyParameter("mileage", "0");
        DialogUtil.showProgressDialog(VehicleBlueActivity.this, "上传车辆状态");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String s) {
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject obj = new JSONObject(s);
                    int status = obj.optInt("status");
                    String msg = obj.optString("msg");
                    switch (status) {
                        case 0:
                            if (obj.optString("errorcode").equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean ok) {
                                        if (ok) {
                                            setCarStatus();
                                        } else {
                                            reLogin(VehicleBlueActivity.this);
                                        }
                                    }
                                });
                            }
                            break;
                        case 1:
                            Toast.makeText(VehicleBlueActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(VehicleBlueActivity.this, msg, Toast.LENGTH_SHORT).show();
                            break;
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Built with the no-argument constructor while the activity is constructed, so messages are
     * handled on that thread's looper. Messages 1 and 3 are connection timeouts; message 2
     * restarts the link after onConnect reports status 4.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    tip();
                    break;
                case 2:
                    // Any open progress dialog is replaced by the reconnect message before the
                    // restart is requested.
                    DialogUtil.dismissProgressDialog();
                    String text = getResources().getString(R.string.connect_reconnect);
                    DialogUtil.showProgressDialog(VehicleBlueActivity.this, text);
                    if (mBlueService != null) {
                        mBlueService.onRestartConnect();
                    }
                    break;
                case 3:
                    // progressDialog stays until enable() marks the vehicle connected or tip() shows.
                    if (progressDialog != null) {
                        tip();
                    }
                    break;
            }
        }
    };

    /**
     * Closes both dialogs and shows the timeout window anchored on btn_lock. OK retries through
     * openAccessBlue and onConnect and posts message 1 for 28 s, so a further failure reopens this
     * window; Cancel disconnects and finishes the activity.
     */
    private void tip() {
        DialogUtil.dismissProgressDialog();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        final View v = LayoutInflater.from(VehicleBlueActivity.this).inflate(R.layout.item_bluetooth_tips, null);
        TextView item_tip_message = (TextView) v.findViewById(R.id.item_tip_message);
        Button item_tip_ok = (Button) v.findViewById(R.id.item_tip_ok);
        Button item_tip_cancel = (Button) v.findViewById(R.id.item_tip_cancel);
        item_tip_message.setText(R.string.connect_tip_time_out);
        mFailureWindow = DialogUtil.showMapMenu(VehicleBlueActivity.this, btn_lock, v);
        item_tip_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFailureWindow.dismiss();
                if (mBlueService != null) {
                    mBlueService.openAccessBlue();
                    mBlueService.onConnect();
                }
                DialogUtil.showProgressDialog(VehicleBlueActivity.this, "正在连接车辆");
                mHandler.sendEmptyMessageDelayed(1, 28000);//若是28S后未连接上蓝牙设备，则提示重新连接

            }
        });
        item_tip_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFailureWindow.dismiss();
                if (mBlueService != null) {
                    mBlueService.onDisConnected();//断开连接
                }
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onPause() {
        // Only the 8 s timeout is removed on pause; messages 1 and 2 are removed in onStop.
        super.onPause();
        mHandler.removeMessages(3);
    }
}
