/*
 * Shows a paged list of server records for one day, filtered by username or by bike id depending
 * on what the launching intent carries. onCreate builds an empty list and adapter, then initData
 * sets the day range and filter type and posts GET_RECORD. The handler turns each message into a
 * getOperationRecord call. Each successful response replaces recordList and posts REFUSH_OR_ADD,
 * which replaces or appends adapter rows depending on page. Pull-to-refresh, load-more and the
 * date button all work by changing page and the shared date fields before posting a message.
 */
package com.alrenia.agency.main;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.adapter.OperationRecordAdapter;
import com.alrenia.agency.callback.QuickLoadCallBack;
import com.alrenia.agency.util.DateUtil;
import com.alrenia.agency.util.DialogUtil;
import com.alrenia.agency.util.FormatUtil;
import com.alrenia.agency.util.NetUtil;
import com.alrenia.agency.view.XListView;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class OperationRecordActivity extends BaseActivity implements View.OnClickListener, XListView.IXListViewListener {

    /**
     * One-based page number sent to the server; 1 means the response replaces the list, any other
     * value appends. Refresh and the date button reset it to 1, load-more increments it.
     */
    private int page = 1;
    private OperationRecordAdapter adapter;                              //适配器
    /**
     * Holds only the rows of the latest response, reassigned on each success; accumulation across
     * pages happens inside the adapter.
     */
    private ArrayList<JSONObject> recordList = new ArrayList<JSONObject>();    //记录列表
    private Calendar c = Calendar.getInstance();         //日历
    /**
     * Together with endDate this bounds the createtime filter; both are set in initData and again
     * whenever a date is picked.
     */
    private String startDate = "";                       //起始时间
    private String endDate = "";                         //截止时间
    private String username;                             //用户名
    private String bikeid;                               //车辆id
    /**
     * 1 filters by username, 0 by bike id; initData always sets one of these before the first
     * request is posted.
     */
    private int type = -1;                               //区别用户名还是车辆id

    private TextView tv_date;
    private Button btn_date;
    private XListView record_list;

    //--------数字常量---------

    private final int REFASH_DATA = 6;
    private final int ADD_DATA = 7;
    private final int REFUSH_OR_ADD = 8;
    private final int GET_RECORD = 9;

    /**
     * Built with the no-argument constructor, so it uses the looper of the thread that creates the
     * activity and handleMessage runs on that thread. REFASH_DATA and ADD_DATA fetch the same way
     * and differ only in how page was set before they were sent.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFASH_DATA:
                    getOperationRecord(page, type);
                    // Stops the pull indicators as soon as the request is sent, not when the
                    // response arrives.
                    onLoad();
                    break;
                case ADD_DATA:
                    getOperationRecord(page, type);
                    onLoad();
                    break;
                case REFUSH_OR_ADD:
                    // Reads the current page field at delivery time. Page 1 swaps in the new rows,
                    // a later page appends them.
                    if (page == 1) {
                        adapter.refresh(recordList);
                    } else {
                        adapter.addData(recordList);
                    }
                    break;
                case GET_RECORD:
                    getOperationRecord(page, type);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation_record);
        initView();
        initData();
    }

    /**
     * 初始化View
     */
    private void initView() {
        setRecyclerView();
        tv_date = (TextView) findViewById(R.id.tv_date);
        btn_date = (Button) findViewById(R.id.btn_date);
        btn_date.setOnClickListener(this);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Calendar.MONTH is zero-based, so 1 is added for display; March shows as 3月.
        tv_date.setText(c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月" + (c.get(Calendar.DAY_OF_MONTH)) + "日");
        startDate = DateUtil.formatDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        // The end bound is midnight of the following day, so GTEQ start and LTEQ end together
        // cover the whole selected day.
        endDate = DateUtil.formatDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) + 1, 0, 0, 0);
        username = getIntent().getStringExtra("username");
        bikeid = getIntent().getStringExtra("bikeid");
        // A non-empty username selects the username filter; otherwise the bike id filter is used,
        // even when bikeid is also absent.
        if (username != null && !username.equals("")) {
            type = 1;
            initToolbar(true, "操作记录", "");
        } else {
            type = 0;
            initToolbar(true, "连接记录", "");
        }
        // The first fetch goes through the handler, as every later one does.
        handler.sendEmptyMessage(GET_RECORD);
    }

    /**
     * 设置RecyclerView
     */
    private void setRecyclerView() {
        record_list = (XListView) findViewById(R.id.record_list);
        record_list.setPullRefreshEnable(true);
        // Both gestures are enabled; the list reports them through onRefresh and onLoadMore below.
        record_list.setPullLoadEnable(true);
        record_list.setXListViewListener(this);
        // Starts empty; rows arrive later through adapter.refresh or addData.
        setRecyclerViewData(new ArrayList<JSONObject>());
    }

    /**
     * 设置RecyclerView数据
     */
    private void setRecyclerViewData(ArrayList<JSONObject> mList) {
        // Replaces the adapter field that the handler's REFUSH_OR_ADD case writes to.
        adapter = null;
        adapter = new OperationRecordAdapter(this, mList);
        record_list.setAdapter(adapter);
    }

    /**
     * 设置日期
     */
    private void setDate() {
        // The dialog always opens on the date held in c, which is set once at creation and never
        // updated, so it shows today rather than the last picked day.
        DatePickerDialog dp = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                // DatePicker months are zero-based like Calendar's, so month goes to DateUtil
                // unchanged, exactly as in initData; only the label adds 1.
                startDate = DateUtil.formatDate(year, month, dayOfMonth, 0, 0, 0);
                endDate = DateUtil.formatDate(year, month, dayOfMonth + 1, 0, 0, 0);
                tv_date.setText(year + "年" + (month + 1) + "月" + dayOfMonth + "日");
                // onClick already reset page to 1, so the new day's rows replace the old ones.
                handler.sendEmptyMessage(GET_RECORD);
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

        dp.show();
    }

    /**
     * 获取操作记录
     */
    private void getOperationRecord(final int page, final int type) {
        // Sends page, a fixed page size of 30, createtime >= startDate and createtime <= endDate,
        // and a third equality filter chosen by type.
        RequestParams params = new RequestParams("http://app.rentals.example/android/appcustomer/bike/queryUserOperation.json");
        params.addBodyParameter("page", "" + page);
        params.addBodyParameter("pageSize", "30");
        params.addBodyParameter("filters[0].key", "createtime");
        params.addBodyParameter("filters[0].opr", "GTEQ");
        params.addBodyParameter("filters[0].values[0]", startDate);
        params.addBodyParameter("filters[1].key", "createtime");
        params.addBodyParameter("filters[1].opr", "LTEQ");
        params.addBodyParameter("filters[1].values[0]", endDate);
        // For any type other than 1 or 0, only the two date filters are sent.
        if (type == 1) {
            params.addBodyParameter("filters[2].key", "username");
            params.addBodyParameter("filters[2].opr", "EQ");
            params.addBodyParameter("filters[2].values[0]", username);
        } else if (type == 0) {
            params.addBodyParameter("filters[2].key", "bikeid");
            params.addBodyParameter("filters[2].opr", "EQ");
            params.addBodyParameter("filters[2].values[0]", bikeid);
        }
        // Each request shows its own progress dialog, and the callback dismisses it before doing
        // anything else.
        DialogUtil.showProgressDialog(this, "正在查询");

        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                DialogUtil.dismissProgressDialog();
                Log.i("车辆链接记录", "参数：" + startDate + endDate + response);
                try {
                    JSONObject jObject = new JSONObject(response);
                    // Status "0" means failure and "1" means success; other values are ignored. A
                    // response without status throws JSONException, which is only logged.
                    switch (jObject.getString("status")) {
                        case "0":
                            // Error code 60001 triggers quickLogin; on success the request is
                            // repeated with the captured page and type, and on failure the user is
                            // sent to reLogin.
                            if (jObject.optString("errorcode").equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if (isSuccess) {
                                            getOperationRecord(page, type);
                                        } else {
                                            reLogin(OperationRecordActivity.this);
                                        }
                                    }
                                });
                            } else {
                                // Any other failure shows the server's msg text as a toast.
                                String msg = jObject.optString("msg");
                                Toast.makeText(OperationRecordActivity.this, msg, Toast.LENGTH_SHORT)
                                        .show();
                            }
                            break;
                        case "1":
                            JSONObject resultObj = jObject.optJSONObject("result");
                            // Converts result.rows into a list of row objects, replacing whatever
                            // recordList held.
                            recordList = FormatUtil.jsonArrayToArrayListJSONObject(resultObj.getJSONArray("rows"));//直接获取json数组
                            Log.d("startDate+endDate", startDate + "---" + endDate);
                            Log.d("username", "" + username);
                            Log.d("changebatterys", "" + recordList.toString());
                            // The adapter update goes through the handler, where the page check
                            // decides between refresh and append.
                            handler.sendEmptyMessage(REFUSH_OR_ADD);
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_date:
                // Reset before the dialog opens, so the picked date's results replace the list.
                page = 1;
                setDate();
                break;
        }
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh() {
        // After a one-second delay, page is reset and a fresh page-1 fetch is posted.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                page = 1;
                handler.sendEmptyMessage(REFASH_DATA);
            }
        }, 1000);
    }

    /**
     * 加载更多
     */
    @Override
    public void onLoadMore() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The page advances before the request, so ADD_DATA fetches the next page and
                // REFUSH_OR_ADD appends it.
                page++;
                handler.sendEmptyMessage(ADD_DATA);
                Log.e("onLoadMore", "onLoadMore");
            }
        }, 1000);
    }

    /**
     * 更新时间
     */
    private void onLoad() {
        // Ends both the refresh and load-more states whichever one was active, and sets the
        // refresh-time label.
        record_list.stopRefresh();
        record_list.stopLoadMore();
        record_list.setRefreshTime("刚刚");
    }
}
