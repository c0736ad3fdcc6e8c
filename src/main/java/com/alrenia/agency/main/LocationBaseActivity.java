/*
 * Gives subclasses a running AMap location client whose fixes arrive in onLocationChanged, which
 * only logs them. onCreate builds and starts the client through initAmap and then, on Android 6.0
 * and later, asks for location permission. Each onResume starts location again, or rebuilds and
 * starts the client if it is null, and onDestroy stops and releases it. locationClient and
 * locationOption are created together and cleared together, so they are null only before the first
 * init or after onDestroy.
 */
package com.alrenia.agency.main;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

public abstract class LocationBaseActivity extends BaseActivity implements AMapLocationListener {
    /**
     * Built with the application context and given this activity as its listener; onResume uses
     * null here to choose between restarting and rebuilding.
     */
    protected AMapLocationClient locationClient = null;
    /**
     * Filled in by initAmapLocation and pushed to the client with setLocationOption; it is used
     * there without a null check, so it must exist whenever locationClient does.
     */
    protected AMapLocationClientOption locationOption = null;
    /**
     * Compared with checkSelfPermission results.
     */
    private final int PERMISSION_GRANTED = PackageManager.PERMISSION_GRANTED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the permission request, so the first startLocation call can happen before
        // the user has answered it.
        initAmap();
        loadPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (locationClient != null) {
            // On the first resume after onCreate the client was already started by initAmap, so
            // this calls startLocation again on the running client.
            locationClient.startLocation();
        } else {
            initAmapLocation();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void loadPermission() {
        //判断是否获取了授权，实现自动定位
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both permissions are checked, and if either one is missing both are requested
            // together under request code 1.
            int fineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            int coarseLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            //如果缺少任一授权
            if (fineLocationPermission != PERMISSION_GRANTED
                    || coarseLocationPermission != PERMISSION_GRANTED) {
                //申请授权
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != locationClient) {
            /**
             * 如果AMapLocationClient是在当前Activity实例化的，
             * 在Activity的onDestroy中一定要执行AMapLocationClient的onDestroy
             */
            locationClient.stopLocation();
            // Stops and then releases the client; clearing both fields afterwards keeps later null
            // checks from reusing the released client.
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
    }

    /**
     * 初始化定位
     */
    protected void initAmap() {
        //初始化client
        if (locationClient == null) {
            locationClient = new AMapLocationClient(this.getApplicationContext());
            //设置定位参数
            locationOption = new AMapLocationClientOption();
            // 设置定位监听
            locationClient.setLocationListener(this);
            initAmapLocation();
        }
    }

    /**
     * 初始化定位参数配置
     */
    protected void initAmapLocation() {
        // Repeats initAmap's construction so a direct call on a null client, as onResume makes,
        // still works; the options then ask for high-accuracy fixes with address details every
        // 20000 ms, that is every 20 seconds.
        if (locationClient == null) {
            locationClient = new AMapLocationClient(this.getApplicationContext());
            //设置定位参数
            locationOption = new AMapLocationClientOption();
            // 设置定位监听
            locationClient.setLocationListener(this);
        }
        //设置定位模式
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 设置是否返回地址信息
        locationOption.setNeedAddress(true);
        // 设置定位间隔,单位毫秒
        locationOption.setInterval(20000);

        //给定位客户端对象设置定位参数
        locationClient.setLocationOption(locationOption);
        //启动定位
        locationClient.startLocation();

    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        if (null == location) {
            return;
        }
        //errCode等于0代表定位成功，其他的为定位失败
        if (location.getErrorCode() == 0) {
            Log.i("定位成功", "");

            Log.i("定位类型: ", location.getLocationType() + "");
            Log.i("经    度    : ", location.getLongitude() + "");
            Log.i("纬    度    : ", location.getLatitude() + "");
            Log.i("精    度    : ", location.getAccuracy() + "米");
            Log.i("提供者    : ", location.getProvider() + "");

            // A "gps" fix, matched ignoring case, logs speed, bearing and satellite count; any
            // other provider logs the address fields that setNeedAddress(true) asked for.
            if (location.getProvider().equalsIgnoreCase("gps")) {
                // 提供者是GPS时输出速度、角度和卫星数
                Log.i("速    度    : ", location.getSpeed() + "米/秒");
                Log.i("角    度    : ", location.getBearing() + "");
                // 获取当前提供定位服务的卫星个数
                Log.i("星    数    : ", location.getSatellites() + "");
            } else {
                Log.i("国    家    : ", location.getCountry() + "");
                Log.i("省            : ", location.getProvince() + "");
                Log.i("市            : ", location.getCity() + "");
                Log.i("城市编码 : ", location.getCityCode() + "");
                Log.i("区            : ", location.getDistrict() + "");
                Log.i("区域 码   : ", location.getAdCode() + "");
                Log.i("地    址    : ", location.getAddress() + "");
                Log.i("兴趣点    : ", location.getPoiName() + "");
            }

        } else {
            //定位失败
            Log.i("定位失败", "");

            // Failures are only logged with code, info and detail; nothing is retried here and the
            // client keeps its 20-second interval.
            Log.i("错误码:", location.getErrorCode() + "\n");
            Log.i("错误信息:", location.getErrorInfo() + "\n");
            Log.i("错误描述:", location.getLocationDetail() + "\n");
        }
    }

}
