/*
 * Shows an income summary screen for rental orders: on creation it fetches today, yesterday and
 * last-week totals from the server, and a date-range dialog fetches totals for a chosen range.
 * Summary requests go through the inherited doHttp, and each response is parsed as JSON with a
 * "status" field, where "1" fills the views and "0" is handled as an error. The two date fields
 * and the two dialog labels are shared state: the picker callbacks write them, the Handler copies
 * them into the labels, and the confirm button reads them to build the range request.
 */
package com.alrenia.agency.main;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.callback.QuickLoadCallBack;
import com.alrenia.agency.util.DateUtil;
import com.alrenia.agency.util.DialogUtil;
import com.alrenia.agency.util.NetUtil;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

/**
 * Each network callback below dismisses the progress dialog first, so the spinner goes away even
 * when parsing then fails.
 */
public class CarRentRecordActivity extends BaseActivity {

    /**
     * Each money/order/rel triple holds the total amount, the order count and the actual payment
     * for one period; only the "all" triple is filled by the range query.
     */
    private TextView today_money, today_order, today_rel,
            yes_money, yes_order, yes_rel,
            week_money, week_order, week_rel,
            all_money, all_order, all_rel,
            show_time, tv_date;
    private LinearLayout today_lin, yes_lin, week_lin, all_lin;

    private Button btn_date;

    /**
     * Captured once when the activity is built, so the header date and both pickers' initial dates
     * stay at that moment and do not advance while the screen stays open.
     */
    private Calendar c = Calendar.getInstance();

    /**
     * Message codes for the Handler; each tells it which picked date to copy into its dialog
     * label.
     */
    private static final int SHOW_START_TIME = 1;
    private static final int SHOW_END_TIME = 2;

