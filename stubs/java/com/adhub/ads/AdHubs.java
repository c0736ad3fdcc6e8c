package com.adhub.ads;

import android.content.Context;

/**
 * Stand-in for the AdHub ads SDK: its set-up, which has nothing to do because no ad is ever served.
 */
public class AdHubs {
    public static void init(Context context, String appId) {
    }
}
