/*
 * Shows one long-rent application, passed in as a JSON string extra, and lets the operator move it
 * through its states from this screen. iniData parses the JSON once into fields, fills the header
 * views and picks one of four layout methods by the applystatus value. Those methods only toggle
 * the visibility and text of shared views. The cancel, confirm and ready actions each post applyid
 * and the trimmed remark through doHttp. On status "1" they update applystatus, remark or bikecode
 * and redraw with the matching layout method. A bike code can be typed or filled in from the
 * scanner through onActivityResult.
 */
package com.alrenia.agency.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.callback.QuickLoadCallBack;
import com.alrenia.agency.util.DialogUtil;
import com.alrenia.agency.util.NetUtil;
import com.alrenia.agency.util.SoftHideKeyBoardUtil;
import com.alrenia.agency.zxing.activity.CaptureActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

/**
 * Handles clicks for the member row, both buttons and the scan label itself; what the confirm
 * button does depends on the current applystatus.
 */
public class LongRentDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for the scanner activity; onActivityResult only reads results that carry this
     * code.
     */
    static final int BIKE_CODE = 1;
    protected TextView tvUserName;
    protected LinearLayout llMember;
    protected TextView tvCreateTime;
    protected TextView tvRentType;
    protected TextView tvBikecode;
    protected LinearLayout llBike;
    protected EditText etRemark;
    protected LinearLayout llRemark;
    protected Button btnCancel;
    protected Button btnConfirm;

    /**
     * Raw JSON string from the "applyData" extra, parsed once in iniData into detail and the
     * fields below.
     */
    private String applyData = "";
    private String applyid;
    private String applystatus;
    private String bikecode;
    private String createtime;
    private String price;
    private String day;
    private String truename;
    /**
     * Used as the number in the tel: URI when the member row is confirmed; it is never shown as
     * text.
     */
    private String membername="";
    private String remark;
    protected EditText etBikecode;
    protected TextView tvScanBikeCode;
    protected LinearLayout llBikecode;
    protected TextView tvAppstatus;
    protected LinearLayout llDoProcess;
    private JSONObject detail;
    private String reportid="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_long_apply_detail);
        initView();
        SoftHideKeyBoardUtil.assistActivity(this);
        iniData();
    }

    private void initView() {
        initToolbar(true, "长租详情", "");
        tvUserName = (TextView) findViewById(R.id.tv_user_name);
        llMember = (LinearLayout) findViewById(R.id.ll_member);
        llMember.setOnClickListener(this);
        tvCreateTime = (TextView) findViewById(R.id.tv_create_time);
        tvRentType = (TextView) findViewById(R.id.tv_rent_type);
        tvBikecode = (TextView) findViewById(R.id.tv_bikecode);
        llBike = (LinearLayout) findViewById(R.id.ll_bike);
        etRemark = (EditText) findViewById(R.id.et_remark);
        llRemark = (LinearLayout) findViewById(R.id.ll_remark);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);
        btnConfirm = (Button) findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(this);
        etBikecode = (EditText) findViewById(R.id.et_bikecode);
        tvScanBikeCode = (TextView) findViewById(R.id.tv_scan_bike_code);
        tvScanBikeCode.setOnClickListener(this);
        llBikecode = (LinearLayout) findViewById(R.id.ll_bikecode);
        tvAppstatus = (TextView) findViewById(R.id.tv_appstatus);
        llDoProcess = (LinearLayout) findViewById(R.id.ll_do_process);
    }

    /**
     * Reads every field with optString, so a missing key gives an empty string rather than an
     * exception; a JSONException only comes from unparsable input. After parsing it fills the
     * name, creation time and rent type, then dispatches on applystatus. An unknown status leaves
     * the layout as inflated.
     */
    private void iniData() {
        applyData = getIntent().getStringExtra("applyData");
        Log.i("applyData", applyData + "");
        try {
            detail = new JSONObject(applyData);
            applyid = detail.optString("applyid");
            applystatus = detail.optString("applystatus");
            bikecode = detail.optString("bikecode");
            createtime = detail.optString("createtime");
            price = detail.optString("price");
            day = detail.optString("day");
            truename = detail.optString("truename");
            membername = detail.optString("membername");
            remark = detail.optString("remark");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The suffix marks the row as the tap target for calling the user.
        tvUserName.setText(truename + "  (联系用户)");
        tvCreateTime.setText(createtime);
        // Day count and price are joined as text; for example, day "30" and price "99" show "30天
        // 99元".
        tvRentType.setText(day + "天  " + price + "元");
        // WAIT, CANCELLED, CONFIRM, READY and FINISH are the handled states; READY and FINISH
        // share one method and are told apart by the flag.
        if (applystatus.equals("WAIT")) {
            waitUI();
        } else if (applystatus.equals("CANCELLED")) {
            cancelledUI();
        } else if (applystatus.equals("CONFIRM")) {
            confirmedUI();
        } else if (applystatus.equals("READY")) {
            readyOrFinishUI(0);
        } else if (applystatus.equals("FINISH")) {
            readyOrFinishUI(1);
        }
        // Only overwrites the bike code label when a code was assigned; the layout methods decide
        // whether the label is visible at all.
        if (bikecode != null && !bikecode.equals("")) {
            tvBikecode.setText(bikecode);
        }
    }

    /**
     * Pending application with no bike yet, so the bike block is hidden but keeps its space. The
     * remark stays editable for the confirm or cancel request.
     */
    private void waitUI() {
        llBike.setVisibility(View.INVISIBLE);
        tvBikecode.setVisibility(View.GONE);
        llRemark.setVisibility(View.VISIBLE);
        tvAppstatus.setText("长租申请等待确认");
    }

    /**
     * Read-only layout, also reused after a successful cancel request. The bike block, the remark
     * block and the action bar start hidden, and the first two reappear only when they have
     * content.
     */
    private void cancelledUI() {
        llBike.setVisibility(View.INVISIBLE);
        llRemark.setVisibility(View.INVISIBLE);
        llDoProcess.setVisibility(View.INVISIBLE);
        // Shows the code as plain text and hides the editable code row, so the code cannot be
        // changed here.
        if (bikecode != null && !bikecode.equals("")) {
            llBike.setVisibility(View.VISIBLE);
            tvBikecode.setVisibility(View.VISIBLE);
            llBikecode.setVisibility(View.GONE);
            tvBikecode.setText(bikecode);
        }
        if (remark != null && !remark.equals("")) {
            llRemark.setVisibility(View.VISIBLE);
            etRemark.setText(remark);
            // Disabling, unfocusing and making it unclickable together keep the remark visible but
            // unchangeable.
            etRemark.setEnabled(false);
            etRemark.setFocusable(false);
            etRemark.setClickable(false);
        }
        tvAppstatus.setText("长租申请订单已取消");
    }

    /**
     * Flag 0 is READY: the bike code and remark stay editable so the bike can be prepared again,
     * and the confirm button is relabelled. Flag 1 is FINISH: read-only, with the action bar gone.
     * Any other flag changes nothing.
     */
    private void readyOrFinishUI(int flag) {
        switch (flag) {
            case 0:
                llBike.setVisibility(View.VISIBLE);
                llBikecode.setVisibility(View.VISIBLE);
                llRemark.setVisibility(View.VISIBLE);
                tvBikecode.setVisibility(View.GONE);
                etBikecode.setText(bikecode);
                // Places the cursor after the prefilled code, so further typing appends to it.
                etBikecode.setSelection(bikecode.length());
                llRemark.setVisibility(View.VISIBLE);
                if (remark!=null&&!remark.equals("")){
                    etRemark.setText(remark);
                    etRemark.setSelection(remark.length());
                }
                tvAppstatus.setText("车辆已准备好，用户尚未提车");
                // Only the label changes; onClick still routes READY to readyLongRent just like
                // CONFIRM.
                btnConfirm.setText("重新备车");
                break;
            case 1:
                llBike.setVisibility(View.VISIBLE);
                tvAppstatus.setText("用户已提车");
                llBikecode.setVisibility(View.GONE);
                tvBikecode.setVisibility(View.VISIBLE);
                tvBikecode.setText(bikecode);
                llDoProcess.setVisibility(View.GONE);
                // The remark row stays hidden unless there is a stored remark to show.
                llRemark.setVisibility(View.INVISIBLE);
                if (remark!=null&&!remark.equals("")){
                    llRemark.setVisibility(View.VISIBLE);
                    etRemark.setText(remark);
                    etRemark.setEnabled(false);
                    etRemark.setFocusable(false);
                    etRemark.setClickable(false);
                }
                break;

        }
    }

    /**
     * Confirmed but not yet prepared. The editable bike code row and scan label are shown so the
     * operator can enter the code before readyLongRent.
     */
    private void confirmedUI() {
        llBike.setVisibility(View.VISIBLE);
        tvBikecode.setVisibility(View.GONE);
        llBikecode.setVisibility(View.VISIBLE);
        llRemark.setVisibility(View.VISIBLE);
        tvAppstatus.setText("订单申请已确认，等待商家备车");
        if (remark!=null&&!remark.equals("")){
            etRemark.setText(remark);
            etRemark.setSelection(remark.length());
        }
        // The button now triggers readyLongRent, because onClick checks for applystatus CONFIRM.
        btnConfirm.setText("备车完成");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed scans are ignored and leave the current code untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case BIKE_CODE:
                    // All whitespace is removed first, so the split below also works on scans that
                    // contain spaces or line breaks.
                    bikecode = data.getStringExtra("result").replaceAll("\\s*", "");
                    // A payload carrying the "$zupig{" marker holds the code inside braces. For
                    // example, "x $zupig{12345}" becomes "x$zupig{12345}", splits into "x" and
                    // "12345}", and removing "}" leaves "12345".
                    String[] sourceStrArray = bikecode.split("\\$zupig\\{");
                    if (sourceStrArray.length > 1) {
                        bikecode = sourceStrArray[1].replace("}", "");
                    } else {
                        // Without the marker, stripping the two fixed download prefixes leaves the
                        // id at the end as the code.
                        bikecode = bikecode.replace("http://www.shopbike.example/index.php/ShopBike/AppCustomer/download/", "");
                        bikecode = bikecode.replace("http://www.shopbike.example/public/download.html?id=", "");
                    }
                    // The result only fills the edit box; readyLongRent reads the box again when
                    // it sends.
                    etBikecode.setText(bikecode);
                    etBikecode.setSelection(bikecode.length());
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each action asks for confirmation first; the request runs only from the dialog's confirm
        // callback.
        if (v.getId() == R.id.btn_cancel) {
            DialogUtil.showNoticeDialog("是否取消该长租申请？", this, new DialogUtil.NoticeCallBack() {
                @Override
                public void confirm() {
                    cancelApply();
                }

                @Override
                public void cancel() {

                }
            });
        } else if (v.getId() == R.id.btn_confirm) {
            // WAIT confirms the application, CONFIRM and READY mark the bike as prepared, and
            // every other state ignores the tap.
            if (applystatus.equals("WAIT")){
                DialogUtil.showNoticeDialog("是否确认该长租申请？", this, new DialogUtil.NoticeCallBack() {
                    @Override
                    public void confirm() {
                        cofirmLongRent();
                    }

                    @Override
                    public void cancel() {

                    }
                });
            }else if (applystatus.equals("CONFIRM")||applystatus.equals("READY")){
                etBikecode.getText();
                DialogUtil.showNoticeDialog("确认该车辆已准备好？", this, new DialogUtil.NoticeCallBack() {
                    @Override
                    public void confirm() {
                        readyLongRent();
                    }

                    @Override
                    public void cancel() {

                    }
                });
            }


        } else if (v.getId() == R.id.ll_member) {
            // Uses ACTION_DIAL, which opens the dialer with the number filled in rather than
            // placing the call.
            DialogUtil.showNoticeDialog("是否联系该用户?", this, new DialogUtil.NoticeCallBack() {
                @Override
                public void confirm() {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri
                            .parse("tel:" + membername));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

                @Override
                public void cancel() {

                }
            });

        } else if (v.getId() == R.id.tv_scan_bike_code) {
            // The scanned text comes back in onActivityResult under BIKE_CODE.
            Intent intent = new Intent(this,
                    CaptureActivity.class);
            startActivityForResult(intent, BIKE_CODE);
        }

    }
    /**
     * Sends applyid and, when it is not blank, the remark. Status "0" with errorcode "60001" runs
     * quickLogin and retries this same method on success, otherwise it calls reLogin. Other errors
     * toast the server's msg. Status "1" keeps the sent remark and switches to the read-only
     * cancelled layout; applystatus is not changed here.
     */
    private void cancelApply() {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("http://app.shopbike.example/android/appcustomer/longrent/cancelLongrent.json");
        params.addBodyParameter("applyid", applyid);
        // Final so the callback can store exactly the text that was sent, not later edits. It
        // shadows the field, so the field is set through LongRentDetailActivity.this.remark.
        final String remark=etRemark.getText().toString().trim();
        if (!remark.equals("")){
            params.addBodyParameter("remark", remark);
        }
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject json=new JSONObject(s);
                    switch (json.getString("status")) {
                        case "0":
                            // 失败
                            String errorCode = json.optString("errorcode");
                            if (errorCode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if (isSuccess) {
                                            cancelApply();
                                        } else {
                                            reLogin(LongRentDetailActivity.this);
                                        }
                                    }
                                });
                            } else {
                                String msg=json.optString("msg");
                                Toast.makeText(LongRentDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case "1":
                            // 成功
                            Toast.makeText(LongRentDetailActivity.this, "已取消该申请", Toast.LENGTH_SHORT).show();
                            LongRentDetailActivity.this.remark = remark;
                            cancelledUI();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Same request and retry pattern as cancelApply, against the confirm endpoint. On success
     * applystatus becomes CONFIRM before confirmedUI, which makes the next confirm-button tap call
     * readyLongRent.
     */
    private void cofirmLongRent() {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("http://app.shopbike.example/android/appcustomer/longrent/confirmLongrent.json");
        params.addBodyParameter("applyid", applyid);
        final String remark=etRemark.getText().toString().trim();
        if (!remark.equals("")){
            params.addBodyParameter("remark", remark);
        }
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject json=new JSONObject(s);
                    switch (json.getString("status")) {
                        case "0":
                            // 失败
                            String errorCode = json.optString("errorcode");
                            if (errorCode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if (isSuccess) {
                                            cofirmLongRent();
                                        } else {
                                            reLogin(LongRentDetailActivity.this);
                                        }
                                    }
                                });
                            } else {
                                String msg=json.optString("msg");
                                Toast.makeText(LongRentDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case "1":
                            // 成功
                            Toast.makeText(LongRentDetailActivity.this, "已确认该申请，请尽快准备车辆", Toast.LENGTH_SHORT).show();
                            applystatus="CONFIRM";
                            LongRentDetailActivity.this.remark = remark;
                            confirmedUI();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Sends applyid, the bike code from the edit box and the optional remark, with the same error
     * and re-login handling as the other requests. On success both values are copied into the
     * fields, the READY layout redraws them, and applystatus becomes READY so the button keeps
     * offering a new preparation.
     */
    private void readyLongRent() {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("http://app.shopbike.example/android/appcustomer/longrent/readyLongrent.json");
        params.addBodyParameter("applyid", applyid);
        final String bikecode=etBikecode.getText().toString().trim();
        params.addBodyParameter("bikecode", bikecode);
        final String remark=etRemark.getText().toString().trim();
        if (!remark.equals("")){
            params.addBodyParameter("remark", remark);
        }
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject json=new JSONObject(s);
                    switch (json.getString("status")) {
                        case "0":
                            // 失败
                            String errorCode = json.optString("errorcode");
                            if (errorCode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if (isSuccess) {
                                            readyLongRent();
                                        } else {
                                            reLogin(LongRentDetailActivity.this);
                                        }
                                    }
                                });
                            } else {
                                String msg=json.optString("msg");
                                Toast.makeText(LongRentDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case "1":
                            // 成功
                            Toast.makeText(LongRentDetailActivity.this, "备车完成，等待用户取车", Toast.LENGTH_SHORT).show();
                            // Must be set before readyOrFinishUI(0), which fills the edit box from
                            // this field and places the cursor by its length.
                            LongRentDetailActivity.this.bikecode = bikecode;
                            LongRentDetailActivity.this.remark = remark;
                            readyOrFinishUI(0);
                            applystatus="READY";
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
