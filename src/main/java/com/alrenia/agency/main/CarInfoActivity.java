/*
 * Shows one fleet vehicle on an AMap map and lets an operator inspect, edit and remotely control
 * it. The vehicle id comes in through the launching Intent, and each onStart fetches the vehicle
 * from the server. The reply is stored in carInfo and in flags derived from it (isDisable, isGps,
 * useGps, isLongRent, batteryType), which are then posted through the handler to redraw the marker
 * and menu titles. Menu items, buttons and the edit dialog read that shared state and send further
 * server requests. Edits and the long-rent switch reload the vehicle by its code, while location
 * callbacks move a separate marker for the device itself.
 */
package com.alrenia.agency.main;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.alrenia.agency.R;
import com.alrenia.agency.ble.ScanActivity;
import com.alrenia.agency.callback.QuickLoadCallBack;
import com.alrenia.agency.util.DialogUtil;
import com.alrenia.agency.util.FormatUtil;
import com.alrenia.agency.util.NetUtil;
import com.alrenia.agency.view.FlowRadioGroup;
import com.alrenia.agency.zxing.activity.CaptureActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

/**
 * 车辆信息
 */

public class CarInfoActivity extends LocationBaseActivity {

    private MapView mapView;
    private AMap aMap;
    /**
     * polygon and polyline hold only the fence drawn most recently, while polygons and polylines
     * collect every fence drawn from the districts extra.
     */
    private Polygon polygon;
    private Polyline polyline;
    private ArrayList<Polygon> polygons;
    private ArrayList<Polyline> polylines;
    /**
     * marker is the vehicle marker and is replaced on each setCarAmap call; myMarker and myCircle
     * show the device position and are replaced on each successful location fix.
     */
    private Marker marker,myMarker;

    private Circle myCircle;

    private Button btn_car_control,btn_rent_record, btnBatteryUnLock;

    /**
     * Vehicle JSON from getBike, or the first row returned by queryBike. It stays null until the
     * first successful load, and the menu handler and most buttons return early while it is null.
     */
    private JSONObject carInfo;
    /**
     * carNumber and mBLEAddress are copied out of carInfo on every load. latitude and longitude
     * stay empty until the first successful location fix and are passed to the Bluetooth control
     * screen as they are.
     */
    private String carNumber = "", licencePlate = "",mBLEAddress = "" ,latitude = "",longitude = "", bikeid ="";
    int num = 0;
    private Menu mMenu;
    /**
     * isGps is true when the vehicle's client is one of two specific values, and it gates remote
     * lock, unlock, Bluetooth restart and seat-lock unlock. useGps only chooses the terminal text
     * in the marker snippet.
     */
    private boolean isGps = false,useGps = false;
    /**
     * Battery type names that become radio buttons in the edit dialog. Entries are only ever
     * appended, never cleared.
     */
    private ArrayList<String> batterytypes = new ArrayList<>();

    /**
     * Written from the server reply in setCarAmap and also by a radio selection in the edit
     * dialog, so the dialog preselects the stored type and the confirm check can see a new choice.
     */
    private String batteryType = "";

    /**
     * 1 when carInfo's longrent is "1" and 0 otherwise. Set in setCarAmap and read to title menu
     * position 9 and to decide which way the long-rent item switches.
     */
    private int isLongRent = 0;

    /**
     * addImei and addBleAddress hold the latest scan results for the edit dialog. isDisable is the
     * vehicle's disabled flag, where "1" means disabled, and it stays null until getBike succeeds.
     */
    private String addImei,addBleAddress,isDisable;

