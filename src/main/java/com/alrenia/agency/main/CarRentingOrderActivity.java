/*
 * Lists short-rent orders that are currently rented, lets the user search them by member account,
 * and offers per-order actions that depend on the stored role. Each request goes through doHttp. A
 * successful response stores its rows in rentingOrderList and posts REFUSH_OR_ADD to the handler,
 * which replaces the adapter data when page is 1 and appends otherwise. Pull-to-refresh and
 * load-more change page after a one-second delay and post REFASH_DATA or ADD_DATA, whose handler
 * cases issue the fetch. The search listener, network callbacks and handler all share page,
 * memberName and rentingOrderList, so page must already hold the requested number when a response
 * is applied.
 */
package com.alrenia.agency.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.adapter.RentingOrderAdapter;
import com.alrenia.agency.callback.QuickLoadCallBack;
import com.alrenia.agency.util.DialogUtil;
import com.alrenia.agency.util.FormatUtil;
import com.alrenia.agency.util.NetUtil;
import com.alrenia.agency.view.XListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class CarRentingOrderActivity extends BaseActivity implements XListView.IXListViewListener {

    /**
     * Page number for paged requests, counted from 1; when a response is applied it is compared
     * with 1 to choose between replacing and appending rows.
     */
    private int page = 1;

    private XListView order_list;
    private RentingOrderAdapter adapter;
    /**
     * Holds only the rows of the latest successful response, which the REFUSH_OR_ADD case hands to
     * the adapter.
     */
    private ArrayList<JSONObject> rentingOrderList = new ArrayList<>();
    private SearchView sv_order;
    /**
     * Account text sent as the LIKE filter value; an empty string requests the unfiltered list.
     */
    private String memberName = "";
    /**
     * Value from the launching intent, forwarded unchanged to the car info screen.
     */
    private String districts = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_renting);
        initData();
        initView();
    }

    /**
     * Starts the first page request before the views are built, then reads districts and the role.
     * roleType is parsed from the string stored under roleType. An empty value becomes -1, which
     * makes item clicks open no menu, and a non-numeric value makes Integer.parseInt throw
     * NumberFormatException.
     */
    private void initData() {
        memberName = "";
        getRentingOrder(memberName, page);

        // 获取传来的网点
        districts = getIntent().getStringExtra("districts");

        if ( !sp.getString("roleType", "").equals("") ){
            roleType = Integer.parseInt(sp.getString("roleType", ""));
        } else {
            roleType = -1;
        }

    }

    private void initView() {
        initToolbar(true, "短租订单", "");
        setRecyclerView();
    }

    @Override
    protected void initToolbar(boolean isShowBack, String title, String subTitle) {
        super.initToolbar(isShowBack, title, subTitle);
        sv_order = (SearchView) findViewById(R.id.sv_renting_order);
        sv_order.setIconifiedByDefault(true);
        sv_order.setSubmitButtonEnabled(false);
        sv_order.setQueryHint("输入用户账号");
        // Submitting a query resets page to 1 and empties the visible list before fetching, so the
        // response is applied with refresh, not appended. Returning false keeps SearchView's
        // default submit handling, and text changes are consumed without sending any request.
        sv_order.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                memberName = query;
                page = 1;
                adapter.getData().clear();
                adapter.notifyDataSetChanged();
                getRentingOrder(query, 1);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }
        });

    }


    /*设置rv，初始化为空数组*/
    private void setRecyclerView() {
        order_list = (XListView) findViewById(R.id.xListView_renting_order);
        order_list.setPullLoadEnable(true);
        setRecyclerViewData(new ArrayList<JSONObject>());
        order_list.setClickable(false);
        // Builds the action menu from roleType. Roles 2 and 7 get contact and view car, roles 0, 1
        // and 4 also get the unexpected return action, and any other role gets no dialog. The item
        // index i follows the array order, so case 2 can only come from the three-item menu.
        order_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                String[] items;
                if (roleType == 2 || roleType == 7) {
                    items = new String[]{"联系用户", "查看车辆"};
                } else if (roleType == 0 || roleType == 1 || roleType == 4) {
                    items = new String[]{"联系用户", "查看车辆", "意外还车"};
                } else {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(CarRentingOrderActivity.this);
                builder.setTitle("选择操作");
                // The click position is reduced by one before indexing adapter data, so the row at
                // position 1 reads element 0.
                final JSONObject jsonObject = adapter.getData().get(position - 1);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case 0:
                                DialogUtil.showNoticeDialog("是否联系"+jsonObject.optString("truename")+"?",
                                        CarRentingOrderActivity.this,
                                        new DialogUtil.NoticeCallBack() {
                                            @Override
                                            public void confirm() {
                                                // The membername field goes into the tel: URI, so
                                                // the dialer opens prefilled with that value;
                                                // ACTION_DIAL only fills in the number and does not
                                                // place the call.
                                                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
                                                        + jsonObject.optString("membername")));
                                                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(callIntent);
                                            }

                                            @Override
                                            public void cancel() {

                                            }
                                        });
                                break;
                            case 1:
                                Intent intent = new Intent(CarRentingOrderActivity.this, CarInfoActivity.class);
                                intent.putExtra("bikeid", adapter.getData().get(position - 1).optString("bikeid"));
                                intent.putExtra("districts", districts);
                                startActivity(intent);
                                break;
                            // Starts a two-step return. readyReturnBike fetches balance and cost,
                            // and only the confirm button of the dialog that follows calls
                            // returnBike.
                            case 2:
                                // 还车
                                readyReturnBike(jsonObject.optString("orderid"));
                                break;
                        }
                    }
                });
                builder.show();
            }
        });

    }

    /**
     * Creates a new adapter over the given list and registers this activity again as the refresh
     * and load-more listener.
     */
    private void setRecyclerViewData(ArrayList<JSONObject> list) {
        adapter = null;
        adapter = new RentingOrderAdapter(CarRentingOrderActivity.this, list);
        order_list.setAdapter(adapter);
        order_list.setXListViewListener(this);
    }

    /**
     * Keeps rows whose renttype string equals 0, in their original order; for rows with renttype
     * 0, 1, 0 it returns the first and the third.
     */
    private ArrayList<JSONObject> getShortRent(ArrayList<JSONObject> list) {
        ArrayList<JSONObject> shortRentList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).optString("renttype").equals("0")) {
                shortRentList.add(list.get(i));
            }
        }
        return shortRentList;

    }

    /*获取短租在租订单*/
    private void getRentingOrder(final String membername, int page) {

        // Without network the request is dropped. For page above 1 the counter steps back to undo
        // the load-more increment that led here, e.g. page 3 returns to 2.
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            if (page > 1) this.page--;
            return;
        }
        String urlString = "http://app.rental.example/android/appcustomer/order/queryRent.json";

        RequestParams params = new RequestParams(urlString);
        // Filters go out as indexed form fields: membername matched with LIKE and renttype equal
        // to 0, sorted by starttime ascending, 40 rows per page, so page 2 asks for the second
        // block of 40.
        params.addBodyParameter("filters[0].key", "membername");
        params.addBodyParameter("filters[0].opr", "LIKE");
        params.addBodyParameter("filters[0].values[0]", "" + membername);
        params.addBodyParameter("page", "" + page);
        params.addBodyParameter("pageSize", "40");
        params.addBodyParameter("sorts[0].key", "starttime");
        params.addBodyParameter("sorts[0].value", "ASC");
        params.addBodyParameter("filters[1].key", "renttype");
        params.addBodyParameter("filters[1].opr", "EQ");
        params.addBodyParameter("filters[1].values[0]", "0");

        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    switch (jsonObject.getString("status")) {

                        case "1":
                            /*返回结果*/
                            JSONObject resObj = jsonObject.optJSONObject("result");
                            // The parsed rows are stored in the field and applied on the handler,
                            // where the current page decides between refresh and append.
                            rentingOrderList = FormatUtil.jsonArrayToArrayListJSONObject(
                                    resObj.getJSONArray("rows"));
                            // 获得短租在租订单
                            handler.sendEmptyMessage(REFUSH_OR_ADD);
                            break;
                        case "0":
                            String errorCode = jsonObject.optString("errorcode");
                            // The retry reuses the membername and page arguments captured by this
                            // call, not the current fields. Any error code other than 60001 shows
                            // the server's msg text.
                            if (errorCode.equals("60001")) { //身份已过期
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if ( isSuccess ) { // 快速登录成功->重新请求接口
                                            getRentingOrder(membername, page);
                                        } else { // 快速登录失败->重新登录
                                            reLogin(CarRentingOrderActivity.this);
                                        }
                                    }
                                });
                            }else {
                                String msg = jsonObject.optString("msg");
                                Toast.makeText(CarRentingOrderActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            break;

                        default:
                            break;
                    }
                } catch (JSONException e) {
                    // A malformed body or a missing status or rows key ends here, and the list
                    // keeps its current rows.
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Message codes posted by the refresh and load-more callbacks, the fetch callback and
     * returnBike.
     */
    private final int REFASH_DATA = 6;
    private final int ADD_DATA = 7;
    private final int REFUSH_OR_ADD = 8;
    /**
     * The handler is created with the activity's thread looper, so fetches and adapter updates
     * posted to it run on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A refresh clears the member search and goes back to page 1, so pulling down
                // shows the unfiltered list again. onLoad stops the list indicators as soon as the
                // request is sent, not when its response arrives.
                case REFASH_DATA: // 刷新
                    memberName = "";
                    page = 1;
                    getRentingOrder(memberName, page);
                    onLoad();
                    break;
                case ADD_DATA: // 加载更多
                    getRentingOrder(memberName, page);
                    onLoad();
                    break;
                case REFUSH_OR_ADD: // 判断刷新或添加
                    // page is read when the response is handled: 1 replaces the list, and any
                    // higher value appends the new rows after the existing ones.
                    if (page == 1) {
                        adapter.refresh(rentingOrderList);
                    } else {
                        adapter.addData(rentingOrderList);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onRefresh() {

        // The one-second delay comes before page changes and the request is issued.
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
        // Each load-more advances page by one before posting ADD_DATA; e.g. from 1 to 2, so the
        // next request asks for the second block of 40.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                page++;
                handler.sendEmptyMessage(ADD_DATA);
            }
        }, 1000);
    }

    private void onLoad() {
        order_list.stopRefresh();
        order_list.stopLoadMore();
        order_list.setRefreshTime("刚刚");
    }

    /**
     * Reads the account and order objects from the pre-return result. Balance is cashbalance plus
     * voucher and cost is totalamount minus discount, e.g. 50 + 10 = 60 and 30 - 5 = 25. optDouble
     * yields NaN for a missing key, and that NaN appears in the text. Only confirm goes on to
     * returnBike with the same order id.
     */
    private void showOrderInfo ( JSONObject res, final String orderId ) {
        JSONObject account = (JSONObject) res.opt("account");
        JSONObject order = (JSONObject) res.opt("order");

        double balance = account.optDouble("cashbalance") +
                account.optDouble("voucher");
        double totalAmount = order.optDouble("totalamount") -
                order.optDouble("discount");
        DialogUtil.showNoticeDialog("订单信息", "当前账户余额：" + balance + "元" +
                        "\n\n此次订单消费：" + totalAmount + "元" +
                        "\n\n是否确定还车？",
                CarRentingOrderActivity.this,
                new DialogUtil.NoticeCallBack() {
                    @Override
                    public void confirm() {
                        returnBike(orderId);
                    }

                    @Override
                    public void cancel() {

                    }
                });
    }

    /*订单还车预处理*/
    private void readyReturnBike(final String orderid) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }

        String urlString = "http://app.rental.example/android/appcustomer/order/readyReturnBike.json";

        RequestParams requestParams = new RequestParams(urlString);
        requestParams.addBodyParameter("orderid", orderid);

        // The callback dismisses the progress dialog before parsing, so a parse failure does not
        // leave it on screen.
        DialogUtil.showProgressDialog(CarRentingOrderActivity.this, "获取预还车信息中");
        doHttp(requestParams, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                DialogUtil.dismissProgressDialog();
                Log.i("订单信息", result);
                try {
                    JSONObject json = new JSONObject(result);
                    // Status 1 leads to the confirmation dialog and status 0 shows msg; any other
                    // status does nothing.
                    switch (json.optString("status")) {
                        case "1":
                            JSONObject res = (JSONObject) json.opt("result");
                            showOrderInfo (res, orderid);
                            break;
                        case "0":
                            String error = json.getString("msg");
                            Toast.makeText(CarRentingOrderActivity.this, error, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /*还车*/
    private void returnBike(final String orderId) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }

        String urlString = "http://app.rental.example/android/appcustomer/order/returnBike.json";

        RequestParams requestParams = new RequestParams(urlString);
        requestParams.addBodyParameter("orderid", orderId);

        DialogUtil.showProgressDialog(CarRentingOrderActivity.this, "正在还车");

        doHttp(requestParams, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                DialogUtil.dismissProgressDialog();
                try {

                    JSONObject json = new JSONObject(result);
                    switch (json.optString("status")) {
                        case "1":
                            Toast.makeText(CarRentingOrderActivity.this, "还车成功", Toast.LENGTH_SHORT).show();
                            // After a successful return, REFASH_DATA reloads page 1 without the
                            // search filter, so the list reflects the server state after the
                            // return.
                            handler.sendEmptyMessage(REFASH_DATA);
                            break;
                        case "0":
                            String error = json.getString("msg");
                            Toast.makeText(CarRentingOrderActivity.this, error, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
