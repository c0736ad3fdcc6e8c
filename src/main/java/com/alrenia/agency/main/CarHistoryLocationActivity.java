/*
 * Shows one bike's location history for a chosen time range on an AMap map. A dialog collects the
 * start and end times. getHistory then asks the server for up to 50 points from the start time.
 * Each reply with points posts GET_HISTORY to the handler, which draws that page's markers and the
 * growing polyline in setAMapMarker and setLine. setLine then asks for the next page, starting one
 * second after the page's last point, and this repeats until a reply has total 0. The shared
 * fields lngList, alllatLng, tag and the last-point fields carry the state between these steps,
 * and the toolbar button resets them before a new range is chosen.
 */
package com.alrenia.agency.main;

import android.annotation.SuppressLint;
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
import com.alrenia.agency.util.DateUtil;
import com.alrenia.agency.util.DialogUtil;
import com.alrenia.agency.util.FormatUtil;
import com.alrenia.agency.util.NetUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

/**
 * The activity reads a "bikeid" extra from its intent and keeps the drawing state of one history
 * query, which runs as a chain of one-page requests.
 */
public class CarHistoryLocationActivity extends LocationBaseActivity {
    private String id = "";
    private MapView mapView;
    private AMap aMap;
    /**
     * Holds only the markers added for the most recent page, because setAMapMarker replaces the
     * list on every page.
     */
    private ArrayList<Marker> markers;
    private String startDate; //yyyy-MM-dd HH:mm:ss 的格式
    private String endDate; //yyyy-MM-dd HH:mm:ss 的格式
    private Calendar c = Calendar.getInstance();
    private ArrayList<JSONObject> lngList = new ArrayList<>();//存放返回的集合
    /**
     * Every point of the current query, in server order across all pages so far; the toolbar
     * button empties it for a new query.
     */
    ArrayList<LatLng> alllatLng;
    boolean isfirst = false;
    /**
     * The polyline added most recently; each page adds a new one, so earlier ones are not held
     * here.
     */
    Polyline polyline;
    Marker marker;
    /**
     * Page counter for the current query: -1 before any page, and GET_HISTORY raises it before
     * drawing, so the first page is drawn with tag 0.
     */
    int tag = -1;
    /**
     * Position of the first and last point of the most recently drawn page, filled by setLine.
     */
    Double lastLat, lastLng,firstLat, firstLng;
    String lastTime,firstTime;
    /**
     * Sent as the "bikeid" query parameter of every history request.
     */
    private String bikeid;
    /**
     * Handler message codes: 1 opens the time-range dialog, 2 draws the page held in lngList.
     */
    private final int GET_CAR_LOCATION = 1;
    private final int GET_HISTORY = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_history_location);

        //在activity执行onCreate时执行mMapView.onCreate(savedInstanceState)，创建地图
        mapView = (MapView) findViewById(R.id.map);
        // The MapView must receive onCreate before initView calls getMap on it in initAMap.
        mapView.onCreate(savedInstanceState);
        // initData runs first so bikeid and alllatLng are set before initView opens the first
        // dialog.
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //在activity执行onResume时执行mMapView.onResume()，重新绘制加载地图
        mapView.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
        //在activity执行onPause时执行mMapView.onPause()，暂停地图的绘制
        mapView.onPause();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //在activity执行onSaveInstanceState时执行mMapView.onSaveInstanceState (outState)，保存地图当前的状态
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops a page-drawing message that is still queued, so no page is drawn and no next
        // request is made from it after the activity stops.
        handler.removeMessages(GET_HISTORY);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //在activity执行onDestroy时执行mMapView.onDestroy()，销毁地图
        mapView.onDestroy();

    }

    private void initView() {
        //初始化toolbar
        initToolbar(true, "历史轨迹","选择时间");
        //初始化
        initAMap();

        tv_toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clears all overlays, including earlier pages' markers and polylines that the
                // dialog's own cleanup does not track, and the last query's points, start tag and
                // end point, before a new range is chosen.
                if(aMap!=null){
                    aMap.clear();
                }
                alllatLng.clear();
                tag = -1;
                lastTime = null;

            // Opens the time-range dialog through the handler, as initAMap does for the first
            // query.
            handler.sendEmptyMessage(GET_CAR_LOCATION);


            }
        });
    }

    private void initData() {

        bikeid = getIntent().getStringExtra("bikeid");
        alllatLng = new ArrayList<>();

    }

    /**
     * Created while the activity is built on the main thread, so both message cases run on the
     * main looper. The network callback posts GET_HISTORY there rather than drawing directly.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_CAR_LOCATION:
                    getCarLocationByDateDialog();
                    break;

                case GET_HISTORY:
                    // Raised before drawing so that setAMapMarker sees 0 for the first page of a
                    // query and the green start icon appears only once.
                    tag++;
                    setAMapMarker(lngList);
                    setLine();
                    break;
            }
        }

    };

    /**
     * 初始化AMap对象
     */
    private void initAMap() {
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        //隐藏缩放控件
        aMap.getUiSettings().setZoomControlsEnabled(false);

        // Returning false leaves a marker click to the map's default handling.
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return false;
            }
        });
        // The dialog opens on its own when the activity starts, so a range is asked for right
        // away.
        handler.sendEmptyMessage(GET_CAR_LOCATION);

    }

    private void getCarLocationByDateDialog() {

        // Removes the latest polyline and the latest page's markers before a new range is shown.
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


        View view = LayoutInflater.from(this).inflate(R.layout.dialog_car_location_date, null);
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

        // The fields are prefilled from c, which is read once when the activity is created. Every
        // reopening of the dialog therefore shows that same moment.
        et_start_year.setText(c.get(Calendar.YEAR) + "");
        et_start_month.setText((c.get(Calendar.MONTH) + 1) + "");
        et_start_day.setText((c.get(Calendar.DAY_OF_MONTH)) + "");
        et_start_hour.setText(c.get(Calendar.HOUR_OF_DAY) + "");
        et_start_minute.setText(c.get(Calendar.MINUTE) + "");
        et_end_year.setText(c.get(Calendar.YEAR) + "");
        et_end_month.setText((c.get(Calendar.MONTH) + 1) + "");
        et_end_day.setText((c.get(Calendar.DAY_OF_MONTH)) + "");
        et_end_hour.setText(c.get(Calendar.HOUR_OF_DAY) + "");
        et_end_minute.setText(c.get(Calendar.MINUTE) + "");

        new AlertDialog.Builder(CarHistoryLocationActivity.this)
                .setTitle("选择时间段")
                .setView(view)
                .setPositiveButton
                        ("确定", new DialogInterface
                                .OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String start_year, start_month, start_day, start_hour,
                                        start_minute,
                                        end_year, end_month, end_day, end_hour, end_minute;
                                start_year = et_start_year.getText().toString().trim();
                                start_month = et_start_month.getText().toString().trim();
                                start_day = et_start_day.getText().toString().trim();
                                start_hour = et_start_hour.getText().toString().trim();
                                start_minute = et_start_minute.getText().toString().trim();
                                end_year = et_end_year.getText().toString().trim();
                                end_month = et_end_month.getText().toString().trim();
                                end_day = et_end_day.getText().toString().trim();
                                end_hour = et_end_hour.getText().toString().trim();
                                end_minute = et_end_minute.getText().toString().trim();

                                // All ten fields must be non-empty; otherwise only a toast is
                                // shown and no request is made.
                                if (!start_year.equals("") && !start_month.equals("") &&
                                        !start_day.equals("") && !start_hour.equals("") &&
                                        !start_minute.equals("") && !end_year.equals("") &&
                                        !end_month.equals("") && !end_day.equals("") &&
                                        !end_hour.equals("") && !end_minute.equals("")) {

                                    // Pads single-digit fields with one zero, so month 3 and hour
                                    // 9 become 03 and 09. This makes the string match the
                                    // yyyy-MM-dd HH:mm:ss form that addSecond and the server query
                                    // use. Seconds are fixed at :00.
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
                                    startDate = start_year + "-" + start_month + "-" + start_day +
                                            " " + start_hour + ":" + start_minute + ":00";
                                    endDate = end_year + "-" + end_month + "-" + end_day + " " +
                                            end_hour + ":" + end_minute + ":00";
                                    // Rejects a range that DateUtil.getTimes measures as longer
                                    // than one day, by the rule below, and shows a toast in that
                                    // case; otherwise the first page is requested.
                                    long[] times = DateUtil.getTimes(startDate, endDate);
                                    Log.i("times", "" + times[1]);
                                    if (times[0] > 1 || (times[0] == 1 && times[1] > 1)) {
                                        Toast.makeText(CarHistoryLocationActivity.this,
                                                "输入的时间请不要超过一天",
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        // startDate also stays in the field, and endDate stays as
                                        // the fixed end of every later page request.
                                        getHistory(startDate,endDate);
                                        Log.i("开始时间", startDate);
                                        Log.i("结束时间", endDate);
                                    }
                                } else {

                                    Toast.makeText(CarHistoryLocationActivity.this, "输入不能为空",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener()

        {// 显示取消按钮
            // The dialog is not cancelable, so it closes only through one of its two buttons.
            // Cancel does nothing more.
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setCancelable(false).show();

    }

    private void getHistory(final String startTime, final String endTime) {

        // Without a network connection the query, or the page chain, ends here with a toast.
        if (!NetUtil.hasNet(CarHistoryLocationActivity.this)) {
            Toast.makeText(CarHistoryLocationActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }

        // page is always 1. Later batches are reached by moving "from" past the last point
        // received, while "to" stays at the chosen end time.
        RequestParams params = new RequestParams("https://app.example/android/appcustomer/bike/locationHistory.json");
        params.addQueryStringParameter("bikeid", bikeid);
        params.addQueryStringParameter("from", startTime);
        params.addQueryStringParameter("to", endTime);
        params.addQueryStringParameter("page", "1");
        params.addQueryStringParameter("pageSize", "50");

        // A failure to show the progress dialog is only logged, and the request still goes out.
        try{
            DialogUtil.showProgressDialog(CarHistoryLocationActivity.this, "正在查询", false, false);
        }catch (Exception e){
            Log.e("CarHistory",""+e.getMessage());
        }

        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                // The progress dialog is shown again for every page, so it is dismissed on every
                // response before any parsing. A reply that comes after the activity was destroyed
                // draws nothing and asks for no further page.
                DialogUtil.dismissProgressDialog();
                if (isDestroyed()) return;
                Log.i("历史轨迹",result);
                try {
                    JSONObject data = new JSONObject(result);
                    // Only status "1" (data) and "0" (error) are handled. Any other status, or a
                    // reply that cannot be parsed as JSON, ends the chain with no message to the
                    // user.
                    switch (data.getString("status")) {
                        case "1":
                            JSONObject dataResult = data.optJSONObject("result");
                            JSONArray array = dataResult.getJSONArray("rows");
                            // lngList is replaced before GET_HISTORY is posted, so the handler
                            // draws exactly this page.
                            lngList = FormatUtil.jsonArrayToArrayListJSONObject(array);

                            // A total above 0 continues the chain. A total of 0 ends it, and the
                            // red end marker is then placed at the last point drawn.
                            if (dataResult.optDouble("total") > 0) {
                                handler.sendEmptyMessage(GET_HISTORY);
                            } else {
                                Log.e("jj", "lastTime  " + lastTime);
                                // lastTime is null when no page of this query had points, because
                                // the toolbar button resets it; in that case no end marker is
                                // added.
                                if (lastTime != null && !lastTime.equals("")) {
                                    setLastAMapMarker();
                                }
                                Toast.makeText(CarHistoryLocationActivity.this, "已无更多数据",
                                        Toast.LENGTH_SHORT).show();
                            }

                            break;

                        case "0":
                            // Error code 60001 triggers a quick login and then repeats the same
                            // request with the same range. If that login fails, reLogin is called
                            // instead; any other error shows the server's msg.
                            if (data.optString("errorcode").equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean success) {
                                        if (success) {
                                            getHistory(startTime, endTime);
                                        } else {
                                            reLogin(CarHistoryLocationActivity.this);
                                        }
                                    }
                                });
                            } else {
                                String msg = data.optString("msg");
                                Toast.makeText(CarHistoryLocationActivity.this, msg, Toast
                                        .LENGTH_SHORT).show();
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
     * 为每个轨迹点添加标记，第一批的起点用绿色图标
     *
     * @param arrayList 轨迹点集合
     */
    private void setAMapMarker(ArrayList<JSONObject> arrayList) {

        // A null list draws nothing.
        if (arrayList == null) {
            return ;
        }
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return false;
            }
        });
        // A new list for this page's markers; markers of earlier pages stay on the map.
        markers = new ArrayList<Marker>();
        for (int i = 0; i < arrayList.size(); i++) {
            JSONObject object = arrayList.get(i);
            MarkerOptions markerOption = new MarkerOptions();
            // A point with a missing lat or lng reads as NaN through optDouble.
            LatLng latLng = new LatLng(object.optDouble("lat"), object.optDouble("lng"));
            Log.e("jj","dd   "+object.optString("locationtime"));
            markerOption.snippet(object.optString("locationtime"));
            markerOption.position(latLng);
            // Example: on the first page (tag 0), point 0 gets the green icon and zIndex 1. Every
            // other point, and every point of later pages, uses the default marker.
            if (tag == 0 && i == 0) {
                markerOption.zIndex(1.0f);
                markerOption.icon(BitmapDescriptorFactory.fromResource(R.mipmap.gps_green));
            }

            marker = aMap.addMarker(markerOption);
            marker.showInfoWindow();
            markers.add(marker);
        }

    }

    /**
     * Places the end-of-track marker: a red icon at lastLat/lastLng with zIndex 1, and the last
     * point's time in its snippet. These values come from the last page setLine drew.
     */
    private void setLastAMapMarker() {
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                return false;
            }
        });

        MarkerOptions markerOption = new MarkerOptions();
        Log.e("jj", "lastLat  " + lastLat);
        LatLng latLng = new LatLng(lastLat, lastLng);
        markerOption.snippet("结束时间:"+lastTime);
        markerOption.position(latLng);
        markerOption.zIndex(1.0f);
        markerOption.icon(BitmapDescriptorFactory.fromResource(R.mipmap.gps_red));
        aMap.addMarker(markerOption).showInfoWindow();

    }

    /**
     * Adds a green marker at the first point of the most recently drawn page, using
     * firstLat/firstLng and firstTime from setLine.
     */
    private void setFirstAMapMarker() {
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                return false;
            }
        });

        MarkerOptions markerOption = new MarkerOptions();
        Log.e("jj", "lastLat  " + lastLat);
        LatLng latLng = new LatLng(firstLat, firstLng);
        markerOption.snippet("结束时间:"+firstTime);
        markerOption.position(latLng);
        markerOption.zIndex(1.0f);
        markerOption.icon(BitmapDescriptorFactory.fromResource(R.mipmap.gps_green));
        aMap.addMarker(markerOption).showInfoWindow();

    }

    /**
     * Needs lngList to hold at least one point, and it runs only after a reply whose total is
     * above 0. It appends the page to alllatLng and redraws the line, centres the map on the
     * newest point at zoom 17, records the page's first and last points, then requests the next
     * page.
     */
    public void setLine() {
        for (int i = 0; i < lngList.size(); i++) {
            // alllatLng keeps growing across the pages of one query. Each page's polyline
            // therefore redraws the whole path from the first page up to now.
            alllatLng.add(new LatLng(lngList.get(i).optDouble("lat"), lngList.get(i).optDouble("lng")));
        }
        //移动地图的中心点
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(alllatLng.get(alllatLng.size() - 1), 17));
        setPolyline(alllatLng);
        // The last point's time and position are kept so that setLastAMapMarker can mark the end
        // once a reply has no more data.
        lastTime = lngList.get(lngList.size()-1).optString("locationtime");
        lastLat = lngList.get(lngList.size()-1).optDouble("lat");
        lastLng = lngList.get(lngList.size()-1).optDouble("lng");

        firstTime = lngList.get(0).optString("locationtime");
        firstLat = lngList.get(0).optDouble("lat");
        firstLng = lngList.get(0).optDouble("lng");
        // 从本批最后一个点之后继续查询下一批
        String batchEndTime = lngList.get(lngList.size()-1).optString("locationtime");
        // Example: if this page ends at 2023-05-01 10:15:59, the next request uses from=2023-05-01
        // 10:16:00 with the same endDate. This call is what keeps the page chain going.
        getHistory(addSecond(batchEndTime),endDate);

    }


    //开始画线，添加数据
    private void setPolyline(ArrayList<LatLng> latlngList) {
        // Builds one polyline through all the given points in order. It is opaque, near-black, 7
        // pixels wide and at zIndex 1, and geodesic(false) draws straight segments between points.
        PolylineOptions polylineOpt = new PolylineOptions(); // 通过PolylineOptions
        // 设置折线参数
        for (int i = 0; i < latlngList.size(); i++) {
            polylineOpt.add(latlngList.get(i)); // 向折线添加节点的经纬度
        }
        polylineOpt.width(7); // 设置折线宽度为7像素
        polylineOpt.color(Color.argb(255, 1, 1, 1));
        polylineOpt.zIndex(1);
        polylineOpt.visible(true); // 设置折线可见
        polylineOpt.geodesic(false);
        polyline = aMap.addPolyline(polylineOpt); // 在地图添加折线

    }

    /**
     * Adds one second to a time in yyyy-MM-dd HH:mm:ss form. Calendar carries any
     * overflow, so 10:15:59 becomes 10:16:00 and 23:59:59 rolls into the next day. The one-second
     * step keeps the last point of a batch from coming back as the first point of the next.
     */
    public  String addSecond(String time) {

        // Parsing and formatting use the same formatter, so the time zone applied on parse is
        // undone on format, and only the one added second changes the text.
        SimpleDateFormat formatA = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = formatA.parse(time);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            //往后面加
            calendar.add(Calendar.SECOND, +1);
            date = calendar.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formatA.format(date);
    }
}
