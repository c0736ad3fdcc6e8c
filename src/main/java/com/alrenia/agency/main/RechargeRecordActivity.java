/*
 * Shows recharge totals and a list of recharge records for one selected day. The date starts as
 * today. Opening the screen, picking a date and pull-to-refresh all post GET_RECHARGE_INFO, and
 * the handler then runs getRechargeRecordByDate with the current startDate and endDate. On a "ss"
 * reply, the four totals are written into text views and the list gets a new adapter. Tapping a
 * record offers to dial that user's number.
 */
package com.alrenia.agency.main;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.adapter.RechargeRecordAdapter;
import com.alrenia.agency.util.DateUtil;
import com.alrenia.agency.util.DialogUtil;
import com.alrenia.agency.util.FormatUtil;
import com.alrenia.agency.util.NetUtil;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class RechargeRecordActivity extends BaseActivity {
    private TextView tv_all_deposit_money, tv_all_account_money, tv_deposit_money, tv_account_money,//统计金额
            tv_date;//日期
    private Button btn_date;//选择日期
    private RecyclerView rv_pay;//支付记录列表
    private SwipeRefreshLayout srl_pay;
    /**
     * Filled from the reply and shown at once; they are not read anywhere else here.
     */
    private String allDepositMoney = "",//保证金总额统计
            allAccountMoney = "",//充值总额统计
            depositMoney = "",//保证金总额
            accountMoney = "",//充值总额
            startDate,//开始时间
            endDate;//结束时间
    /**
     * Read once when the class is created and never changed, so every default date, including the
     * date picker's starting date, is the day the screen was opened.
     */
    private Calendar calendar = Calendar.getInstance();
    private final int GET_RECHARGE_INFO = 1;//获取充值信息
    /**
     * Every query goes through this one message, so the three triggers all use the same request
     * code path.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_RECHARGE_INFO:
                    getRechargeRecordByDate();
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_record);
        // initView must come first, because initData writes to tv_date and starts the first query.
        initView();
        initData();
        initListener();
    }

    private void initView() {
        initToolbar(true, "充值记录", "");
        tv_all_deposit_money = findViewById(R.id.tv_all_deposit_money);
        tv_all_account_money = findViewById(R.id.tv_all_account_money);
        tv_deposit_money = findViewById(R.id.tv_deposit_money);
        tv_account_money = findViewById(R.id.tv_account_money);
        tv_date = findViewById(R.id.tv_date);
        btn_date = findViewById(R.id.btn_date);
        //支付记录列表
        rv_pay = findViewById(R.id.rv_pay);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);//获得线性布局的实例
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);//设置为垂直布局，这也是默认的
        rv_pay.setLayoutManager(layoutManager);//将创建的布局管理器设置到RecyclerView中
        setRefresh();
    }

    private void initData() {
        // Calendar months start at 0, so one is added for display; the raw value is what
        // DateUtil.formatDate receives.
        tv_date.setText(calendar.get(Calendar.YEAR) + "年" + (calendar.get(Calendar.MONTH) + 1)
                + "月" + calendar.get(Calendar.DAY_OF_MONTH) + "日");
        // The range runs from midnight of the day to midnight of the next day. For day 14 the
        // start is formatted from 14 and the end from 15, both at 0:00:00.
        startDate = DateUtil.formatDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        endDate = DateUtil.formatDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH) + 1, 0, 0, 0);
        // The first query runs as soon as the screen opens, without waiting for a date to be
        // picked.
        handler.sendEmptyMessage(GET_RECHARGE_INFO);
    }

    private void initListener() {
        btn_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDate();
            }
        });
    }


    private void setDate() {
        // The picker always opens on the opening day from calendar, not on the last date chosen;
        // the chosen date changes only the range and the label.
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                startDate = DateUtil.formatDate(year, month, dayOfMonth, 0, 0, 0);
                // The end day is passed as dayOfMonth + 1, the same way initData builds its range.
                endDate = DateUtil.formatDate(year, month, dayOfMonth + 1, 0, 0, 0);
                tv_date.setText(year + "年" + (month + 1) + "月" + dayOfMonth + "日");
                handler.sendEmptyMessage(GET_RECHARGE_INFO);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void setRefresh() {
        // 获取SwipeRefreshLayout实例
        srl_pay = findViewById(R.id.srl_pay);
        // 给SwipeRefreshLayout设置一个刷新事件的监听
        srl_pay.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // 刷新当前页面
                        srl_pay.setRefreshing(false);
                        // The swipe spinner is hidden at once, and the progress dialog shown by
                        // the query is the only loading indicator.
                        handler.sendEmptyMessage(GET_RECHARGE_INFO);
                    }
                });
    }

    /**
     * 设置RecyclerView
     */
    private void setRecyclerView(JSONArray list) {
        // 创建用于显示的数据
        ArrayList<JSONObject> listData = FormatUtil.jsonArrayToArrayListJSONObject(list);
        // 创建RecyclerView的adapter并传入数据
        RechargeRecordAdapter adapter = new RechargeRecordAdapter(listData);
        // Each reply builds a new adapter, so the list is replaced, not added to. Long clicks do
        // nothing.
        adapter.setOnItemClickListener(new RechargeRecordAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(JSONObject record) {
                DialogUtil.showNoticeDialog("是否联系" + record.optString("name") + "?", RechargeRecordActivity.this, new DialogUtil.NoticeCallBack() {
                    @Override
                    public void confirm() {
                        // The record's "username" field is used as the phone number. ACTION_DIAL
                        // only fills in the dialer, so no call permission is needed.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + record.optString("username")));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

                    @Override
                    public void cancel() {

                    }
                });
            }

            @Override
            public void onItemLongClick(JSONObject record) {

            }
        });
        // RecyclerView列表配置Adapter
        rv_pay.setAdapter(adapter);
    }

    /**
     * 查询充值记录
     */
    private void getRechargeRecordByDate() {
        // Unlike QuickLoginActivity, this query does not check the network first; a failure shows
        // up only through doHttp.
        String url = "http://app.agency-app.example/getRechargeRecordByDate";
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("startDate", startDate);
        params.addBodyParameter("endDate", endDate);
        DialogUtil.showProgressDialog(this, "正在查询中");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String json) {
                DialogUtil.dismissProgressDialog();
                Log.i("查询充值记录", json);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // getString throws if a key is missing; the catch then only prints the error.
                    // The four totals are read before any view changes, so a missing total leaves
                    // all texts as they were. A missing "list" fails after the texts are already
                    // set.
                    String status = jsonObject.getString("code_id");
                    String message = jsonObject.getString("msg");
                    switch (status) {
                        case "ss":
                            allDepositMoney = jsonObject.getString("all_deposit_money");
                            allAccountMoney = jsonObject.getString("all_account_money");
                            depositMoney = jsonObject.getString("deposit_money");
                            accountMoney = jsonObject.getString("account_money");
                            tv_all_deposit_money.setText("保证金总统计" + "\t" + allDepositMoney);
                            tv_all_account_money.setText("充值总统计" + "\t" + allAccountMoney);
                            tv_deposit_money.setText("保证金统计" + "\t" + depositMoney);
                            tv_account_money.setText("充值统计" + "\t" + accountMoney);
                            // The records come from the "list" array in the same reply as the
                            // totals.
                            setRecyclerView(jsonObject.getJSONArray("list"));
                            break;
                        default:
                            Toast.makeText(RechargeRecordActivity.this, message, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


}
