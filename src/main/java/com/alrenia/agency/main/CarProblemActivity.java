/*
 * Shows two paged lists of vehicle fault records, user faults when mFaultType is 0 and customer
 * fault reports when it is 1, and lets the user switch between them, filter them by status and
 * open one record in a detail screen. The spinner index becomes iswhich, which picks the status
 * filter, while page and the createtime cursor in tag drive paging. getCarWithProblem and
 * onCustomerReport build the same request for two endpoints, store the rows in carProblemList and
 * post REFUSH_OR_ADD. The handler then either replaces or appends the adapter data.
 * Pull-to-refresh, load-more, tab clicks and a RESULT_OK from the detail screen all reset or
 * advance page, then call the fetch that matches mFaultType.
 */
package com.alrenia.agency.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.adapter.CarProDealAdapter;
import com.alrenia.agency.callback.QuickLoadCallBack;
import com.alrenia.agency.util.DialogUtil;
import com.alrenia.agency.util.FormatUtil;
import com.alrenia.agency.util.NetUtil;
import com.alrenia.agency.view.XListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class CarProblemActivity extends BaseActivity implements XListView.IXListViewListener {

    /**
     * Starts at 1. onLoadMore raises it, and each refresh, filter change, tab switch or detail
     * result sets it back to 1. A fetch that finds no network lowers it again, so a failed
     * load-more does not skip a page.
     */
    private int page = 1;//请求页数
    /**
     * Only ever written in the shown code, and only cleared to empty when a REFASH_DATA message is
     * handled.
     */
    private String svquery = "";
    private final int REQUESTCODE = 100;//详情页请求码

    private XListView mListView;
    boolean flag = false;
    private int position = 3;//筛选下标
    private Spinner spinner_sort;
    private ArrayList<String> sortSpinnerList = new ArrayList<>();
    private SearchView sv_customer;//搜索
    private CarProDealAdapter adapter;
    /**
     * Written by the response callback and read by the handler when REFUSH_OR_ADD arrives, so it
     * always holds the rows of the latest successful response.
     */
    private ArrayList<JSONObject> carProblemList = new ArrayList<JSONObject>();


    // 接收Message的常量
    private final int REFASH_DATA = 2;
    /**
     * REFASH_DATA and ADD_DATA only stop the list indicators, and only REFUSH_OR_ADD touches the
     * adapter.
     */
    private final int ADD_DATA = 3;
    private final int REFUSH_OR_ADD = 4;

    /**
     * Paging cursor: the createtime of the last row received, or empty when result.total was 40 or
     * less. While it is non-empty, both fetches send page 1 and add a createtime-less-than filter
     * instead of a page number.
     */
    private String tag = "";//请求参数
    /**
     * Spinner index as text: "0" sends no status filter, "1" PROCESSED, "2" REJECTED, "3" WAIT,
     * matching the order of the spinner entries.
     */
    private String iswhich = "3";//区分条件
    private int mFaultType = 0; // 0: 用户故障 ; 1: 客户故障上报
    private LinearLayout llCustomer;
    private LinearLayout llUser;

    private ImageView mCustomerLine;
    private ImageView mUserLine;

    private TextView tvCustomerView;
    private TextView tvUserView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_problem);
        initView();
    }

    private void initView() {
        initToolbar(true, "车辆故障", "");
        llCustomer = (LinearLayout) findViewById(R.id.ll_car_problem_customer);
        llUser = (LinearLayout) findViewById(R.id.ll_car_problem_user);
        tvCustomerView = (TextView) findViewById(R.id.tv_car_problem_customer_text);
        tvUserView = (TextView) findViewById(R.id.tv_car_problem_user_text);
        mCustomerLine = (ImageView) findViewById(R.id.view_car_problem_customer_line);
        mUserLine = (ImageView) findViewById(R.id.view_car_problem_user_line);
        setRecyclerView();
        llCustomer.setOnClickListener(onClickListener);
        llUser.setOnClickListener(onClickListener);
        try {
            // With no FaultType extra the default 0 applies, so the user fault tab is used.
            mFaultType = getIntent().getIntExtra("FaultType", 0);
        } catch (Exception e) {
            Log.e("CarProblemActivity", e.getMessage());
        }
        // After the type: a spinner that reports its first selection at once then loads this
        // type's list.
        setSpinner();
        // The active tab gets the highlight text colour and the red underline image, and the other
        // tab gets the grey colour and the white line. The onClickListener repeats this same
        // pairing when the tabs are switched.
        if (mFaultType == 1) {
            tvCustomerView.setTextColor(Color.rgb(0xff, 0x64, 0x4d));
            mCustomerLine.setImageResource(R.mipmap.vehicle_fault_line_red);
            tvUserView.setTextColor(Color.rgb(0xed, 0xed, 0xed));
            mUserLine.setImageResource(R.mipmap.vehicle_fault_line_white);
        } else {
            tvUserView.setTextColor(Color.rgb(0xff, 0x64, 0x4d));
            mUserLine.setImageResource(R.mipmap.vehicle_fault_line_red);
            tvCustomerView.setTextColor(Color.rgb(0xed, 0xed, 0xed));
            mCustomerLine.setImageResource(R.mipmap.vehicle_fault_line_white);
        }
        // Picks the endpoint from mFaultType, with the page, iswhich and tag values current at
        // this point.
        if (mFaultType == 0) {
            getCarWithProblem();
        } else {
            onCustomerReport();
        }
    }

    /**
     * The four entries are added in index order, because the selected index is turned directly
     * into iswhich and then mapped to a status in the fetch methods.
     */
    private void setSpinner() {
        spinner_sort = (Spinner) findViewById(R.id.tv_total_unhandle);
        sortSpinnerList.add("全部");
        sortSpinnerList.add("已处理");
        sortSpinnerList.add("已拒绝");
        sortSpinnerList.add("待处理");
        spinner_sort.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_main, sortSpinnerList));
        spinner_sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A new filter starts again from page 1, and iswhich is taken from the index, for
                // example index 2 gives "2", which is REJECTED. The fetch that runs is the one for
                // the current tab.
                position = i;
                page = 1;
                iswhich = position + "";
                if (mFaultType == 0) {
                    getCarWithProblem();
                } else {
                    onCustomerReport();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        //默认待处理
        spinner_sort.setSelection(3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the detail screen opened with REQUESTCODE reloads the first page,
        // so a record changed there shows its new state.
        if (requestCode == REQUESTCODE && resultCode == Activity.RESULT_OK) {
            page = 1;
            if (mFaultType == 0) {
                getCarWithProblem();
            } else {
                onCustomerReport();
            }
        }
    }

    /**
     * 设置列表数据
     *
     */
    private void setRecyclerView() {
        mListView = (XListView) findViewById(R.id.customer_list);
        // Load-more is turned on, so scrolling to the end calls onLoadMore on this activity, which
        // setRecyclerViewData registers as the listener.
        mListView.setPullLoadEnable(true);
        setRecyclerViewData(new ArrayList<JSONObject>());
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CarProblemActivity.this, CarProDetailActivity.class);
                // The clicked position is shifted by one against the adapter data, so position 1
                // opens the first record. The record is passed on as JSON text, together with the
                // current fault type.
                intent.putExtra("carProblem", adapter.getData().get(position - 1).toString());
                intent.putExtra("FaultType", mFaultType);
                startActivityForResult(intent, REQUESTCODE);
            }
        });
    }


    /**
     * Builds a new adapter each time it is called and registers this activity for refresh and
     * load-more. It is only called once, from setRecyclerView, with an empty list.
     */
    private void setRecyclerViewData(ArrayList<JSONObject> list) {
        adapter = null;
        adapter = new CarProDealAdapter();
        adapter.setData(list);
        mListView.setAdapter(adapter);
        mListView.setXListViewListener(this);
    }

    /**
     * A Handler built with no looper binds to the thread that creates the activity, the main
     * thread, so the adapter changes made here run there whatever thread delivers the response.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFASH_DATA:// 刷新
                    svquery = "";
                    // 刷新列表数据
                    onLoad();
                    break;
                case ADD_DATA:// 加载
                    onLoad();
                    break;
                case REFUSH_OR_ADD:
                    // Page 1 replaces the shown rows with carProblemList, including with an empty
                    // list when no rows came back. Later pages append to them.
                    if (page == 1) {
                        adapter.refresh(carProblemList);
                    } else {
                        adapter.addData(carProblemList);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * XListView下拉刷新
     */
    @Override
    public void onRefresh() {
        // The cursor in tag is left unchanged here. With page 1, neither fetch adds the createtime
        // filter, so the newest rows come back.
        page = 1;
        if (mFaultType == 0) {
            getCarWithProblem();
        } else {
            onCustomerReport();
        }
    }

    /**
     * XListView加载更多
     */
    @Override
    public void onLoadMore() {
        // For example, after a first page with result.total 95, tag holds the last createtime.
        // page becomes 2, but the request sends page 1 plus a createtime-less-than filter, and so
        // gets the next 40 older rows.
        page++;
        if (mFaultType == 0) {
            getCarWithProblem();
        } else {
            onCustomerReport();
        }
    }

    /**
     * 停止刷新和加载刷新信息
     */
    private void onLoad() {
        // Both indicators are stopped whichever one is running, and the refresh label is set to
        // the text for "just now".
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mListView.setRefreshTime("刚刚");
    }

    /**
     * 请求车辆故障列表
     */
    private void getCarWithProblem() {
        // Without a network nothing is sent. The toast is shown, a page raised by onLoadMore is
        // lowered again, and the spinning indicators are stopped.
        if (!NetUtil.hasNet(CarProblemActivity.this)) {
            Toast.makeText(CarProblemActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            if (page > 1) page--;
            onLoad();
            return;
        }
        RequestParams params = new RequestParams("https://app.fleet-backend.example/android/appcustomer/bike/queryBikeErrorReport.json");
        // The page number is only sent while there is no cursor. With a cursor it is always 1,
        // because the createtime filter already moves the window.
        params.addBodyParameter("page", "" + (tag.equals("") ? page : 1));
        params.addBodyParameter("pageSize", "40");
        params.addBodyParameter("sorts[0].key", "createtime");
        params.addBodyParameter("sorts[0].value", "DESC");
        // Index 0 matches none of these branches, so no status filter is sent and every status is
        // listed.
        if (iswhich.equals("1")) {
            params.addBodyParameter("filters[0].key", "status");
            params.addBodyParameter("filters[0].opr", "EQ");
            params.addBodyParameter("filters[0].values[0]", "PROCESSED");
        } else if (iswhich.equals("2")) {
            params.addBodyParameter("filters[0].key", "status");
            params.addBodyParameter("filters[0].opr", "EQ");
            params.addBodyParameter("filters[0].values[0]", "REJECTED");
        } else if (iswhich.equals("3")) {
            params.addBodyParameter("filters[0].key", "status");
            params.addBodyParameter("filters[0].opr", "EQ");
            params.addBodyParameter("filters[0].values[0]", "WAIT");
        }
        // Later pages send a createtime-less-than filter on the saved cursor, with page 1 above,
        // since the cursor already skips the rows shown. It goes into filters[1] so it never
        // collides with the status filter in filters[0]. The first page never sends it.
        if (page > 1 && !tag.equals("")) {
            params.addBodyParameter("filters[1].key", "createtime");
            params.addBodyParameter("filters[1].opr", "LT");
            params.addBodyParameter("filters[1].values[0]", tag);
        }

        // onLoad runs first in the callback, so the indicators stop on every parsed or failed
        // response. A JSONException is only printed, which leaves the list as it was.
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                onLoad();
                try {
                    JSONObject object = new JSONObject(response);
                    String status = object.getString("status");
                    Log.d("response", "" + response);
                    switch (status) {
                        case "1":// 请求数据成功
                            JSONObject result = object.optJSONObject("result");
                            // 40 is the pageSize sent above. If result.total is above it, the last
                            // row's createtime becomes the cursor for the next load-more. An empty
                            // rows array leaves tag as it was.
                            carProblemList = FormatUtil.jsonArrayToArrayListJSONObject(result.getJSONArray("rows"));
                            if (carProblemList.size() > 0) {
                                JSONObject lastRow = carProblemList.get(carProblemList.size() - 1);
                                if (result.optInt("total") <= 40) {
                                    tag = "";
                                } else {
                                    tag = lastRow.optString("createtime");
                                }
                            }
                            // The adapter is not touched here. The message makes handleMessage
                            // choose between refresh and append, based on the value page has when
                            // it runs.
                            handler.sendEmptyMessage(REFUSH_OR_ADD);
                            break;
                        case "0":// 请求数据失败
                            String errorcode = object.optString("errorcode");
                            // Only errorcode 60001 is handled. quickLogin is then tried and, on
                            // success, this same request is sent again with the same page and tag.
                            // If it fails, reLogin is called. Any other status or error code only
                            // stops the indicators.
                            if (errorcode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean success) {
                                        if (success) {
                                            getCarWithProblem();
                                        }
                                        else
                                            reLogin(CarProblemActivity.this);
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
     * 切换故障类型并请求对应列表
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A tab switch keeps the spinner's status filter and the cursor in tag, and fetches
            // page 1 of the chosen type.
            page = 1;
            switch (view.getId()) {
                case R.id.ll_car_problem_customer: // 客户故障上报
                    mFaultType = 1;
                    tvCustomerView.setTextColor(Color.rgb(0xff, 0x64, 0x4d));
                    mCustomerLine.setImageResource(R.mipmap.vehicle_fault_line_red);
                    tvUserView.setTextColor(Color.rgb(0xed, 0xed, 0xed));
                    mUserLine.setImageResource(R.mipmap.vehicle_fault_line_white);
                    onCustomerReport();
                    break;
                case R.id.ll_car_problem_user: // 用户故障
                    mFaultType = 0;
                    tvUserView.setTextColor(Color.rgb(0xff, 0x64, 0x4d));
                    mUserLine.setImageResource(R.mipmap.vehicle_fault_line_red);
                    tvCustomerView.setTextColor(Color.rgb(0xed, 0xed, 0xed));
                    mCustomerLine.setImageResource(R.mipmap.vehicle_fault_line_white);
                    getCarWithProblem();
                    break;
            }
        }
    };

    /**
     * 请求客户故障上报列表
     */
    private void onCustomerReport() {
        // Does the same as getCarWithProblem, but queries the customer report endpoint and also
        // closes the progress dialog when the response arrives.
        if (!NetUtil.hasNet(CarProblemActivity.this)) {
            Toast.makeText(CarProblemActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            if (page > 1) page--;
            onLoad();
            return;
        }
        RequestParams params = new RequestParams("https://app.fleet-backend.example/android/appcustomer/bike/queryBikeErrorRepair.json");
        params.addBodyParameter("page", "" + (tag.equals("") ? page : 1));
        params.addBodyParameter("pageSize", "40");
        params.addBodyParameter("sorts[0].key", "createtime");
        params.addBodyParameter("sorts[0].value", "DESC");
        if (iswhich.equals("1")) {
            params.addBodyParameter("filters[0].key", "status");
            params.addBodyParameter("filters[0].opr", "EQ");
            params.addBodyParameter("filters[0].values[0]", "PROCESSED");
        } else if (iswhich.equals("2")) {
            params.addBodyParameter("filters[0].key", "status");
            params.addBodyParameter("filters[0].opr", "EQ");
            params.addBodyParameter("filters[0].values[0]", "REJECTED");
        } else if (iswhich.equals("3")) {
            params.addBodyParameter("filters[0].key", "status");
            params.addBodyParameter("filters[0].opr", "EQ");
            params.addBodyParameter("filters[0].values[0]", "WAIT");
        }
        // Same cursor rule as in getCarWithProblem: filters[1] on createtime, sent only after the
        // first page and only while tag holds a cursor.
        if (page > 1 && !tag.equals("")) {
            params.addBodyParameter("filters[1].key", "createtime");
            params.addBodyParameter("filters[1].opr", "LT");
            params.addBodyParameter("filters[1].values[0]", tag);
        }

        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                DialogUtil.dismissProgressDialog();
                onLoad();
                try {
                    JSONObject object = new JSONObject(response);
                    String status = object.getString("status");
                    Log.d("response", "" + response);
                    switch (status) {
                        case "1":// 请求数据成功
                            JSONObject result = object.optJSONObject("result");
                            carProblemList = FormatUtil.jsonArrayToArrayListJSONObject(result.getJSONArray("rows"));
                            // Sets tag in the same way as the user fault fetch. Both fetches share
                            // this one field, so the cursor from one tab stays in place after a
                            // switch to the other.
                            if (carProblemList.size() > 0) {
                                JSONObject lastRow = carProblemList.get(carProblemList.size() - 1);
                                if (result.optInt("total") <= 40) {
                                    tag = "";
                                } else {
                                    tag = lastRow.optString("createtime");
                                }
                            }
                            handler.sendEmptyMessage(REFUSH_OR_ADD);
                            break;
                        case "0":// 请求数据失败
                            String errorcode = object.optString("errorcode");
                            if (errorcode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean success) {
                                        if (success) {
                                            onCustomerReport();
                                        }
                                        else
                                            reLogin(CarProblemActivity.this);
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
}
