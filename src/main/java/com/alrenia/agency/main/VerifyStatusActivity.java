/*
 * Shows one member's verification request, which arrives as a JSON string in the "verifyInfo"
 * intent extra, and lets the reviewer approve or reject it. onCreate runs initData, initView,
 * initListener and initSpinner in that order: initData parses the "verify" and "member" objects,
 * and initView fills the labels and chooses between the student and society case. initListener and
 * initSpinner rely on ivId, tv_username and sexSpinner, which initView finds. The confirm and
 * reject buttons go through onClick to confirmCustomer or rejectCustomer, which post to a student
 * or society endpoint; a status "1" reply ends in updateVerifyStatus, and a "0" reply with
 * errorcode "60001" runs quickLogin and repeats the same request on success.
 */
package com.alrenia.agency.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.callback.QuickLoadCallBack;
import com.alrenia.agency.util.DialogUtil;
import com.alrenia.agency.util.NetUtil;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class VerifyStatusActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = VerifyStatusActivity.class.getSimpleName();
    protected LinearLayout linearlayout;
    protected Button btnConfirm;
    protected Button btnReject;
    private ImageView ivId;
    protected EditText etVerifymsg;
    private TextView tv_username;
    private TextView tv_name, tv_student_id, tv_priority;
    private Spinner sexSpinner;
    private int sex = -1;  // -1未选择；0女；1男
    private String verifymsg = "";
    /**
     * Full photo URL built in initView; Picasso loads it, and transIntent passes it to
     * ImageActivity for the enlarged view.
     */
    private String idcardphotopath;
    private String memberid = "";
    private JSONObject verifyInfo;
    private JSONObject memberInfo;
    /**
     * Set in initView from verifystudent; decides which photo field is shown and which pair of
     * endpoints confirmCustomer and rejectCustomer post to.
     */
    private boolean isStudent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_status);
        initData();
        initView();
        initListener();
        initSpinner();
    }

    private void initData() {
        try {
            // The same extra is parsed twice, once for each sub-object. On a JSONException the
            // error is only printed, so the fields keep their defaults, such as memberid staying
            // "".
            verifyInfo = new JSONObject(getIntent().getStringExtra("verifyInfo")).optJSONObject("verify");
            memberInfo = new JSONObject(getIntent().getStringExtra("verifyInfo")).optJSONObject("member");
            memberid = verifyInfo.optString("memberid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        initToolbar(true, "", "认证");
        tv_username = (TextView) findViewById(R.id.tv_username);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_student_id = (TextView) findViewById(R.id.tv_student_id);
        tv_priority = (TextView) findViewById(R.id.tv_priority);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        etVerifymsg = (EditText) findViewById(R.id.et_verifymsg);
        btnConfirm = (Button) findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(this);
        btnReject = (Button) findViewById(R.id.btn_reject);
        btnReject.setOnClickListener(this);
        linearlayout = (LinearLayout) findViewById(R.id.linearlayout);
        tv_username.setText(memberInfo.optString("membername"));
        tv_name.setText(verifyInfo.optString("truename"));
        tv_student_id.setText(verifyInfo.optString("studentid"));
        // Only the exact string "3" selects the student case with memberphotopath. Any other
        // value, including a missing key (optString gives ""), selects the society case with
        // memberidcardphotopath.
        if (verifyInfo.optString("verifystudent").equals("3")) {
            isStudent = true;
            tv_priority.setText("学生认证");
            idcardphotopath = "http://app.service-host.example/" + verifyInfo.optString("memberphotopath");
        } else {
            isStudent = false;
            tv_priority.setText("社会认证");
            idcardphotopath = "http://app.service-host.example/" + verifyInfo.optString("memberidcardphotopath");
        }


        sexSpinner = (Spinner) findViewById(R.id.spinner_sex);
        ivId = (ImageView) findViewById(R.id.iv_id);
        // Both memory and network caching are turned off, so the photo is fetched again each time
        // the screen opens; if the load fails, img_error is shown.
        Picasso.with(this).load(idcardphotopath).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).error(R.mipmap.img_error).into(ivId);
    }

    private void initListener() {
        ivId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the photo opens it full size with a shared-element transition.
                transIntent(ivId, idcardphotopath);
            }
        });
        tv_username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the username asks for confirmation and then opens the dialer with a tel:
                // URI built from verifyInfo's membername. ACTION_DIAL only fills in the number and
                // does not place the call.
                DialogUtil.showNoticeDialog("是否联系" + verifyInfo.optString("membername") + "?", VerifyStatusActivity.this, new DialogUtil.NoticeCallBack() {
                    @Override
                    public void confirm() {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + verifyInfo.optString("membername")));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

                    @Override
                    public void cancel() {

                    }
                });
            }
        });
    }

    /**
     * Builds the ImageActivity intent and starts it with a scene transition tied to the "picture"
     * transition name. If starting with those options throws IllegalArgumentException, it falls
     * back to a plain start with no animation.
     */
    private void transIntent(View view, String url) {
        Intent intent = ImageActivity.newIntent(this, url);
        intent.putExtra("url", idcardphotopath);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, "picture");
        try {
            ActivityCompat.startActivity(this, intent, options.toBundle());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            startActivity(intent);
        }
    }

    private void initSpinner() {
        List<String> list = new ArrayList<String>();
        list.add("请选择性别");
        list.add("女");
        list.add("男");
        ArrayAdapter<String> sexAdapter = new ArrayAdapter<String>(this, R.layout.spinner_sex, list);
        sexSpinner.setAdapter(sexAdapter);
        sexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Maps the spinner position to the codes in the sex field. For example, position 0
                // (the prompt) gives -1, position 1 (female) gives 0 and position 2 (male) gives
                // 1.
                sex = position - 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Approval clears verifymsg, so it always sends an empty message whatever is typed. It also
     * requires a sex choice and asks for confirmation in a dialog. Rejection needs non-empty text
     * but does not check sex, and it posts at once without a dialog.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_confirm) {
            //通过
            verifymsg = "";
            if (sex == -1) {
                Toast.makeText(this, "请选择性别", Toast.LENGTH_SHORT).show();
                return;
            }
            DialogUtil.showNoticeDialog("提示", "您将要对该用户认证通过", VerifyStatusActivity.this, new DialogUtil.NoticeCallBack() {
                @Override
                public void confirm() {
                    confirmCustomer(isStudent, memberid, verifymsg, sex);
                }

                @Override
                public void cancel() {

                }
            });
        } else if (view.getId() == R.id.btn_reject) {
            verifymsg = etVerifymsg.getText().toString();
            if (TextUtils.isEmpty(verifymsg)) {
                Toast.makeText(this, "拒绝认证意见不能为空", Toast.LENGTH_SHORT).show();
            } else {
                rejectCustomer(isStudent, memberid, verifymsg);
            }
        }
    }

    /**
     * The parameters are final so the anonymous callbacks can capture them and resend the
     * identical request after a successful quickLogin. The method returns early with a toast when
     * NetUtil reports no network.
     */
    private void confirmCustomer(final boolean isStudent, final String memberid, final String verifymsg, final int sex) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        String url = "";
        if (isStudent) {
            url = "http://app.service-host.example/android/appcustomer/member/verify/doStudentVerify.json";
        } else {
            url = "http://app.service-host.example/android/appcustomer/member/verify/doSocietyVerify.json";
        }
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("memberid", memberid + "");
        params.addBodyParameter("verifymsg", verifymsg);
        params.addBodyParameter("sex", sex + "");
        // The progress dialog stays open until onResponse dismisses it as its first step.
        DialogUtil.showProgressDialog(this, "加载通过认证信息中");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String data) {
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject infoJsonObject = new JSONObject(data);
                    // getString throws if "status" is missing, and the catch below only prints
                    // that. A status other than "1" or "0" matches no case, so nothing further
                    // happens.
                    switch (infoJsonObject.getString("status")) {
                        case "1"://正常

                            Toast.makeText(VerifyStatusActivity.this, "用户认证通过", Toast.LENGTH_SHORT).show();
                            updateVerifyStatus(true);
                            break;
                        case "0"://错误
                            // A "0" status with any other errorcode is ignored with no message to
                            // the user.
                            if (infoJsonObject.optString("errorcode").equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean success) {
                                        // On a successful quick login the same approval is
                                        // re-posted; otherwise reLogin is called.
                                        if (success) {
                                            confirmCustomer(isStudent, memberid, verifymsg, sex);
                                        } else {
                                            reLogin(VerifyStatusActivity.this);
                                        }
                                    }
                                });
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Works like confirmCustomer but hits the rejection endpoints and sends no sex field, only
     * memberid and the non-empty reason from onClick.
     */
    private void rejectCustomer(final boolean isStudent, final String memberid, final String verifymsg) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        String url = "";
        if (isStudent) {
            url = "http://app.service-host.example/android/appcustomer/member/verify/doStudentRejected.json";
        } else {
            url = "http://app.service-host.example/android/appcustomer/member/verify/doSocietyRejected.json";
        }
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("memberid", memberid + "");
        params.addBodyParameter("verifymsg", verifymsg);
        DialogUtil.showProgressDialog(this, "加载拒绝认证信息中");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String data) {
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject infoJsonObject = new JSONObject(data);
                    switch (infoJsonObject.getString("status")) {
                        case "1"://正常
                            Toast.makeText(VerifyStatusActivity.this, "已拒绝该用户认证", Toast.LENGTH_SHORT).show();
                            updateVerifyStatus(false);
                            break;
                        case "0"://错误
                            // Same re-login-and-retry handling as in confirmCustomer, here
                            // repeating the rejection.
                            if (infoJsonObject.optString("errorcode").equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean success) {
                                        if (success) {
                                            rejectCustomer(isStudent, memberid, verifymsg);
                                        } else {
                                            reLogin(VerifyStatusActivity.this);
                                        }
                                    }
                                });
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the outcome label, hides the button area and returns RESULT_OK before finishing.
     * Approval and rejection both return RESULT_OK, so the caller cannot tell them apart from the
     * result code alone.
     */
    private void updateVerifyStatus(boolean isVerify) {
        if (isVerify) {
            tv_priority.setText("已通过");
        } else {
            tv_priority.setText("已拒绝");
        }
        linearlayout.setVisibility(View.INVISIBLE);
        setResult(RESULT_OK);
        finish();
    }
}
