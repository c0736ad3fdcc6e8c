package com.amap.api.location;

/**
 * Stand-in for the AMap location SDK: the client's settings; only the interval between fixes has an effect.
 */
public class AMapLocationClientOption {
    long interval = 2000;

    public enum AMapLocationMode {
        Hight_Accuracy
    }

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        return this;
    }

    public AMapLocationClientOption setNeedAddress(boolean needAddress) {
        return this;
    }

    public AMapLocationClientOption setInterval(long interval) {
        this.interval = interval;
        return this;
    }
}
