/*
 * Shows rental vehicles on an AMap map, filtered by a battery-level ceiling, a battery type and a
 * rental status, and draws the service areas passed in the starting intent. onCreate runs
 * initData, initView and loadPermission. initView builds the popups, sets up the map, draws each
 * area from the "districts" extra and runs the first query. Every filter change goes through
 * getCarInfo, which posts a filter list and redraws markers through setAMapMarker. The current
 * filters live in shared state: electricType holds the level, and the texts of tvTypeText and
 * tvSort hold the type and status, which each handler reads back before it queries. A separate
 * one-shot location fix stores the coordinates and posts a message that recentres the map on the
 * user.
 */
package com.alrenia.agency.main;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.alrenia.agency.R;
import com.alrenia.agency.adapter.ElectricTypeRecycleAdapter;
import com.alrenia.agency.callback.QuickLoadCallBack;
import com.alrenia.agency.util.FormatUtil;
import com.alrenia.agency.util.NetUtil;
import com.alrenia.agency.util.SensorEventHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.DensityUtil;
import org.xutils.http.RequestParams;

/**
 * The LocationSource methods activate and deactivate have empty bodies. Location fixes reach this
 * class through onLocationChanged instead. View clicks from the two filter bars and the seven
 * battery-level items all arrive in the single onClick below.
 */
public class ShowCarActivity extends LocationBaseActivity implements LocationSource, View.OnClickListener {

