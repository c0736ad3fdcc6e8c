/*
 * Process-wide application object. On start-up it sets up the ad library only when a saved policy
 * flag is true, records itself in a static field, keeps the "newconfig" preferences and
 * initialises xUtils. It registers lifecycle callbacks that report each resumed activity to
 * TestActivityManager. For the life of the process it also holds a key/value store, an
 * update-check flag and a list of activities that exit() finishes together.
 */
package com.alrenia.agency.main;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.adhub.ads.AdHubs;
import com.alrenia.agency.util.TestActivityManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.xutils.x;

public class MyApplication extends MultiDexApplication  {
	/**
	 * Plain in-memory map, so stored values last only as long as the process.
	 */
	private HashMap<String, Object> appData = new HashMap<String, Object>();
	private SharedPreferences sp;
	private boolean checkUpdate = true;
	private static MyApplication app;
	private List<Activity> mList = new LinkedList<Activity>();
	@Override
	public void onCreate() {
		super.onCreate();
		// This local shadows the field: it first reads the "policy" file and is later reassigned
		// to "newconfig" before being copied into the field.
		SharedPreferences sp = getSharedPreferences("policy", MODE_PRIVATE);
		Boolean policy = sp.getBoolean("isPolicy", false);
		// The flag defaults to false, so the ad library stays uninitialised until it is saved as
		// true; a failed init is only logged and start-up goes on.
		if(policy){
			try {
				AdHubs.init(MyApplication.this, "YOUR_ADHUB_APP_ID");
			} catch (Exception e) {
				Log.e("Application", "广告加载失败！");
			}
		}
		app=this;
		sp = getSharedPreferences("newconfig", 0);
		this.sp = sp;
        x.Ext.init(this);
        x.Ext.setDebug(true); // 输出debug日志
        this.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() { //注册Activity声明周期回调
            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {//监听每个Activity 的onResume();
                TestActivityManager.getInstance().setCurrentActivity(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

        });

    }
	public static MyApplication getApp(){
		return app;
	}
	public SharedPreferences getSp() {
		return sp;
	}
	
	public void putData(String key, Object value){
		appData.put(key, value);
	}
	
	public Object getData(String key){
		return appData.get(key);
	}
	/**
	 * A key whose stored value is null is left in the map; getData returns null for it either way.
	 */
	public void removeData(String key){
		if(appData.get(key)!=null){
			appData.remove(key);
		}
	}
	public boolean getUpdateState() {
		return checkUpdate;
	}

	public void setUpdateState(boolean check) {
		checkUpdate = check;
	}

	public void addActivity(Activity activity) {
		mList.add(activity);
	}

	/**
	 * Finishes each non-null activity added through addActivity; an exception ends the loop, so
	 * the activities after it stay open.
	 */
	public void exit() {

		try {
			for (Activity activity : mList) {
				if (activity != null)
					activity.finish();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		System.gc();
	}
}
