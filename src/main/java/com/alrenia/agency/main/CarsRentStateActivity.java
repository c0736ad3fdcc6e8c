/*
 * Shows car usage rows in a paged pull-to-refresh list, fetched from the bike usage endpoint and
 * filtered with a LIKE match on bikecode. onCreate sets up the toolbar search, hides it, and posts
 * REFASH_DATA so the first page loads. Refresh and load-more change page after a one-second delay
 * and post REFASH_DATA or ADD_DATA. A successful response stores its rows in carUsage and posts
 * REFUSH_OR_ADD, where page decides whether the adapter data is replaced or appended. Tapping a
 * row opens the car info screen for that row's bikeid with REQUESTCODE.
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
import com.alrenia.agency.adapter.CarsRentStateAdapter;
import com.alrenia.agency.callback.QuickLoadCallBack;
import com.alrenia.agency.util.FormatUtil;
import com.alrenia.agency.util.NetUtil;
import com.alrenia.agency.view.XListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

/*租用状态*/
public class CarsRentStateActivity extends BaseActivity implements XListView.IXListViewListener {

    private CarsRentStateAdapter adapter;
    private SearchView sv_customer;
    /**
     * Page counter from 1, shared by the refresh and load-more callbacks and the response handler.
     */
    private int page = 1;
    private XListView mListView;
    /**
     * Code sent as the LIKE filter value; it is empty for the unfiltered list, and every refresh
     * clears it.
     */
    private String bikeCode = "";
    private final int REQUESTCODE = 100;
    boolean flag = false;
    private int position = 0;
    private String districts = "";
    /**
     * Rows of the latest successful response, read by the REFUSH_OR_ADD case.
     */
    private ArrayList<JSONObject> carUsage = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cars_rent_state);
        initView();
    }




    private void initView() {
        initToolbar(true, "租用状态", "");
        // initToolbar configures the search view and this line then hides it with GONE, so its
        // listener only matters if the view is shown again.
        sv_customer.setVisibility(View.GONE);

        districts = getIntent().getStringExtra("districts");
        setRecyclerView();
        // The first load goes through the handler's refresh case while page is still 1.
        handler.sendEmptyMessage(REFASH_DATA);
    }

    @Override
    protected void initToolbar(boolean isShowBack, String title, String subTitle) {
        super.initToolbar(isShowBack, title, subTitle);
        sv_customer = (SearchView) findViewById(R.id.sv_customer);
        sv_customer.setIconifiedByDefault(true);
        sv_customer.setSubmitButtonEnabled(false);
        sv_customer.setQueryHint("输入车牌号");
        sv_customer.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Adapter data is cleared even for empty input. An empty query only shows a toast,
                // while a non-empty one fetches page 1 for that code.
                adapter.getData().clear();
                if (!TextUtils.isEmpty(query)) {
                    bikeCode = query;
                    flag = true;
                    adapter.getData().clear();
                    adapter.notifyDataSetChanged();
                    getBikeUsage(query, 1);
                } else {
                    Toast.makeText(CarsRentStateActivity.this, "输入不能为空", Toast.LENGTH_SHORT).show();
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
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setRecyclerView() {
        mListView = (XListView) findViewById(R.id.customer_list);
        mListView.setPullLoadEnable(true);
        setRecyclerViewData(new ArrayList<JSONObject>());
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(CarsRentStateActivity.this, CarInfoActivity.class);
                intent.putExtra("districts", districts);
                // The click position minus one indexes adapter data, so the row at position 1
                // opens element 0.
                intent.putExtra("bikeid", adapter.getData().get(i - 1).optString("bikeid"));
                startActivityForResult(intent, REQUESTCODE);
            }
        });
    }

    /**
     * Builds a fresh adapter over the given list and registers this activity for refresh and
     * load-more events.
     */
    private void setRecyclerViewData(ArrayList<JSONObject> list) {
        adapter = null;
        adapter = new CarsRentStateAdapter();
        adapter.setData(list);
        mListView.setAdapter(adapter);
        mListView.setXListViewListener(this);
    }

    @Override
    public void onRefresh() {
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
                // Load-more advances page by one, e.g. 1 to 2, before ADD_DATA requests that page.
                page++;
                handler.sendEmptyMessage(ADD_DATA);
            }
        }, 1000);
    }

    private void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mListView.setRefreshTime("刚刚");
    }

    private void getBikeUsage(final String bikeCode, final int pageNo) {

        // Without network the request is skipped and page keeps its current value.
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        String urlString = "http://app.rental.example/android/appcustomer/bike/queryBikeUsage.json";

        RequestParams requestParams = new RequestParams(urlString);
        // Asks for 40 rows per page and matches bikecode with LIKE against the given code; an
        // empty code is sent as an empty value.
        requestParams.addBodyParameter("page", "" + pageNo);
        requestParams.addBodyParameter("pageSize", "40");
        requestParams.addBodyParameter("filters[0].key", "bikecode");
        requestParams.addBodyParameter("filters[0].opr", "LIKE");
        requestParams.addBodyParameter("filters[0].values[0]", "" + bikeCode);

        doHttp(requestParams, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject json = new JSONObject(result);

                    switch (json.getString("status")) {
                        case "1":
                            JSONObject resObj = json.optJSONObject("result");
                            // Rows are parsed into carUsage and applied later on the handler
                            // thread.
                            carUsage = FormatUtil.jsonArrayToArrayListJSONObject(
                                    resObj.getJSONArray("rows"));
                            handler.sendEmptyMessage(REFUSH_OR_ADD);
                            break;
                        case "0":
                            String errorCode = json.optString("errorcode");
                            // After a successful quick login the retry uses the captured code and
                            // page; other error codes and statuses show nothing.
                            if ( errorCode.equals("60001") ) { // 身份过期
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if ( isSuccess ) { // 快速登录成功->重新请求接口
                                            getBikeUsage(bikeCode, pageNo);
                                        } else { // 快速登录失败->重新登录
                                            reLogin(CarsRentStateActivity.this);
                                        }
                                    }
                                });
                            }
                            break;
                    }
                } catch (JSONException e) {
                    // JSON errors are only logged, and the list keeps its current rows.
                    e.printStackTrace();
                }
            }
        });

    }

    private final int REFASH_DATA = 2;
    private final int ADD_DATA = 3;
    private final int REFUSH_OR_ADD = 4;
    /**
     * Main-thread handler. The refresh case clears bikeCode, so any earlier search is dropped, and
     * onLoad stops the list indicators right after the request is sent.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFASH_DATA: // 刷新
                    bikeCode = "";
                    getBikeUsage(bikeCode, page);
                    onLoad();
                    break;
                case ADD_DATA: // 加载更多
                    getBikeUsage(bikeCode, page);
                    onLoad();
                    break;
                case REFUSH_OR_ADD: // 判断刷新或添加
                    // page is read at response time: 1 replaces the adapter data, and larger
                    // values append to it.
                    if (page == 1) {
                        adapter.refresh(carUsage);
                    } else {
                        adapter.addData(carUsage);
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
