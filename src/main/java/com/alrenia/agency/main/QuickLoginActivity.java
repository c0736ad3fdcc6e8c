/*
 * Signs a user in with a phone number and an SMS code, then opens a screen chosen by the role in
 * the reply. Taps only post SEND_SMS or SET_LOGIN to the main-thread handler, which runs sendSMS
 * or login; both check the network, send a request through doHttp and read the JSON reply in a
 * callback. A successful send starts a 60-second countdown that locks the resend link and enables
 * the next button. Until the policy flag is stored, a full-screen policy dialog appears after a
 * delay; accepting it saves the flag and asks for runtime permissions.
 */
package com.alrenia.agency.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.alrenia.agency.R;
import com.alrenia.agency.util.DialogUtil;
import com.alrenia.agency.util.NetUtil;
import com.alrenia.agency.util.SoftKeyInputHidWidget;
import com.alrenia.agency.view.KeyboardLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

/*
* 短信验证界面
* */
public class QuickLoginActivity extends BaseActivity {
    private final static String TAG = "短信验证界面";
    private EditText et_username;
    private EditText et_verify;
    private TextView tv_verify;
    private Button btn_next;
    /**
     * Set from the phone field when the send-code link is tapped, then read by sendSMS as the
     * "telephone" body parameter.
     */
    private String username = "";//获取用户输入的手机号码
    private String cid = "";//个推ID

