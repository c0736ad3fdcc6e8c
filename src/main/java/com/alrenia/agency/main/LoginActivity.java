/*
 * Signs a user in. The trimmed phone number and password are checked for network access and
 * non-empty values, then posted to the login endpoint through doHttp while a progress dialog
 * shows. A status of "1" stores the role code, role type, token and names through editor, opens
 * the screen chosen by roleType and closes this one. Any other status only shows the server's msg,
 * and a JSON parse failure is printed and leaves the user here.
 */
package com.alrenia.agency.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.util.DialogUtil;
import com.alrenia.agency.util.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class LoginActivity extends BaseActivity {
    /**
     * Log tag for this screen; the response handler logs under it without printing the body.
     */
    private static final String TAG = "登陆界面";
    private EditText et_username;
    private EditText et_password;
    private Button btn_login;
    private TextView tv_modify_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
        initData();
        // initView must run before initListener, since the listeners are set on the views it looks
        // up.
        initListener();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        initToolbar(false, "账户登录", "");
        et_username = (EditText) findViewById(R.id.et_username);
        et_password = (EditText) findViewById(R.id.et_password);
        btn_login = (Button) findViewById(R.id.btn_login);
        tv_modify_password = (TextView) findViewById(R.id.tv_modify_password);
    }

    private void initData() {
    }


    private void initListener() {
        //登录
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
        //修改密码
        tv_modify_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modifyPassword();
            }
        });

    }

    /**
     * 登录
     */
    private void login() {
        // The network check comes before field validation, so with no connection only the network
        // prompt appears even if the fields are empty.
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        final String username = et_username.getText().toString().trim();
        String password = et_password.getText().toString().trim();
        // Checked after trim, so input of only spaces such as "   " becomes "" and is rejected
        // like an empty field; the password is trimmed the same way before it is sent.
        if (username.equals("")) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (password.equals("")) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }

        RequestParams params = new RequestParams("https://api.example/android/appcustomer/user/login.json");
        params.addBodyParameter("username", username);
        params.addBodyParameter("password", password);
        // Shown before the request and dismissed first in onResponse, ahead of JSON parsing, so a
        // malformed body cannot leave it on screen.
        DialogUtil.showProgressDialog(this, "正在登录");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                DialogUtil.dismissProgressDialog();
                // 响应中含有登录口令，不输出内容
                Log.i(TAG, "response received");
                try {
                    JSONObject obj = new JSONObject(response);
                    String status = obj.optString("status");
                    String msg = obj.optString("msg");
                    // The msg toast appears for every status, success included, before the switch
                    // decides what else happens.
                    Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                    // Only "1" has a case; any other status ends after the toast and leaves the
                    // user on this screen to try again.
                    switch (status) {
                        case "1":
                            //状态为 1 解析数据及跳转
                            JSONObject results = obj.optJSONObject("result");
                            JSONObject user = results.optJSONObject("user");
                            String token = user.optString("token");
                            String loginName = user.optString("username");
                            String trueName = user.optString("truename");
                            String roleCode = user.optString("rolecode");

                            // The saved roleType and the routing below read the inherited roleType
                            // field after this call with the server's role code, so the call has
                            // to come first.
                            getRoleTypes(roleCode);

                            //保存角色码 口令 名称
                            editor.putString("rolecode", roleCode);
                            // Stored as text, so a role type of 6 is saved as "6".
                            editor.putString("roleType", roleType + "");
                            editor.putString("token", token);
                            editor.putString("username", loginName);
                            editor.putString("truename", trueName);
                            editor.apply();
                            // Role types 0, 1 and 5 open the admin screen, 6 the guard's screen,
                            // -1 opens quick login, and any other value opens the main screen.
                            if (roleType == 0 || roleType == 1 || roleType == 5) {
                                //角色类型 0、1、5 进入管理员主界面
                                Intent intent = new Intent(getApplicationContext(), MainGlyActivity.class);
                                startActivity(intent);
                            } else if (roleType == 6) {
                                startActivity(new Intent(getApplicationContext(), SafetyActivity.class));
                            } else {
                                if (roleType != -1) {
                                    // 其他已知角色进入主界面
                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    startActivity(intent);
                                } else {
                                    //无角色跳转至 快捷登录界面
                                    startActivity(new Intent(getApplicationContext(), QuickLoginActivity.class));
                                }
                            }
                            // Reached for every role outcome, so the back key from the opened
                            // screen does not return to the login form.
                            LoginActivity.this.finish();

                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void modifyPassword() {
        Intent i = new Intent(this, ModifyPasswordActivity.class);
        startActivity(i);
    }


}
