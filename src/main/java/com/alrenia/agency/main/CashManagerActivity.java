/*
 * Shows a paged list of settlement records and lets the user request a new settlement. onCreate
 * wires the cash button and the XListView, then loads page 1 through getQuerySettlement.
 * Pull-to-refresh and load-more change the shared page counter and go through the Handler, which
 * issues the request and stops the list indicators. Each successful response replaces cashList and
 * posts REFUSH_OR_ADD, where the current page decides whether adapter rows are replaced or
 * appended. A successful settlement request calls onRefresh, so the list reloads from page 1.
 */
package com.alrenia.agency.main;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.adapter.CashAdapter;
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

public class CashManagerActivity extends BaseActivity implements XListView.IXListViewListener{
    private XListView cash_list;
    private TextView cashNow;
    private CashAdapter adapter;
    /**
     * One-based page number shared by the refresh, load-more and response paths. It is changed
     * before a request is sent and read again when the response is applied.
     */
    private int page=1;
    /**
     * Holds the rows of the most recent response only; the adapter accumulates rows across pages.
     */
    private ArrayList<JSONObject> cashList = new ArrayList<>();
    /**
     * Captured once when the activity is created and used only to preset the date picker.
     */
    private  Calendar c = Calendar.getInstance();
    private String toDate;
    /**
     * Message codes for the Handler: 6 and 7 both fetch the current page, and 8 applies cashList
     * to the adapter.
     */
    private final int REFASH_DATA=6;
    private final int ADD_DATA=7;
    private final int REFUSH_OR_ADD=8;
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFASH_DATA:
                    // The fetch starts asynchronously, so onLoad stops the pull indicators right
                    // away without waiting for the response.
                    getQuerySettlement(page);
                    onLoad();
                    break;
                case ADD_DATA:
                    getQuerySettlement(page);
                    onLoad();
                    break;
                case REFUSH_OR_ADD:
                    // Decided by the page field at delivery time: page 1 replaces the adapter
                    // rows, and any later page appends them.
                    if (page==1){
                        adapter.refresh(cashList);
                    }else {
                        adapter.addData(cashList);
                    }
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_manager);
        // initData wires the cash button. initView builds the toolbar and the list adapter before
        // the first fetch, whose response is applied to that adapter.
        initData();
        initView();
        getQuerySettlement(page);
    }

    private void initData() {
        cashNow = (TextView) findViewById(R.id.tv_cash);
        cashNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog's confirm path settles with an empty cutoff, while its cancel path
                // opens the date picker to choose one.
                DialogUtil.showCashDialog("可以选择提现截止日期，如果不选择则默认截止日期为昨天", CashManagerActivity.this, new DialogUtil.NoticeCallBack() {
                    @Override
                    public void confirm() {
                        getSettlement("");
                    }

                    @Override
                    public void cancel() {
                        setDate();
                    }
                });
            }
        });
    }

    private void initView() {
        initToolbar(true,"提现管理","");
        setRecyclerView();
    }

    private void setRecyclerView() {
        cash_list = (XListView) findViewById(R.id.cash_list);
        // Pull-to-load is enabled, so reaching the end of the list calls onLoadMore.
        cash_list.setPullLoadEnable(true);
        setRecyclerViewData(new ArrayList<JSONObject>());
    }

    /**
     * Replaces the adapter with a new one over rcvData and registers this activity as the refresh
     * and load-more listener.
     */
    private void setRecyclerViewData(ArrayList<JSONObject> rcvData) {
        adapter = null;
        adapter = new CashAdapter(this, rcvData);
        cash_list.setAdapter(adapter);
        cash_list.setXListViewListener(this);

    }

    /**
     * Requests one page of 15 settlement rows for pageNo and hands the rows to the Handler on
     * success.
     */
    private void getQuerySettlement(final int pageNo) {
        if (!NetUtil.hasNet(this)){
            Toast.makeText(this,"请连接网络",Toast.LENGTH_SHORT).show();
            // Undoes the increment made by onLoadMore so the same page is requested next time;
            // page 1 is never decremented.
            if (pageNo>1) page--;
            return;
        }
        RequestParams params=new RequestParams("http://app.agency.example/android/appcustomer/settlement/order/querySettlement.json");
        params.addBodyParameter("page",""+pageNo);
        params.addBodyParameter("pageSize","15");
        DialogUtil.showProgressDialog(this, "正在查询订单信息");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
               // Dismissed before parsing, so a malformed body still closes the progress dialog. A
               // missing status makes getString throw, and the catch below only logs it.
               DialogUtil.dismissProgressDialog();
                Log.i("订单结算查询回调",response);
                try {
                    JSONObject jsonObject=new JSONObject(response);
                    String status=jsonObject.getString("status");
                    switch (status) {
                        case "1"://请求成功
                            JSONObject result=jsonObject.optJSONObject("result");
                            JSONObject settlements=result.optJSONObject("settlements");
                            // Rows are read from result, then settlements, then its rows array.
                            cashList = FormatUtil.jsonArrayToArrayListJSONObject(settlements.getJSONArray("rows"));
                            handler.sendEmptyMessage(REFUSH_OR_ADD);
                            break;
                        case "0": //请求失败
                            // Error code 60001 triggers a quick login. On success the same pageNo
                            // is fetched again; otherwise the user is sent to log in again.
                            if (jsonObject.optString("errorcode").equals("60001")){
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if (isSuccess){
                                            getQuerySettlement(pageNo);
                                        }else {
                                            reLogin(CashManagerActivity.this);
                                        }
                                    }
                                });
                            }else if (pageNo>1){
                                page--;
                            }
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }



    @Override
    public void onRefresh() {
     // After a one-second delay, resets page to 1 and sends REFASH_DATA so the Handler fetches the
     // first page.
     handler.postDelayed(new Runnable() {
         @Override
         public void run() {
             page=1;
             handler.sendEmptyMessage(REFASH_DATA);
         }
     },1000);
    }

    @Override
    public void onLoadMore() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Advances the shared page before the fetch. For example, with page 2 shown, page
                // becomes 3 and the Handler requests page 3.
                page++;
                handler.sendEmptyMessage(ADD_DATA);
            }
        },1000);
    }
    private void onLoad() {
        cash_list.stopRefresh();
        cash_list.stopLoadMore();
        cash_list.setRefreshTime("刚刚");
    }


    /**
     * Sends toTime as the totime body parameter. The confirm path passes an empty string; the date
     * picker passes a formatted date.
     */
    private void getSettlement(final String toTime){
       if (!NetUtil.hasNet(this)){
           Toast.makeText(this,"请连接网络",Toast.LENGTH_SHORT).show();
           return;
       }
        RequestParams params=new RequestParams("http://app.agency.example/android/appcustomer/settlement/order/doSettlement.json");
        params.addBodyParameter("totime",toTime);
        DialogUtil.showProgressDialog(this,"正在申请结算订单");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                DialogUtil.dismissProgressDialog();
                Log.i("结算订单",response);
                try {
                    JSONObject jsonObject=new JSONObject(response);
                    String status=jsonObject.getString("status");
                    switch (status){
                        case "1": //成功
                           // On success, onRefresh reloads page 1 after its one-second delay, so
                           // the new settlement rows appear.
                           onRefresh();
                            break;
                        case "0": //失败
                            // getString throws if msg is absent; the catch below only logs, so no
                            // toast is shown in that case.
                            String message=jsonObject.getString("msg");
                            Toast.makeText(CashManagerActivity.this, message, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    //获取日期
    private void setDate(){
        final DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // The month arrives zero-based, as DatePicker reports it, and goes unchanged to
                // DateUtil.formatDate with a midnight time. The result is kept in toDate and sent
                // at once.
                toDate = DateUtil.formatDate(year,month,day,0,0,0);
                getSettlement(toDate);
            }
        },c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

}
