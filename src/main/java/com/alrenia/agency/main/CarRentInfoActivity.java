/*
 * Shows one vehicle's rental orders for a chosen day and lets staff act on each order according to
 * their role and the order's state. The vehicle id comes from the launching intent and the role
 * from shared preferences; the day starts as today and changes through a date picker. Every
 * reload, whether at start, after a date pick, on pull-to-refresh or after a successful return,
 * goes through the handler message GET_CAR_RENT_INFO, which posts the query and rebuilds the list
 * adapter from the JSON result. Tapping a row opens a menu picked by rent type and by whether the
 * order is still RENTING, offering a call, route history, the return spot or a return. For error
 * code 60001, a short-rent return or a list request calls quickLogin and repeats the same request
 * if it succeeds.
 */
package com.alrenia.agency.main;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.adapter.CarRentInfoAdapter;
import com.alrenia.agency.callback.QuickLoadCallBack;
import com.alrenia.agency.util.DateUtil;
import com.alrenia.agency.util.DialogUtil;
import com.alrenia.agency.util.FormatUtil;
import com.alrenia.agency.util.NetUtil;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class CarRentInfoActivity extends BaseActivity {
    /**
     * Captured once when the activity is built and never updated, so it fixes both the initial day
     * shown and the day the date picker opens on.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Overwritten in initData by the "carNumber" intent extra and sent to the server as the
     * "bikeid" parameter; a missing extra leaves it null.
     */
    private String carNumber = "";

    /**
     * Message code for the single job the handler knows: reloading the rental list for the current
     * startDate.
     */
    private final int GET_CAR_RENT_INFO = 1;
    /**
     * Built on the main thread at field initialisation, so messages run on the UI thread and the
     * request starts only after the current callback (for example onCreate) has returned.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == GET_CAR_RENT_INFO){
                getCarRentInfoByDate();
            }
        }
    };

    private TextView tv_date;
    private Button btn_date;
    /**
     * Holds the last successful query result; each load replaces the whole list rather than
     * merging into it.
     */
    private ArrayList<JSONObject> rentInfoList;
    private RecyclerView rv_rent;
    private SwipeRefreshLayout srl_rent;
    /**
     * Server date strings for the selected day's midnight and the following day's midnight; only
     * startDate is sent in the query.
     */
    private String startDate, endDate;
    /**
     * Recreated on every load, so no adapter state carries over between days or refreshes.
     */
    private CarRentInfoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_rent_info);
        // initData must run before initView, because initView starts the first load and the
        // adapter reads roleType, which initData sets.
        initData();
        initView();
        initListener();
    }

    /**
     * Reads the vehicle id and role for this screen. An empty "roleType" preference gives -1,
     * which matches none of the role branches, so rows still RENTING then open no menu at all; a
     * non-numeric value would make parseInt throw.
     */
    private void initData() {
        carNumber = getIntent().getStringExtra("carNumber");
        String role = sp.getString("roleType", "");
        if(!role.equals("")){
            roleType = Integer.parseInt(sp.getString("roleType", ""));
        } else roleType = -1;

    }

    /**
     * Binds views, sets up refresh and list, shows today's date and queues the first load through
     * the handler.
     */
    private void initView() {
        initToolbar(true,"出租记录","");
        tv_date = (TextView) findViewById(R.id.tv_date);
        btn_date = (Button) findViewById(R.id.btn_date);
        setRefresh();
        setRecyclerView();
        // Calendar.MONTH is zero-based, hence the +1 for display only; e.g. March 5 has MONTH 2
        // and shows as 3月5日.
        tv_date.setText(calendar.get(Calendar.YEAR) + "年" + (calendar.get(Calendar.MONTH) + 1) + "月" + calendar.get(Calendar.DAY_OF_MONTH) + "日");
        // Passes the raw zero-based month, unlike the text above; for March 5 the calls are
        // formatDate(y, 2, 5, 0, 0, 0) and formatDate(y, 2, 6, 0, 0, 0).
        startDate = DateUtil.formatDate(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        endDate = DateUtil.formatDate(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)+1, 0, 0, 0);
        // Queued rather than called directly, so the network request starts after view setup has
        // finished.
        handler.sendEmptyMessage(GET_CAR_RENT_INFO);
    }

    private void initListener() {
        btn_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDate();
            }
        });

    }

    /**
     * Opens a date picker and, on a pick, recomputes the day's bounds, updates the label and
     * reloads. The picker always opens on the creation-day calendar, not on the last picked date.
     */
    private void setDate() {
        new DatePickerDialog(CarRentInfoActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker also reports a zero-based month, matching what initView passes to
                // formatDate.
                startDate = DateUtil.formatDate(year, month, dayOfMonth, 0, 0, 0);
                endDate = DateUtil.formatDate(year, month, dayOfMonth+1, 0, 0, 0);
                tv_date.setText(year + "年" + (month + 1) + "月" + dayOfMonth + "日");
                handler.sendEmptyMessage(GET_CAR_RENT_INFO);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Pull-to-refresh hides the spinner at once and then queues a reload, so no spinner shows
     * while the request runs.
     */
    private void setRefresh() {
        srl_rent = (SwipeRefreshLayout) findViewById(R.id.srl_rent);
        srl_rent.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                srl_rent.setRefreshing(false);
                handler.sendEmptyMessage(GET_CAR_RENT_INFO);
            }
        });
    }

    /**
     * The list layout is set once here; data and adapter arrive later in setRecyclerViewData.
     */
    private void setRecyclerView() {
        rv_rent = (RecyclerView) findViewById(R.id.rv_rent);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);//默认垂直显示
        rv_rent.setLayoutManager(linearLayoutManager);
    }

    /**
     * Wraps the given rows in a new adapter that carries the role, and routes row taps to one of
     * four menus.
     */
    private void setRecyclerViewData(ArrayList<JSONObject> rentInfoList) {
        adapter = null;
        adapter = new CarRentInfoAdapter(rentInfoList);
        // The adapter receives roleType as well, so what it shows per row can also depend on role.
        adapter.setRole(roleType);
        adapter.setOnItemClickListener(new CarRentInfoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(JSONObject rentInfo) {
                // Routing: renttype "0" with orderstatus RENTING goes to shortRentDia, "0"
                // otherwise to shortRentedDia, "1" with RENTING to longRentDia, "1" otherwise to
                // longRentedDia; any other renttype does nothing.
                if (rentInfo.optString("renttype").equals("0")) {
                    if (rentInfo.optString("orderstatus").equals("RENTING")) {
                        shortRentDia(rentInfo);
                    } else {
                        shortRentedDia(rentInfo);
                    }
                } else if (rentInfo.optString("renttype").equals("1")) {
                    if (rentInfo.optString("orderstatus").equals("RENTING")) {
                        longRentDia(rentInfo);
                    } else {
                        longRentedDia(rentInfo);
                    }

                }
            }

            // Long presses are received but ignored.
            @Override
            public void onItemLongClick(JSONObject rentInfo) {

            }
        });
        rv_rent.setAdapter(adapter);
    }


    /**
     * Menu for a long-rent order still RENTING. Roles 2 and 7 get only "call user"; roles 0, 1 and
     * 4 also get a long-rent return; any other role gets no menu.
     */
    private void longRentDia(final JSONObject rentInfo) {

        if (roleType==2||roleType==7){
            AlertDialog.Builder builder = new AlertDialog.Builder(CarRentInfoActivity.this);
            builder.setTitle("选择操作");
            builder.setItems(new String[]{"联系用户"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        // The prompt names the user by "truename", but the number dialled below is
                        // taken from "membername".
                        DialogUtil.showNoticeDialog("是否联系" + rentInfo.optString("truename") + "?", CarRentInfoActivity.this, new DialogUtil.NoticeCallBack() {
                            @Override
                            public void confirm() {
                                // ACTION_DIAL only fills the dialer with the number; the user
                                // still places the call.
                                Intent intent = new Intent(
                                        Intent.ACTION_DIAL, Uri.parse("tel:"
                                        + rentInfo.optString("membername")));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }

                            @Override
                            public void cancel() {

                            }
                        });
                    }
                }
            });
            builder.show();

        }else if (roleType == 0 || roleType == 1 || roleType == 4) {
            // Same role set as in shortRentDia; these roles may also return the vehicle.
            AlertDialog.Builder builder = new AlertDialog.Builder(CarRentInfoActivity.this);
            builder.setTitle("选择操作");
            builder.setItems(new String[]{"联系用户", "长租还车"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            DialogUtil.showNoticeDialog("是否联系" + rentInfo.optString("truename") + "?", CarRentInfoActivity.this, new DialogUtil.NoticeCallBack() {
                                @Override
                                public void confirm() {
                                    Intent intent = new Intent(
                                            Intent.ACTION_DIAL, Uri.parse("tel:"
                                            + rentInfo.optString("membername")));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }

                                @Override
                                public void cancel() {

                                }
                            });
                            break;
                        case 1:
                            // A long-rent return skips the summary step and posts directly,
                            // passing the row's own renttype to choose the endpoint.
                            returnBike(rentInfo.optString("orderid"),rentInfo.optString("renttype"));
                            break;
                        default:
                            break;
                    }
                }
            });
            builder.show();
        }

    }

    /**
     * Menu for a short-rent order still RENTING. Roles 2 and 7 can call the user or view the
     * route; roles 0, 1 and 4 can also force a return, which goes through the summary step first.
     */
    private void shortRentDia(final JSONObject rentInfo) {

        if (roleType==2||roleType==7){
            AlertDialog.Builder builder = new AlertDialog.Builder(CarRentInfoActivity.this);
            builder.setTitle("选择操作");
            builder.setItems(new String[]{"联系用户", "历史轨迹"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            DialogUtil.showNoticeDialog("是否联系" + rentInfo.optString("truename") + "?", CarRentInfoActivity.this, new DialogUtil.NoticeCallBack() {
                                @Override
                                public void confirm() {
                                    Intent intent = new Intent(
                                            Intent.ACTION_DIAL, Uri.parse("tel:"
                                            + rentInfo.optString("membername")));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }

                                @Override
                                public void cancel() {

                                }
                            });
                            break;
                        case 1:
                            // An order with no "endtime" is still open, so the route runs up to
                            // the current time from DateUtil.getNowTime(); otherwise it uses the
                            // recorded end.
                            if (rentInfo.optString("endtime").equals("")) {
                                Intent intent = new Intent(CarRentInfoActivity.this, CarHistoryLocation2Activity.class);
                                intent.putExtra("bikeid", rentInfo.optString("bikeid"));
                                intent.putExtra("starttime", rentInfo.optString("starttime"));
                                intent.putExtra("endtime", DateUtil.getNowTime());
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(CarRentInfoActivity.this, CarHistoryLocation2Activity.class);
                                intent.putExtra("bikeid", rentInfo.optString("bikeid"));
                                intent.putExtra("starttime", rentInfo.optString("starttime"));
                                intent.putExtra("endtime", rentInfo.optString("endtime"));
                                startActivity(intent);
                            }

                            break;
                        default:
                            break;
                    }
                }
            });
            builder.show();
        }else if (roleType == 0 || roleType == 1 || roleType == 4) {
            AlertDialog.Builder builder = new AlertDialog.Builder(CarRentInfoActivity.this);
            builder.setTitle("选择操作");
            // Item order fixes the switch indexes below: 0 call, 1 return, 2 route.
            builder.setItems(new String[]{"联系用户", "意外还车", "历史轨迹"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            DialogUtil.showNoticeDialog("是否联系" + rentInfo.optString("truename") + "?", CarRentInfoActivity.this, new DialogUtil.NoticeCallBack() {
                                @Override
                                public void confirm() {
                                    Intent intent = new Intent(
                                            Intent.ACTION_DIAL, Uri.parse("tel:"
                                            + rentInfo.optString("membername")));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }

                                @Override
                                public void cancel() {

                                }
                            });
                            break;
                        case 1:
                            // Short-rent returns first fetch the balance and charge; the actual
                            // return happens only after the user confirms in showOrderInfo.
                            readyReturnBike(rentInfo.optString("orderid"));

                            break;
                        case 2:
                            if (rentInfo.optString("endtime").equals("")) {
                                Intent intent = new Intent(CarRentInfoActivity.this, CarHistoryLocation2Activity.class);
                                intent.putExtra("bikeid", rentInfo.optString("bikeid"));
                                intent.putExtra("starttime", rentInfo.optString("starttime"));
                                intent.putExtra("endtime", DateUtil.getNowTime());
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(CarRentInfoActivity.this, CarHistoryLocation2Activity.class);
                                intent.putExtra("bikeid", rentInfo.optString("bikeid"));
                                intent.putExtra("starttime", rentInfo.optString("starttime"));
                                intent.putExtra("endtime", rentInfo.optString("endtime"));
                                startActivity(intent);
                            }

                            break;
                        default:
                            break;
                    }

                }
            });
            builder.show();
        }

    }


    /**
     * Menu for a finished long-rent order, shown for any role; only calling the user is offered.
     */
    private void longRentedDia(final JSONObject rentInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(CarRentInfoActivity.this);
        builder.setTitle("选择操作");
        builder.setItems(new String[]{"联系用户"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        DialogUtil.showNoticeDialog("是否联系" + rentInfo.optString("truename") + "?", CarRentInfoActivity.this, new DialogUtil.NoticeCallBack() {
                            @Override
                            public void confirm() {
                                Intent intent = new Intent(
                                        Intent.ACTION_DIAL, Uri.parse("tel:"
                                        + rentInfo.optString("membername")));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }

                            @Override
                            public void cancel() {

                            }
                        });
                        break;

                    default:
                        break;
                }

            }
        });
        builder.show();
    }

    /**
     * Menu for a finished short-rent order, shown for any role: call the user, see where the
     * vehicle was returned, or view the route.
     */
    private void shortRentedDia(final JSONObject rentInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(CarRentInfoActivity.this);
        builder.setTitle("选择操作");
        builder.setItems(new String[]{"联系用户", "还车位置", "历史轨迹"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        DialogUtil.showNoticeDialog("是否联系" + rentInfo.optString("truename") + "?", CarRentInfoActivity.this, new DialogUtil.NoticeCallBack() {
                            @Override
                            public void confirm() {
                                Intent intent = new Intent(
                                        Intent.ACTION_DIAL, Uri.parse("tel:"
                                        + rentInfo.optString("membername")));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }

                            @Override
                            public void cancel() {

                            }
                        });
                        break;
                    case 1:
                        // An empty "endlat" means no return position was recorded, so a toast is
                        // shown instead of opening the map; "endlng" is not checked.
                        if (rentInfo.optString("endlat").equals("")){
                            Toast.makeText(CarRentInfoActivity.this,"此车无还车定位！",Toast.LENGTH_SHORT).show();
                        }else {
                            Intent intent = new Intent(CarRentInfoActivity.this,ShowLastLocationActivity.class);
                            intent.putExtra("latitude",rentInfo.optString("endlat"));
                            intent.putExtra("longitude",rentInfo.optString("endlng"));
                            intent.putExtra("bikecode",rentInfo.optString("bikecode"));
                            startActivity(intent);
                        }

                        break;
                    case 2:
                        if (rentInfo.optString("endtime").equals("")) {
                            Intent intent = new Intent(CarRentInfoActivity.this, CarHistoryLocation2Activity.class);
                            intent.putExtra("bikeid", rentInfo.optString("bikeid"));
                            intent.putExtra("starttime", rentInfo.optString("starttime"));
                            intent.putExtra("endtime", DateUtil.getNowTime());
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(CarRentInfoActivity.this, CarHistoryLocation2Activity.class);
                            intent.putExtra("bikeid", rentInfo.optString("bikeid"));
                            intent.putExtra("starttime", rentInfo.optString("starttime"));
                            intent.putExtra("endtime", rentInfo.optString("endtime"));
                            startActivity(intent);
                        }
                        break;
                    default:
                        break;
                }

            }
        });
        builder.show();
    }
    /**
     * Queries the orders for the current vehicle and startDate and rebuilds the list. Called
     * through the handler and, after a successful quickLogin, directly again from its own
     * callback.
     */
    private void getCarRentInfoByDate() {
        // Without a network the request is skipped and the list keeps its previous content.
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.e("jj", "endDate  " + startDate);
        RequestParams params = new RequestParams("http://api.agency.example/android/appcustomer/order/queryByBike.json");
        params.addBodyParameter("date", startDate);
        params.addBodyParameter("bikeid", carNumber);
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.optString("status");
                    // Status "1" is success and "0" is an error; any other status leaves the list
                    // unchanged.
                    switch (status) {
                        case "1":
                            // The toast is only a notice; the empty list is still set below, which
                            // clears rows from any earlier day.
                            if (jsonObject.optJSONArray("result").length() == 0) {
                                Toast.makeText(CarRentInfoActivity.this, "没有出租信息", Toast.LENGTH_SHORT).show();
                            }
                            // optJSONArray returns null when "result" is missing, so the length
                            // check above assumes the key is present on success.
                            rentInfoList = FormatUtil.jsonArrayToArrayListJSONObject(jsonObject.optJSONArray("result"));
                            setRecyclerViewData(rentInfoList);
                            break;
                        case "0":
                            // For this one error code a quickLogin is tried; on success the same
                            // query runs again with the same fields, on failure reLogin is called.
                            if (jsonObject.optString("errorcode").equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean success) {
                                        if(success){
                                            getCarRentInfoByDate();
                                        }else {
                                            reLogin(CarRentInfoActivity.this);
                                        }
                                    }
                                });
                            } else {
                                // Any other error shows the server's "msg" text.
                                String msg = jsonObject.optString("msg");
                                Toast.makeText(CarRentInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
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

    /**
     * Shows the account funds and this order's charge and asks to confirm the return. Both
     * sub-objects are cast from opt, so a missing key gives null here.
     */
    private void showOrderInfo(JSONObject result, final String orderid) {
        JSONObject account = (JSONObject) result.opt("account");
        JSONObject order = (JSONObject) result.opt("order");
        // Balance is cashbalance plus voucher, charge is totalamount minus discount; e.g. 50 + 10
        // gives 60.0 and 12.5 - 2.5 gives 10.0. A missing number makes optDouble return NaN, which
        // then shows as "NaN".
        DialogUtil.showNoticeDialog("订单信息", "当前账户余额：" + (account.optDouble("cashbalance") + account.optDouble("voucher")) + "元" + "\n\n此次订单消费：" + (order.optDouble("totalamount") - order.optDouble("discount")) + "元" + "\n\n是否确定还车？", CarRentInfoActivity.this, new DialogUtil.NoticeCallBack() {
            @Override
            public void confirm() {
                // Confirmation always returns as a short rent ("0"), since only shortRentDia
                // reaches this path.
                returnBike(orderid,"0");
            }

            @Override
            public void cancel() {

            }
        });

    }


    /**
     * First step of a short-rent return: asks the server for the order summary and hands it to
     * showOrderInfo. No return happens here.
     */
    private void readyReturnBike(final String orderid) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("http://api.agency.example/android/appcustomer/order/readyReturnBike.json");
        params.addBodyParameter("orderid", orderid);
        // The progress dialog is dismissed first thing in the response callback, before parsing,
        // so a parse error still clears it.
        DialogUtil.showProgressDialog(this,"获取预还车信息中");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.optString("status");
                    switch (status) {
                        case "1":
                            // On success "result" holds both the "account" and "order" objects
                            // that showOrderInfo reads.
                            JSONObject orderInfo = (JSONObject) jsonObject.opt("result");
                            showOrderInfo(orderInfo, orderid);
                            break;
                        case "0":
                            // Unlike the other handlers, getString is used here, so a missing
                            // "msg" throws and is only logged by the catch below.
                            String msg = jsonObject.getString("msg");
                            Toast.makeText(CarRentInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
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

    /**
     * Posts the return for one order and reloads the list on success. renttype picks the endpoint:
     * "0" is the order path, "1" the long-rent path.
     */
    private void returnBike(String orderid,String renttype) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        String url = null;
        if (renttype.equals("0")){
            url = "http://api.agency.example/android/appcustomer/order/returnBike.json";
        }else if (renttype.equals("1")){
            url = "http://api.agency.example/android/appcustomer/longrent/returnBike.json";
        }
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("orderid", orderid);
        DialogUtil.showProgressDialog(this,"正在还车");
        // orderid and renttype are captured by the callback so a retry after quickLogin can repeat
        // the exact same return.
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.optString("status");
                    switch (status) {
                        case "1":
                            Toast.makeText(CarRentInfoActivity.this, "还车成功", Toast.LENGTH_SHORT).show();
                            // Reload goes through the handler so the list reflects the returned
                            // order for the same selected day.
                            handler.sendEmptyMessage(GET_CAR_RENT_INFO);
                            break;
                        case "0":
                            if (jsonObject.optString("errorcode").equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean success) {
                                        if(success){
                                            // Retry is recursive: it repeats the network check,
                                            // the progress dialog and the request.
                                            returnBike(orderid, renttype);
                                        }else {
                                            reLogin(CarRentInfoActivity.this);
                                        }
                                    }
                                });
                            } else {
                                String msg = jsonObject.optString("msg");
                                Toast.makeText(CarRentInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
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


}
