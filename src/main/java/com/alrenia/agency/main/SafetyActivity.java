/*
 * Shows the security-device home screen: a navigation drawer whose header carries the stored
 * truename, a toolbar title loaded from the server, and two buttons. The scan button opens
 * CaptureActivity for a result, and the serial taken from the text after the last slash of the
 * returned result is handed to SafetyConnectActivity. The other button opens SafetySerialActivity
 * directly. getAgencyInfo sets the toolbar title, and when the server reports error code 60001 it
 * tries quickLogin and calls itself again if that signs in automatically.
 */
package com.alrenia.agency.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.callback.QuickLoadCallBack;
import com.alrenia.agency.util.FormatUtil;
import com.alrenia.agency.util.NetUtil;
import com.alrenia.agency.zxing.activity.CaptureActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

/**
 * 安防界面，用于连接安防设备
 */
public class SafetyActivity extends BaseActivity {
    private final String TAG = SafetyActivity.class.getSimpleName();
    /**
     * Kept as a field so the navigation listener can close the drawer after starting another
     * screen.
     */
    private DrawerLayout mDrawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safety);

        // toolbar and tv_toolbar are inherited fields. They must be assigned here before the
        // drawer toggle is built and before the getAgencyInfo callback writes the title.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tv_toolbar = (TextView) findViewById(R.id.tv_toolbar);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);


        findViewById(R.id.iv_safety_scan).setOnClickListener(onClickListener);
        findViewById(R.id.iv_safety_connect).setOnClickListener(onClickListener);

        // The toggle ties the toolbar's navigation button to the drawer; calling syncState after
        // registering it makes the icon match the drawer's current open or closed state.
        final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // Passing null turns off icon tinting, so menu icons keep their own colors.
        navigationView.setItemIconTintList(null);
        mDrawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();
        navigationView.setNavigationItemSelectedListener(onNavigationItemSelectedListener);

        //设置侧滑菜单上的名字
        View headerView = navigationView.getHeaderView(0);
        // Header view 0 is the drawer header. Its name comes from the stored truename value in sp,
        // without a network call.
        TextView tv_username = (TextView) headerView.findViewById(R.id.tv_username);
        tv_username.setText(sp.getString("truename", ""));

        getAgencyInfo();

    }


    /**
     * 获取用户信息
     */

    private void getAgencyInfo() {
        if (!NetUtil.hasNet(SafetyActivity.this)) {
            Toast.makeText(SafetyActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        // The request carries no body parameters.
        RequestParams requestParams = new RequestParams("https://app.rentservice.example/android/appcustomer/user/getUser.json");
        doHttp(requestParams, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.optString("status");
                    switch (status) {
                        case "1":
                            JSONObject result = jsonObject.optJSONObject("result");
                            JSONObject customerJSONObject = result.optJSONObject("customer");
                            JSONObject userJSONObject = result.optJSONObject("user");
                            // getJSONArray throws when relations is absent, so such a reply ends
                            // in the catch and the title stays unchanged.
                            ArrayList<JSONObject> relationJSONObjects = FormatUtil.jsonArrayToArrayListJSONObject(result.getJSONArray("relations"));
                            result.optJSONArray("districts");
                            String userCustid = userJSONObject.optString("custid");
                            String username = "加盟商";
                            boolean parent = false;
                            // The title is the custname of the first relation whose custid equals
                            // the user's custid. For example, a user custid of 7 with relations 3
                            // and 7 gives relation 7's name; with no match, the customer's
                            // custname is used.
                            for (JSONObject relationJSONObject : relationJSONObjects) {
                                String relationCustid = relationJSONObject.optString("custid");
                                if (userCustid.equals(relationCustid)) {
                                    username = relationJSONObject.optString("custname");
                                    parent = true;
                                    break;
                                }
                            }
                            if (!parent) {
                                username = customerJSONObject.optString("custname");
                            }
                            tv_toolbar.setText(username);
                            break;
                        case "0":
                            String errorCode = jsonObject.optString("errorcode");
                            // Only error code 60001 triggers quickLogin; other failure codes and
                            // unknown statuses are ignored.
                            if (errorCode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isAuto) {
                                        // If quickLogin signs in automatically, the same request
                                        // is repeated; otherwise the user is sent to log in again.
                                        if (isAuto) {
                                            getAgencyInfo();
                                        } else {
                                            reLogin(SafetyActivity.this);
                                        }
                                    }
                                });
                            }
                            break;
                        default:

                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 侧边栏的点击事件
     */

    private NavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListener = new NavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem menuItem) {
            // Only main_setting is handled. The drawer is closed after SettingActivity starts, so
            // it is shut when the user comes back.
            switch (menuItem.getItemId()) {
                case R.id.main_setting:
                    Intent intent = new Intent(SafetyActivity.this, SettingActivity.class);
                    startActivity(intent);
                    if (mDrawerLayout.isShown()) {
                        mDrawerLayout.closeDrawer(Gravity.START);
                    }
                    return true;
            }
            // Returning true marks whichever item was tapped as selected in the drawer.
            return true;
        }
    };


    /**
     * 控制按钮的点击事件
     */

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent;
            switch (view.getId()) {
                case R.id.iv_safety_scan:
                    intent = new Intent(SafetyActivity.this, CaptureActivity.class);
                    // Request code 1 is passed, but onActivityResult treats any returned extras
                    // the same way, whatever the request or result code.
                    startActivityForResult(intent, 1);
                    break;
                case R.id.iv_safety_connect:
                    intent = new Intent(SafetyActivity.this, SafetySerialActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                String url = bundle.getString("result", "");
                // The serial is the text after the last slash: "box/dev/A12" gives "A12". With no
                // slash, lastIndexOf returns -1, so the whole text is used.
                int serialSubscript = url.lastIndexOf("/");
                String serial = url.substring(serialSubscript + 1, url.length());
                Intent connectIntent = new Intent(SafetyActivity.this, SafetyConnectActivity.class);
                connectIntent.putExtra("Serial", serial);
                startActivity(connectIntent);
                Log.i(TAG,serial);
            }
        }
    }
}
