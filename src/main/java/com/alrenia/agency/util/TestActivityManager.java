/*
 * An eagerly created singleton that holds the activity last passed to setCurrentActivity through a
 * weak reference, so that activity can still be garbage collected.
 */
package com.alrenia.agency.util;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * 记录当前在前台的Activity（弱引用）。
 */
public class TestActivityManager {
    private static TestActivityManager sInstance = new TestActivityManager();
    private WeakReference<Activity> mCurrentActivity;

    private TestActivityManager() {
    }

    public static TestActivityManager getInstance() {
        return sInstance;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = new WeakReference<Activity>(activity);
    }
}
