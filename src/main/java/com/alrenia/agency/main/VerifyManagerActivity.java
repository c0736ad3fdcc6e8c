/*
 * Pages through tenant verification records in an XListView with pull-to-refresh and load-more.
 * All triggers post handler codes: refresh requests page 1 with no name filter, and load-more
 * requests page + 1. The network callback stores the returned rows in customerList and the
 * requested page number in page, then posts REFUSH_OR_ADD. That handler replaces the adapter data
 * when page is 1 and appends otherwise. A login-expiry error code triggers a quick login and
 * repeats the same request.
 */
package com.alrenia.agency.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.adapter.VerifyAdapter;
import com.alrenia.agency.callback.QuickLoadCallBack;
import com.alrenia.agency.util.FormatUtil;
import com.alrenia.agency.util.NetUtil;
import com.alrenia.agency.view.XListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

/**
 * 租客认证管理
 */
public class VerifyManagerActivity extends BaseActivity implements
        XListView.IXListViewListener {
    private XListView mListView;
    private VerifyAdapter adapter;
    private SearchView sv_customer;
    /**
     * Used when opening VerifyStatusActivity. onActivityResult only calls super; the list is
     * reloaded by onResume instead.
     */
    private final int REQUESTCODE = 100;
    /**
     * The last page loaded successfully. It changes only in the response callback, so a failed
     * load-more leaves it alone and the next attempt asks for the same page again.
     */
    private int page = 1;
    /**
     * Rows requested per page, sent as pageSize.
     */
    int PAGESIZE = 40;//每页条数
    /**
     * Name filter sent with each request. REFASH_DATA resets it to "", so a refresh drops any
     * search filter.
     */
    private String membername = "";
    boolean flag = false;
    /**
     * Converted to text and passed as the which argument, which getCusVerifyInfo only carries into
     * its retry after quick login.
     */
    private int position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_manager);
        initView();
    }

    private void initView() {
        initToolbar(true, "用户认证", "");
        setRecyclerView();//recyclerView
        // Hidden right after initToolbar configures it; its submit listener stays attached.
        sv_customer.setVisibility(View.GONE);
    }

    /**
     * Called from initView before setRecyclerView. The listener only touches adapter when a query
     * is submitted, by which point the adapter exists.
     */
    @Override
    protected void initToolbar(boolean canback, String title, String right) {
        super.initToolbar(canback, title, right);
        sv_customer = findViewById(R.id.sv_customer);
        sv_customer.setIconifiedByDefault(true);
        sv_customer.setSubmitButtonEnabled(false);
        sv_customer.setQueryHint("输入账号");
        sv_customer.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets the SearchView also perform its default submit action.
                adapter.getData().clear();
                if (!TextUtils.isEmpty(query)) {
                    membername = query;
                    flag = true;
                    adapter.getData().clear();
                    // Requests page 1, so when the response sets page to 1 REFUSH_OR_ADD replaces
                    // the rows instead of appending.
                    getCusVerifyInfo(query, 1, "0");
                } else {
                    Toast.makeText(VerifyManagerActivity.this, "输入不能为空", Toast.LENGTH_SHORT).show();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset so the reload after returning from VerifyStatusActivity replaces the list instead
        // of appending.
        page = 1;
        handler.sendEmptyMessage(REFASH_DATA);
    }


    private final int REFASH_DATA = 2;
    private final int ADD_DATA = 3;
    private final int REFUSH_OR_ADD = 4;

    /**
     * Shared by the pull triggers, onResume and the network callback. REFUSH_OR_ADD reads
     * customerList and page, both written by the callback just before it posts.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFASH_DATA:
                    membername = "";
                    getCusVerifyInfo(membername, page, position + "");
                    // onLoad runs as soon as the request is issued, so the pull indicators stop
                    // before the rows arrive.
                    onLoad();
                    break;
                case ADD_DATA:
                    // page itself is not changed here. For example, with page = 2 this asks for 3;
                    // page becomes 3 only when that response succeeds.
                    getCusVerifyInfo(membername, page + 1, position + "");
                    onLoad();
                    break;
                case REFUSH_OR_ADD:
                    // For example, after a load-more sets page to 3, the new rows are appended;
                    // after a refresh or search, page is 1 and the rows replace the current data.
                    if (page == 1) {
                        adapter.refresh(customerList);
                    } else {
                        adapter.addData(customerList);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 设置RecyclerView
     */
    private void setRecyclerView() {
        mListView = findViewById(R.id.customer_list);
        mListView.setPullLoadEnable(true);
        // Starts with an empty list so the adapter exists before the first response.
        setRecyclerViewData(new ArrayList<JSONObject>());
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(VerifyManagerActivity.this, VerifyStatusActivity.class);
                // Subtracts one from the list position to index the adapter data, so the first
                // data row corresponds to list position 1.
                intent.putExtra("verifyInfo", adapter.getData().get(position - 1).toString());
                startActivityForResult(intent, REQUESTCODE);
            }
        });
    }

    /**
     * 设置RecyclerView
     */
    private void setRecyclerViewData(ArrayList<JSONObject> verifyList) {
        adapter = null;
        adapter = new VerifyAdapter();
        adapter.setData(verifyList);
        mListView.setAdapter(adapter);
        mListView.setXListViewListener(this);
    }

    @Override
    public void onRefresh() {

        // Both pull callbacks wait one second before posting their handler message.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                page = 1;
                handler.sendEmptyMessage(REFASH_DATA);
            }
        }, 1000);

    }

    @Override
    public void onLoadMore() {

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The next page is requested; page advances when its rows arrive, and they are
                // appended by REFUSH_OR_ADD.
                handler.sendEmptyMessage(ADD_DATA);
            }
        }, 1000);
    }

    private void onLoad() {
        // Ends both the refresh and the load-more indicators and sets the refresh time label.
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mListView.setRefreshTime("刚刚");
    }

    /**
     * Replaced by each successful response and consumed by REFUSH_OR_ADD.
     */
    private ArrayList<JSONObject> customerList = new ArrayList<>();

    /**
     * 用户身份相关信息
     */
    private void getCusVerifyInfo(final String membername, final int pageNum, final String which) {
        // Without a network connection no request is made and page stays unchanged.
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(VerifyManagerActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        // Sends membername, page and pageSize as text body parameters.
        RequestParams params = new RequestParams("http://app.host.example/android/appcustomer/member/verify/newQueryVerify.json");
        params.addBodyParameter("membername", membername);
        params.addBodyParameter("page", pageNum + "");
        params.addBodyParameter("pageSize", PAGESIZE + "");
        doHttp(params, new NetUtil.CallBack() {

            @Override
            public void onResponse(String result) {
                JSONObject json;
                try {
                    json = new JSONObject(result);
                    // getString throws JSONException when "status" is missing. The catch below
                    // then logs it and leaves the list unchanged.
                    String status = json.getString("status");
                    switch (status) {
                        case "1"://请求成功
                            JSONObject resultObj = json.optJSONObject("result");
                            // These rows replace customerList, and page records which page they
                            // came from, before REFUSH_OR_ADD decides whether to replace or
                            // append.
                            customerList = FormatUtil.jsonArrayToArrayListJSONObject(resultObj.getJSONArray("rows"));
                            page = pageNum;
                            handler.sendEmptyMessage(REFUSH_OR_ADD);
                            break;
                        case "0"://请求失败
                            String errorcode = json.optString("errorcode");
                            switch (errorcode) {
                                // After a successful quick login, the same membername, page and
                                // which are requested again. If the login fails, reLogin is called
                                // instead.
                                case "60001":
                                    //重新登陆
                                    quickLogin(new QuickLoadCallBack() {
                                        @Override
                                        public void doSomeThing(Boolean loginSuccess) {
                                            if (loginSuccess) {
                                                getCusVerifyInfo(membername, pageNum, which);
                                            } else {
                                                reLogin(VerifyManagerActivity.this);
                                            }

                                        }
                                    });
                                    break;
                                default:
                                    break;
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
