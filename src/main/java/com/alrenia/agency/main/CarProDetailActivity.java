/*
 * Shows one bike fault record, passed in as a JSON string extra, and lets the user reject it or
 * mark it processed with a typed remark. onCreate binds the views, then iniData parses the extra
 * into detail, fills the shared string fields and picks which panels show from the record's
 * status, then getAgencyInfo fetches the districts array that the map screen receives. mFaultType
 * is read once from the intent and decides which JSON keys hold the member name and id, and which
 * of two endpoint pairs the buttons call. Each request handler reruns itself after a successful
 * quickLogin when the server answers errorcode 60001; on status "1" the action handlers set
 * RESULT_OK and finish.
 */
package com.alrenia.agency.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.callback.QuickLoadCallBack;
import com.alrenia.agency.util.DialogUtil;
import com.alrenia.agency.util.NetUtil;
import com.alrenia.agency.util.SoftKeyInputHidWidget;
import com.alrenia.agency.view.KeyboardLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class CarProDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Only 0 is special-cased: any other value reads the truename1, repairid and truename2 keys
     * and calls the Repair endpoints instead of the Report ones.
     */
    private int mFaultType = 0;          //故障信息类型（来源 0:正常故障信息  1:员工上传）
    /**
     * Used only by scrollToBottom, which scrolls it to its bottom edge.
     */
    private ScrollView sll;//描述信息编辑框所在Layout
    private KeyboardLayout kl;

    protected TextView tvCreateTime;
    protected TextView tvBikecode;
    protected TextView tvProblemType1;
    protected TextView tvProblemType2;
    protected TextView tvProblemType3;
    protected EditText etInfo;
    protected Button btnCancel;
    protected Button btnProcessed;
    protected LinearLayout llMember;
    protected TextView tvMember;

    protected TextView tvDescriptionProblem;
    protected LinearLayout llDoPorcess;
    protected TextView tvProcessor;
    protected TextView tvProcessTime;
    protected TextView resultDescription;
    protected LinearLayout llDealDetail;
    protected TextView tvDealStatus;
    private View mDescriptionView;
    private TextView tvDescriptionView;
    private TextView tvDescriptionValueView;
    private TextView tvRepairView;
    private TextView tvReportPerson;
    private TextView tvReportAdvice;
    private TextView tvReportTime;
    private RelativeLayout rlReportView;
    private Button btnReportView;




    /**
     * Raw JSON text of the record, taken from the "carProblem" extra; parsed once into detail.
     */
    private String carProblem = "";
    private String appealtype = "";
    private String createtime = "";
    private String bikecode = "";
    private String description = "";
    private String errortypename = "";
    private String processtime = "";
    private String status = "";
    private String truename="";
    private String membername="";
    /**
     * Holds either the record's reportid or its repairid, chosen by mFaultType, and is sent under
     * the matching parameter name by the four action requests.
     */
    private String reportid="";
    /**
     * Stays an empty string until getAgencyInfo gets status "1", so a map tap before then passes
     * "" as districts.
     */
    private String districts="";
    /**
     * Remains null when the extra fails to parse, in which case iniData leaves every field and
     * view at its initial state.
     */
    private JSONObject detail;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before iniData because iniData writes into and hides the views it
        // binds; addLayoutListener then starts the network fetch.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carpro_detail);
        initView();
        iniData();
        addLayoutListener();
    }


    /**
     * Binds views and hides the three description views up front, so a status other than the three
     * known ones keeps them hidden.
     */
    private void initView() {
        initToolbar(true, "", "处理进度");
        tvCreateTime = (TextView) findViewById(R.id.tv_create_time);//提交时间
        tvBikecode = (TextView) findViewById(R.id.tv_bikecode);
        tvProblemType1 = (TextView) findViewById(R.id.tv_problem_type1);
        mDescriptionView = findViewById(R.id.view_problem_detail_3);
        tvDescriptionView = (TextView) findViewById(R.id.tv_problem_detail_description_text);
        tvDescriptionValueView = (TextView) findViewById(R.id.tv_description_problem);
        tvRepairView = (TextView) findViewById(R.id.tv_problem_detail_repair_text);
        tvReportPerson = (TextView) findViewById(R.id.tv_problem_detail_report_account);
        tvReportAdvice = (TextView) findViewById(R.id.tv_problem_detail_report_advice);
        tvReportTime = (TextView) findViewById(R.id.tv_problem_detail_report_time);
        rlReportView = (RelativeLayout) findViewById(R.id.rl_problem_detail_report_container);
        btnReportView = (Button) findViewById(R.id.btn_problem_detail_report_tips);
        //底部按钮
        etInfo = (EditText) findViewById(R.id.et_info);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);
        btnProcessed = (Button) findViewById(R.id.btn_processed);
        btnProcessed.setOnClickListener(this);

        llDoPorcess = (LinearLayout) findViewById(R.id.ll_do_process);
        tvMember = (TextView) findViewById(R.id.tv_member);
        mDescriptionView.setVisibility(View.GONE);
        tvDescriptionView.setVisibility(View.GONE);
        tvDescriptionValueView.setVisibility(View.GONE);
    }

    /**
     * Reads the intent extras, copies fields out of detail and sets each panel's visibility from
     * the "status" value, then attaches the map and dial click handlers.
     */
    private void iniData() {
        carProblem = getIntent().getStringExtra("carProblem");//问题详情
        try {
            // A parse failure is only printed; detail stays null and the whole fill-in block below
            // is skipped.
            detail = new JSONObject(carProblem);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Defaults to 0 when the extra is absent, which selects the reportid keys and endpoints.
        mFaultType = getIntent().getIntExtra("FaultType", 0);//错误类型（员工上传、正常故障上传）
        if (detail != null) {
            bikecode = detail.optString("bikecode");
            createtime = detail.optString("createtime");
            description = detail.optString("description");
            errortypename = detail.optString("errortypename");
            // Example: with FaultType 1 the member name comes from "truename1" and the id from
            // "repairid"; with 0 they come from "membername" and "reportid".
            if (mFaultType == 0){
                membername = detail.optString("membername");
                reportid = detail.optString("reportid");
            } else {
                membername = detail.optString("truename1");
                reportid = detail.optString("repairid");
            }
            // optString yields "" for a missing key, so a record without status falls into the
            // final else branch and hides everything.
            String status = detail.optString("status");
            tvMember.setText(membername);
            tvBikecode.setText(bikecode);
            tvCreateTime.setText(createtime);
            tvProblemType1.setText(errortypename);

           // Compared case-insensitively, so "wait" also matches. This is the only state that
           // shows the remark box and both action buttons; the handler panel stays hidden.
           if (status.equalsIgnoreCase("WAIT")) {
                // 待处理
                mDescriptionView.setVisibility(View.VISIBLE);
                tvDescriptionView.setVisibility(View.VISIBLE);
                tvDescriptionValueView.setVisibility(View.VISIBLE);
               tvRepairView.setVisibility(View.VISIBLE);
               etInfo.setVisibility(View.VISIBLE);
               btnCancel.setVisibility(View.VISIBLE);
               btnProcessed.setVisibility(View.VISIBLE);
                // 描述信息
                if (description.equals("")) {
                    description = "未提交意见";
                }
                tvDescriptionValueView.setText(description);
               rlReportView.setVisibility(View.GONE);
               btnReportView.setVisibility(View.GONE);
               tvReportTime.setVisibility(View.GONE);
            } else if (status.equalsIgnoreCase("REJECTED")) {
                // 已拒绝
                mDescriptionView.setVisibility(View.VISIBLE);
                tvDescriptionView.setVisibility(View.VISIBLE);
                tvDescriptionValueView.setVisibility(View.VISIBLE);
               tvRepairView.setVisibility(View.GONE);
               etInfo.setVisibility(View.GONE);
               btnCancel.setVisibility(View.GONE);
               btnProcessed.setVisibility(View.GONE);

                // 描述信息
                if (description.equals("")) {
                    description = "未提交意见";
                }
                tvDescriptionValueView.setText(description);
               rlReportView.setVisibility(View.VISIBLE);
               btnReportView.setVisibility(View.VISIBLE);
               tvReportTime.setVisibility(View.VISIBLE);

                // The handler's name key follows the same mFaultType split as membername:
                // "truename" for 0, "truename2" otherwise.
                if (mFaultType == 0){
                    truename = detail.optString("truename");
                } else {
                    truename = detail.optString("truename2");
                }
                tvReportPerson.setText(truename);
                // Trimmed so leading or trailing whitespace in the server remark does not shift
                // the text.
                tvReportAdvice.setText(detail.optString("remark").trim());
               btnReportView.setText("故障已被拒绝");
                // 上报拒绝时间
                processtime = detail.optString("processtime");
               tvReportTime.setText(processtime);
            } else if (status.equalsIgnoreCase("PROCESSED")) {
                // 已处理
                mDescriptionView.setVisibility(View.VISIBLE);
                tvDescriptionView.setVisibility(View.VISIBLE);
                tvDescriptionValueView.setVisibility(View.VISIBLE);
               tvRepairView.setVisibility(View.GONE);
               etInfo.setVisibility(View.GONE);
               btnCancel.setVisibility(View.GONE);
               btnProcessed.setVisibility(View.GONE);
                if (description.equals("")) {
                    description = "未提交意见";
                }
                tvDescriptionValueView.setText(description);
               rlReportView.setVisibility(View.VISIBLE);
               btnReportView.setVisibility(View.VISIBLE);
               tvReportTime.setVisibility(View.VISIBLE);
                if (mFaultType == 0){
                    truename = detail.optString("truename");
                } else {
                    truename = detail.optString("truename2");
                }
                tvReportPerson.setText(truename);
                tvReportAdvice.setText(detail.optString("remark").trim());
               btnReportView.setText("故障已处理成功");
                // 处理时间
                processtime = detail.optString("processtime");
               tvReportTime.setText(processtime);
            }else {
               mDescriptionView.setVisibility(View.GONE);
               tvDescriptionView.setVisibility(View.GONE);
               tvDescriptionValueView.setVisibility(View.GONE);
               tvRepairView.setVisibility(View.GONE);
               etInfo.setVisibility(View.GONE);
               btnCancel.setVisibility(View.GONE);
               btnProcessed.setVisibility(View.GONE);
               rlReportView.setVisibility(View.GONE);
               btnReportView.setVisibility(View.GONE);
               tvReportTime.setVisibility(View.GONE);
            }
        }

        /**
         * 跳转到定位地图界面
         */
        findViewById(R.id.car_problem_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CarProDetailActivity.this, CarInfoActivity.class);
                intent.putExtra("bikeid", detail.optString("bikeid"));
                intent.putExtra("districts", districts);
                startActivity(intent);
            }
        });

        tvMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dials the "tel1" value of the record, not membername. ACTION_DIAL only opens the
                // dialer with the number filled in and places no call.
                String phone = detail.optString("tel1");
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * Only starts getAgencyInfo; it registers no listeners itself.
     */
    public void addLayoutListener() {
        getAgencyInfo();
    }
    /**
     * 获取网点信息
     */
    private void getAgencyInfo(){
        // Without a network the toast is shown and districts stays "".
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        String url = "http://backend.example/android/appcustomer/user/getUser.json";
        RequestParams params = new RequestParams(url);
        // The progress dialog is shown before the request and dismissed first thing in the
        // response callback, before parsing.
        DialogUtil.showProgressDialog(this, "加载故障信息中");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject object = new JSONObject(result);
                    String code = object.optString("status");
                    // "1" stores the districts array; "0" with errorcode 60001 refreshes the
                    // session and reruns this method; any other code or errorcode is ignored
                    // without a message.
                    switch (code) {
                        case "1":
                            JSONObject obResult = object.optJSONObject("result");
                            obResult.optJSONObject("customer");
                            obResult.optJSONObject("user");
                            JSONArray jsonArray = obResult.optJSONArray("districts");
                            // Stored as JSON array text so it can be passed on as a plain string
                            // extra.
                            districts = jsonArray.toString();
                            break;
                        case "0":
                            String errorCode = object.optString("errorcode");
                            if (errorCode.equals("60001")) {// 登录过期
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean success) {
                                        if (success) {
                                            // The rerun shows the progress dialog again and
                                            // repeats the same branch handling.
                                            getAgencyInfo();
                                        } else {
                                            reLogin(CarProDetailActivity.this);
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
     * 控制软件盘弹出后底部button可见
     */
    private void scrollToBottom() {
        sll.postDelayed(new Runnable() {
            @Override
            public void run() {
                sll.smoothScrollTo(0,sll.getBottom()+SoftKeyInputHidWidget.getStatusBarHeight(CarProDetailActivity.this));
            }

        }, 30L);
    }


    /**
     * 处理接口
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_cancel) { // 拒绝
            // The same trimmed text is what the request methods send as "remark", so a
            // whitespace-only entry is blocked here.
            if (etInfo.getText().toString().trim().equals("")) {
                Toast.makeText(CarProDetailActivity.this, "请填写处理信息", Toast.LENGTH_SHORT).show();
                return;
            }
            DialogUtil.showNoticeDialog("是否拒绝该故障信息？", this, new DialogUtil.NoticeCallBack() {
                @Override
                public void confirm() {
                    if (mFaultType == 0){
                        refuseBikeError();
                    } else {
                        onCustomerRefuseBikeError();
                    }

                }
                @Override
                public void cancel() {

                }
            });

        } else if (view.getId() == R.id.btn_processed) { // 标记已处理
            if (etInfo.getText().toString().trim().equals("")) {
                Toast.makeText(CarProDetailActivity.this, "请填写处理信息", Toast.LENGTH_SHORT).show();
                return;
            }
            DialogUtil.showNoticeDialog("是否处理该故障信息？", this, new DialogUtil.NoticeCallBack() {
                @Override
                public void confirm() {
                    if (mFaultType == 0){
                        processBikeError();
                    } else {
                        onCustomerProcessBikeError();
                    }
                }

                @Override
                public void cancel() {

                }
            });

        }else if (view.getId() == R.id.ll_member) {
            DialogUtil.showNoticeDialog("是否联系该用户?", this, new DialogUtil.NoticeCallBack() {
                @Override
                public void confirm() {
                    Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+membername));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

                @Override
                public void cancel() {

                }
            });
        }
    }
    /**
     * 拒绝故障信息
     */
    private void refuseBikeError() {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(CarProDetailActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        String url = "https://backend.example/android/appcustomer/bike/rejectBikeErrorReport.json";
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("reportid", reportid);
        params.addBodyParameter("remark", etInfo.getText().toString().trim());
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    // getString throws JSONException when "status" is absent; the catch only
                    // prints it, so the user sees no feedback in that case.
                    String code = object.getString("status");
                    // Status values other than "1" and "0" match no case and leave the screen
                    // unchanged.
                    switch (code) {
                        case "1":// 成功

                            Toast.makeText(CarProDetailActivity.this, "已拒绝", Toast.LENGTH_SHORT).show();
                            CarProDetailActivity.this.setResult(RESULT_OK);
                            CarProDetailActivity.this.finish();
                          break;
                        case "0":
                            String errorCode = object.optString("errorcode");
                            String msg = object.optString("msg");
                            // On expired login the session is refreshed and the same request is
                            // resent with the current remark text; if quickLogin fails, reLogin
                            // takes over.
                            if (errorCode.equals("60001")) {// 登录过期
                                // 刷新session
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean success) {
                                        if (success) {
                                            refuseBikeError();
                                        } else {
                                            reLogin(CarProDetailActivity.this);
                                        }
                                    }
                                });
                            } else {
                                // Any other failure shows the server's msg text, which is "" when
                                // the key is missing.
                                Toast.makeText(CarProDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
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
     * 拒绝员工上传的故障信息
     */
    private void onCustomerRefuseBikeError() {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(CarProDetailActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        String url = "https://backend.example/android/appcustomer/bike/rejectBikeErrorRepair.json";
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("repairid", reportid);
        params.addBodyParameter("remark", etInfo.getText().toString().trim());
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    String code = object.getString("status");
                    switch (code) {
                        case "1":// 成功

                            Toast.makeText(CarProDetailActivity.this, "已拒绝", Toast.LENGTH_SHORT).show();
                            CarProDetailActivity.this.setResult(RESULT_OK);
                            CarProDetailActivity.this.finish();
                            break;
                        case "0":
                            String errorCode = object.optString("errorcode");
                            String msg = object.optString("msg");
                            if (errorCode.equals("60001")) {// 登录过期
                                // 刷新session
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean success) {
                                        if (success) {
                                            // Retries this Repair variant, not refuseBikeError, so
                                            // the endpoint stays matched to the record type.
                                            onCustomerRefuseBikeError();
                                        } else {
                                            reLogin(CarProDetailActivity.this);
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(CarProDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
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
     * 处理故障信息
     */
    private void processBikeError() {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(CarProDetailActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        String url = "https://backend.example/android/appcustomer/bike/processBikeErrorReport.json";
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("reportid", reportid);
        params.addBodyParameter("remark", etInfo.getText().toString().trim());
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    String code = object.getString("status");
                    switch (code) {
                        case "1":// 成功

                            // On success the result is RESULT_OK for both reject and process, so
                            // the caller cannot tell the two apart from the result code alone.
                            Toast.makeText(CarProDetailActivity.this, " 已处理", Toast.LENGTH_SHORT).show();
                            CarProDetailActivity.this.setResult(RESULT_OK);
                            CarProDetailActivity.this.finish();
                            break;
                        case "0":
                            String errorCode = object.optString("errorcode");
                            String msg = object.optString("msg");
                            if (errorCode.equals("60001")) {// 登录过期
                                // 刷新session
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean success) {
                                        if (success) {
                                            processBikeError();
                                        } else {
                                            reLogin(CarProDetailActivity.this);
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(CarProDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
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
     * 处理员工上传故障信息
     */
    private void onCustomerProcessBikeError() {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(CarProDetailActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        String url = "https://backend.example/android/appcustomer/bike/processBikeErrorRepair.json";
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("repairid", reportid);
        params.addBodyParameter("remark", etInfo.getText().toString().trim());
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    String code = object.getString("status");
                    switch (code) {
                        case "1":// 成功

                            Toast.makeText(CarProDetailActivity.this, " 已处理", Toast.LENGTH_SHORT).show();
                            CarProDetailActivity.this.setResult(RESULT_OK);
                            CarProDetailActivity.this.finish();
                            break;
                        case "0":
                            String errorCode = object.optString("errorcode");
                            String msg = object.optString("msg");
                            // Only errorcode 60001 triggers the refresh; every other errorcode
                            // just shows msg and leaves the record open for another try.
                            if (errorCode.equals("60001")) {// 登录过期
                                // 刷新session
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean success) {
                                        if (success) {
                                            onCustomerProcessBikeError();
                                        } else {
                                            reLogin(CarProDetailActivity.this);
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(CarProDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
