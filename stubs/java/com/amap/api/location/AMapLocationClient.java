package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the AMap location SDK's client: once started it hands its listener, on the main looper, Android's last
 * known GPS (else network) location from LocationManager, the first about 1 s after startLocation and then once
 * every interval until stopLocation. Without a location or permission it hands an error fix (code 4 or 12).
 */
public class AMapLocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;

    private final Runnable fix = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, option.interval);
            if (listener != null) {
                listener.onLocationChanged(lastKnownLocation());
            }
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        if (!started) {
            started = true;
            handler.postDelayed(fix, 1000);
        }
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacks(fix);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private AMapLocation lastKnownLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location == null) {
                return new AMapLocation(new Location("lbs"), 4, "无法获取位置");
            }
            return new AMapLocation(location, 0, "success");
        } catch (SecurityException e) {
            return new AMapLocation(new Location("lbs"), 12, "缺少定位权限");
        }
    }
}
