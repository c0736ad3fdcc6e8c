/*
 * Shows a paged, searchable list of long-term rental orders fetched from a server and lets staff
 * act on a chosen order. Each fetch goes through getRentingOrder, which stores the returned rows
 * in rentingOrderList and hands them to the handler; the handler replaces the adapter contents
 * when page is 1 and appends them otherwise. Pull-to-refresh, load-more, search submit and a
 * successful return or bike change all lead back to getRentingOrder. The fields page and
 * memberName are the shared state that decides which page and which account filter are requested.
 * Tapping an order opens an action menu, and its bike-change path uses a scan screen whose result
 * fills the dialog's input through onActivityResult.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.adapter.LongRentingOrderAdapter;
import com.alrenia.agency.callback.QuickLoadCallBack;
import com.alrenia.agency.util.DialogUtil;
import com.alrenia.agency.util.FormatUtil;
import com.alrenia.agency.util.NetUtil;
import com.alrenia.agency.view.XListView;
import com.alrenia.agency.zxing.activity.CaptureActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class CarLongRentingOrderActivity extends BaseActivity implements XListView.IXListViewListener {

    /**
     * One-based page number sent with each request; it is reset to 1 by refresh and search and
     * raised by load-more.
     */
    private int page = 1;
    private XListView order_list;
    private LongRentingOrderAdapter adapter;
    /**
     * Rows from the latest successful response, written by the request callback and read by the
     * handler when it updates the adapter.
     */
    private ArrayList<JSONObject> rentingOrderList = new ArrayList<>();
    /**
     * Account filter sent as a LIKE value; an empty string is sent on the first load and after
     * every REFASH_DATA.
     */
    private String memberName = "";
    private String districts = "";
    private String bikeCode = "";
    private SearchView sv_order;
    /**
     * Input of the most recently opened bike-change dialog, kept as a field so onActivityResult
     * can write the scanned code into it.
     */
    private EditText etBikeCode;
    /**
     * Request code for the scan screen, matched in onActivityResult.
     */
    private final int BIKE_CODE = 1;
    /**
     * Message codes for the handler: 6 reloads page 1 without a filter, 7 loads the current page
     * with the current filter, and 8 pushes rentingOrderList into the adapter.
     */
    private final int REFASH_DATA = 6;
    private final int ADD_DATA = 7;
    private final int REFUSH_OR_ADD = 8;
    /**
     * Routes list reloads and adapter updates through one place, so refresh, load-more and
     * response handling all pass through the message switch.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFASH_DATA:
                    // Clears any search filter, so a refresh, return or bike change always shows
                    // all orders again, not just the searched account.
                    memberName = "";
                    page = 1;
                    getRentingOrder(memberName, page);
                    // Stops the pull and load indicators right after the request is sent; it does
                    // not wait for the response.
                    onLoad();
                    break;
                case ADD_DATA:
                    // Keeps memberName, so loading more during a search continues the filtered
                    // list at the page already raised by onLoadMore.
                    getRentingOrder(memberName, page);
                    onLoad();
                    break;
                case REFUSH_OR_ADD:
                    // Page 1 replaces the shown rows; any later page appends, so a page-3 response
                    // adds 20 rows under the 40 already shown.
                    if(page == 1) {
                        adapter.refresh(rentingOrderList);
                    }else{
                        adapter.addData(rentingOrderList);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_renting);
        // Starts the first fetch before initView builds the list and adapter; districts is read
        // afterwards and is only passed on to the vehicle screen.
        initData();
        initView();
    }

    private void initData() {
        memberName = "";
        getRentingOrder(memberName,page);
        districts = getIntent().getStringExtra("districts");
    }

    private void initView() {
        initToolbar(true, "长租订单", "");
        setRecyclerView();
    }

    @Override
    protected void initToolbar(boolean hasLeft, String title, String right) {
        super.initToolbar(hasLeft, title, right);
        sv_order = findViewById(R.id.sv_renting_order);
        sv_order.setIconifiedByDefault(true);
        sv_order.setSubmitButtonEnabled(false);
        sv_order.setQueryHint("输入用户账号");
        sv_order.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submitted query becomes the new filter and restarts at page 1 with the adapter
                // emptied, so stale rows are not shown while the request runs.
                memberName = query;
                page = 1;
                adapter.getData().clear();
                adapter.notifyDataSetChanged();
                getRentingOrder(query,1);
                // Returning false leaves the submit event to the SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone never triggers a request; only submit does.
                return true;
            }
        });
    }

    private void setRecyclerView() {
        order_list = findViewById(R.id.xListView_renting_order);
        order_list.setPullLoadEnable(true);
        setRecyclerViewData(new ArrayList<JSONObject>());
        order_list.setClickable(false);
        // roleType is taken from stored preferences; when no value is stored it becomes -1, which
        // makes item taps show no menu.
        if (!sp.getString("roleType", "").equals("")) {
            roleType = Integer.parseInt(sp.getString("roleType", ""));
        } else {
            roleType = -1;
        }
        order_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(CarLongRentingOrderActivity.this);
                alertDialog.setTitle("选择操作");
                String[] strs = null;
                // Roles 0, 1, 4, 2 and 7 all get the same four actions, and their order must match
                // the which indexes in the switch below.
                if (roleType == 0 || roleType == 1 || roleType == 4) {
                    strs = new String[]{"联系用户", "长租还车", "查看车辆", "更换车辆"};
                } else if (roleType == 2 || roleType == 7) {
                    strs = new String[]{"联系用户", "长租还车", "查看车辆", "更换车辆"};
                } else {
                    return;
                }
                // The tapped row is read at position minus one, so list position 1 maps to the
                // first loaded order.
                final JSONObject jsonObject = adapter.getData().get(position-1);
                alertDialog.setItems(strs, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                DialogUtil.showNoticeDialog("是否联系" + jsonObject.optString("truename") + "?", CarLongRentingOrderActivity.this,new DialogUtil.NoticeCallBack() {
                                    @Override
                                    public void confirm() {
                                        // Opens the dialer with the order's membername as the
                                        // number; ACTION_DIAL only fills in the number and does
                                        // not place the call.
                                        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + jsonObject.optString("membername")));
                                        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(callIntent);
                                    }
                                    @Override
                                    public void cancel() {

                                    }
                                });
                                break;
                            case 1:
                                // Asks for confirmation that the vehicle is locked before sending
                                // the return request for this order.
                                DialogUtil.showNoticeDialog("警告","请确认车辆是否已经上锁,还车成功以后,请连接电动车上传车辆状态!",CarLongRentingOrderActivity.this,new DialogUtil.NoticeCallBack() {
                                    @Override
                                    public void confirm() {
                                        returnBike(jsonObject.optString("orderid"));
                                    }

                                    @Override
                                    public void cancel() {

                                    }
                                });
                                break;
                            case 2:
                                Intent intent = new Intent(CarLongRentingOrderActivity.this,CarInfoActivity.class);
                                // Passes the bike id and the districts extra received by this
                                // screen on to the vehicle detail screen.
                                intent.putExtra("bikeid",jsonObject.optString("bikeid"));
                                intent.putExtra("districts",districts);
                                startActivity(intent);
                                break;

                            case 3:
                                changeBike(jsonObject.optString("orderid"));
                                break;
                        }
                    }
                });
                alertDialog.show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only scan results for BIKE_CODE with RESULT_OK are used; etBikeCode must already exist,
        // which holds because the scan button is only reachable from the bike-change dialog.
        if (resultCode == RESULT_OK && requestCode == BIKE_CODE) {
            String scanResult = data.getStringExtra("result");
            // All whitespace is removed first. If the text contains the literal marker $zupig{,
            // the part after the first marker with every } removed is the code, so X$zupig{ABC}
            // gives ABC; otherwise two fixed link prefixes are stripped and the rest is used.
            scanResult = scanResult.replaceAll("\\s*", "");
            String[] temp = scanResult.split("\\$zupig\\{");
            if (temp.length > 1) {
                bikeCode = temp[1].replace("}", "");
            } else {
                bikeCode = scanResult.replace("http://www.scooterhire.example/index.php/AlreNia/AppCustomer/download/", "");
                bikeCode = bikeCode.replace("http://www.scooterhire.example/public/download.html?id=", "");
            }
            etBikeCode.setText(bikeCode);
            // Places the cursor after the inserted code so the user can edit from the end.
            etBikeCode.setSelection(bikeCode.length());
        }
    }

    private void setRecyclerViewData(ArrayList<JSONObject> list) {
        // Each call swaps in a new adapter and registers this activity for the list's refresh and
        // load-more callbacks.
        adapter = null;
        adapter = new LongRentingOrderAdapter(this, list);
        order_list.setAdapter(adapter);
        order_list.setXListViewListener(this);
    }

    private void getRentingOrder(final String membername, final int pageNo) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            // Without a network the page raised by onLoadMore is rolled back, so a failed load of
            // page 3 leaves page at 2 and the next attempt asks for page 3 again.
            if (pageNo > 1) page--;
            return;
        }
        RequestParams params = new RequestParams("https://app.scooterhire.example/android/appcustomer/order/queryRent.json");
        params.addBodyParameter("page", pageNo + "");
        // Asks for 20 orders per page, sorted by end time ascending, filtered by account name LIKE
        // the given value and by renttype equal to 1.
        params.addBodyParameter("pageSize","20");
        params.addBodyParameter("sorts[0].key","endtime");
        params.addBodyParameter("sorts[0].value","ASC");
        params.addBodyParameter("filters[0].key","membername");
        params.addBodyParameter("filters[0].opr","LIKE");
        params.addBodyParameter("filters[0].values[0]",""+membername);
        params.addBodyParameter("filters[1].key","renttype");
        params.addBodyParameter("filters[1].opr","EQ");
        params.addBodyParameter("filters[1].values[0]",1+"");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    switch (jsonObject.getString("status")) {
                        case "0":
                            // Error code 60001 triggers a quick login and then repeats the same
                            // request with the same filter and page; if the quick login fails the
                            // user is sent to log in again.
                            if (jsonObject.optString("errorcode").equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isOK) {
                                        if (isOK) {
                                            getRentingOrder(membername,pageNo);
                                        } else {
                                            reLogin(CarLongRentingOrderActivity.this);
                                        }
                                    }
                                });
                            } else {
                                String msg = jsonObject.optString("msg");
                                Toast.makeText(CarLongRentingOrderActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case "1":
                            JSONObject result = jsonObject.optJSONObject("result");
                            // Any status other than 0 or 1 is ignored, and a malformed body is
                            // only printed, leaving the list as it was.
                            rentingOrderList = FormatUtil.jsonArrayToArrayListJSONObject(result.getJSONArray("rows"));
                            // The new rows are applied through the handler, which decides between
                            // replace and append using the current page.
                            handler.sendEmptyMessage(REFUSH_OR_ADD);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void changeOrderInfo(final String orderid, final String bikecode) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.scooterhire.example/android/appcustomer/longrent/changeBike.json");
        params.addBodyParameter("orderid", orderid);
        params.addBodyParameter("bikecode", bikecode);
        // The progress dialog is dismissed on the first line of the response callback, before the
        // body is parsed.
        DialogUtil.showProgressDialog(this,"正在更换车辆");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");
                    Log.i("更换车辆", "" + response);
                    switch (status) {
                        case "0":
                            // Same session-expiry handling as the order list: error code 60001
                            // re-logs in quickly and retries with the same order id and bike code.
                            if (jsonObject.optString("errorcode").equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isOK) {
                                        if (isOK) {
                                            changeOrderInfo(orderid,bikecode);
                                        } else {
                                            reLogin(CarLongRentingOrderActivity.this);
                                        }
                                    }
                                });
                            } else {
                                String msg = jsonObject.optString("msg");
                                Toast.makeText(CarLongRentingOrderActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case "1":
                            Toast.makeText(CarLongRentingOrderActivity.this,"更换成功",Toast.LENGTH_SHORT).show();
                            // After a successful change the list reloads from page 1 with the
                            // search filter cleared.
                            handler.sendEmptyMessage(REFASH_DATA);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    private void changeBike(final String orderid) {
        View view = View.inflate(this, R.layout.change_bike_dia, null);
        // Stored in the field so a scan result arriving later in onActivityResult lands in this
        // dialog's input.
        etBikeCode = (EditText) view.findViewById(R.id.et_car_number);
        TextView tv_scan = (TextView) view.findViewById(R.id.tv_scan_car_number);
        tv_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CarLongRentingOrderActivity.this, CaptureActivity.class);
                // Opens the scanner; its result comes back through onActivityResult under
                // BIKE_CODE.
                startActivityForResult(intent, BIKE_CODE);
            }
        });
        new android.app.AlertDialog.Builder(this).setTitle("添加车辆").setView(view).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String bikecode = etBikeCode.getText().toString().trim();
                // Input is trimmed, and an empty code only shows a toast; the dialog still closes,
                // so the user has to open it again.
                if (TextUtils.isEmpty(bikecode)) {
                    Toast.makeText(CarLongRentingOrderActivity.this, "输入不能为空!", Toast.LENGTH_SHORT).show();
                } else {
                    changeOrderInfo(orderid,bikecode);
                }
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //点击取消，什么也不做
            }
        }).setCancelable(false).show();
    }

    @Override
    public void onRefresh() {
        // The refresh waits one second before reloading page 1.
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
        // 加载更多
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Advances the page before posting ADD_DATA, which fetches that page with the
                // current filter.
                page++;
                handler.sendEmptyMessage(ADD_DATA);
            }
        }, 1000);
    }

    private void onLoad() {
        order_list.stopRefresh();
        order_list.stopLoadMore();
        // Updates the refresh-time label shown by the list.
        order_list.setRefreshTime("刚刚");
    }

    private void returnBike(final String orderid) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.scooterhire.example/android/appcustomer/longrent/returnBike.json");
        params.addBodyParameter("orderid", orderid);
        DialogUtil.showProgressDialog(this,"正在还车");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                DialogUtil.dismissProgressDialog();
                Log.i("车辆信息",response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Status is read with optString, so a missing status matches neither case and
                    // nothing happens; this request has no session-expiry retry.
                    switch (jsonObject.optString("status")) {
                        case "1":
                            Toast.makeText(CarLongRentingOrderActivity.this,"还车成功",Toast.LENGTH_SHORT).show();
                            // A successful return reloads the first page without any search
                            // filter.
                            handler.sendEmptyMessage(REFASH_DATA);
                            break;
                        case "0":
                            String msg = jsonObject.getString("msg");
                            Toast.makeText(CarLongRentingOrderActivity.this, msg, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