    private TextView tvScanCarNumber,tvScanLicencePlate;
    /**
     * The first four are request codes for onActivityResult. SET_CAR_AMAP, ACTIVATE_CAR and
     * REFRESH_DATE are message codes for the handler.
     */
    private final int CAR_NUMBER = 9989,LICENCE_PLATE = 9990,RESULT_SCAN = 9991,RESULT_QR = 9992,SET_CAR_AMAP = 2,ACTIVATE_CAR = 6, REFRESH_DATE = 1;
    private EditText et_car_number,et_licence_plate,et_imei,et_ble_address;
    /**
     * Lock type picked in the edit dialog: 0 or 1, or -1 for none. It is reset to -1 whenever the
     * dialog closes.
     */
    private int type = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mapView.onCreate must run before initView, because initAMap inside it calls
        // mapView.getMap.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_info);
        mapView = (MapView) findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);// 必须要写
        // initData runs first so that the battery type list is loaded, or its request started,
        // before the views exist.
        initData();
        initView();
        initListener();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so the vehicle is reloaded whenever the screen comes back from
        // the control, report or upgrade screens.
        getBike(bikeid);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each request code matches one scan launched from the edit dialog. Results land in the
        // dialog's fields, which exist only after addCarDialog has run.
        switch (requestCode) {
            case CAR_NUMBER:
                if (resultCode == RESULT_OK) {
                    // All whitespace is removed before parsing. The split then tests for the
                    // wrapped form, e.g. "abc$zupig{A123}" splits into ["abc", "A123}"] and yields
                    // "A123".
                    String result = data.getStringExtra("result").replaceAll("\\s*", "");
                    String arry[] = result.split("\\$zupig\\{");
                    String carNumber;
                    Log.e("jj",arry.length +"");
                    if(arry.length > 1)
                        carNumber = arry[1].replace("}","");
                    else{
                        // Without the wrapper, either of two fixed download-page prefixes is
                        // removed and whatever is left is used as the vehicle code.
                        carNumber = result.replace("http://www.bikefleet.example/index.php/Fleet/AppCustomer/download/","");
                        carNumber = carNumber.replace("http://www.bikefleet.example/public/download.html?id=","");
                    }
                    et_car_number.setText(carNumber);
                }
                break;
            case LICENCE_PLATE:
                if (resultCode == RESULT_OK) {
                    licencePlate = data.getStringExtra("result");
                    et_licence_plate.setText(licencePlate);
                }
                break;
            case RESULT_SCAN:// 蓝牙
                if (resultCode == RESULT_OK) {
                    // Colons are dropped, so a scanned address such as "AA:BB:CC:DD:EE:FF" becomes
                    // "AABBCCDDEEFF".
                    addBleAddress = data.getStringExtra("bleAddress").replace(":", "");
                    et_ble_address.setText(addBleAddress);
                }
                break;
            case RESULT_QR:// 二维码
                if (resultCode == RESULT_OK) {
                    addImei = data.getStringExtra("result").replaceAll("\\s*","");
                    // Scans carrying an IMEI label also set the Bluetooth address. Any other scan
                    // is put into the IMEI field unchanged, apart from the stripped whitespace.
                    if(addImei.contains("IMEI")){
                        // Keeps the text before "SN" and drops the label. For example,
                        // "IMEI:123456789012345SN9" becomes "123456789012345".
                        addImei = addImei.split("SN")[0].replace("IMEI:","");
                        int length = addImei.length() - 1;
                        // Builds the address from the last 12 characters, taking them in pairs in
                        // reverse order. For "123456789012345", length is 14 and the pairs
                        // 45,67,89,01,23,45 give "452301896745". The IMEI needs at least 12
                        // characters for these substrings.
                        addBleAddress = "" + addImei.substring(length-1,length+1) + addImei.substring(length-3,length-1) + addImei.substring(length-5,length-3)
                                + addImei.substring(length-7,length-5)+ addImei.substring(length-9,length-7)+ addImei.substring(length-11,length-9);
                        et_ble_address.setText(addBleAddress);
                    }
                    et_imei.setText(addImei);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The MapView lifecycle calls in onResume, onPause, onSaveInstanceState and onDestroy
        // forward each activity callback to the AMap view so it can manage its own rendering
        // state.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    /**
     * Renames the enable/disable item at position 0 to match isDisable, where "1" offers to enable
     * and anything else offers to disable. It does nothing before the first load.
     */
    public void setOptionsMenu(){
        if(isDisable == null) return;
        if(isDisable.equals("1"))
            mMenu.getItem(0).setTitle("启用车辆");
        else
            mMenu.getItem(0).setTitle("禁用车辆");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so that setOptionsMenu can rename item 0 later, outside the menu
        // callbacks.
        this.mMenu = menu;
        getMenuInflater().inflate(R.menu.activity_car_info, menu);

        Log.i("onCreateOptionsMenu",""+isDisable);
        // The menu is inflated with its default titles when the vehicle has not loaded yet.
        if(isDisable == null) return true;
        if(isDisable.equals("1"))
            mMenu.getItem(0).setTitle("启用车辆");
        else
            mMenu.getItem(0).setTitle("禁用车辆");

        // Position 9 is the long/short rent item. Its title offers the opposite of the current
        // isLongRent value.
        if(isLongRent == 0)
            mMenu.getItem(9).setTitle("设为长租");
        else
            mMenu.getItem(9).setTitle("设为短租");
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, so titles follow isDisable and isLongRent changes
        // made after creation, for example by enableBike, disableBike or a refresh.
        if(isDisable == null) return true;
        if(isDisable.equals("1"))
            menu.getItem(0).setTitle("启用车辆");
        else
            menu.getItem(0).setTitle("禁用车辆");

        if(isLongRent == 0)
            menu.getItem(9).setTitle("设为长租");
        else
            menu.getItem(9).setTitle("设为短租");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item needs vehicle data, so selections are consumed and ignored until carInfo is
        // loaded.
        if(carInfo == null) return true;
        switch (item.getItemId()){
            case R.id.menu_car_long:
                // Switches to the opposite rent mode after confirmation. setLongrent then reloads
                // the vehicle, which updates isLongRent.
                if(isLongRent == 0){
                    DialogUtil.showNoticeDialog("确定将此车设置为长租吗?", this, new DialogUtil.NoticeCallBack() {
                        @Override public void confirm() {
                            setLongrent(bikeid,1);
                        }
                        @Override public void cancel() {

                        }
                    });
                }else{
                    DialogUtil.showNoticeDialog("确定将此车设置为短租吗?", this, new DialogUtil.NoticeCallBack() {
                        @Override public void confirm() {
                            setLongrent(bikeid,0);
                        }
                        @Override public void cancel() {

                        }
                    });
                }
                break;
            case R.id.menu_change_activate:
                addCarDialog();
                break;
            case R.id.menu_activate:// 启用禁用
                // Goes through the handler, which picks enableBike or disableBike from isDisable.
                handler.sendEmptyMessage(ACTIVATE_CAR);
                break;
            case R.id.menu_history_location:// 历史位置
                Intent intent = new Intent(this, CarHistoryLocationActivity.class);
                intent.putExtra("bikeid", carInfo.optString("bikeid"));
                startActivity(intent);
                break;
            case R.id.menu_problem_report:
                intent = new Intent(this, ProblemReportActivity.class);
                intent.putExtra("Bike", carInfo.toString());
                startActivity(intent);
                break;
            case R.id.menu_gps_lock:
                // Remote lock, unlock and Bluetooth restart are only offered when isGps is true;
                // other vehicles get a toast instead.
                if(isGps)
                    DialogUtil.showNoticeDialog("是否上锁?", this, new DialogUtil.NoticeCallBack() {
                        @Override public void confirm() {
                            lockBike(carInfo.optString("bikeid"));
                        }
                        @Override public void cancel() {

                        }
                    });
                else
                    Toast.makeText(this,"此车暂不支持该功能！",Toast.LENGTH_SHORT).show();
                break;
            case R.id.menu_gps_unlock:
                if(isGps)
                    DialogUtil.showNoticeDialog("是否解锁?", this, new DialogUtil.NoticeCallBack() {
                        @Override public void confirm() {
                            unlockBike(carInfo.optString("bikeid"));
                        }
                        @Override public void cancel() {

                        }
                    });
                else
                    Toast.makeText(this,"此车暂不支持该功能！",Toast.LENGTH_SHORT).show();
                break;
            case R.id.menu_gps_ble:
                if(isGps)
                    DialogUtil.showNoticeDialog("是否重启蓝牙?", this, new DialogUtil.NoticeCallBack() {
                        @Override public void confirm() {
                            restartBluetooth(carInfo.optString("bikeid"));
                        }
                        @Override public void cancel() {

                        }
                    });
                else
                    Toast.makeText(this,"此车暂不支持该功能！",Toast.LENGTH_SHORT).show();
                break;
            case R.id.menu_operation_record:
                intent = new Intent(this, OperationRecordActivity.class);
                intent.putExtra("bikeid", carInfo.optString("bikeid"));
                startActivity(intent);
                break;
            case R.id.menu_operation_update:
                // Firmware upgrade is refused for this one client value before the role is even
                // checked.
                if(carInfo.optString("client").equals("xiaoan")){
                    Toast.makeText(this,"此车暂不支持该功能！",Toast.LENGTH_SHORT).show();
                    return true;
                }
                String role = sp.getString("roleType", "");
                Log.i("BlueService","RoleType"+role);
                // Roles "2" and "4" open the version-upgrade screen with Local set to false. Every
                // other role opens the Bluetooth upgrade screen. Both get the vehicle's Bluetooth
                // address.
                if(role.equals("2") || role.equals("4")){
                    intent = new Intent(this, UpgradeVersionActivity.class);
                    intent.putExtra("Bluetooth", carInfo.optString("bluetooth"));
                    intent.putExtra("Local", false);
                    startActivity(intent);
                }else{
                    intent = new Intent(this, UpgradeBluetoothActivity.class);
                    intent.putExtra("Bluetooth", carInfo.optString("bluetooth"));

                    startActivity(intent);
                }
                break;
        }

        return true;
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The vehicle id used by getBike on every onStart. Without this extra, getBike sends a
        // null id.
        bikeid = getIntent().getStringExtra("bikeid");
        // A battery type list passed in by the caller avoids a network request; when the extra is
        // absent, getbatlist fetches it instead.
        getbatlist(getIntent().getStringExtra("batteryTypes"));
    }

    /**
     * 初始化控件
     */
    private void initView() {
        initToolbar(true, "车辆信息", "");
        // The map must exist before the fences below are drawn, since setPolyline adds overlays to
        // aMap.
        initAMap();
        btn_car_control = (Button) findViewById(R.id.btn_car_control);
        btn_rent_record = (Button) findViewById(R.id.btn_rent_record);
        btnBatteryUnLock = (Button)findViewById(R.id.btn_battery_unlock);
        btnBatteryUnLock.setVisibility(View.GONE);

        // roleType comes from the stored "roleType" preference and is -1 when none is stored. Role
        // 3 hides the rent-record button here and unlocks plate editing in the edit dialog.
        if(!sp.getString("roleType", "").equals(""))
            roleType = Integer.parseInt(sp.getString("roleType", ""));
        else
            roleType = -1;

        if(roleType == 3)
            btn_rent_record.setVisibility(View.GONE);

        // Both lists must exist before the districts are parsed, because setPolyline appends to
        // them.
        polygons = new ArrayList<>();
        polylines = new ArrayList<>();
        // Expected as a JSON array of arrays, where each inner array is one fence made of {lat,
        // lng} objects. A missing or empty extra draws no fences.
        String districts = getIntent().getStringExtra("districts");
        if (null != districts && !districts.equals("")) {
            try {
                JSONArray temp = new JSONArray(districts);
                for (int i = 0; i < temp.length(); i++) {
                    JSONArray jsonArrayTemp = temp.getJSONArray(i);
                    ArrayList<LatLng> latLngs = new ArrayList<>();
                    for (int j = 0; j < jsonArrayTemp.length(); j++) {
                        JSONObject jsonObject_latlng = jsonArrayTemp.getJSONObject(j);
                        // optDouble returns NaN for an absent lat or lng, so such a point is added
                        // with NaN coordinates.
                        latLngs.add(new LatLng(jsonObject_latlng.optDouble("lat"), jsonObject_latlng.optDouble("lng")));
                    }
                    setPolyline(latLngs);
                }
            } catch (JSONException e) {
                // A parse error stops the loop, but fences drawn before the failing entry stay on
                // the map.
                e.printStackTrace();
            }
        }
    }

    /**
     * 初始化监听
     */
    private void initListener() {
        // 车辆控制
        btn_car_control.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Control needs a bound Bluetooth address. With an empty one only a warning dialog
                // appears and nothing is launched.
                if(mBLEAddress.equals(""))
                    DialogUtil.showMessageDialog("警告","电动车未绑定蓝牙,请先设置蓝牙地址", CarInfoActivity.this, new DialogUtil.NoticeCallBack() {
                        @Override public void confirm() {
                        }
                        @Override public void cancel() {
                        }
                    });
                else{
                    if (carInfo == null) return;
                    // A rented vehicle first shows a full-screen confirmation popup, which leads
                    // to the same Bluetooth screen with the same extras. A vehicle not rented goes
                    // there directly.
                    if ("1".equals(carInfo.optString("rented"))) {// 已出租
                        onShowRentBike(mapView);
                    } else {// 未出租或被禁用,正常配置
                        Intent intent = new Intent(CarInfoActivity.this, CarBluetoothActivity.class);
                        intent.putExtra("bleAddress", mBLEAddress);
                        intent.putExtra("carNumber", carNumber);
                        intent.putExtra("bikeid", carInfo.optString("bikeid"));
                        intent.putExtra("latitude",latitude);
                        intent.putExtra("longitude",longitude);
                        intent.putExtra("locktype",carInfo.optString("locktype"));
                        // bleModel tells the Bluetooth screen which protocol to use: "1" for this
                        // one client and "0" for all others.
                        if(carInfo.optString("client").equals("xiaoan")){
                            // 小安
                            intent.putExtra("bleModel","1");
                        }else{
                            intent.putExtra("bleModel","0");
                        }
                        startActivity(intent);
                    }
                }
            }
        });

        // 租车记录
        btn_rent_record.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(carInfo == null) return;
                Intent intent = new Intent(CarInfoActivity.this, CarRentInfoActivity.class);
                // The rent-record screen takes the extra named carNumber, but it is given the
                // vehicle's bikeid.
                intent.putExtra("carNumber", carInfo.optString("bikeid"));
                startActivity(intent);
            }
        });

        btnBatteryUnLock.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The seat-lock button is only made visible for one client in setCarAmap, and it
                // still checks isGps before sending the request.
                if(isGps)
                    DialogUtil.showNoticeDialog("是否解锁鞍座锁?", CarInfoActivity.this, new DialogUtil.NoticeCallBack() {
                        @Override public void confirm() {
                            batteryUnlock(carInfo.optString("bikeid"));
                        }
                        @Override public void cancel() {

                        }
                    });
                else
                    Toast.makeText(CarInfoActivity.this,"此车暂不支持该功能！",Toast.LENGTH_SHORT).show();
            }
        });

        // 未授予定位权限时申请
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android 6.0 and later, both location permissions are requested together if either
            // one is missing.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 is the case handled in onRequestPermissionsResult.
                requestPermissions(new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION},
                        1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handled for request code 1 whether or not the permissions were granted. It only checks
        // whether the GPS provider is switched on.
        switch (requestCode) {
            case 1:
                LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    new AlertDialog.Builder(this)
                            .setTitle("提示")
                            .setMessage("打开定位，可以看到你和车辆的位置哦！")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    // The settings screen is opened with request code 8.
                                    // onActivityResult has no case for 8, so the return is ignored
                                    // and location picks up once the provider is on.
                                    startActivityForResult(intent, 8);
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
                break;
        }
    }

    /**
     * 出租提醒
     */
    private void onShowRentBike(View parent) {
        final PopupWindow mPopWindow;
        // A new popup is built on each call. Its buttons close it, and confirming continues to
        // Bluetooth control.
        mPopWindow = new PopupWindow(this);
        View contentView = LayoutInflater.from(this).inflate(R.layout.popup_rent_bike, null);
        Button btn_rent_bike_cancel = (Button) contentView.findViewById(R.id.btn_rent_bike_cancel);
        Button btn_rent_bike_ok = (Button) contentView.findViewById(R.id.btn_rent_bike_ok);
        btn_rent_bike_cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                mPopWindow.dismiss();
            }
        });
        btn_rent_bike_ok.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                mPopWindow.dismiss();
                Intent intent = new Intent(CarInfoActivity.this, CarBluetoothActivity.class);
                intent.putExtra("bleAddress", mBLEAddress);
                intent.putExtra("carNumber", carNumber);
                intent.putExtra("bikeid", carInfo.optString("bikeid"));
                intent.putExtra("latitude",latitude);
                intent.putExtra("longitude",longitude);
                intent.putExtra("locktype",carInfo.optString("locktype"));
                if(carInfo.optString("client").equals("xiaoan")){
                    // 小安
                    intent.putExtra("bleModel","1");
                }else{
                    intent.putExtra("bleModel","0");
                }
                startActivity(intent);
            }
        });

        mPopWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_pop_rectange_gray));
        mPopWindow.setOutsideTouchable(true);// 触摸popupwindow外部，popupwindow消失。这个要求你的popuwindow要有背景图片才可以成功
        mPopWindow.setContentView(contentView);

        // The popup is sized to the full display width and height and anchored at (0,0), so it
        // covers the screen.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        //设置宽高
        int width = windowManager.getDefaultDisplay().getWidth();
        int height = windowManager.getDefaultDisplay().getHeight();
        mPopWindow.setWidth(width);
        mPopWindow.setHeight(height);

        mPopWindow.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * 初始化高德
     */
    private void initAMap() {
        // Configures the map only once, on the first call. It sets a fixed zoom of 17 and hides
        // the zoom and my-location buttons.
        if (aMap == null) {
            aMap = mapView.getMap();
            aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
            aMap.setMyLocationEnabled(true);// 可触发定位并显示定位层
            aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
            UiSettings settings = aMap.getUiSettings();
            settings.setZoomControlsEnabled(false);
            settings.setMyLocationButtonEnabled(false);
            aMap.setMyLocationEnabled(false);
        }
    }

    /**
     * 在地图上显示车辆标记
     */
    private void setCarAmap() {
        // Only one vehicle marker is kept. The old one is removed before the new one is added.
        if(marker != null)
            marker.remove();
        // Both lat and lng are read with optDouble, so missing fields yield NaN coordinates. The
        // text block further down shows "--,--" in that case.
        final LatLng loactionLatLng = new LatLng(carInfo.optDouble("lat"), carInfo.optDouble("lng"));
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loactionLatLng, 17));
        MarkerOptions markerOption = new MarkerOptions();
        markerOption.position(loactionLatLng);
        String terminalState = "";
        // useGps, set in getBike, selects the connected or not-connected terminal wording.
        if(useGps)// 终端状态
            terminalState = "通畅";
        else
            terminalState = "不通";

        String lockType = "";
        // Only "1" is labelled hub brake. "0", empty or unknown values all get the double-stand
        // label.
        switch (carInfo.optString("locktype")){
            case "0":// 双撑
                lockType = "双撑";
                break;
            case "1":// 毂刹
                lockType = "毂刹";
                break;
            default:
                lockType = "双撑";
                break;
        }
        // The title shows the frame number (vin) and the plate (bikecode). The snippet collects
        // the rest of the status lines, one per line.
        String title = "车架:" + carInfo.optString("vin") + "\n车牌:" + carInfo.optString("bikecode");
        String text = "蓝牙:" + carInfo.optString("bluetooth") + "\nGPS:" + carInfo.optString("imei")
                 + "\n电量:" + carInfo.optString("electricity") + "%" + "\n锁类型："+lockType + "\n终端:"+terminalState;
        markerOption.title(title);
        // Asks for the menu to be rebuilt so that onPrepareOptionsMenu applies the current
        // isDisable and isLongRent titles.
        invalidateOptionsMenu();
        // Rent state "0" is split by the disabled flag into enabled and not enabled; "1" is
        // rented. Any other value adds no line.
        switch (carInfo.optString("rented")) {
            case "0":
                if(carInfo.optString("disabled").equals("0"))
                    text = text + "\n出租状态:" + "未出租(已启用)";
                else
                    text = text + "\n出租状态:" + "未出租(未启用)";
                break;
            case "1":
                text = text + "\n出租状态:" + "已出租";
                break;
            default:
                break;
        }

        String status = carInfo.optString("status");
        // The GPS is reported offline for an empty status or for "0" or "3", and online for any
        // other value.
        if(status == null || status.equals("") || status.equals("3") || status.equals("0"))// 离线
            text = text + "\nGPS状态：" + "离线";
        else
            text = text + "\nGPS状态：" + "在线";
        text = text + "\nGPS定位时间:" + carInfo.optString("locationtime");
        String tempLat = carInfo.optString("lat");
        String tempLng = carInfo.optString("lng");
        if(tempLat.equals("") || tempLng.equals(""))
            text = text +"\n经纬度：--,-- ";
        else
            text = text +"\n经纬度：" + tempLat + "," + tempLng;
        // Updates the shared batteryType, so the next edit dialog preselects the stored type.
        batteryType = carInfo.optString("batterytype");
        if(!batteryType.equals(""))
            text = text + "\n电池类型:"+batteryType;

        // isLongRent is derived here on every redraw, so the menu title and the next switch
        // direction follow the server value.
        if(carInfo.optString("longrent").equals("1")){
            isLongRent = 1;
            text = text + "\n长租类型:长租";
        }else{
            isLongRent = 0;
            text = text + "\n长租类型:短租";
        }

        markerOption.snippet(text);
        markerOption.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_car100));
        marker = aMap.addMarker(markerOption);
        // The info window is opened right away so that the details are visible without tapping.
        marker.showInfoWindow();

        // Returning true marks the click as handled; the listener only reopens the info window.
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                marker.showInfoWindow();
                return true;
            }
        });
        // A touch-down anywhere on the map hides the current vehicle marker's info window. Both
        // listeners are re-registered on each redraw, replacing the previous ones.
        aMap.setOnMapTouchListener(new AMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    marker.hideInfoWindow();
            }
        });

        // Nothing in this activity hides the seat-lock button again once it has been made visible.
        if(carInfo.optString("client").equals("xiaoan")){// 小安显示鞍座锁按钮
            btnBatteryUnLock.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置围栏
     */
    private void setPolyline(ArrayList<LatLng> polylineList){

        // Draws one fence twice: as a dashed red outline and as a filled polygon. The list must
        // not be empty, because the closing point is read from index 0.
        PolygonOptions polygonOptions = new PolygonOptions();
        PolylineOptions polylineOptions = new PolylineOptions();

        for (int i = 0; i < polylineList.size(); i++) {
            polygonOptions.add(polylineList.get(i));
            polylineOptions.add(polylineList.get(i));
        }
        // Repeating the first point closes the outline, e.g. points A,B,C are drawn as A,B,C,A.
        polylineOptions.add(polylineList.get(0));
        polylineOptions.width(7);
        polylineOptions.color(Color.RED);
        polylineOptions.zIndex(1);
        polylineOptions.visible(true);
        polylineOptions.setDottedLine(true);
        polylineOptions.useGradient(true);
        polylineOptions.geodesic(true);
        polyline = aMap.addPolyline(polylineOptions);

        polylines.add(polyline);

        // 绘制多边形
        polygonOptions.strokeWidth(7) // 多边形的边框
                .strokeColor(Color.argb(0, 235, 95, 69)) // 边框颜色
                .fillColor(Color.argb(0x33, 0xff, 0x13, 0x13));   // 多边形的填充色
        polygon = aMap.addPolygon(polygonOptions);
        polygons.add(polygon);
    }

    // 当前定位
    private void setMyLocation(LatLng latLng){
        // Replaces the previous device marker and its 200-metre circle, so only the latest fix is
        // shown.
        if(myMarker != null)
            myMarker.remove();
        myMarker = aMap.addMarker(new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.location_marker)));

        if(myCircle != null)
            myCircle.remove();
        myCircle = aMap.addCircle(new CircleOptions()
                .center(latLng)
                .radius(200.0)
                .strokeColor(Color.argb(50, 1, 1, 1))
                .fillColor(Color.argb(50, 1, 1, 1))
                .strokeWidth(2));
    }

    /**
     * 启用
     */
    private void enableBike(){
        // Each request method checks connectivity first and only shows a toast when offline. The
        // HTTP call itself goes through the inherited doHttp.
        if (NetUtil.hasNet(this)) {
            String api = "http://app.bikefleet.example/android/appcustomer/bike/enableBike.json";
            final RequestParams params = new RequestParams(api);
            params.addBodyParameter("bikeid", carInfo.optString("bikeid"));
            doHttp(params, new NetUtil.CallBack() {
                @Override
                public void onResponse(String result) {
                    Log.i("启用车辆", result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        switch (jsonObject.getString("status")){
                            case "1":
                                // Only local state changes here. The menu title changes the next
                                // time the menu is prepared.
                                isDisable = "0";
                                Toast.makeText(CarInfoActivity.this, "启用成功", Toast.LENGTH_SHORT).show();
                                break;
                            case "0":
                                // Error code 60001 triggers a quick login; on success the same
                                // request is sent again, otherwise the full login flow starts.
                                if(jsonObject.optString("errorcode").equals("60001")){// 登录过期重新登录
                                    quickLogin(new QuickLoadCallBack() {
                                        @Override
                                        public void doSomeThing(Boolean object) {
                                            if(object){
                                                enableBike();
                                            }else{
                                                reLogin(CarInfoActivity.this);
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
        } else {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 获取电池类型
     */
    private void getbatlist(String batterystr){
        // A null string means no list was supplied, so it is fetched from the server. An empty
        // string leaves the list unchanged, and a JSON array string has each element appended as
        // text.
        try {
            if(batterystr != null) {
                if (!batterystr.equals("")) {
                    JSONArray jsonArray = new JSONArray(batterystr);
                    // 电池类型
                    for (int i = 0; i < jsonArray.length(); i++) {
                        batterytypes.add(jsonArray.get(i).toString());
                    }
                }
            }else{
                // getBattery calls back into this method with the server's array, which then takes
                // the parsing branch.
                getBattery();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 禁用
     */
    private void disableBike(){
        if (NetUtil.hasNet(this)) {
            String api = "http://app.bikefleet.example/android/appcustomer/bike/disableBike.json";
            final RequestParams params = new RequestParams(api);
            params.addBodyParameter("bikeid", carInfo.optString("bikeid"));
            doHttp(params, new NetUtil.CallBack() {
                @Override
                public void onResponse(String result) {
                    Log.i("添加车辆回调", result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        switch (jsonObject.getString("status")){
                            case "1":
                                // The mirror of enableBike: "1" marks the vehicle disabled, and an
                                // expired login retries through a quick login.
                                isDisable = "1";
                                Toast.makeText(CarInfoActivity.this, "禁用成功", Toast.LENGTH_SHORT).show();
                                break;
                            case "0":
                                if(jsonObject.optString("errorcode").equals("60001")){// 登录过期重新登录
                                    quickLogin(new QuickLoadCallBack() {
                                        @Override
                                        public void doSomeThing(Boolean object) {
                                            if(object){
                                                disableBike();
                                            }else{
                                                reLogin(CarInfoActivity.this);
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
        } else {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Created with the default constructor while the activity is being built, so messages run on
     * that thread's looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case REFRESH_DATE:
                    getCarInfoByAgency(carInfo.optString("bikecode"));
                    break;
                case ACTIVATE_CAR:
                    // The state isDisable "0" means enabled, so this message disables the vehicle;
                    // any other value enables it.
                    if(isDisable.equals("0"))
                        disableBike();
                    else
                        enableBike();
                    break;
                case SET_CAR_AMAP:
                    // Menu titles are refreshed before the marker is redrawn from the carInfo just
                    // loaded by getBike.
                    setOptionsMenu();
                    setCarAmap();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 编辑车辆dialog
     */
    private void addCarDialog(){
        // A new dialog view is inflated on each call, and the EditText fields are reassigned so
        // that scan results in onActivityResult reach the open dialog.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_main_add_car, null);
        et_car_number = (EditText) view.findViewById(R.id.et_car_number);
        et_licence_plate = (EditText) view.findViewById(R.id.et_licence_plate);
        et_imei = (EditText) view.findViewById(R.id.et_imei);
        TextView tv_qr = (TextView) view.findViewById(R.id.tv_qr);
        et_ble_address = (EditText) view.findViewById(R.id.et_ble_address);
        tvScanCarNumber = (TextView) view.findViewById(R.id.tv_scan_car_number);
        tvScanLicencePlate = (TextView) view.findViewById(R.id.tv_scan_licence_plate);
        TextView tv_scan = (TextView) view.findViewById(R.id.tv_scan);

        FlowRadioGroup rg_battery_type = (FlowRadioGroup) view.findViewById(R.id.rg_battery_type);

        // One radio button is created per known battery type, and the one matching the current
        // batteryType is checked. The check is set before the listener is attached, so it does not
        // fire the listener.
        for(int i = 0;i<batterytypes.size();i++){
            String typeName = batterytypes.get(i);
            RadioButton button = new RadioButton(this);
            button.setText(typeName);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            rg_battery_type.addView(button);
            if(typeName.equals(batteryType))
                button.setChecked(true);
        }

        String lockTypes = "";
        // Fields are pre-filled from carInfo. The licence plate field is filled with the vin
        // value.
        if(carInfo != null){
            et_car_number.setText(carInfo.optString("bikecode"));
            et_licence_plate.setText(carInfo.optString("vin"));
            et_imei.setText(carInfo.optString("imei"));
            et_ble_address.setText(carInfo.optString("bluetooth"));
            lockTypes = carInfo.optString("locktype");
        }

        // Only role 3 may edit the licence plate field or scan into it.
        if(roleType == 3) {
            et_licence_plate.setEnabled(true);
            tvScanLicencePlate.setEnabled(true);
        }else{
            et_licence_plate.setEnabled(false);
            tvScanLicencePlate.setEnabled(false);
        }

        RadioGroup rg_lock_type = (RadioGroup) view.findViewById(R.id.rg_lock_type);
        // A stored lock type of "0" or "1" preselects its radio button and sets type. Any other
        // value leaves type at -1, so a choice must be made before confirming.
        if(lockTypes.equals("0")){// 双撑
            rg_lock_type.check(R.id.rb_type1);
            type = 0;
        }else if(lockTypes.equals("1")){// 毂刹
            type = 1;
            rg_lock_type.check(R.id.rb_type2);
        }

        rg_lock_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    case R.id.rb_type1:
                        type = 0;
                        break;
                    case R.id.rb_type2:
                        type = 1;
                        break;
                }
            }
        });

        rg_battery_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton checkedButton = (RadioButton) group.findViewById(checkedId);
                // The selection is written straight to the shared batteryType, even if the dialog
                // is later cancelled. The next refresh then overwrites it from the server.
                batteryType = (String) checkedButton.getText();
            }
        });

        // Each scan opens a scanner for result; onActivityResult routes the result back into the
        // matching field by request code.
        tvScanCarNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(CarInfoActivity.this, CaptureActivity.class), CAR_NUMBER);
            }
        });

        tvScanLicencePlate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(CarInfoActivity.this, CaptureActivity.class), LICENCE_PLATE);
            }
        });

        tv_qr.setOnClickListener(new View.OnClickListener() {// 二维码
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(CarInfoActivity.this, CaptureActivity.class), RESULT_QR);
            }
        });

        tv_scan.setOnClickListener(new View.OnClickListener() {// 蓝牙
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(CarInfoActivity.this, ScanActivity.class), RESULT_SCAN);
            }
        });

        new AlertDialog.Builder(this)
                .setTitle("编辑车辆")
                .setView(view)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String carNumber = et_car_number.getText().toString().trim();
                        String licencePlate = et_licence_plate.getText().toString().trim();
                        String imei = et_imei.getText().toString().trim();
                        String ble_address = et_ble_address.getText().toString().trim();

                        // The AlertDialog closes on either button. A failed check therefore shows
                        // a toast, and the typed values are not kept.
                        if(TextUtils.isEmpty(carNumber) || TextUtils.isEmpty(licencePlate) || TextUtils.isEmpty(imei) || TextUtils.isEmpty(ble_address))
                            Toast.makeText(CarInfoActivity.this, "输入不能为空!",Toast.LENGTH_SHORT).show();
                        else{
                            // Validation order: all four text fields must be non-empty, then a
                            // lock type must be chosen, then a battery type.
                            if(type == -1)
                                Toast.makeText(CarInfoActivity.this, "请选择锁类型!",Toast.LENGTH_SHORT).show();
                            else if(batteryType.equals(""))
                                Toast.makeText(CarInfoActivity.this, "请选择电池类型!",Toast.LENGTH_SHORT).show();
                            else
                                addCarInfo(carNumber,licencePlate,imei,ble_address,type,batteryType);
                        }

                        // type is reset after every confirm and cancel, so a later dialog starts
                        // from the stored lock type again.
                        type = -1;
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        type = -1;
                    }
                }).setCancelable(false).show();

    }

    /**
     * 编辑车辆
     */
    private void addCarInfo(final String carNumber, final String licencePlate, final String imei, final String bluetooth,final int locktype,final String batteryType){
        // Sends the edited fields for the loaded bikeid, with the lock type as a string such as
        // "0" or "1".
        if (NetUtil.hasNet(this)) {
            DialogUtil.showProgressDialog(this,"正在修改车辆信息");
            String api = "http://app.bikefleet.example/android/appcustomer/bike/editBike.json";
            final RequestParams params = new RequestParams(api);
            params.addBodyParameter("bikeid", carInfo.optString("bikeid"));
            params.addBodyParameter("bikecode", carNumber);
            params.addBodyParameter("vin", licencePlate);
            params.addBodyParameter("bluetooth", bluetooth);
            params.addBodyParameter("imei", imei);
            params.addBodyParameter("locktype", ""+locktype);
            params.addBodyParameter("batterytype", batteryType);
            doHttp(params, new NetUtil.CallBack() {
                @Override
                public void onResponse(String result) {
                    DialogUtil.dismissProgressDialog();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String status = jsonObject.optString("status");
                        switch (status){
                            case "1":
                                Toast.makeText(CarInfoActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                                // Reloads by the bike code just saved, since that code may have
                                // changed, and redraws the marker from the result.
                                getCarInfoByAgency(carNumber);
                                break;
                            case "0":
                                // On an expired login the same edit is retried with the captured
                                // values; other failures show the server's msg.
                                if(jsonObject.optString("errorcode").equals("60001")){// 登录过期重新登录
                                    quickLogin(new QuickLoadCallBack() {
                                        @Override
                                        public void doSomeThing(Boolean object) {
                                            if(object){
                                                addCarInfo(carNumber,licencePlate,imei,bluetooth,locktype,batteryType);
                                            }else{
                                                reLogin(CarInfoActivity.this);
                                            }
                                        }
                                    });
                                }else{
                                    String msg = jsonObject.optString("msg");
                                    Toast.makeText(CarInfoActivity.this,""+msg,Toast.LENGTH_SHORT).show();
                                }
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 获取车辆信息
     */
    private void getCarInfoByAgency(String bikecode){
        // Looks the vehicle up by its code and asks for the first page of 15 rows.
        if (NetUtil.hasNet(this)) {
            String api = "http://app.bikefleet.example/android/appcustomer/bike/queryBike.json";
            final RequestParams params = new RequestParams(api);
            params.addBodyParameter("bikecode", bikecode);
            params.addBodyParameter("page", "1");
            params.addBodyParameter("pageSize", "15");
            DialogUtil.showProgressDialog(this, "加载刷新信息中");
            doHttp(params, new NetUtil.CallBack() {
                @Override
                public void onResponse(String result) {
                    DialogUtil.dismissProgressDialog();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        switch (jsonObject.getString("status")) {
                            case "1":// 返回状态
                                JSONObject resultObject = jsonObject.getJSONObject("result");
                                ArrayList<JSONObject> carList = FormatUtil.jsonArrayToArrayListJSONObject(resultObject.getJSONArray("rows"));
                                // Only the first row is used, so the code is assumed to match a
                                // single vehicle. Unlike getBike, this path leaves isDisable,
                                // isGps and useGps as they were.
                                carInfo = carList.get(0);
                                carNumber = carInfo.optString("bikecode");
                                mBLEAddress = carInfo.optString("bluetooth");
                                // Redraws the marker directly, not through the handler as getBike
                                // does.
                                setCarAmap();
                                break;
                            case "0":
                                String msg = jsonObject.getString("msg");
                                Toast.makeText(CarInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 查询车辆信息
     */
    private void getBike(String bikeid){
        // This is the main load. It fills carInfo and every flag derived from it, then posts
        // SET_CAR_AMAP for the redraw.
        if (NetUtil.hasNet(this)) {
            String api = "http://app.bikefleet.example/android/appcustomer/bike/getBike.json";
            final RequestParams params = new RequestParams(api);
            params.addBodyParameter("bikeid", bikeid);
            doHttp(params, new NetUtil.CallBack() {
                @Override
                public void onResponse(String result) {
                    Log.i("CarInfoActivity",result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        switch (jsonObject.getString("status")) {
                            case "1":// 返回状态
                                JSONObject resultObject = jsonObject.optJSONObject("result");
                                carInfo = resultObject.optJSONObject("bike");
                                carNumber = carInfo.optString("bikecode");
                                // isDisable is set here and changed afterwards only by enableBike
                                // and disableBike.
                                isDisable = carInfo.optString("disabled");
                                mBLEAddress = carInfo.optString("bluetooth");

                                // Vehicles with one of two client values count as GPS-capable,
                                // which enables the remote commands.
                                if (carInfo.optString("client").equals("gpszupig") || carInfo.optString("client").equals("xiaoan"))
                                    isGps = true;
                                else
                                    isGps = false;

                                // The terminal counts as reachable only when status is not "3" and
                                // terminalstatus is "1".
                                if(!carInfo.optString("status").equals("3") && carInfo.optString("terminalstatus").equals("1"))
                                    useGps = true;
                                else
                                    useGps = false;

                                handler.sendEmptyMessage(SET_CAR_AMAP);
                                break;
                            case "0":
                                String msg = jsonObject.getString("msg");
                                Toast.makeText(CarInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 上锁
     */
    private void lockBike(String bikeid){
        // Remote lock for the given bikeid. A progress dialog is shown until the reply, and status
        // "1" or "0" selects the toast.
        if (NetUtil.hasNet(this)) {
            String api = "http://app.bikefleet.example/android/appcustomer/bike/lockBike.json";
            final RequestParams params = new RequestParams(api);
            params.addBodyParameter("bikeid", bikeid);
            DialogUtil.showProgressDialog(this,"上锁中");
            doHttp(params, new NetUtil.CallBack() {
                @Override
                public void onResponse(String result) {
                    DialogUtil.dismissProgressDialog();
                    Log.i("查询车辆回调", result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        switch (jsonObject.getString("status")) {
                            case "1":// 请求返回
                                Toast.makeText(CarInfoActivity.this, "上锁成功", Toast.LENGTH_SHORT).show();
                                break;
                            case "0":
                                String msg = jsonObject.getString("msg");
                                Toast.makeText(CarInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
        }
    }

    // 解锁
    private void unlockBike(String bikeid){
        // Remote unlock. It follows the same request and response pattern as lockBike, with a
        // different endpoint and messages.
        if (NetUtil.hasNet(this)) {
            String api = "http://app.bikefleet.example/android/appcustomer/bike/unlockBike.json";
            final RequestParams params = new RequestParams(api);
            params.addBodyParameter("bikeid", bikeid);
            DialogUtil.showProgressDialog(this,"解锁中");
            doHttp(params, new NetUtil.CallBack() {
                @Override
                public void onResponse(String result) {
                    DialogUtil.dismissProgressDialog();
                    Log.i("查询车辆回调", result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        switch (jsonObject.getString("status")) {
                            case "1":// 请求返回
                                Toast.makeText(CarInfoActivity.this, "解锁成功", Toast.LENGTH_SHORT).show();
                                break;
                            case "0":
                                String msg = jsonObject.getString("msg");
                                Toast.makeText(CarInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 解鞍座锁
     */
    private void batteryUnlock(String bikeid){
        // Seat-lock unlock. It follows the same pattern as lockBike and is only reachable from the
        // seat-lock button.
        if (NetUtil.hasNet(this)) {
            String api = "http://app.bikefleet.example/android/appcustomer/bike/unlockBattery.json";
            final RequestParams params = new RequestParams(api);
            params.addBodyParameter("bikeid", bikeid);
            DialogUtil.showProgressDialog(this,"解鞍座锁");
            doHttp(params, new NetUtil.CallBack() {
                @Override
                public void onResponse(String result) {
                    DialogUtil.dismissProgressDialog();
                    Log.i("查询车辆回调", result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        switch (jsonObject.getString("status")) {
                            case "1":// 请求返回
                                Toast.makeText(CarInfoActivity.this, "鞍座锁解锁成功", Toast.LENGTH_SHORT).show();
                                break;
                            case "0":
                                String msg = jsonObject.getString("msg");
                                Toast.makeText(CarInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 重启蓝牙
     */
    private void restartBluetooth(final String bikeid) {
        // Asks the server to restart the vehicle's Bluetooth. It follows the same pattern as
        // lockBike.
        if (NetUtil.hasNet(this)) {
            String api = "http://app.bikefleet.example/android/appcustomer/bike/restartBluetooth.json";
            final RequestParams params = new RequestParams(api);
            params.addBodyParameter("bikeid", bikeid);
            DialogUtil.showProgressDialog(this,"蓝牙重启中");
            doHttp(params, new NetUtil.CallBack() {
                @Override
                public void onResponse(String result) {
                    DialogUtil.dismissProgressDialog();
                    Log.i("查询车辆回调", result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        switch (jsonObject.getString("status")) {
                            case "1":// 请求返回
                                Toast.makeText(CarInfoActivity.this, "蓝牙重启成功", Toast.LENGTH_SHORT).show();
                                break;
                            case "0":
                                String msg = jsonObject.getString("msg");
                                Toast.makeText(CarInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 设置长短期
     */
    private void setLongrent(final String bikeid, final int longrent) {
        // Sends longrent as "1" for long rent or "0" for short rent, then reloads the vehicle on
        // success so that isLongRent and the menu title follow.
        if (NetUtil.hasNet(this)) {
            String api = "http://app.bikefleet.example/android/appcustomer/bike/setLongrent.json";
            final RequestParams params = new RequestParams(api);
            params.addBodyParameter("bikeid", bikeid);
            params.addBodyParameter("longrent", ""+longrent);
            doHttp(params, new NetUtil.CallBack() {
                @Override
                public void onResponse(String result) {
                    Log.i("查询设置长租回调", result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        switch (jsonObject.getString("status")) {
                            case "1":// 请求返回
                                Toast.makeText(CarInfoActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
                                getCarInfoByAgency(carNumber);
                                break;
                            case "0":
                                String msg = jsonObject.getString("msg");
                                Toast.makeText(CarInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Error code 0 marks a successful fix. Other codes are only logged, and the last shown
        // position stays.
        if (aMapLocation.getErrorCode() == 0) {
            editor.putString("latitude", "" + aMapLocation.getLatitude());
            editor.putString("longitude", "" + aMapLocation.getLongitude());
            // The fix is written to the shared preferences and to the fields used as extras for
            // the Bluetooth control screen.
            editor.apply();

            latitude = ""+aMapLocation.getLatitude();
            longitude = ""+aMapLocation.getLongitude();

            Log.i("定位", "" + aMapLocation.getLongitude() + "," + aMapLocation.getLatitude());
            LatLng latLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
            setMyLocation(latLng);
        } else {
            //显示错误信息
            Log.i("定位故障", aMapLocation.getErrorInfo());
        }
    }

    /**
     * 获取电池类型
     */
    private void getBattery(){
        // Fetches the battery type list when none was passed in. Its array is fed back through
        // getbatlist, and an expired login retries after a quick login.
        if (NetUtil.hasNet(this)) {
            String api = "http://app.bikefleet.example/android/appcustomer/open/getBatteryTypes.json";
            final RequestParams params = new RequestParams(api);
            doHttp(params, new NetUtil.CallBack() {
                @Override
                public void onResponse(String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String status = jsonObject.getString("status");
                        switch (status){
                            case "1":
                                JSONObject resultObject = jsonObject.optJSONObject("result");
                                // The array is turned back into a string so that getbatlist can
                                // parse it the same way as the Intent extra.
                                getbatlist(resultObject.optJSONArray("batterytypes").toString());

                                break;
                            case "0":
                                String msg = jsonObject.optString("msg");
                                String errorcode = jsonObject.optString("errorcode");
                                if(errorcode.equals("60001")){// 登录过期重新登录
                                    quickLogin(new QuickLoadCallBack() {
                                        @Override
                                        public void doSomeThing(Boolean object) {
                                            if(object){
                                                getBattery();
                                            }else{
                                                reLogin(CarInfoActivity.this);
                                            }
                                        }
                                    });
                                }else{
                                    Toast.makeText(CarInfoActivity.this,""+msg,Toast.LENGTH_SHORT).show();
                                }
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Toast.makeText(CarInfoActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
        }
    }

}