    /**
     * Built in initData but started only after the server confirms a code was sent, so the resend
     * link stays enabled until then.
     */
    private CountDownTimer time;
    private String identifyCode = "";//验证码
    private ScrollView sll;
    private KeyboardLayout kl;
    private final int SEND_SMS = 1;
    private final int SET_LOGIN = 2;
    /**
     * Routes each message what-code to a request method on the main thread, so the callbacks can
     * touch views directly.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SEND_SMS:
                    sendSMS();
                    break;
                case SET_LOGIN:
                    login();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_login);
        // initData only builds the timer, whose callbacks look up tv_verify when they run, so it
        // may come first. initListener and addLayoutListener use views assigned in initView, so
        // they must follow it.
        initData();
        initView();
        addLayoutListener();
        initListener();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also drops the delayed policy-dialog runnable posted on this handler, so the popup is
        // not shown after the activity is gone.
        handler.removeCallbacksAndMessages(null);
    }

    public void addLayoutListener() {
        // Only the keyboard-shown event is handled; when the keyboard hides, the scroll position
        // is left as it is.
        kl.setKeyboardListener((isActive, keyboardHeight) -> {
            if (isActive) {
                ////软件盘弹起后所要做的事
                scrollToBottom();//将scrollView滚动到底部
            }
        });
    }

    private void scrollToBottom() {
        sll.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The 30 ms delay lets the layout settle after the keyboard opens. The target is
                // the next button's top minus the status bar height, so the button ends up near
                // the top of the visible area.
                int y = (int) btn_next.getY() - SoftKeyInputHidWidget.getStatusBarHeight(QuickLoginActivity.this);
                sll.smoothScrollTo(0, y);
            }
        }, 30);
    }

    private void initView() {
        et_username = (EditText) findViewById(R.id.et_username);
        et_verify = (EditText) findViewById(R.id.et_verify);
        tv_verify = (TextView) findViewById(R.id.tv_verify);
        btn_next = (Button) findViewById(R.id.btn_next);
        sll = (ScrollView) findViewById(R.id.sll);
        kl = (KeyboardLayout) findViewById(R.id.kl);
        // The password screen is started without finishing this one, so Back returns here.
        findViewById(R.id.tv_password_login).setOnClickListener(v -> startActivity(new Intent(this, LoginActivity.class)));

        findViewById(R.id.view_verify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the code area moves focus to the code field and forces the keyboard
                // open, even if the field itself was not touched.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                et_verify.requestFocus();
                imm.showSoftInput(et_verify, InputMethodManager.SHOW_FORCED);
            }
        });
    }

    private void initData() {
        cid = PushManager.getInstance().getClientid(QuickLoginActivity.this);//获取个推ID
        // 60000 ms in steps of 1000 ms. During the countdown the link is disabled and greyed;
        // onFinish restores the primary color and the resend text.
        time = new CountDownTimer(60000, 1000) {
            @SuppressLint("SetTextI18n")
            @Override
            public void onTick(long millisUntilFinished) {
                tv_verify.setEnabled(false);
                tv_verify.setTextColor(Color.parseColor("#B6B6B6"));
                // Integer division drops the fraction; for example 58700 ms left shows 58 seconds.
                tv_verify.setText(millisUntilFinished / 1000 + "秒后重新发送");
            }

            @Override
            public void onFinish() {
                tv_verify.setEnabled(true);
                tv_verify.setTextColor(getResources().getColor(R.color.colorPrimary));
                tv_verify.setText("重新发送");
            }
        };
    }

    private void initListener() {
        //验证码
        tv_verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the trimmed length is checked: any 11 characters pass, and anything else
                // shows a toast without sending.
                username = et_username.getText().toString().trim();
                //校验手机号码
                if (username.length() == 11) {
                    handler.sendEmptyMessage(SEND_SMS);
                } else {
                    Toast.makeText(QuickLoginActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                }
            }
        });
        //下一步
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty code is rejected here; the code itself is checked by the server in
                // login.
                if (!(et_verify.getText().toString().trim().equals(""))) {
                    handler.sendEmptyMessage(SET_LOGIN);
                } else {
                    Toast.makeText(QuickLoginActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
                }
            }
        });
        //隐私政策
        SharedPreferences mPreference = getSharedPreferences("policy", MODE_PRIVATE);
        // Once the flag is stored the method returns at once; this is safe because both listeners
        // above are already set.
        Boolean mIsPolicy = mPreference.getBoolean("isPolicy", false);
        if (mIsPolicy) {
            return;
        }
        // Posted on the same handler so onDestroy can cancel it. The popup is shown relative to
        // btn_next, which must be attached to a window; after the delay the layout is on screen.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // 创建隐私政策对话框
                final PopupWindow mPopWindow = new PopupWindow(QuickLoginActivity.this);
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                // The window fills the whole display, so the grey background covers the login form
                // while the dialog is open.
                int width = wm.getDefaultDisplay().getWidth();//手机屏幕宽度像素
                int height = wm.getDefaultDisplay().getHeight();//手机屏幕高度像素
                mPopWindow.setWidth(width);    //将popupWindow宽度设置成手机屏幕的宽度
                mPopWindow.setHeight(height);
                mPopWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_pop_gray));

                //给这个PopupWindow添加布局文件
                View mPopView = LayoutInflater.from(QuickLoginActivity.this).inflate(R.layout.pop_policy, null);
                TextView tv_pop_policy_read = mPopView.findViewById(R.id.tv_pop_policy_read);
                TextView tv_pop_protocol_read = mPopView.findViewById(R.id.tv_pop_protocol_read);
                tv_pop_policy_read.setText(Html.fromHtml("<u>《隐私政策》</u>"));
                tv_pop_protocol_read.setText(Html.fromHtml("<u>《用户协议》</u>"));
                mPopView.findViewById(R.id.tv_pop_policy_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Declining closes the login screen without saving the flag, so the dialog
                        // comes back on the next visit.
                        mPopWindow.dismiss();
                        finish();
                    }
                });
                mPopView.findViewById(R.id.tv_pop_policy_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences.Editor editor = mPreference.edit();
                        editor.putBoolean("isPolicy", true);
                        // commit writes at once, so the flag is saved before any permission prompt
                        // is shown.
                        editor.commit();
                        mPopWindow.dismiss();
                        // The request is made if any one of the four permissions is missing; all
                        // four are asked for together with request code 0, and the answer comes to
                        // onRequestPermissionsResult.
                        if (ContextCompat.checkSelfPermission(QuickLoginActivity.this, Manifest.permission.READ_PHONE_STATE)
                                != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(QuickLoginActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(QuickLoginActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(QuickLoginActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(QuickLoginActivity.this
                                    , new String[]{Manifest.permission.READ_PHONE_STATE
                                            , Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            , Manifest.permission.ACCESS_COARSE_LOCATION
                                            , Manifest.permission.ACCESS_FINE_LOCATION}
                                    , 0);
                        }
                    }
                });
                // Both text links open their page in an external viewer through ACTION_VIEW; the
                // popup stays open underneath.
                tv_pop_policy_read.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse("http://www.agency-app.example/static/other/privacy.html");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                });
                tv_pop_protocol_read.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse("http://app.agency-app.example/static/help/agreement.html");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                });


                // With outside touches turned off, the popup is closed only by one of its two
                // buttons.
                mPopWindow.setContentView(mPopView);
                //外部不可触摸
                mPopWindow.setOutsideTouchable(false);

                //此方法必须在popWindow设置完宽高和内容后才调用才能生效
                mPopWindow.showAtLocation(btn_next, Gravity.NO_GRAVITY, 0, 0);
            }
        }, 1000);
    }

    /**
     * 发送短信
     */
    private void sendSMS() {
        // With no network the method returns before the progress dialog is shown, so nothing is
        // left to dismiss.
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(QuickLoginActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        String url = "https://app.agency-app.example/android/appcustomer/user/sendSMS.json";
        RequestParams params = new RequestParams(url);
        // The phone number comes from the field captured when the link was tapped, not from the
        // text box at send time.
        params.addBodyParameter("telephone", username);
        DialogUtil.showProgressDialog(this, "正在发送验证码中");
        // The progress dialog is dismissed first in the callback, so it closes even when the reply
        // fails to parse.
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String json) {
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String status = jsonObject.optString("status");
                    String message = jsonObject.optString("msg");
                    Toast.makeText(QuickLoginActivity.this, message, Toast.LENGTH_SHORT).show();
                    // The server message is toasted for every status. "1" starts the countdown,
                    // keeps the returned code and enables the next button; "0" disables the
                    // button. Any other status only shows the toast.
                    switch (status) {
                        case "1":
                            time.start();
                            identifyCode = jsonObject.optString("identifying_code");
                            btn_next.setEnabled(true);
                            break;
                        case "0":
                            btn_next.setEnabled(false);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 登录
     */
    private void login() {
        // As in sendSMS, an offline device only gets a toast, and no progress dialog is opened.
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(QuickLoginActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        String url = "https://app.agency-app.example/android/appcustomer/user/smsLogin.json";
        RequestParams params = new RequestParams(url);
        // Only the untrimmed text of the code field is sent; the trimmed check in the click
        // listener only ensures it is not blank.
        params.addBodyParameter("code", et_verify.getText().toString());
        DialogUtil.showProgressDialog(this, "正在登录");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String json) {
                DialogUtil.dismissProgressDialog();
                Log.i(TAG, "response received");
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String status = jsonObject.optString("status");
                    String msg = jsonObject.optString("msg");
                    //验证成功，按角色跳转到对应页面
                    switch (status) {
                        // On status "1" the result object must hold both "customer" and "user";
                        // their fields are stored in preferences before the next screen is chosen.
                        case "1":
                            JSONObject result = jsonObject.optJSONObject("result");
                            JSONObject customer = result.optJSONObject("customer");
                            JSONObject user = result.optJSONObject("user");

                            String token = user.optString("token");//token
                            // This local variable hides the username field inside this case only.
                            String username = user.optString("username");//用户名(手机号)
                            String truename = user.optString("truename");//用户姓名
                            String rolecode = user.optString("rolecode");//角色编号
                            String servicetel = customer.optString("servicetel");//经纪人电话号码
                            // Called before roleType is read below and before it is written to
                            // preferences, so that order must be kept.
                            getRoleTypes(rolecode);

                            // editor is inherited from BaseActivity; apply saves in the
                            // background, which is enough because the next screen reads the values
                            // after this point.
                            editor.putString("token", token);
                            editor.putString("username", username);
                            editor.putString("truename", truename);
                            editor.putString("rolecode", rolecode);
                            editor.putString("roleType", roleType + "");
                            editor.putString("consumer_phone", servicetel);
                            Log.i("consum", servicetel);
                            editor.apply();
                            // Roles 0, 1 and 5 open MainGlyActivity, 6 opens SafetyActivity, and
                            // 2, 3, 4 and 7 open MainActivity. Any other value, for example 8,
                            // starts a new QuickLoginActivity.
                            if (roleType == 0 || roleType == 1 || roleType == 5) {
                                Intent intent = new Intent(getApplicationContext(), MainGlyActivity.class);
                                startActivity(intent);
                            } else if (roleType == 6) {
                                Intent intent = new Intent(getApplicationContext(), SafetyActivity.class);
                                startActivity(intent);
                            } else if (roleType == 2 || roleType == 3 || roleType == 4 || roleType == 7) {
                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(getApplicationContext(), QuickLoginActivity.class);
                                startActivity(intent);
                            }
                            // Runs on every branch, so this screen is always removed from the back
                            // stack after a successful login.
                            finish();
                            break;
                        // Any status other than "1" only shows the server message, and the user
                        // stays on this screen.
                        default:
                            Toast.makeText(QuickLoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Android动态权限申请
     *
     * @param requestCode  请求码
     * @param permissions  请求的权限
     * @param grantResults 授权结果值
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<String> list = new ArrayList<>();
        // Collects every permission whose result is not granted, whatever the request code;
        // grantResults is indexed in step with permissions.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                //用户拒绝了
                list.add(permission);
            }
        }
        // One toast covers any number of denials. If the request was cancelled, both arrays are
        // empty and nothing is shown.
        if (list.size() != 0) {
            // 没有授权===部分权限被拒绝，可能影响APP功能的使用
            Toast.makeText(this, "部分权限被拒绝，可能影响APP功能的使用", Toast.LENGTH_SHORT).show();
        }

    }
}