    /**
     * Code used for the location permission request. onRequestPermissionsResult treats it and code
     * 2 the same way.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    /**
     * Bottom popup listing the seven battery-level ceilings, built once in initSpinner.
     */
    private PopupWindow mElectricPower;
    /**
     * Raw JSON text of the "districts" intent extra. initView parses it into areas, and the marker
     * info window forwards it unchanged to CarInfoActivity.
     */
    private String districts;
    /**
     * Battery-type popup. onClick rebuilds it on each open, so it lists the types collected so
     * far.
     */
    private PopupWindow mElecticType;
    private Drawable drawable;
    /**
     * Display width minus 42dp, computed in initSpinner. Both bottom popups use it as their width.
     */
    private int mScreenWidth;
    private FrameLayout flElectricType;
    private FrameLayout flElectricPower;
    private TextView tvPowerText;
    private TextView tvTypeText;
    private ImageView ivPower;
    private RecyclerView mTypeRecycleView;
    private LinearLayout llsort;
    /**
     * Drop-down listing the rental-status labels, opened from tvSort.
     */
    private PopupWindow mpopupWindow;
    private TextView tvSort;
    private View popContentView;
    private ListView listView;
    private ArrayAdapter<String> kindAdapter;
    private RadioButton rb_20;
    private Button btnEletric;
    private PopupWindow mEletricPopupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_car);
        mapView = findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        initData();
        initView();
        loadPermission();
    }

    /**
     * Requests both location permissions with the same code on API 23 and above, whichever branch
     * runs. Below API 23 nothing is requested, and the map set up in initView is used as is.
     */
    private void loadPermission() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//判断是否为android6.0系统版本，如果是，需要动态添加权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);// 自定义的code
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST_CODE:
            case 2:
                initAMap();
                Log.i("Test", "设置位置定位：");
                break;
            case 3:
                Log.i("Test", "获取位置权限成功！");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(mSensorHelper);
    }

    /* 初始化数据 */
    private void initData() {
        // sp, username and token come from the base class. An empty string is stored when nothing
        // was saved.
        username = sp.getString("membername", "");   // 获取用户名
        token = sp.getString("token", "");    // 获取用户token
        // Both lists must exist before initView calls setPolyline, which adds to them.
        polygons = new ArrayList<>();
        polylines = new ArrayList<>();
        // Seeds the type list with the "all types" label. getCarInfo treats that label like an
        // empty type, adding no battery-type filter. setAMapMarker later appends the real types
        // after it.
        electricTypeList.clear();
        electricTypeList.add("全部类型");
    }

    /**
     * initView
     */
    private void initView() {
        initToolbar(true, "车辆地图", "");
        flElectricType = findViewById(R.id.fl_show_car_electric_type);
        flElectricPower = findViewById(R.id.fl_show_car_electric_power);
        tvPowerText = findViewById(R.id.tv_show_car_power);    //电量
        tvTypeText = findViewById(R.id.tv_show_car_type);      //车型
        ivPower = findViewById(R.id.iv_show_car_power);
        llsort = findViewById(R.id.ll_sort);
        tvSort = findViewById(R.id.tv_sort);
        rb_20 = findViewById(R.id.rb_20);
        btnEletric = findViewById(R.id.content_custom_main_electric);
        // Opens the status drop-down under the sort row, raised by 10dp.
        tvSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpopupWindow.showAsDropDown(llsort, 0, -DensityUtil.dip2px(10));
            }
        });
        initSpinner();
        // Must come before the districts loop, since setPolyline draws on aMap.
        initAMap();
        // Expected shape is a JSON array of areas, each an array of objects with "lat" and "lng".
        // Each inner array needs at least one point, because setPolyline reads its first point to
        // close the outline. A missing coordinate becomes NaN through optDouble.
        districts = getIntent().getStringExtra("districts");
        try {
            JSONArray order_area = new JSONArray(districts);
            for (int o = 0; o < order_area.length(); o++) {
                JSONArray jsonArray = order_area.getJSONArray(o);
                ArrayList<LatLng> latLngList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    LatLng latLng = new LatLng(object.optDouble("lat"), object.optDouble("lng"));
                    latLngList.add(latLng);
                }
                setPolyline(latLngList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        flElectricPower.setOnClickListener(this);
        flElectricType.setOnClickListener(this);
        // The first query uses the labels currently shown as the type and status filters.
        // electricType is still 0, so the level ceiling is 20%.
        getCarInfo(tvTypeText.getText().toString(), tvSort.getText().toString());
    }

    /**
     * Maps a radio button id to a fixed battery-type string and queries with it. rb_100 passes an
     * empty type, which getCarInfo treats as no type filter.
     */
    private void sort(int btnid, String sort) {
        switch (btnid) {
            case R.id.rb_20:
                getCarInfo("TL-20", sort);
                break;
            case R.id.rb_40:
                getCarInfo("XL-20", sort);
                break;
            case R.id.rb_60:
                getCarInfo("XL-16", sort);
                break;
            case R.id.rb_100:
                getCarInfo("", sort);
                break;
        }
    }

    private void initSpinner() {
        // These exact strings are compared in getCarInfo. "全部" matches none of its branches, so it
        // adds no rented or disabled filter.
        sortList.add("全部");
        sortList.add("已出租");
        sortList.add("未出租");
        sortList.add("未启用");
        popContentView = View.inflate(ShowCarActivity.this, R.layout.popup_spinner, null);
        listView = popContentView.findViewById(R.id.lv_sort);
        listView.setDividerHeight(0);
        // The adapter is backed by sortList, so a click position indexes straight into it.
        kindAdapter = new ArrayAdapter<>(ShowCarActivity.this, R.layout.spinner_main_sort, sortList);
        mpopupWindow = new PopupWindow(popContentView, DensityUtil.dip2px(60), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mpopupWindow.setFocusable(true);
        mpopupWindow.setOutsideTouchable(true);
        //ColorDrawable 可产生透明效果
        mpopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        listView.setAdapter(kindAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the current type filter and changes only the status.
                String dataType = tvTypeText.getText().toString();
                getCarInfo(dataType, sortList.get(position));
                //关闭窗口
                mpopupWindow.dismiss();
            }
        });
        // Shared width for both bottom popups, 21dp narrower than the display on each side when
        // centred.
        mScreenWidth = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth() - DensityUtil.dip2px(42);
        drawable = getResources().getDrawable(R.drawable.show_car_back);
        View inflate = View.inflate(ShowCarActivity.this, R.layout.activity_show_car_power, null);
        TextView show_car_ele_100 = (TextView) inflate.findViewById(R.id.show_car_ele_100);
        TextView show_car_ele_70 = (TextView) inflate.findViewById(R.id.show_car_ele_70);
        TextView show_car_ele_60 = (TextView) inflate.findViewById(R.id.show_car_ele_60);
        TextView show_car_ele_50 = (TextView) inflate.findViewById(R.id.show_car_ele_50);
        TextView show_car_ele_40 = (TextView) inflate.findViewById(R.id.show_car_ele_40);
        TextView show_car_ele_30 = (TextView) inflate.findViewById(R.id.show_car_ele_30);
        TextView show_car_ele_20 = (TextView) inflate.findViewById(R.id.show_car_ele_20);
        // All seven level items use this activity's onClick, which maps each id to an electricType
        // code.
        show_car_ele_100.setOnClickListener(this);
        show_car_ele_70.setOnClickListener(this);
        show_car_ele_60.setOnClickListener(this);
        show_car_ele_50.setOnClickListener(this);
        show_car_ele_40.setOnClickListener(this);
        show_car_ele_30.setOnClickListener(this);
        show_car_ele_20.setOnClickListener(this);
        mElectricPower = new PopupWindow(inflate, mScreenWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        //设置焦点，点击屏幕返回键，就隐藏布局
        mElectricPower.setFocusable(true);
        //设置点布局外，就隐藏弹整布局
        mElectricPower.setOutsideTouchable(true);
        //设置pop弹出时的背景颜色
        mElectricPower.setBackgroundDrawable(drawable);
    }

    /*高德地图*/
    private void initAMap() {
        // Makes the method idempotent: only the first call configures the map and registers the
        // sensor listener.
        if (aMap == null) {
            aMap = mapView.getMap();
            aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
            // Enabled here and disabled again below, so the final state is off. The own-location
            // marker is drawn by setMyLocation instead.
            aMap.setMyLocationEnabled(true);
            aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
            mSensorHelper = new SensorEventHelper(this);
            if (mSensorHelper != null) {
                // Unregistered in onDestroy.
                mSensorHelper.registerSensorListener();
            }
            UiSettings uiSettings = aMap.getUiSettings();
            uiSettings.setZoomControlsEnabled(false); //控制按钮  false 隐藏， true 显示(默认)
            uiSettings.setMyLocationButtonEnabled(false);//定位
            aMap.setMyLocationEnabled(false);
            aMap.setOnMapTouchListener(new AMap.OnMapTouchListener() {
                @Override
                public void onTouch(MotionEvent motionEvent) {
                    if (carMarker == null)
                        return;
                    ismarker = false;
                    carMarker.hideInfoWindow();
                }
            });
            aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    ismarker = true;
                    carMarker = marker;
                    return false;
                }
            });

            aMap.setInfoWindowAdapter(new AMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    return null;
                }

                @Override
                public View getInfoContents(final Marker marker) {
                    // Reads what setAMapMarker stored on the marker: the title holds the vehicle
                    // code, the snippet the charge and battery text, and the object the bike id.
                    View infoWindow = getLayoutInflater().inflate(R.layout.main_marker, null);
                    TextView tvTitle = (TextView) infoWindow.findViewById(R.id.tv_title);
                    TextView tvSnippet = (TextView) infoWindow.findViewById(R.id.tv_snippet);
                    Button btn = (Button) infoWindow.findViewById(R.id.btn_car_info);
                    String title = marker.getTitle();
                    String snippet = marker.getSnippet();
                    tvTitle.setText("车        牌：" + title);
                    tvSnippet.setText(snippet);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(ShowCarActivity.this, CarInfoActivity.class);
                            // The detail screen receives the same districts text and the bike id
                            // of this marker.
                            intent.putExtra("districts", districts);
                            intent.putExtra("bikeid", (String) marker.getObject());
                            startActivity(intent);
                        }
                    });
                    return infoWindow;
                }
            });
        }
    }

    /**
     * Codes are not in ascending order. getCarInfo maps each code to the ceiling text it sends;
     * code 4 sends "101%", so the 100% choice also passes a reading of exactly 100.
     */
    private int electricType = 0; // 0=20% 1=30% 2=40% 3=60% 4=100% 5=70% 6=50%
    private int hireStatue = 0; // 出租状态
    /**
     * Grows as results arrive and is cleared only in initData, so types seen in earlier queries
     * stay in the type popup.
     */
    private ArrayList<String> electricTypeList = new ArrayList<>();

    /*设置高德地图标记*/
    private void setAMapMarker(ArrayList<JSONObject> carInfoList) {
        if (carInfoList == null)
            return;
        // Old markers are removed from the map before the list is replaced, or they would stay
        // drawn.
        if (markers != null) {
            for (int i = 0; i < markers.size(); i++) {
                carMarker = markers.get(i);
                carMarker.remove();
            }
            markers.clear();
        }
        markers = new ArrayList<>();
        for (int i = 0; i < carInfoList.size(); i++) {
            carInfo = carInfoList.get(i);
            LatLng latLng = new LatLng(carInfo.optDouble("lat"), carInfo.optDouble("lng"));
            MarkerOptions options = new MarkerOptions();
            options.position(latLng);
            options.title(carInfo.optString("bikecode"));
            String electricity = carInfo.optString("electricity");
            String batteryType = carInfo.optString("batterytype");
            options.snippet("剩余电量：" + electricity + "%\n电池类型：" + batteryType);
            // 收集所有的电池类型
            if (!electricTypeList.contains(batteryType) && !batteryType.isEmpty()) {
                electricTypeList.add(batteryType);
            }
            // Only a string of digits is parsed; "45.5", "" or a negative text counts as 0 and
            // gets the lowest icon. For example, "65" fails the checks up to 60 and takes the 70
            // icon.
            int chargeLevel = electricity.matches("\\d+") ? Integer.parseInt(electricity) : 0;
            if (chargeLevel <= 20) {
                options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_car20));
            } else if (chargeLevel <= 30) {
                options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_car30));
            } else if (chargeLevel <= 40) {
                options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_car40));
            } else if (chargeLevel <= 50) {
                options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_car50));
            } else if (chargeLevel <= 60) {
                options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_car60));
            } else if (chargeLevel <= 70) {
                options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_car70));
            } else if (chargeLevel <= 100) {
                options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_car100));
            } else {
                options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_car100));
            }
            // After the loop, carMarker points at the last marker added, until a click replaces
            // it.
            carMarker = aMap.addMarker(options);
            // The bike id stored here is what the info window button passes to CarInfoActivity.
            carMarker.setObject(carInfo.optString("bikeid"));
            markers.add(carMarker);
        }

    }

    private Polygon polygon;
    private Polyline polyline;
    private ArrayList<Polygon> polygons;
    private ArrayList<Polyline> polylines;

    /**
     * Draws one area twice from the same points: a filled polygon, and a red dotted outline on top
     * at zIndex 1. Both are kept in the lists.
     */
    private void setPolyline(ArrayList<LatLng> aMapLatLngs) {
        PolygonOptions polygonOptions = new PolygonOptions();
        PolylineOptions polylineOptions = new PolylineOptions();
        for (int i = 0; i < aMapLatLngs.size(); i++) {
            polygonOptions.add(aMapLatLngs.get(i));
            polylineOptions.add(aMapLatLngs.get(i));
        }
        // 添加起点到终点的线
        polylineOptions.add(aMapLatLngs.get(0));
        polylineOptions.width(7);
        polylineOptions.color(Color.RED);
        //设置Polyline的zIndex
        polylineOptions.zIndex(1.0f);
        // 可见性
        polylineOptions.visible(true);
        //设置PloyLine是否为虚线
        polylineOptions.setDottedLine(true);
        polylineOptions.useGradient(true);
        // Draws each segment as a geodesic between its points.
        polylineOptions.geodesic(true);
        polyline = aMap.addPolyline(polylineOptions);
        polylines.add(polyline);
        // Stroke alpha is 0, so the polygon border is invisible and the polyline supplies the
        // visible edge. Fill alpha 51 of 255 gives about 20% opaque red.
        polygonOptions.strokeWidth(7).strokeColor(Color.argb(0, 235, 0x5f, 0x45)).fillColor(Color.argb(51, 255, 19, 19));
        polygon = aMap.addPolygon(polygonOptions);
        polygons.add(polygon);
    }

    /**
     * Replaces the previous own-location marker and recentres at zoom 17. The 0.5 anchor centres
     * the icon on the point, and the marker is handed to the sensor helper.
     */
    private void setMyLocation(LatLng location) {
        if (myMarker != null) {
            myMarker.remove();
        }
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 17));
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(this.getResources(), R.mipmap.navi_map_gps_locked));
        MarkerOptions markerOption = new MarkerOptions();
        markerOption.icon(bitmapDescriptor);
        markerOption.anchor(0.5f, 0.5f);
        markerOption.position(location);
        myMarker = aMap.addMarker(markerOption);
        myMarker.setZIndex(10);
        mSensorHelper.setCurrentMarker(myMarker);//定位雷达小图标
    }

    private Marker myMarker;
    private Circle myCircle;
    private LatLng myLatLng;
    private AMap aMap;
    private MapView mapView;
    private Marker carMarker;
    private ArrayList<Marker> markers;
    private boolean ismarker = false;
    private SensorEventHelper mSensorHelper;
    private ArrayList<JSONObject> carInfoList;
    private JSONObject carInfo;
    private ProgressDialog mDialog;
    /**
     * Start time of the latest query. The 0x90 handler uses it to keep the progress dialog up for
     * at least about one second.
     */
    private long mCurrentMillins = 0;
    private final int PERMISSION_GRANTED = PackageManager.PERMISSION_GRANTED;

    /**
     * Start empty, so the first successful fix always differs from them and sets myLatLng.
     */
    private String latitude = "";
    private String longitude = "";
    private String cityName;

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
    }

    @Override
    public void deactivate() {
    }

    private ArrayList<String> sortList = new ArrayList<>();
    private final int GET_CAR_INFO = 1;
    private final int GET_CUSTOMER = 3;

    /**
     * A no-argument Handler binds to the looper of the thread that creates it, here the main
     * thread. Its messages therefore run UI work, such as setMyLocation.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_CAR_INFO:
                    // myLatLng is set before this message is sent, because the first successful
                    // fix always changes the empty coordinate strings.
                    setMyLocation(myLatLng);
                    break;
                case GET_CUSTOMER:

                    break;
                case 0x90:
                    // Closes the dialog once more than 1000 ms have passed since the query began;
                    // otherwise it checks again in 900 ms. A reply at 300 ms re-checks at 1200 ms
                    // and then dismisses.
                    if (System.currentTimeMillis() - mCurrentMillins > 1000) {
                        onDimiss();
                    } else {
                        handler.sendEmptyMessageDelayed(0x90, 900);
                    }
                    break;
            }
        }
    };

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            // An error code of 0 means the fix succeeded.
            if (aMapLocation.getErrorCode() == 0) {
                //定位成功回调信息，设置相关消息
                cityName = aMapLocation.getCity();//城市信息
                // editor comes from the base class. The last fix and city are persisted as
                // strings.
                editor.putString("latitude", "" + aMapLocation.getLatitude());
                editor.putString("longitude", "" + aMapLocation.getLongitude());
                editor.putString("cityName", cityName);
                editor.apply();
                // Compares string forms, so myLatLng is rebuilt only when either coordinate text
                // changes.
                if (!longitude.equals("" + aMapLocation.getLongitude()) || !latitude.equals("" + aMapLocation.getLatitude())) {
                    latitude = aMapLocation.getLatitude() + "";
                    longitude = aMapLocation.getLongitude() + "";
                    myLatLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                }
                // Stopping after the first success makes this a one-shot fix per location start.
                locationClient.stopLocation();  //定位成功以后停止定位
                handler.sendEmptyMessage(GET_CAR_INFO);
            } else {
                // Failure also stops location and shows a generic toast asking the user to enable
                // network and GPS.
                locationClient.stopLocation();
                //显示错误信息ErrCode是错误码，errInfo是错误信息
                String errText = "定位失败," + aMapLocation.getErrorCode() + ": " + aMapLocation.getErrorInfo();
                Toast.makeText(ShowCarActivity.this, "网络定位失败，请开启网络和GPS并重试", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Each call creates a new dialog and overwrites mDialog, so onDimiss closes only the latest
     * one.
     */
    private void showDialog(String msg) {
        mDialog = new ProgressDialog(ShowCarActivity.this);
        mDialog.setMessage(msg);
        mDialog.show();
    }

    private void onDimiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * elc is the battery type label and rentedState the status label. Without a network, the
     * method shows a toast and returns before any dialog or request.
     */
    private void getCarInfo(final String elc, final String rentedState) {
        if (!NetUtil.hasNet(ShowCarActivity.this)) {
            Toast.makeText(ShowCarActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        showDialog("正在查询中");
        mCurrentMillins = System.currentTimeMillis();
        RequestParams entity = new RequestParams("http://app.vehicle-rental.example/android/appcustomer/bike/queryBike.json");
        // Also the value sent if electricType holds a code the switch does not list.
        String batteryTextType = "20%";
        switch (electricType) {
            case 0:
                batteryTextType = "20%";
                break;
            case 1:
                batteryTextType = "30%";
                break;
            case 2:
                batteryTextType = "40%";
                break;
            case 3:
                batteryTextType = "60%";
                break;
            case 4:
                batteryTextType = "101%";
                break;
            case 5:
                batteryTextType = "70%";
                break;
            case 6:
                batteryTextType = "50%";
                break;
        }
        // Filter 0 is always the charge ceiling. Each branch then numbers its filters
        // contiguously. For example, "未出租" with type "TL-20" and code 2 sends electricity LTEQ
        // 40%, rented EQ 0, disabled EQ 0 and batterytype EQ TL-20 at indices 0 to 3.
        entity.addBodyParameter("filters[0].key", "electricity");    // 电量
        entity.addBodyParameter("filters[0].opr", "LTEQ");  // 小于等于
        entity.addBodyParameter("filters[0].values[0]", batteryTextType);   // 电量上限
        // Rented vehicles, filtered by rented = 1.
        if (rentedState.equals("已出租")) {
            entity.addBodyParameter("filters[1].key", "rented");
            entity.addBodyParameter("filters[1].opr", "EQ");
            entity.addBodyParameter("filters[1].values[0]", "1");
            if (!elc.isEmpty() && !elc.equals("全部类型")) {
                entity.addBodyParameter("filters[2].key", "batterytype");
                entity.addBodyParameter("filters[2].opr", "EQ");
                entity.addBodyParameter("filters[2].values[0]", elc);
            }
        } else if (rentedState.equals("未出租")) {
            entity.addBodyParameter("filters[1].key", "rented");
            entity.addBodyParameter("filters[1].opr", "EQ");
            entity.addBodyParameter("filters[1].values[0]", "0");
            entity.addBodyParameter("filters[2].key", "disabled");
            entity.addBodyParameter("filters[2].opr", "EQ");
            entity.addBodyParameter("filters[2].values[0]", "0");
            if (!elc.isEmpty() && !elc.equals("全部类型")) {
                entity.addBodyParameter("filters[3].key", "batterytype");
                entity.addBodyParameter("filters[3].opr", "EQ");
                entity.addBodyParameter("filters[3].values[0]", elc);
            }
        } else if (rentedState.equals("未启用")) {
            entity.addBodyParameter("filters[1].key", "disabled");
            entity.addBodyParameter("filters[1].opr", "EQ");
            entity.addBodyParameter("filters[1].values[0]", "1");
            if (!elc.isEmpty() && !elc.equals("全部类型")) {
                entity.addBodyParameter("filters[2].key", "batterytype");
                entity.addBodyParameter("filters[2].opr", "EQ");
                entity.addBodyParameter("filters[2].values[0]", elc);
            }
        } else {
            // Any other label, including "全部", sends only the charge filter and an optional type
            // filter.
            if (!elc.isEmpty() && !elc.equals("全部类型")) {
                entity.addBodyParameter("filters[1].key", "batterytype");
                entity.addBodyParameter("filters[1].opr", "EQ");
                entity.addBodyParameter("filters[1].values[0]", elc);
            }
        }
        entity.addBodyParameter("bikecode", "");
        entity.addBodyParameter("page", "1");
        entity.addBodyParameter("pageSize", "-1");
        doHttp(entity, new NetUtil.CallBack() {
            @Override
            public void onResponse(String s) {
                // Two paths close the dialog: the 0x90 check and a dismiss 1100 ms later.
                // Whichever runs first does it, and the second dismiss has no further effect.
                handler.sendEmptyMessage(0x90);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onDimiss();
                    }
                }, 1100);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    String status = jsonObject.optString("status");   // status为1表示成功
                    switch (status) {
                        case "1":
                            // The status label changes only on a successful reply, so tvSort
                            // always shows the status of the last successful query, which the
                            // other handlers read back.
                            tvSort.setText(rentedState);
                            JSONObject result = jsonObject.getJSONObject("result");
                            JSONArray rows = result.optJSONArray("rows");
                            // An empty result clears every marker and returns, leaving carInfoList
                            // and the type list as they were.
                            if (rows.length() == 0) {
                                if (markers != null) {
                                    for (int i = 0; i < markers.size(); i++) {
                                        carMarker = markers.get(i);
                                        carMarker.remove();
                                    }
                                    markers.clear();
                                }
                                return;
                            }
                            carInfoList = FormatUtil.jsonArrayToArrayListJSONObject(rows);
                            setAMapMarker(carInfoList);
                            break;
                        case "0":
                            String errorcode = jsonObject.optString("errorcode");
                            // Error code 60001 triggers quickLogin. On success the same query
                            // reruns with the same arguments; otherwise reLogin is called.
                            if (errorcode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean flag) {
                                        if (flag) {
                                            getCarInfo(elc, rentedState);   // 重新加载
                                        } else {
                                            reLogin(ShowCarActivity.this);
                                        }
                                    }
                                });
                            } else {
                                String msg = jsonObject.optString("msg");
                                Toast.makeText(ShowCarActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged; markers and labels stay as they were.
                    Log.e("ShowCarActivity", e.getMessage());
                }
            }
        });
    }

    /**
     * Called by the type grid with the chosen battery type. It shows the type, closes the popup
     * and requeries with the current status.
     */
    private ElectricTypeRecycleAdapter.ElectricRecyclerView onRecyclerClick = new ElectricTypeRecycleAdapter.ElectricRecyclerView() {
        @Override
        public void onClick(String batterytype) {
            Log.e("ShowCarActivity", "type : " + batterytype);
            tvTypeText.setText(batterytype);
            if (mElecticType != null) {
                mElecticType.dismiss();
            }
            String type = tvSort.getText().toString();
            getCarInfo(batterytype, type);
        }
    };

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Both labels are read before the switch, so a level change keeps the current type and
        // status filters.
        String type = tvSort.getText().toString();
        String dataType = tvTypeText.getText().toString();
        switch (id) {
            // Each level item sets its label and icon, stores its code, closes the popup and
            // requeries.
            case R.id.show_car_ele_100:
                tvPowerText.setText("100%");
                ivPower.setImageResource(R.mipmap.show_car_electric_100);
                electricType = 4;
                mElectricPower.dismiss();
                getCarInfo(dataType, type);
                break;
            case R.id.show_car_ele_70:
                tvPowerText.setText("70%");
                ivPower.setImageResource(R.mipmap.show_car_electric_70);
                electricType = 5;
                mElectricPower.dismiss();
                getCarInfo(dataType, type);
                break;
            case R.id.show_car_ele_60:
                tvPowerText.setText("60%");
                ivPower.setImageResource(R.mipmap.show_car_electric_60);
                electricType = 3;
                mElectricPower.dismiss();
                getCarInfo(dataType, type);
                break;
            case R.id.show_car_ele_50:
                tvPowerText.setText("50%");
                ivPower.setImageResource(R.mipmap.show_car_electric_50);
                electricType = 6;
                mElectricPower.dismiss();
                getCarInfo(dataType, type);
                break;
            case R.id.show_car_ele_40:
                tvPowerText.setText("40%");
                ivPower.setImageResource(R.mipmap.show_car_electric_40);
                electricType = 2;
                mElectricPower.dismiss();
                getCarInfo(dataType, type);
                break;
            case R.id.show_car_ele_30:
                tvPowerText.setText("30%");
                ivPower.setImageResource(R.mipmap.show_car_electric_30);
                electricType = 1;
                mElectricPower.dismiss();
                getCarInfo(dataType, type);
                break;
            case R.id.show_car_ele_20:
                tvPowerText.setText("20%");
                ivPower.setImageResource(R.mipmap.show_car_electric_20);
                electricType = 0;
                mElectricPower.dismiss();
                getCarInfo(dataType, type);
                break;
            case R.id.fl_show_car_electric_power:
                if (mElectricPower == null) {
                    return;
                }
                // Opens the level popup at the bottom of the window, 120dp above the edge.
                mElectricPower.showAtLocation(flElectricPower, Gravity.BOTTOM, 0, DensityUtil.dip2px(120));
                break;
            case R.id.fl_show_car_electric_type:
                if (electricTypeList.isEmpty()) {
                    Log.e("ShowCarActivity", "未找到电池的电量");
                }
                // Rebuilt on every click so the three-column grid lists all types collected so
                // far, with "全部类型" first.
                View inflate = View.inflate(ShowCarActivity.this, R.layout.activity_show_car_type, null);
                RecyclerView show_car_ele_recycle = (RecyclerView) inflate.findViewById(R.id.show_car_ele_recycle);
                ElectricTypeRecycleAdapter recycleAdapter = new ElectricTypeRecycleAdapter(ShowCarActivity.this, electricTypeList);
                recycleAdapter.setOnClick(onRecyclerClick);
                show_car_ele_recycle.setAdapter(recycleAdapter);
                show_car_ele_recycle.setLayoutManager(new GridLayoutManager(ShowCarActivity.this, 3));
                mElecticType = new PopupWindow(inflate, mScreenWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                mElecticType.setFocusable(true);
                mElecticType.setOutsideTouchable(true);
                mElecticType.setBackgroundDrawable(drawable);
                mElecticType.showAtLocation(flElectricType, Gravity.BOTTOM, 0, DensityUtil.dip2px(120));
                break;
        }
    }
}
