/*
 * Lists ride-card records whose endtime is not before the current time, 20 per page, and links to
 * the history screen. syncData builds the request. Its callback fills applyList and sends
 * REFRESHDATA to mHandler, whose onLoad stops the list indicators and pushes applyList into the
 * adapter. Refresh resets page to 1 and replaces the rows; load-more increments page and appends.
 * The no-network, server-error and exception paths roll back a load-more page and call onLoad
 * directly.
 */
package com.alrenia.agency.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.adapter.MonthCardOrderAdapter;
import com.alrenia.agency.callback.QuickLoadCallBack;
import com.alrenia.agency.util.DateUtil;
import com.alrenia.agency.util.FormatUtil;
import com.alrenia.agency.util.NetUtil;
import com.alrenia.agency.view.XListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class MonthCardOrderActivity extends BaseActivity implements XListView.IXListViewListener {

    private XListView mListView;
    private MonthCardOrderAdapter mMonthCardOrderAdapter;
    private TextView tvTotal;
    /**
     * Rows accumulated across pages. On refresh it is cleared in place rather than replaced, so
     * the adapter and this field keep referring to the same list object.
     */
    private ArrayList<JSONObject> applyList = new ArrayList<>();
    private int position;
    private int page = 1;
    /**
     * Message codes for mHandler. Both lead to onLoad, so they differ only by name.
     */
    private final int REFRESHDATA = 1;
    private final int LOADMORE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_month_card_order);
        initView();
    }

    private void initView() {
        initToolbar(true, "骑行卡订单", "");
        mListView = (XListView) findViewById(R.id.xListView_renting_order);
        tvTotal = (TextView) findViewById(R.id.tv_month_card_order);
        mListView.setPullLoadEnable(true);
        mMonthCardOrderAdapter = new MonthCardOrderAdapter();
        // The adapter starts empty so the list can be shown before the first response.
        mMonthCardOrderAdapter.setData(new ArrayList<JSONObject>());
        mListView.setAdapter(mMonthCardOrderAdapter);
        mListView.setXListViewListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        // The first fetch starts inside initView, after the adapter is attached, so the callback
        // always has an adapter to update.
        syncData(false);
        tvTotal.setText(R.string.month_card_history);
        tvTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MonthCardOrderActivity.this, MonthCardHistoryActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Created with the default constructor as an activity field, so its messages and posted
     * runnables run on the thread that builds the activity. That is where onLoad touches the
     * views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REFRESHDATA:
                    onLoad();
                    break;
                case LOADMORE:
                    //刷新列表数据
                    onLoad();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onRefresh() {
        // Refresh waits 400 ms, then reloads page 1, which replaces the rows.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                page = 1;
                syncData(false);
            }
        }, 400);
    }

    @Override
    public void onLoadMore() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Page is incremented before the request; syncData decrements it again if the load
                // fails.
                page++;
                syncData(true);
            }
        }, 400);
    }

    /**
     * Stops both indicators, stamps the refresh time, and pushes the current applyList into the
     * adapter. It is used both after success, via REFRESHDATA, and directly on failure.
     */
    private void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mListView.setRefreshTime("刚刚");
        mMonthCardOrderAdapter.setData(applyList);
    }

    private void syncData(final boolean loadMore) {
        if (!NetUtil.hasNet(MonthCardOrderActivity.this)) {
            Toast.makeText(MonthCardOrderActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            if (loadMore) page--;
            onLoad();
            return;
        }
        // Keeps only records whose endtime is greater than or equal to DateUtil's current time
        // string at the moment the request is sent.
        String nowTime = DateUtil.getNowTime();
        RequestParams rp = new RequestParams("https://app.bikeapp.example//android/appcustomer/monthcard/queryMemberMonthCard.json");
        rp.addBodyParameter("page", page + "");
        rp.addBodyParameter("pageSize", "20");
        rp.addBodyParameter("filters[0].key", "endtime");
        rp.addBodyParameter("filters[0].opr", "GTEQ");
        rp.addBodyParameter("filters[0].values[0]", nowTime);
        rp.addBodyParameter("sorts[0].key", "createtime");
        rp.addBodyParameter("sorts[0].value", "ASC");
        doHttp(rp, new NetUtil.CallBack() {
            @Override
            public void onResponse(String json) {
                try {
                    JSONObject jb = new JSONObject(json);
                    String retCodeType = jb.getString("status");
                    switch (retCodeType) {
                        case "1":
                            JSONObject jo = jb.optJSONObject("result");
                            JSONArray ja = jo.getJSONArray("rows");
                            ArrayList<JSONObject> list = FormatUtil.jsonArrayToArrayListJSONObject(ja);
                            // Load-more appends. For example, if page 1 returns 20 rows and page 2
                            // returns 5, applyList holds 25.
                            if (loadMore) {
                                applyList.addAll(list);
                            } else {
                                applyList.clear();
                                applyList.addAll(list);
                            }
                            // The adapter is updated through mHandler rather than directly here;
                            // the message leads to onLoad.
                            mHandler.sendEmptyMessage(REFRESHDATA);
                            break;
                        case "0":
                            String errorcode = jb.optString("errorcode");

                            // Error code 60001 triggers quickLogin. If it succeeds, the list
                            // reloads from page 1; otherwise reLogin is called.
                            if (errorcode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean ret) {
                                        if (ret) {
                                            page = 1;
                                            syncData(false);
                                        } else {
                                            reLogin(MonthCardOrderActivity.this);
                                        }

                                    }
                                });

                            } else {
                                String msg = jb.optString("msg");
                                Toast.makeText(MonthCardOrderActivity.this, msg, Toast.LENGTH_SHORT).show();
                                // Any other error toasts the server's msg, rolls back a load-more
                                // page, and stops the indicators through onLoad.
                                if (loadMore) page--;
                                onLoad();
                            }
                            break;
                    }
                } catch (Exception e) {
                    // Parse or field errors are logged, and the list indicators are stopped.
                    Log.i("", "" + e.getMessage());
                    if (loadMore) page--;
                    onLoad();
                }
            }
        });
    }
}