    /**
     * Both start as null and keep their values across dialog openings, so a reopened dialog can be
     * confirmed with the previous range even though its labels start blank.
     */
    private String startDate, endDate;
    /**
     * Reassigned every time the range dialog is inflated, so the Handler always writes into the
     * most recently opened dialog's labels.
     */
    TextView tv_start_time, tv_end_time;

    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * it is bound to the main looper and the label updates run on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case SHOW_START_TIME:
                    tv_start_time.setText(startDate);
                    break;
                case SHOW_END_TIME:
                    tv_end_time.setText(endDate);
                    break;
            }
        }
    };

    /**
     * Views must be looked up before initData and initListener touch them, and getSummary runs
     * last because its callback writes into those views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_rent_record);
        initView();
        initData();
        initListener();
        getSummary();
    }

    private void initView() {
        initToolbar(true, "收入总览", "");
        today_money = (TextView) findViewById(R.id.today_money);
        today_order = (TextView) findViewById(R.id.today_order);
        today_rel = (TextView) findViewById(R.id.today_rel);

        yes_money = (TextView) findViewById(R.id.yes_money);
        yes_order = (TextView) findViewById(R.id.yes_order);
        yes_rel = (TextView) findViewById(R.id.yes_rel);

        week_money = (TextView) findViewById(R.id.week_money);
        week_order = (TextView) findViewById(R.id.week_order);
        week_rel = (TextView) findViewById(R.id.week_rel);

        all_money = (TextView) findViewById(R.id.all_money);
        all_order = (TextView) findViewById(R.id.all_order);
        all_rel = (TextView) findViewById(R.id.all_rel);

        show_time = (TextView) findViewById(R.id.show_time);

        tv_date = (TextView) findViewById(R.id.tv_date);
        btn_date = (Button) findViewById(R.id.btn_date);

        today_lin = (LinearLayout) findViewById(R.id.today_lin);
        yes_lin = (LinearLayout) findViewById(R.id.yes_lin);
        week_lin = (LinearLayout) findViewById(R.id.week_lin);
        all_lin = (LinearLayout) findViewById(R.id.all_lin);
    }

    private void initData() {
        // Calendar.MONTH counts from 0, so one is added for display; for example a MONTH of 0
        // prints as 1.
        tv_date.setText(c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日");
    }

    private void initListener() {

        btn_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseTimeDialog();
            }
        });
    }

    /**
     * The picker opens at the date held in c; its callback receives the month 0-based and passes
     * it to DateUtil.formatDate unchanged.
     */
    private void setStartDate() {
        new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker dp, int year, int month,
                                          int dayOfMonth) {
                        // Stored before posting the message so the Handler reads the new value
                        // when it sets the label.
                        startDate = DateUtil.formatDate(year, month, dayOfMonth);
                        handler.sendEmptyMessage(SHOW_START_TIME);
                    }
                }
                , c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void setEndDate() {
        new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker dp, int year, int month,
                                          int dayOfMonth) {
                        endDate = DateUtil.formatDate(year, month, dayOfMonth);
                        handler.sendEmptyMessage(SHOW_END_TIME);
                    }
                }
                , c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Returns early with a toast and no progress dialog when there is no network, so no dismiss is
     * needed on that path.
     */
    private void getSummary() {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        String url = "https://app.carrental.example/android/appcustomer/order/summary.json";
        RequestParams params = new RequestParams(url);
        DialogUtil.showProgressDialog(this, "正在获取简报");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                DialogUtil.dismissProgressDialog();
                Log.i("简报", result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    // Statuses other than "1" and "0" fall through without changing any view; a
                    // missing "status" key throws a JSONException that is only printed.
                    switch (status) {
                        case "1":
                            JSONObject resultObj = jsonObject.optJSONObject("result");
                            today_money.setText(resultObj.optJSONObject("today").optString("sumamount") + "元");
                            today_order.setText(resultObj.optJSONObject("today").optString("countorder") + "单");
                            today_rel.setText(resultObj.optJSONObject("today").optString("sumactualpayment") + "元");

                            yes_money.setText(resultObj.optJSONObject("yestoday").optString("sumamount") + "元");
                            yes_order.setText(resultObj.optJSONObject("yestoday").optString("countorder") + "单");
                            yes_rel.setText(resultObj.optJSONObject("yestoday").optString("sumactualpayment") + "元");

                            week_money.setText(resultObj.optJSONObject("lastweek").optString("sumamount") + "元");
                            week_order.setText(resultObj.optJSONObject("lastweek").optString("countorder") + "单");
                            week_rel.setText(resultObj.optJSONObject("lastweek").optString("sumactualpayment") + "元");
                            break;
                        case "0":
                            // session expired: try a silent login, then retry or ask to log in again
                            if (jsonObject.optString("errorcode").equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean flag) {
                                        if (flag) {
                                            // On a successful silent login the whole request runs
                                            // again from the top, including the network check and
                                            // a new progress dialog.
                                            getSummary();
                                        } else {
                                            reLogin(CarRentRecordActivity.this);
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
     * Sends the range as "from" and "to" body parameters in the text form produced by
     * DateUtil.formatDate.
     */
    private void getStatistic(String from, String to) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        String url = "https://app.carrental.example/android/appcustomer/order/statistic.json";
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("from", from);
        params.addBodyParameter("to", to);
        DialogUtil.showProgressDialog(this, "正在获取信息");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                DialogUtil.dismissProgressDialog();
                Log.i("简报", result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    switch (status) {
                        case "1":
                            // Hides the three fixed-period rows and shows the range row instead;
                            // nothing in this class shows the period rows again.
                            today_lin.setVisibility(View.GONE);
                            yes_lin.setVisibility(View.GONE);
                            week_lin.setVisibility(View.GONE);
                            all_lin.setVisibility(View.VISIBLE);
                            JSONObject resultObj = jsonObject.optJSONObject("result");
                            // Reads the fields rather than the from and to arguments, so the label
                            // shows whatever range the fields hold when the response arrives.
                            show_time.setText(startDate + " 起~" + endDate + " 止");
                            all_money.setText(resultObj.optJSONObject("statistic").optString("sumamount") + "元");
                            all_order.setText(resultObj.optJSONObject("statistic").optString("countorder") + "单");
                            all_rel.setText(resultObj.optJSONObject("statistic").optString("sumactualpayment") + "元");
                            break;
                        case "0":
                            // Unlike getSummary, a status of "0" here only shows the server's
                            // message, and a missing "msg" key throws the JSONException that is
                            // caught below.
                            String msg = jsonObject.getString("msg");
                            Toast.makeText(CarRentRecordActivity.this, msg, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A fresh dialog layout is inflated on each call, and its labels replace the ones held in the
     * fields.
     */
    private void chooseTimeDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_main_choose_time, null);
        tv_start_time = (TextView) view.findViewById(R.id.tv_start_time);
        tv_end_time = (TextView) view.findViewById(R.id.tv_end_time);
        tv_start_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the field before the picker opens means that if the picker is
                // cancelled, the value stays empty instead of null and so passes the null check on
                // confirm.
                startDate = "";
                setStartDate();
            }
        });
        tv_end_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endDate = "";
                setEndDate();
            }
        });

        // Because setCancelable(false) is set, the back key and outside touches do not close this
        // dialog; only its two buttons do, and pressing either one closes it even when the confirm
        // handler returns early.
        new AlertDialog.Builder(this).setTitle("选择时间")
                .setView(view).setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Null means that date's label was never tapped since the activity started.
                if (startDate == null || endDate == null) {
                    Toast.makeText(CarRentRecordActivity.this, "请选择正确日期", Toast.LENGTH_SHORT).show();
                    return;
                }
                // reject a range whose end lies before its start
                if (!startDate.equals("") && !endDate.equals("")) {
                    // Compares the date strings character by character, so for example "2" sorts
                    // after "10"; this matches date order only when formatDate yields fixed-width,
                    // year-first text.
                    if (endDate.compareTo(startDate) < 0) {
                        Toast.makeText(CarRentRecordActivity.this, "请选择正确日期", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Reached with an empty string when a picker was opened and then cancelled,
                // because the order check above is skipped for empty values.
                getStatistic(startDate, endDate);
            }
        })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setCancelable(false).show();
    }
}
