/*
 * Base for the app's screens. onCreate locks portrait orientation, registers the activity with
 * MyApplication and takes its SharedPreferences and an editor, which quickLogin and reLogin later
 * use, so subclasses must call super.onCreate first. It offers role-code mapping into the shared
 * roleType field, a doHttp wrapper that sends only when a network is present, a version check,
 * toolbar setup and a token flow. In that flow, quickLogin sends the stored username and token and
 * saves the new token and role from the server, and reLogin clears that login data and ends the
 * screen.
 */
package com.alrenia.agency.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.callback.QuickLoadCallBack;
import com.alrenia.agency.util.AppUtil;
import com.alrenia.agency.util.DialogUtil;
import com.alrenia.agency.util.NetUtil;
import com.alrenia.agency.util.UpdateUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public abstract class BaseActivity extends AppCompatActivity {
    protected String token = "";
    protected String username = "";
    protected Toolbar toolbar;
    protected TextView tv_toolbar;
    /**
     * -1 means no known role. getRoleTypes and getRoleType set this field, and quickLogin saves it
     * as text under roleType.
     */
    protected int roleType = -1;
    protected SharedPreferences sp;
    protected SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置不旋转竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        MyApplication.getApp().addActivity(this);
        sp = MyApplication.getApp().getSp();
        editor = sp.edit();
        editor.apply();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    //权限判断
    protected int getRoleTypes(String role) {
        // Matching ignores case, so gly and GLY both give 1. The eight known codes map to 0
        // through 7 and anything else maps to -1; the result is stored in roleType as well as
        // returned.
        if (role.equalsIgnoreCase("CJGLY")) {
            roleType = 0;
        } else if (role.equalsIgnoreCase("GLY")) {
            roleType = 1;
        } else if (role.equalsIgnoreCase("WXRY")) {
            roleType = 2;
        } else if (role.equalsIgnoreCase("LCY")) {
            roleType = 3;
        } else if (role.equalsIgnoreCase("YY")) {
            roleType = 4;
        } else if (role.equalsIgnoreCase("GCZ")) {
            roleType = 5;
        } else if (role.equalsIgnoreCase("BA")) {
            roleType = 6;
        } else if (role.equalsIgnoreCase("GJWXRY")) {
            roleType = 7;
        } else {
            roleType = -1;
        }
        return roleType;
    }

    //权限判断
    protected void getRoleType(String role) {
        // Unlike getRoleTypes, this match is case-sensitive, returns nothing and knows only six
        // codes, so BA and GJWXRY give -1 here.
        switch (role) {
            case "CJGLY":
                roleType = 0;
                break;
            case "GLY":
                roleType = 1;
                break;
            case "WXRY":
                roleType = 2;
                break;
            case "LCY":
                roleType = 3;
                break;
            case "YY":
                roleType = 4;
                break;
            case "GCZ":
                roleType = 5;
                break;
            default:
                roleType = -1;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes any progress dialog a request opened, so it does not stay up after this screen
        // leaves the foreground.
        DialogUtil.dismissProgressDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Without a network the request is not sent, the callback is never called and any open
     * progress dialog is closed, so in that case callers cannot rely on onResponse to clean up.
     */
    public void doHttp(RequestParams params, NetUtil.CallBack callBack) {
        if (NetUtil.hasNet(this)) {
            NetUtil.doXutilsHttp(this, params, callBack);
        } else {
            DialogUtil.dismissProgressDialog();
        }
    }

    protected void update(final boolean isClick) {
        // Returns silently without a network or when MyApplication reports updates as off, even
        // when isClick is true.
        if (!NetUtil.hasNet(this)) return;
        if (!MyApplication.getApp().getUpdateState()) return;
        RequestParams params = new RequestParams("https://app.agency.example/android/appcustomer/open/version.json");
        params.addBodyParameter("version", AppUtil.getVersionCode(this) + "");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                Log.i("升级信息", result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.optString("status");
                    switch (status) {
                        case "1":
                            JSONObject dataObject = jsonObject.optJSONObject("result");
                            JSONObject versionObject = dataObject.optJSONObject("version");
                            final String version = versionObject.optString("version");
                            final String least = versionObject.optString("least");
                            String description = versionObject.optString("description");
                            final String path = versionObject.optString("url");
                            // An empty version string skips the prompt and shows no message, even
                            // when isClick is true.
                            if (!TextUtils.isEmpty(version)) {
                                final UpdateUtil manager = new UpdateUtil(BaseActivity.this);
                                if (manager.isUpdate(version)) {
                                    DialogUtil.showNoticeDialog("软件更新", description, BaseActivity.this, new DialogUtil.NoticeCallBack() {
                                        @Override
                                        public void confirm() {
                                            manager.downloadApk(path);
                                        }

                                        @Override
                                        public void cancel() {
                                            // Declining closes this screen only when
                                            // UpdateUtil.isUpdate also reports the server's least
                                            // version as an update; otherwise the user stays on
                                            // it.
                                            if (manager.isUpdate(least)) {
                                                BaseActivity.this.finish();
                                            }
                                        }
                                    });
                                } else {
                                    // With isClick true the current version name is shown by
                                    // toast; with false nothing is shown.
                                    if (isClick) {
                                        Toast.makeText(BaseActivity.this, "已经是最新版本,版本号：" + AppUtil.getVersionName(BaseActivity.this), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        case "0":
                            String msg = jsonObject.optString("msg");
                            Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * The layout set before this call must contain R.id.toolbar and R.id.tv_toolbar. title goes to
     * the Toolbar and rightTitle to the separate TextView; with showNavigationIcon set, the back
     * arrow finishes the activity.
     */
    protected void initToolbar(boolean showNavigationIcon, String title, String rightTitle) {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tv_toolbar = (TextView) findViewById(R.id.tv_toolbar);
        tv_toolbar.setText(rightTitle);
        toolbar.setTitle(title);
        toolbar.setTitleTextColor(getResources().getColor(R.color.icons));
        setSupportActionBar(toolbar);
        if (showNavigationIcon) {
            toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_white);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * Sends the username and token saved in preferences. On status 1 it stores the returned
     * rolecode, the roleType that getRoleTypes derives from it, the new token and the customer's
     * service phone, then reports true. On status 0 it reports false. Any other status, or a
     * JSONException from a missing result, user or token, ends without calling callBack. No
     * progress dialog is shown here.
     */
    public void quickLogin(final QuickLoadCallBack callBack) {
        RequestParams params = new RequestParams("https://app.agency.example/android/appcustomer/user/quickLogin.json");
        params.addBodyParameter("username", sp.getString("username", ""));
        params.addBodyParameter("token", sp.getString("token", ""));
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.optString("status");
                    switch (status) {
                        case "1":
                            JSONObject resultObject = jsonObject.getJSONObject("result");
                            JSONObject customer = resultObject.optJSONObject("customer");
                            JSONObject user = resultObject.getJSONObject("user");
                            String newrolecode = user.optString("rolecode");
                            String consumerPhone = customer.optString("servicetel");
                            //权限判断
                            getRoleTypes(newrolecode);
                            String newToken = user.getString("token");
                            Log.e("jj", "token updated");
                            //存储登录信息
                            editor.putString("rolecode", newrolecode);
                            editor.putString("roleType", roleType + "");
                            editor.putString("token", newToken);
                            editor.putString("consumer_phone", consumerPhone);
                            // apply updates the in-memory preferences at once and writes to disk
                            // later, so the new token is already readable when callBack runs and a
                            // retried request follows.
                            editor.apply();
                            callBack.doSomeThing(true);
                            break;
                        case "0":
                            callBack.doSomeThing(false);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Both buttons clear the stored username, token, rolecode and roleType and finish the current
     * screen; only confirm also opens QuickLoginActivity. context is used for the dialog and for
     * the Intent.
     */
    protected void reLogin(Context context) {
        DialogUtil.showNoticeDialog("请登录账户", context, new DialogUtil.NoticeCallBack() {
            @Override
            public void confirm() {
                editor.putString("username", "");
                editor.putString("token", "");
                editor.putString("rolecode", "");
                editor.putString("roleType", "");
                editor.apply();
                Intent intent = new Intent(context, QuickLoginActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void cancel() {
                editor.putString("username", "");
                editor.putString("token", "");
                editor.putString("rolecode", "");
                editor.putString("roleType", "");
                editor.apply();
                finish();
            }
        });
    }

}
