package com.adhub.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

/**
 * Stand-in for the AdHub ads SDK's splash ad: there is no ad, so it tells the listener, posted on the main looper,
 * that loading failed, and the splash screen goes on.
 */
public class SplashAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable failed;

    public SplashAd(Activity activity, ViewGroup container, String adUnitId, final AdListener listener, long timeout) {
        failed = new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(0);
            }
        };
        handler.post(failed);
    }

    public void cancel(Context context) {
        handler.removeCallbacks(failed);
    }
}
