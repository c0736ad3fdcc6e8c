/*
 * Splash screen that goes full screen, clears notifications, initialises the push SDK and shows a
 * splash ad in fl_welcome. Every route ends in onLoad, which picks the next activity from the
 * saved token and roleType and finishes this one. An ad failure or an error while building the ad
 * calls onLoad at once. When the ad closes, canJumpImmediately, which onResume and onPause keep up
 * to date, delays onLoad until the activity is back in the foreground.
 */
package com.alrenia.agency.main;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.adhub.ads.AdListener;
import com.adhub.ads.SplashAd;
import com.igexin.sdk.PushManager;
import com.alrenia.agency.R;
import com.alrenia.agency.ad.SharedPreferencesUtils;
import com.alrenia.agency.util.NotificationUtil;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends BaseActivity{
    private final String TAG = WelcomeActivity.class.getSimpleName();
    private SplashAd mAdvertising;
    private Handler mHandler = new Handler();
    private FrameLayout adsParent;
    /**
     * True while the activity is resumed, or after an ad close that arrived while it was paused.
     * It starts false, so the first onResume only sets it.
     */
    public boolean canJumpImmediately = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_welcome);
        NotificationUtil.cancelNotification(this.getApplicationContext());
        PushManager.getInstance().initialize(this.getApplicationContext());
        loadSplashAd();
    }

    private void loadSplashAd() {
        // The ad unit id comes from SharedPreferencesUtils, with a built-in default when none is
        // stored.
        String app_id = (String) SharedPreferencesUtils.get(this, "app_id", "YOUR_ADHUB_APP_ID");
        String ad_unit_id = (String) SharedPreferencesUtils.get(this, "splash_ad_unit_id", "YOUR_SPLASH_AD_UNIT_ID");
        adsParent = (FrameLayout) findViewById(R.id.fl_welcome);
        // Both SDK branches build the same SplashAd with a 5000 ms argument. If construction
        // throws, the ad is skipped and onLoad navigates at once.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                mAdvertising = new SplashAd(WelcomeActivity.this, adsParent, ad_unit_id, mAdListener, 5000L);
            } catch (Exception e) {
                Log.i(TAG, "广告异常：" + e.getMessage());
                onLoad();
            }
        } else {
            try {
                mAdvertising = new SplashAd(WelcomeActivity.this, adsParent, ad_unit_id, mAdListener, 5000L);
            } catch (Exception e) {
                Log.i(TAG, "广告异常：" + e.getMessage());
                onLoad();
            }
        }
    }

    /**
     * Collects the permissions that were denied. If none were denied, which also covers empty
     * arrays, onLoad runs; otherwise only a toast is shown and the screen does not move on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<String> permissionsList = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
            }
        }
        if(permissionsList.size()==0){
            onLoad();
        }else{
            Toast.makeText(this,"部分权限被拒绝，可能影响APP功能的使用",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only a failed load and a close lead to navigation; the other callbacks just log.
     */
    private AdListener mAdListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            Log.i("AdHubsDemo", "onAdLoaded");
        }

        @Override
        public void onAdTick(long millisUntilFinished) {
        }

        @Override
        public void onAdShown() {
            Log.i("AdHubsDemo", "onAdShown");
        }

        @Override
        public void onAdFailedToLoad(int reason) {
            Log.i("AdHubsDemo", "onAdFailedToLoad:" + reason);
            jump();
        }

        @Override
        public void onAdClosed() {
            Log.i("AdHubsDemo", "onAdClosed");
            jumpWhenCanClick();
        }

        @Override
        public void onAdClicked() {
            Log.i("AdHubsDemo", "onAdClick");
        }
    };

    private void jump() {
        onLoad();
    }

    /**
     * For example, if the ad is clicked and the app is paused, the flag is false; the close then
     * sets it true, and the next onResume sees true and navigates. If the close arrives while the
     * activity is resumed, the flag is already true and onLoad runs here.
     */
    private void jumpWhenCanClick() {
        Log.d(TAG, "canJumpImmediately:" + this.canJumpImmediately);
        if (this.canJumpImmediately) {
            onLoad();
        } else {
            this.canJumpImmediately = true;
        }
    }

    private void onLoad() {
        // With no token the user goes to QuickLoginActivity. Otherwise the stored roleType string
        // is parsed, with an empty value treated as -1 and falling through to QuickLoginActivity
        // like any unlisted role.
        if (sp.getString("token", "").equals("")) {
            startActivity(new Intent(getApplicationContext(), QuickLoginActivity.class));
        } else {
            if (!sp.getString("roleType", "").equals("")) {
                roleType = Integer.parseInt(sp.getString("roleType", ""));
            } else {
                roleType = -1;
            }
            Log.e(TAG, "roleType: " + roleType);
            if (roleType == 0 || roleType == 1 || roleType == 5) {
                startActivity(new Intent(getApplicationContext(), MainGlyActivity.class));
            } else if (roleType == 6) {
                startActivity(new Intent(getApplicationContext(), SafetyActivity.class));
            } else if (roleType == 2 || roleType == 3 || roleType == 4 || roleType == 7) {
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
            } else {
                startActivity(new Intent(getApplicationContext(), QuickLoginActivity.class));
            }
        }
        // Runs on every branch, so the splash screen is removed once the next screen starts.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onPause:" + this.canJumpImmediately);
        // Handles an ad close that happened while paused; onLoad finishes the activity, so the
        // flag being set afterwards then has no effect.
        if (this.canJumpImmediately) {
            this.jumpWhenCanClick();
        }
        this.canJumpImmediately = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause:" + this.canJumpImmediately);
        // Clearing the flag here makes an ad close during the pause only arm it instead of
        // navigating in the background.
        this.canJumpImmediately = false;
    }

    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event) {
        // Back and Home are consumed, so the user cannot leave the splash screen with those keys.
        if (keyCode == KeyEvent.KEYCODE_BACK||keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        } else {
            return super.onKeyDown(keyCode,event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mAdvertising is null when ad construction threw, so the ad is only cancelled if it was
        // built.
        if (null != mAdvertising) {
            mAdvertising.cancel(this);
        }
    }

}
