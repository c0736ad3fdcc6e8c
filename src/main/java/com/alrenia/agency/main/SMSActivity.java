/*
 * Runs the SMS verification step for an account whose phone number arrives as the username extra.
 * On creation it requests a code from the server, starts a 60-second resend countdown, and keeps
 * the code that the reply carries. When the typed code matches, the isSMS extra chooses the path:
 * 1 posts the new password and takes the account id from that reply, and 2 uses the id passed in
 * the intent. Both paths end in uploadCid, which sends the device's push client id, version and
 * model, saves account fields through the inherited editor, and closes the screen with RESULT_OK.
 */
package com.alrenia.agency.main;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.alrenia.agency.R;
import com.alrenia.agency.util.AppUtil;
import com.alrenia.agency.util.DialogUtil;
import com.alrenia.agency.util.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class SMSActivity extends BaseActivity {
    private final static String TAG = "短信验证界面";
    private static final int REQUEST_LOGIN = 2;
    private static final int REQUEST_MODIFY_PASSWORD = 1;

    private TextView tv_username;
    private EditText et_verify;
    private TextView tv_verify;
    private Button btn_next;

    private CountDownTimer time;

    private String username;
    private String password;

    /**
     * Holds 1 for the password-change path and 2 for the path whose intent also carries id, name
     * and priority; any other value makes the next button show an error toast instead of calling
     * the server.
     */
    private int isSMS;
    /**
     * On the password path this starts unset and is filled from the modifyPassword reply.
     */
    private String id;
    private String priority;
    private String name;

    /**
     * Filled from the sendSMS reply and compared with the trimmed input when next is pressed; each
     * resend replaces it once its reply arrives.
     */
    private String identifyCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: initView must run first because initData writes to the views, and
        // initData must come before initListener because the resend listener restarts the timer
        // that initData creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms);
        initView();
        initData();
        initListener();
    }

    private void initView() {
        initToolbar(true, "短信验证", "");
        tv_username = (TextView) findViewById(R.id.tv_username);
        et_verify = (EditText) findViewById(R.id.et_verify);
        tv_verify = (TextView) findViewById(R.id.tv_verify);
        btn_next = (Button) findViewById(R.id.btn_next);
    }

    private void initData() {
        isSMS = getIntent().getIntExtra("isSMS", 0);
        username = getIntent().getStringExtra("username");
        password = getIntent().getStringExtra("password");
        // Only path 2 reads id, name and priority here; uploadCid later saves all three to the
        // editor.
        if (isSMS == 2) {
            id = getIntent().getStringExtra("id");
            name = getIntent().getStringExtra("name");
            priority = getIntent().getStringExtra("priority");
        }
        tv_username.setText("+86\t" + username);
        //短信验证码定时器
        time = new CountDownTimer(60000, 1000) {
            // The timer ticks once a second for 60000 ms, and integer division shows whole
            // seconds: with 45300 ms left, the label reads 45 and stays grey.
            public void onTick(long millisUntilFinished) {
                tv_verify.setTextColor(Color.parseColor("#B6B6B6"));
                tv_verify.setText(millisUntilFinished / 1000 + "秒");
            }

            // When the countdown ends, the label turns teal and offers a resend.
            public void onFinish() {
                tv_verify.setTextColor(Color.parseColor("#4DB6AC"));
                tv_verify.setText("重新发送");
            }
        };
        // The first code is requested as soon as the screen opens. The countdown starts right
        // after, without waiting for the reply, and it starts even when sendSMS returned early for
        // lack of network.
        sendSMS();
        time.start();
    }

    private void initListener() {
        tv_verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap restarts the countdown from 60 seconds and requests a new code; taps
                // are not blocked while the countdown runs.
                time.start();
                sendSMS();
            }
        });
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //判断验证码是否正确
                if (et_verify.getText().toString().trim().equals(identifyCode)) {
                    // Path 1 first changes the password to obtain the id, while path 2 already has
                    // the id and goes straight to uploading the push client id.
                    switch (isSMS) {
                        case 1:
                            modifyPassword();
                            break;
                        case 2:
                            uploadCid(id, PushManager.getInstance().getClientid(SMSActivity.this));
                            break;
                        default:
                            Toast.makeText(SMSActivity.this, "数据异常", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(SMSActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 修改密码
     */
    private void modifyPassword() {
        if (!NetUtil.hasNet(SMSActivity.this)) {
            Toast.makeText(SMSActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }

        // Sends the username and password from the intent. The progress dialog shown next is
        // dismissed at the top of the callback, so a reply that fails to parse does not leave it
        // open.
        RequestParams requestParams = new RequestParams("https://app.rentservice.example/modifyPassword");
        requestParams.addBodyParameter("username", username);
        requestParams.addBodyParameter("password", password);
        DialogUtil.showProgressDialog(SMSActivity.this, "正在修改");
        doHttp(requestParams, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                DialogUtil.dismissProgressDialog();
                Log.i(TAG, "response" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getString throws when code_id or msg is absent, so a reply missing either
                    // one is only printed in the catch.
                    String code_id = jsonObject.getString("code_id");
                    String msg = jsonObject.getString("msg");
                    switch (code_id) {
                        case "ss":
                            // The id from the reply overwrites the field before it is passed to
                            // uploadCid.
                            id = jsonObject.getString("id");
                            uploadCid(id, PushManager.getInstance().getClientid(SMSActivity.this));
                            break;
                        default:
                            Toast.makeText(SMSActivity.this, msg, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取短信验证码
     */
    private void sendSMS() {
        if (!NetUtil.hasNet(SMSActivity.this)) {
            Toast.makeText(SMSActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }

        RequestParams requestParams = new RequestParams("https://app.rentservice.example/sendSMS");
        // The username extra doubles as the phone number the code is sent to.
        requestParams.addBodyParameter("telephone", username);
        doHttp(requestParams, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // optString does not throw on missing keys, so a reply without code_id matches
                    // no case and changes nothing; only a body that is not JSON reaches the catch.
                    String code_id = jsonObject.optString("code_id");
                    String msg = jsonObject.optString("msg");
                    Log.i("验证码", code_id);
                    // The server's msg is toasted for every parsed reply, whether or not it
                    // succeeded.
                    Toast.makeText(SMSActivity.this, msg, Toast.LENGTH_SHORT).show();
                    switch (code_id) {
                        case "ss":
                            identifyCode = jsonObject.optString("identifying_code");//验证码
                            // Next is enabled on ss and disabled on ee; other codes keep its
                            // current state.
                            btn_next.setEnabled(true);
                            break;
                        case "ee":
                            btn_next.setEnabled(false);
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
     * 上传个推CID
     */

    private void uploadCid(final String id, String cid) {
        // TextUtils.isEmpty covers both a null and an empty client id. The method then stops
        // before showing the progress dialog, so there is nothing left to dismiss.
        if (TextUtils.isEmpty(cid)) {
            Toast.makeText(SMSActivity.this, "个推ID获取失败，请稍后重试", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams requestParams = new RequestParams("https://app.rentservice.example/setGeTuiCid");
        // This id is the parameter, not the field; it is final so the callback below can store it.
        requestParams.addBodyParameter("id", id);
        requestParams.addBodyParameter("cid", cid);
        requestParams.addBodyParameter("system", "2");
        requestParams.addBodyParameter("systemVersion", AppUtil.getAndroidVersion());
        requestParams.addBodyParameter("systemModel", AppUtil.getPhoneModel());
        DialogUtil.showProgressDialog(SMSActivity.this, "正在更新数据");
        doHttp(requestParams, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                DialogUtil.dismissProgressDialog();
                Log.i("个推上传", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String code_id = jsonObject.getString("code_id");
                    String msg = jsonObject.getString("msg");
                    switch (code_id) {
                        case "ss":
                            Log.i("PushReceiver", "CID设置成功");
                            // Path 1 saves only the id, while path 2 also saves the username, name
                            // and priority from the intent. After any of these cases, including
                            // the error toast, the activity returns RESULT_OK and closes.
                            switch (isSMS) {
                                case 1:
                                    editor.putString("id", id);
                                    editor.apply();
                                    break;
                                case 2:
                                    editor.putString("id", id);
                                    editor.putString("username", username);
                                    editor.putString("name", name);
                                    editor.putString("priority", priority);
                                    editor.apply();
                                    break;
                                default:
                                    Toast.makeText(SMSActivity.this, "数据异常", Toast.LENGTH_SHORT).show();
                                    break;
                            }
                            setResult(RESULT_OK);
                            finish();
                            break;
                        // e1 and e2 leave the screen open; nothing is shown beyond the dismissed
                        // dialog and the log line.
                        case "e1":
                        case "e2":
                            break;
                        case "e3":
                            // Confirming the warning closes this screen without setting a result;
                            // cancel leaves it open.
                            DialogUtil.showMessageDialog("警告", msg, SMSActivity.this, new DialogUtil.NoticeCallBack() {
                                @Override
                                public void confirm() {
                                    finish();
                                }

                                @Override
                                public void cancel() {

                                }
                            });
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
}
