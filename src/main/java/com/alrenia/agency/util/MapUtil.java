/*
 * Location helpers built on Android's LocationManager and the AMap maps SDK: a GPS-provider check,
 * a display string for the straight-line distance between two coordinates, and a point-in-polygon
 * test. The methods share no state and can be called in any order.
 */
package com.alrenia.agency.util;

import android.content.Context;
import android.location.LocationManager;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import java.text.DecimalFormat;
import java.util.List;

public class MapUtil {

    //判断GPS是否打开
    public static boolean hasGPS(Context mcontext){
        // Reports only whether the GPS provider is enabled, not whether a position fix exists.
        boolean isGpsEnabled = false;
        LocationManager mLocationManager =
                (LocationManager) mcontext.getSystemService(Context.LOCATION_SERVICE);
        isGpsEnabled = mLocationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        return isGpsEnabled;
    }
    public static String getDistance(String Latitude1,String Longitude1,String Latitude2,String Longitude2){
        // Coordinates arrive as decimal strings; an empty one yields "定位失败", while a non-numeric
        // one makes Double.valueOf throw NumberFormatException.
        String juli="";
        if((Latitude1.equals(""))||(Longitude1.equals(""))||(Latitude2.equals(""))||(Longitude2.equals(""))){
            juli="定位失败";
        }else{
            double jl=Double.valueOf(AMapUtils.calculateLineDistance(new LatLng(Double.valueOf(Latitude1),Double.valueOf(Longitude1)),
                    new LatLng(Double.valueOf(Latitude2),Double.valueOf(Longitude2))));
            DecimalFormat df = new DecimalFormat("0.0");
            // Above 1000 m the result is kilometres with one decimal, so 1534.2 becomes "1.5km";
            // otherwise metres are truncated, so 999.9 becomes "999m" and exactly 1000 stays
            // "1000m".
            if(jl>1000){
                juli=df.format(jl/1000)+"km";
            }else{
                juli=((long)jl)+"m";
            }
        }
        return juli;
    }

    /**
     * 判断Marker是否在多边形内
     * @param latLng
     * @param bound
     * @return
     */
    public static boolean ptInPolygon(LatLng latLng, List<LatLng> bound) {
        // Casts a ray north from the point and counts crossings with polygon edges; the edge from
        // the last vertex wraps back to the first via the modulo. An empty list returns false.
        boolean flag = false;
        int count = 0;
        double linePoint1x;
        double linePoint1y;
        linePoint1x = latLng.longitude; //Marker点的位置
        linePoint1y = latLng.latitude;
        //根据射线法循环判断
        for (int i = 0; i < bound.size(); i++) {
            LatLng latLng1 = bound.get(i);
            LatLng latLng2 = bound.get((i+1)%bound.size());
            // An edge of constant longitude meets a north-pointing ray in at most a segment, not a
            // single crossing, and skipping it also avoids dividing by zero below.
            if(latLng1.longitude == latLng2.longitude){
                continue;
            }
            // The half-open range, inclusive at the western end and exclusive at the eastern,
            // counts a vertex shared by two edges only once.
            if (linePoint1x < Math.min(latLng1.longitude,
                    latLng2.longitude)) { //交点在线段最左端点西面
                continue;
            }
            if (linePoint1x >= Math.max(latLng1.longitude,
                    latLng2.longitude)) { //交点在线段最右端点东面
                continue;
            }
            // Despite its name, x holds the latitude where the edge meets the point's meridian.
            double x = (linePoint1x - latLng1.longitude)
                    * (latLng2.latitude - latLng1.latitude)
                    / (latLng2.longitude - latLng1.longitude)
                    + latLng1.latitude;
            if (x > linePoint1y) { //交点在射线起点的北侧
                count++;
            }
        }
        // For example, a square spanning longitude and latitude 0 to 2 with the point at (1,1) is
        // crossed only by its top edge, so count is 1 and the point is inside.
        if (count % 2 == 1) { //单侧交点数为奇，在内
            flag = true;
        }
        return flag;
    }
}
