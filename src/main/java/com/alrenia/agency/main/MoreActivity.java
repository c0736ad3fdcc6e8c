/*
 * A menu screen with two working actions: opening recharge records, and a dialog that recharges
 * rent for a username. The agency id is read from shared preferences before views and listeners
 * are set up, and it is sent with each recharge. Tapping the recharge row or its label sends
 * RECHARGE_MONEY to the handler, which opens the dialog. Confirming with both fields filled posts
 * the recharge and toasts the server's msg.
 */
package com.alrenia.agency.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.util.DialogUtil;
import com.alrenia.agency.util.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class MoreActivity extends BaseActivity implements View.OnClickListener {
    private TextView tv_cash_back;
    private TextView tv_recharge_record;
    private TextView tv_recharge;
    private RelativeLayout ll_cash_back;
    private RelativeLayout ll_recharge_record;
    private RelativeLayout ll_recharge;
    /**
     * Agency id from the "id" preference, or an empty string when absent; it is sent as agencyId
     * in every recharge request.
     */
    private String id = "";
    private final static int RECHARGE_MONEY = 0x00001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        // initData runs before the views and listeners exist, so id is set before any recharge can
        // be triggered.
        initData();
        initView();
        initListener();
    }

    private void initData() {
        id = sp.getString("id", "");
    }

    private void initView() {

        initToolbar(true, "更多功能", "");
        ll_cash_back = (RelativeLayout) findViewById(R.id.ll_cash_back);
        ll_recharge_record = (RelativeLayout) findViewById(R.id.ll_recharge_record);
        ll_recharge = (RelativeLayout) findViewById(R.id.ll_recharge);

        tv_cash_back = (TextView) findViewById(R.id.tv_cash_back);
        tv_recharge_record = (TextView) findViewById(R.id.tv_recharge_record);
        tv_recharge = (TextView) findViewById(R.id.tv_recharge);

    }

    private void initListener() {
        ll_cash_back.setOnClickListener(this);
        ll_recharge_record.setOnClickListener(this);
        ll_recharge.setOnClickListener(this);

        // Each row and its label both register this activity as listener, and onClick maps each
        // pair to one shared action.
        tv_cash_back.setOnClickListener(this);
        tv_recharge.setOnClickListener(this);
        tv_recharge_record.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_cash_back:

                break;
            case R.id.tv_cash_back:
                break;
            case R.id.ll_recharge_record:
            // The row and label ids share one case, so tapping either opens
            // RechargeRecordActivity.
            case R.id.tv_recharge_record:
                Intent recharge_record = new Intent(MoreActivity.this, RechargeRecordActivity.class);
                startActivity(recharge_record);
                break;
            case R.id.ll_recharge:
            case R.id.tv_recharge:
                // The recharge dialog is opened by the handler message rather than directly inside
                // the click.
                handler.sendEmptyMessage(RECHARGE_MONEY);
                break;
        }
    }

    /**
     * Reacts only to RECHARGE_MONEY; any other message is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == RECHARGE_MONEY) {
                rechargeMoneyDialog();
            }

        }
    };


    /**
     * Inflates a fresh dialog layout on every call. The dialog is non-cancelable, so back and
     * outside taps do not close it; only its two buttons do.
     */
    private void rechargeMoneyDialog() {

        View inputServer = LayoutInflater.from(MoreActivity.this).inflate(R.layout.dialog_recharge_record, null);
        final EditText et_username = (EditText) inputServer.findViewById(R.id.et_username);
        final EditText et_money = (EditText) inputServer.findViewById(R.id.et_money);
        new AlertDialog.Builder(MoreActivity.this).setTitle("租金充值").setView(inputServer)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Inputs are trimmed, so whitespace-only input counts as empty and is
                        // rejected with a toast before any request. An AlertDialog button closes
                        // the dialog after its click by default, so the user must reopen it to
                        // retry.
                        String username = et_username.getText().toString().trim();
                        String money = et_money.getText().toString().trim();

                        if (username.equals("") || money.equals("")) {
                            Toast.makeText(MoreActivity.this, "输入不能为空", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        rechargeMoney(username,money);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).setCancelable(false).show();

    }

    /**
     * 为指定用户充值租金
     */
    private void rechargeMoney(String username, String money) {

        // Posts the username, the agency id and the money amount exactly as typed after trimming,
        // all as body parameters.
        RequestParams params = new RequestParams("https://app.bikeapp.example/agencyPayOrder");
        params.addBodyParameter("username", username);
        params.addBodyParameter("agencyId", id);
        params.addBodyParameter("money", money);
        // The progress dialog is shown before the request and dismissed first in the callback, so
        // it closes whatever the response contains.
        DialogUtil.showProgressDialog(MoreActivity.this, "正在充值中");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String json) {
                DialogUtil.dismissProgressDialog();
                Log.i("充值",json);
                try {
                    JSONObject js = new JSONObject(json);
                    // Both code_id and msg must be present. A missing field throws JSONException,
                    // and the generic failure toast replaces the server's message.
                    String codeId = js.getString("code_id");
                    String msg = js.getString("msg");
                    Toast.makeText(MoreActivity.this, msg, Toast.LENGTH_SHORT).show();
                    switch (codeId) {
                        case "ss":
                            break;
                    }
                } catch (JSONException e) {
                    Toast.makeText(MoreActivity.this, "充值不成功", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });

    }
}
