/*
 * Draws a bike's location history on an AMap map between a start time and an end time taken from
 * the intent. getHistory asks the server for up to 15 points at a time. When points come back, the
 * Handler's GET_HISTORY case puts a marker on each point and extends one growing path. setLine
 * then calls getHistory again, starting one second after the last point, and repeats until the
 * server reports a total of zero, when a red end marker is placed. A session-expiry error starts a
 * quick login and retries the same range. A time-range dialog opened from the toolbar sets new
 * start and end times and starts the same loop.
 */
package com.alrenia.agency.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.alrenia.agency.R;
import com.alrenia.agency.callback.QuickLoadCallBack;
import com.alrenia.agency.util.DialogUtil;
import com.alrenia.agency.util.FormatUtil;
import com.alrenia.agency.util.NetUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

/**
 * 单车历史位置信息
 */
public class CarHistoryLocation2Activity extends LocationBaseActivity {

    private MapView mapView;
    private AMap aMap;
    private String bikeid;
    private String id = "";
    /**
     * Fixed when the activity is created; the dialog's default fields show this time, not the time
     * the dialog opens.
     */
    private Calendar c = Calendar.getInstance();
    private String startDate;
    private String endDate;
    /**
     * Holds only the rows from the most recent response; it is replaced on each success and read
     * by the Handler and setLine.
     */
    private ArrayList<JSONObject> lngList = new ArrayList<>();
    /**
     * Collects points from every page, so each polyline drawn covers the whole path loaded so far.
     */
    ArrayList<LatLng> alllatLng;
    /**
     * Points to the latest polyline added; the dialog path removes only this one.
     */
    Polyline polyline;
    boolean isfirst = false;
    private ArrayList<Marker> markers;
    Marker marker;//画点
    /**
     * lastTime, lastLat and lastLng keep the final point of the latest page for the red end marker
     * drawn when no more data arrives.
     */
    String lastTime;
    Double lastLat;
    Double lastLng;
    /**
     * Starts at -1 and is raised before each page is drawn, so it is 0 only for the first page.
     */
    int tag = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_history_location);
        mapView = (MapView) findViewById(R.id.map);
        // MapView needs every activity lifecycle call passed to it, which the overrides below do.
        mapView.onCreate(savedInstanceState);//给map的view设置生命周期

        // initData must run first because initView calls initAMap, which requests history using
        // the start and end times read here.
        initData();
        initView();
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
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }


    private void initView() {

        initToolbar(true, "历史轨迹", "选择时间");
        //初始化地图
        initAMap();
        tv_toolbar.setVisibility(View.GONE);
        // Clears the map and posts GET_CAR_LOCATION, which opens the time-range dialog on the
        // Handler.
        tv_toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aMap.clear();
                handler.sendEmptyMessage(GET_CAR_LOCATION);
            }
        });
    }




    private void initData() {

        bikeid = getIntent().getStringExtra("bikeid");
        startDate = getIntent().getStringExtra("starttime");
        endDate = getIntent().getStringExtra("endtime");
        alllatLng = new ArrayList<>();

    }



    private final int GET_CAR_LOCATION = 1;
    /**
     * 地图初始化
     */
    private void initAMap() {
        if (aMap == null)
            aMap = mapView.getMap();
        aMap.getUiSettings().setZoomControlsEnabled(false);
        // Returning false leaves the click unconsumed, so AMap's default marker handling still
        // applies.
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return false;
            }
        });
        getHistory(startDate, endDate);

    }


    /**
     * 获取历史位置
     */
    private void getCarLocationByDateDialog() {
        // The old path and markers are removed before a new range is chosen; markers tracks only
        // the markers of the last page drawn.
        if (polyline != null) {
            polyline.remove();
            isfirst = false;
        }
        if (markers != null) {
            for (int i = 0; i < markers.size(); i++) {
                marker = markers.get(i);
                marker.remove();
            }
            markers.clear();
        }
        View view = LayoutInflater.from(CarHistoryLocation2Activity.this)
                .inflate(R.layout.dialog_car_location_date, null);
        final EditText et_start_year = (EditText) view.findViewById(R.id.et_start_year);
        final EditText et_start_month = (EditText) view.findViewById(R.id.et_start_month);
        final EditText et_start_day = (EditText) view.findViewById(R.id.et_start_day);
        final EditText et_start_hour = (EditText) view.findViewById(R.id.et_start_hour);
        final EditText et_start_minute = (EditText) view.findViewById(R.id.et_start_minute);

        final EditText et_end_year = (EditText) view.findViewById(R.id.et_end_year);
        final EditText et_end_month = (EditText) view.findViewById(R.id.et_end_month);
        final EditText et_end_day = (EditText) view.findViewById(R.id.et_end_day);
        final EditText et_end_hour = (EditText) view.findViewById(R.id.et_end_hour);
        final EditText et_end_minute = (EditText) view.findViewById(R.id.et_end_minute);

        et_start_year.setText("" + c.get(Calendar.YEAR));
        et_start_month.setText("" + (c.get(Calendar.MONTH) + 1));
        et_start_day.setText("" + (c.get(Calendar.DAY_OF_MONTH)));
        et_start_hour.setText("" + (c.get(Calendar.HOUR_OF_DAY)));
        et_start_minute.setText("" + (c.get(Calendar.MINUTE)));


        et_end_year.setText("" + c.get(Calendar.YEAR));
        et_end_month.setText("" + (c.get(Calendar.MONTH) + 1));
        et_end_day.setText("" + (c.get(Calendar.DAY_OF_MONTH)));
        et_end_hour.setText("" + (c.get(Calendar.HOUR_OF_DAY)));
        et_end_minute.setText("" + (c.get(Calendar.MINUTE)));

        new AlertDialog.Builder(CarHistoryLocation2Activity.this)
                .setTitle("选择时间段")
                .setView(view)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        String start_year = et_start_year.getText().toString().trim();
                        String start_month = et_start_month.getText().toString().trim();
                        String start_day = et_start_day.getText().toString().trim();
                        String start_hour = et_start_hour.getText().toString().trim();
                        String start_minute = et_start_minute.getText().toString().trim();

                        String end_year = et_end_year.getText().toString().trim();
                        String end_month = et_end_month.getText().toString().trim();
                        String end_day = et_end_day.getText().toString().trim();
                        String end_hour = et_end_hour.getText().toString().trim();
                        String end_minute = et_end_minute.getText().toString().trim();

                        // Any empty field stops the process with a toast, and the dialog closes
                        // without a request.
                        if (start_year.equals("") || start_month.equals("") || start_day.equals("") || start_hour.equals("") || start_minute.equals("")
                                || end_year.equals("") || end_month.equals("") || end_day.equals("") || end_hour.equals("") || end_minute.equals("")) {
                            Toast.makeText(CarHistoryLocation2Activity.this, "输入不能为空", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Any value whose length is not 2 gets one leading zero. For example, "5"
                        // becomes "05", but "123" would become "0123".
                        if (start_month.length() != 2) {
                            start_month = "0" + start_month;
                        }
                        if (start_day.length() != 2) {
                            start_day = "0" + start_day;
                        }
                        if (start_hour.length() != 2) {
                            start_hour = "0" + start_hour;
                        }
                        if (start_minute.length() != 2) {
                            start_minute = "0" + start_minute;
                        }

                        if (end_month.length() != 2) {
                            end_month = "0" + end_month;
                        }
                        if (end_day.length() != 2) {
                            end_day = "0" + end_day;
                        }
                        if (end_hour.length() != 2) {
                            end_hour = "0" + end_hour;
                        }
                        if (end_minute.length() != 2) {
                            end_minute = "0" + end_minute;
                        }

                        // Builds "yyyy-MM-dd HH:mm:00" text; month 3, day 9, hour 8 and minute 5
                        // give "-03-09 08:05:00" after the year. Seconds are always zero.
                        startDate = start_year + "-" + start_month + "-" + start_day
                                + " " + start_hour + ":" + start_minute + ":00";
                        endDate = end_year + "-" + end_month + "-" + end_day
                                + " " + end_hour + ":" + end_minute + ":00";
                        // endDate is also kept in the field, so the paging loop in setLine keeps
                        // using this new end time.
                        getHistory(startDate, endDate);
                        Log.i("开始时间", startDate);
                        Log.i("结束时间", endDate);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * 查询历史轨迹
     */
    private void getHistory(final String from, final String to) {
        // Without a network the request is skipped, which also ends the paging loop.
        if (!NetUtil.hasNet(CarHistoryLocation2Activity.this)) {
            Toast.makeText(CarHistoryLocation2Activity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params;
        params = new RequestParams("http://app.bikeshare.example/android/appcustomer/bike/locationHistory.json");
        params.addQueryStringParameter("bikeid", bikeid);
        params.addQueryStringParameter("from", from);
        params.addQueryStringParameter("to", to);
        // The page number is always 1; later pages are reached by moving "from" past the last
        // point, with at most 15 rows per request.
        params.addQueryStringParameter("page", "1");
        params.addQueryStringParameter("pageSize", "15");
        try {
            DialogUtil.showProgressDialog(CarHistoryLocation2Activity.this,
                    "正在查询", false, false);
        } catch (Exception e) {
            Log.e("History",""+e.getMessage());
        }
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                DialogUtil.dismissProgressDialog();
                Log.i("历史轨迹", response);
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    switch (status) {
                        case "1":
                            JSONObject result = json.optJSONObject("result");
                            lngList = FormatUtil.jsonArrayToArrayListJSONObject(result.getJSONArray("rows"));
                            // A positive total means rows to draw. Zero means the loop has reached
                            // the end: if an earlier page set lastTime, the red end marker is
                            // added.
                            if (result.optDouble("total") > 0) {
                                handler.sendEmptyMessage(GET_HISTORY);
                            } else {
                                Log.e("jj", "lastTime  " + lastTime);
                                if (lastTime != null && !lastTime.equals(""))
                                    setLastAMapMarker();
                                Toast.makeText(CarHistoryLocation2Activity.this,
                                        "已无更多数据", Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case "0":
                            String errorcode = json.optString("errorcode");
                            // Error code 60001 triggers a quick login; on success the same range
                            // is requested again, and on failure the user is sent to log in. Any
                            // other error shows the server's message. Status values other than "1"
                            // and "0" are ignored.
                            if (errorcode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean result) {
                                        if (result) {
                                            getHistory(from, to);
                                        } else {
                                            reLogin(CarHistoryLocation2Activity.this);
                                        }
                                    }
                                });
                            } else {
                                String msg = json.optString("msg");
                                Toast.makeText(CarHistoryLocation2Activity.this, msg, Toast.LENGTH_SHORT).show();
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
     * 查询历史轨迹 返回数据
     */
    private final int GET_HISTORY = 2;

    /**
     * Created on the main thread during field setup, so messages are handled there, where map
     * calls can run.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_CAR_LOCATION://地图选择时间
                    getCarLocationByDateDialog();
                    break;
                case GET_HISTORY://查询历史轨迹 返回数据
                    // The counter is raised before markers are drawn so that setAMapMarker sees
                    // tag 0 on the first page.
                    tag++;
                    setAMapMarker(lngList);
                    setLine();
                    break;
            }
        }
    };


    /**
     * 在地图上添加轨迹点标记
     */
    private void setAMapMarker(ArrayList<JSONObject> lngList) {
        if (lngList == null)
            return;
        MarkerOptions markerOptions;
        LatLng target;
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return false;
            }
        });
        // A new list is made for each page, so only this page's markers can be removed later
        // through it.
        markers = new ArrayList<>();
        for (int i = 0; i < lngList.size(); i++) {
            JSONObject json = lngList.get(i);
            markerOptions = new MarkerOptions();
            target = new LatLng(json.optDouble("lat"), json.optDouble("lng"));
            markerOptions.snippet(json.optString("locationtime"));
            markerOptions.position(target);
            // Only the first point of the first page gets the green start icon and a higher
            // z-index; all other points use the default icon.
            if (tag == 0) {
                if (i == 0) {
                    markerOptions.zIndex(10);
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.gps_green));
                }
            }
            marker = aMap.addMarker(markerOptions);
            marker.showInfoWindow();
            markers.add(marker);

        }
    }

    private void setLastAMapMarker() {
        MarkerOptions markerOptions;
        LatLng target;

        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return false;
            }
        });
        markerOptions = new MarkerOptions();
        Log.e("jj", "lastLat  " + lastLat);
        // lastLat and lastLng are unboxed here; the caller only gets here when lastTime is
        // non-empty, which setLine sets together with them.
        target = new LatLng(lastLat, lastLng);
        markerOptions.snippet("结束时间:" + lastTime);
        markerOptions.position(target);
        markerOptions.zIndex(10);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.gps_red));
        aMap.addMarker(markerOptions).showInfoWindow();
    }

    /**
     * 初始化地图折线
     */
    public void setLine() {
        for (int i = 0; i < lngList.size(); i++) {
            alllatLng.add(new LatLng(lngList.get(i).optDouble("lat"), lngList.get(i).optDouble("lng")));
        }
        // Moves the camera to the newest point at zoom 17. This and the reads below assume the
        // page has at least one row.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(alllatLng.get(alllatLng.size() - 1), 17));
        setPolyline(alllatLng);
        lastTime = lngList.get(lngList.size() - 1).optString("locationtime");
        lastLat = lngList.get(lngList.size() - 1).optDouble("lat");
        lastLng = lngList.get(lngList.size() - 1).optDouble("lng");
        // Starting one second after the last point keeps it from coming back again. For example,
        // "12:00:59" moves on to "12:01:00".
        getHistory(addSecond(lngList.get(lngList.size() - 1).optString("locationtime")), endDate);
    }

    /**
     * 设置地图上面每一个点的连线
     */
    private void setPolyline(ArrayList<LatLng> latLngs) {
        PolylineOptions polylineOptions = new PolylineOptions();
        for (int i = 0; i < latLngs.size(); i++) {
            polylineOptions.add(latLngs.get(i));
        }
        polylineOptions.width(7);
        // Opaque, near-black line, 7 pixels wide. The z-index of 1 keeps it below the green and
        // red markers at 10.
        polylineOptions.color(Color.argb(255, 1, 1, 1));
        polylineOptions.zIndex(1);
        polylineOptions.visible(true);
        // Non-geodesic, so the points are joined by straight segments on the map.
        polylineOptions.geodesic(false);
        polyline = aMap.addPolyline(polylineOptions);
    }

    /**
     * Parses the "yyyy-MM-dd HH:mm:ss" text, adds one second through Calendar so minutes, hours
     * and days roll over, and formats it back. "23:59:59" becomes "00:00:00" on the next day.
     */
    public String addSecond(String time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date date = null;
        try {
            date = sdf.parse(time);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.SECOND, 1);//加一秒
            date = calendar.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return sdf.format(date);

    }

}
