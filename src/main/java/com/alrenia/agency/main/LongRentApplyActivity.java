/*
 * Lists the user's long-rent applications in pages of 20, filtered by the status picked in the
 * spinner. Each trigger (resume, spinner choice, pull-to-refresh, load-more, a RESULT_OK return
 * from the detail screen) sets page and sends REFASH_DATA or ADD_DATA to handler, which calls
 * queryLongRent. A status "1" response stores its rows in applyList and sends REFUSH_OR_ADD, which
 * replaces the adapter data when page is 1 and appends otherwise. An expired session (errorcode
 * 60001) runs quickLogin and then repeats the same query.
 */
package com.alrenia.agency.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.adapter.LongRentApplyAdapter;
import com.alrenia.agency.callback.QuickLoadCallBack;
import com.alrenia.agency.util.FormatUtil;
import com.alrenia.agency.util.NetUtil;
import com.alrenia.agency.view.XListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class LongRentApplyActivity extends BaseActivity implements XListView.IXListViewListener {
    private SearchView sv_customer;
    private TextView tvTotal;
    private XListView mListView;
    private LongRentApplyAdapter adapter;
    private Spinner spinner_sort;
    private ArrayList<String> sortSpinnerList = new ArrayList<>();
    /**
     * 1-based page of the next query; reset to 1 for reloads, incremented by onLoadMore and
     * stepped back when the device is offline.
     */
    private int page = 1;
    private String svquery = "";
    private final int REQUESTCODE = 100;
    boolean flag = false;
    /**
     * Selected spinner index, 0 to 3, sent to queryLongRent as the filter index string.
     */
    private int position = 0;
    /**
     * Rows from the latest successful response, handed from the network callback to the
     * REFUSH_OR_ADD case of handler.
     */
    private ArrayList<JSONObject> applyList = new ArrayList<>();
    /**
     * Handler message codes: 2 and 3 both query with the current page, and 4 applies applyList to
     * the adapter.
     */
    private final int REFASH_DATA = 2;
    private final int ADD_DATA = 3;
    private final int REFUSH_OR_ADD = 4;
    private String tag = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_long_rent_apply);
        initView();
    }

    private void initView() {
        initToolbar(true, "长租申请", "");
        setRecyclerView();
        setSpinner();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every resume reloads from page 1, including returns from the detail screen.
        page = 1;
        handler.sendEmptyMessage(REFASH_DATA);
    }

    private void setSpinner() {
        spinner_sort = (Spinner) findViewById(R.id.spinner_sort);
        sortSpinnerList.add("待处理");
        sortSpinnerList.add("已准备");
        sortSpinnerList.add("已取消");
        sortSpinnerList.add("已提车");
        // List order must match the cases in queryLongRent: index 0 filters applystatus IN WAIT
        // and CONFIRM, 1 READY, 2 CANCELLED, 3 FINISH.
        ArrayAdapter<String> sortAdapter = new ArrayAdapter<>(LongRentApplyActivity.this, R.layout.spinner_main, sortSpinnerList);
        spinner_sort.setAdapter(sortAdapter);
        spinner_sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A new choice restarts at page 1 so the list is replaced, not appended; choosing
                // index 2, for example, queries applystatus EQ CANCELLED.
                position = i;
                page = 1;
                handler.sendEmptyMessage(REFASH_DATA);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUESTCODE:
                // Only a RESULT_OK return from the detail screen reloads; page is not reset here,
                // but onResume runs afterwards and sends its own page-1 reload.
                if (resultCode == RESULT_OK) {
                    handler.sendEmptyMessage(REFASH_DATA);
                }
                break;
        }

    }

    private void setRecyclerView() {
        mListView = (XListView) findViewById(R.id.customer_list);
        mListView.setPullLoadEnable(true);
        setRecyclerViewData(new ArrayList<JSONObject>());
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row travels as its JSON text under "applyData", and the screen is started
                // for result so a RESULT_OK return reaches onActivityResult.
                Intent intent = new Intent(LongRentApplyActivity.this, LongRentDetailActivity.class);
                // 列表首项为下拉刷新头部，故下标减一
                intent.putExtra("applyData", adapter.getData().get(position - 1).toString());
                startActivityForResult(intent, REQUESTCODE);
            }
        });
    }

    /**
     * Builds a fresh adapter on each call and registers this activity as the XListView listener,
     * so pull and load-more gestures arrive in onRefresh and onLoadMore.
     */
    private void setRecyclerViewData(ArrayList<JSONObject> objs) {
        adapter = null;
        adapter = new LongRentApplyAdapter();
        adapter.setData(objs);
        mListView.setAdapter(adapter);
        mListView.setXListViewListener(this);
    }

    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 1000 ms after the pull gesture and resets to page 1, so the response
                // replaces the list.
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
                // Incremented before the query; page 3 becomes 4, for example, and with no network
                // queryLongRent sets it back to 3.
                page++;
                handler.sendEmptyMessage(ADD_DATA);
            }
        }, 1000);
    }

    /**
     * Clears the refresh and load-more indicators; handler calls it right after starting a query,
     * not when the response arrives.
     */
    private void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mListView.setRefreshTime("刚刚");
    }

    /**
     * Created with no looper argument while the activity is being built, so it handles messages on
     * the main thread, where queries start and the adapter changes.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFASH_DATA:
                    queryLongRent(page, "" + position);
                    onLoad();
                    break;
                case ADD_DATA:
                    queryLongRent(page, "" + position);
                    onLoad();
                    break;
                case REFUSH_OR_ADD:

                    // page is read when this message is handled; page 1 replaces the adapter data
                    // and any higher page appends to it.
                    if (page == 1) {
                        adapter.refresh(applyList);
                    } else {
                        adapter.addData(applyList);
                    }

                    break;

            }
        }
    };

    /**
     * 查询用户长租申请
     */
    private void queryLongRent(int pageNo, String filterIndex) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(LongRentApplyActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            // Undoes onLoadMore's increment so the next load-more asks for the same page; page 1
            // is left as it is.
            if (pageNo > 1) page--;
            return;
        }
        RequestParams params = new RequestParams("https://api.example/android/appcustomer/longrent/queryLongrent.json");
        params.addBodyParameter("page", "" + pageNo);
        params.addBodyParameter("pageSize", "20");
        params.addBodyParameter("sorts[0].key", "createtime");
        params.addBodyParameter("sorts[0].value", "ASC");

        // filters[0] narrows by applystatus: "0" uses IN with two values, the other cases EQ with
        // one.
        switch (filterIndex) {
            case "0":
                //待处理
                params.addBodyParameter("filters[0].key", "applystatus");
                params.addBodyParameter("filters[0].opr", "IN");
                params.addBodyParameter("filters[0].values[0]", "WAIT");
                params.addBodyParameter("filters[0].values[1]", "CONFIRM");

                break;
            case "1":
                //已准备
                params.addBodyParameter("filters[0].key", "applystatus");
                params.addBodyParameter("filters[0].opr", "EQ");
                params.addBodyParameter("filters[0].values[0]", "READY");

                break;
            case "2":
                //已取消
                params.addBodyParameter("filters[0].key", "applystatus");
                params.addBodyParameter("filters[0].opr", "EQ");
                params.addBodyParameter("filters[0].values[0]", "CANCELLED");
                break;
            case "3":
                //已提车
                params.addBodyParameter("filters[0].key", "applystatus");
                params.addBodyParameter("filters[0].opr", "EQ");
                params.addBodyParameter("filters[0].values[0]", "FINISH");
                break;

        }
        // A second filter, createtime LT tag, is added only past page 1 and only when tag is
        // non-empty.
        if (pageNo > 1 && !tag.equals("")) {
            params.addBodyParameter("filters[1].key", "createtime");
            params.addBodyParameter("filters[1].opr", "LT");
            params.addBodyParameter("filters[1].values[0]", tag);

        }

        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                try {

                    JSONObject obj = new JSONObject(response);
                    String status = obj.getString("status");
                    Log.d("response", "" + response);
                    int statusIndex = -1;
                    // Only "1" and "0" are handled. Any other status leaves statusIndex at -1 and
                    // nothing happens.
                    switch (status) {
                        case "1":
                            statusIndex = 0;
                            break;
                        case "0":
                            statusIndex = 1;
                            break;
                    }
                    switch (statusIndex) {
                        case 0:
                            JSONObject result = obj.optJSONObject("result");
                            // The rows replace applyList rather than extend it; replace or append
                            // is decided later, when REFUSH_OR_ADD is handled.
                            applyList = FormatUtil.jsonArrayToArrayListJSONObject(result.getJSONArray("rows"));
                            handler.sendEmptyMessage(REFUSH_OR_ADD);
                            break;
                        case 1:
                            String errorCode = obj.optString("errorcode");
                            if (errorCode.equals("60001")) {
                                // 登录失效，尝试快捷登录后重新查询
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSucc) {
                                        // The retry reuses the captured pageNo and filterIndex; if
                                        // quick login fails, reLogin is called with this activity
                                        // instead.
                                        if(isSucc){
                                            queryLongRent(pageNo, filterIndex);
                                        }else{
                                            reLogin(LongRentApplyActivity.this);
                                        }
                                    }
                                });
                            } else {
                                // Any other error code shows the server's msg and leaves the list
                                // unchanged.
                                String msg = obj.optString("msg");
                                Toast.makeText(LongRentApplyActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                } catch (JSONException e) {
                    // Only printed; getString throws here when "status" is missing, unlike the
                    // optString reads, and getJSONArray does the same when "rows" is missing.
                    e.printStackTrace();
                }

            }
        });

    }
}
