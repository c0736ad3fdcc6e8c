/*
 * Shows a vehicle's last known position on an AMap map, taken from latitude and longitude text
 * extras, along with the device's own position. onCreate reads the extras and sets up the map at
 * zoom 17. It then posts a message that the handler turns into a setCarAmap call, which centers
 * the camera and places the car marker. Location updates arrive through onLocationChanged, which
 * saves the fix, overwrites the latitude and longitude fields, and redraws a single own-position
 * marker with a 200 m circle. The MapView gets every lifecycle callback forwarded to it.
 */
package com.alrenia.agency.main;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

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
import com.alrenia.agency.R;

/**
 * @Description 显示车辆的最后位置
 */
public class ShowLastLocationActivity extends LocationBaseActivity {

    private MapView mapView;//地图view
    private AMap aMap;//地图
    private Marker marker;//车辆标记
    private Marker myMarker;// 我位置的标记
    private Circle myCircle;//圆形
    private String carNumber = "";
    private String mBLEAddress = "";
    private String latitude = "";
    private String longitude = "";
    private String bikecode;
    protected BluetoothAdapter mBluetoothAdapter;
    protected BluetoothManager mBluetoothManager;
    /**
     * Message code that the handler turns into a setCarAmap call; the handler ignores every other
     * value.
     */
    private final int SET_CAR_AMAP = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_last_location);
        mapView = (MapView) findViewById(R.id.map);
        // The MapView receives its onCreate with the saved state here, ahead of initView, so the
        // map exists before initAMap asks it for getMap.
        mapView.onCreate(savedInstanceState);
        initData();
        initView();
        initListener();
        // Posted rather than called directly, so setCarAmap runs on the main looper after onCreate
        // returns, when initAMap has already set aMap.
        handler.sendEmptyMessage(SET_CAR_AMAP);
    }

    /**
     * This callback and the pause, save-state and destroy callbacks below each forward to the
     * MapView, which depends on them to manage its rendering and resources.
     */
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
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    private void initData() {
        // These extras may be absent. setCarAmap parses both coordinates and places no car marker
        // for null or non-numeric text.
        latitude = getIntent().getStringExtra("latitude");
        longitude = getIntent().getStringExtra("longitude");
        bikecode = getIntent().getStringExtra("bikecode");
    }

    private void initView() {
        initToolbar(true, "车辆信息", "");
        initAMap();
    }

    private void initAMap() {
        // The null check keeps a second call from resetting the camera and UI settings of a map
        // that is already set up.
        if (aMap == null) {
            aMap = mapView.getMap();
            aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
            aMap.setMyLocationEnabled(true);//显示定位层并可触发定位
            aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);//进地图第一次定位时移动地图到定位点
            UiSettings uiSettings = aMap.getUiSettings();
            uiSettings.setZoomControlsEnabled(false);
            uiSettings.setMyLocationButtonEnabled(false);
            aMap.setMyLocationEnabled(false);
        }
    }

    /**
     * 设置车辆的位置
     */
    private void setCarAmap() {
        // Removing the old car marker first leaves at most one on the map when this runs again. It
        // is removed even when the new coordinates then fail to parse, which leaves no car marker
        // at all.
        if (marker != null) {
            marker.remove();
        }
        LatLng centerLatLng;
        try {
            centerLatLng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
        } catch (NullPointerException | NumberFormatException e) {
            return;
        }
        // Example: extras "31.2" and "121.5" center the camera on (31.2, 121.5) at zoom 17, the
        // same level initAMap set.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centerLatLng, 17));
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(centerLatLng);
        markerOptions.title("车牌:" + bikecode);

        invalidateOptionsMenu();
        markerOptions.icon(BitmapDescriptorFactory
                .fromResource(R.mipmap.ic_car100));
        marker = aMap.addMarker(markerOptions);
        // Opened at once so the title is visible without a tap; a null bikecode shows as "null"
        // after the label, because of string concatenation.
        marker.showInfoWindow();
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                marker.showInfoWindow();
                // Returning true consumes the click, so the map's own marker-click handling is
                // skipped and only the info window is shown.
                return true;
            }
        });
        aMap.setOnMapTouchListener(new AMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent motionEvent) {
                // Only the start of a touch closes the info window. It reads the marker field at
                // touch time, so it hides whichever car marker is current.
                if(motionEvent.getAction()==MotionEvent.ACTION_DOWN){
                    marker.hideInfoWindow();
                }
            }
        });
    }

    /**
     * Created during construction on the main thread and bound to its looper, so setCarAmap works
     * with the map on the UI thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SET_CAR_AMAP) {
                setCarAmap();
            }
        }
    };


    @Override
    public void onLocationChanged(AMapLocation location) {
        // An error code of 0 marks a successful fix; any other code is only logged with its error
        // text.
        if (location.getErrorCode() == 0) {
            // Coordinates are stored as text built by concatenation, so 31.2 becomes "31.2". The
            // same text then replaces the fields that setCarAmap parses.
            editor.putString("latitude", location.getLatitude()+"");
            editor.putString("longitude", location.getLongitude()+"");
            editor.apply();
            latitude = location.getLatitude()+"";
            longitude = location.getLongitude()+"";
            Log.i("定位", location.getLongitude() + "," + location.getLatitude());
            setMyLocation(new LatLng(location.getLatitude(), location.getLongitude()));
        } else
            Log.i("定位故障", location.getErrorInfo());
    }

    private void setMyLocation(LatLng myLatLng) {
        // The old marker and circle are removed before new ones are added, so each update leaves
        // exactly one of each.
        if (myMarker != null) {
            myMarker.remove();
        }
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(myLatLng);
        markerOptions.icon(BitmapDescriptorFactory
                .fromResource(R.mipmap.location_marker));
        myMarker = aMap.addMarker(markerOptions);

        if (myCircle != null) {
            myCircle.remove();
        }
        // The radius is in meters. An alpha of 50 out of 255 makes the stroke and fill a faint
        // near-black, so the map stays readable underneath.
        myCircle = aMap.addCircle(new CircleOptions().center(myLatLng)
                .radius(200)//半径
                .strokeColor(Color.argb(50, 1, 1, 1))//外线颜色
                .fillColor(Color.argb(50, 1, 1, 1))//填充颜色
                .strokeWidth(2));//边框宽度

    }

    private void initListener() {

    }
}
