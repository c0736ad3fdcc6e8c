/*
 * Shows a paged history of battery changes for one user, optionally limited to a date range picked
 * through two successive date dialogs. The user name comes from the launching Intent, and every
 * request filters on it. The date filters are added only when both ends of the range are set.
 * Refresh, load-more and the range picker all go through queryBatteryChanges. A successful
 * response updates the total label and the range button, stores the rows in changeList, and posts
 * REFUSH_OR_ADD so the Handler replaces or appends adapter rows based on the shared page field.
 */
package com.alrenia.agency.main;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.adapter.ChangeBIAdapter;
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

public class ChangeBettaryInfoActivity extends BaseActivity
        implements View.OnClickListener, XListView.IXListViewListener {
    private XListView refund_list;
    private ChangeBIAdapter adapter;
    /**
     * One-based page shared by the refresh, load-more, date-picker and response paths.
     */
    private int page = 1;
    /**
     * Holds the rows of the latest response only; the adapter keeps the accumulated list.
     */
    private ArrayList<JSONObject> changeList = new ArrayList<>();
    protected Button btnChooseTime;
    private Calendar c = Calendar.getInstance();
    /**
     * Range bounds as produced by DateUtil.formatDate. Both must be non-empty for the date filters
     * and the range label to apply, and setDate clears both first.
     */
    private String startDate = "";
    private String endDate = "";
    protected TextView tvTotalNum;
    /**
     * User name taken from the launching Intent and used as the value of the first filter on every
     * request.
     */
    private String tell;

    private final int REFASH_DATA = 6;
    private final int ADD_DATA = 7;
    private final int REFUSH_OR_ADD = 8;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Both codes fetch the current page, then stop the pull indicators at once without
                // waiting for the response.
                case REFASH_DATA:
                    queryBatteryChanges(page);
                    onLoad();
                    break;
                case ADD_DATA:
                    queryBatteryChanges(page);
                    onLoad();
                    break;
                case REFUSH_OR_ADD:
                    // Uses the page field as it stands when the message is handled: page 1
                    // replaces the list, and later pages append.
                    if (page == 1) {
                        adapter.refresh(changeList);
                    } else {
                        adapter.addData(changeList);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changebet);
        // initView must run before the first query, because it reads tell from the Intent and
        // creates the adapter the response is applied to.
        initView();
        initData();
        queryBatteryChanges(page);
    }


    private void initView() {
        initToolbar(true, "换电记录", "");
        Intent intent = getIntent();
        tell = intent.getStringExtra("username");
        setRecyclerView();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tvTotalNum = (TextView) findViewById(R.id.tv_total_num);
        btnChooseTime = (Button) findViewById(R.id.btn_choose_time);
        btnChooseTime.setOnClickListener(this);
    }

    private void initData() {
    }


    private void setRecyclerView() {
        refund_list = (XListView) findViewById(R.id.refund_list);
        // Pull-to-refresh and pull-to-load are both enabled; they call onRefresh and onLoadMore on
        // this activity.
        refund_list.setPullRefreshEnable(true);
        refund_list.setPullLoadEnable(true);
        refund_list.setXListViewListener(this);
        setRecyclerViewData(new ArrayList<JSONObject>());
    }

    private void setRecyclerViewData(ArrayList<JSONObject> rcvData) {
        adapter = null;
        adapter = new ChangeBIAdapter(this, rcvData);
        refund_list.setAdapter(adapter);
    }

    //获取日期
    private void setDate() {
        // Because both bounds are cleared first, the next query drops the date filters unless a
        // full new range is picked.
        startDate = "";
        endDate = "";
        final DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Only stores the start; the end picker is opened from the dismiss listener below.
                startDate = DateUtil.formatDate(year, month, day, 0, 0, 0);
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle("请选择起始日期");
        dialog.show();
        // Runs whenever the start picker closes. The end picker opens only if a start date was
        // set, so cancelling the start picker leaves the range empty.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (!startDate.equals("")) {
                    DatePickerDialog dialog = new DatePickerDialog(ChangeBettaryInfoActivity.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                            // Passes day + 1 to DateUtil.formatDate with a midnight time, so the
                            // inclusive LTEQ bound lies one day past the chosen day. Picking a
                            // range always restarts from page 1.
                            endDate = DateUtil.formatDate(year, month, day + 1, 0, 0, 0);
                            page = 1;
                            queryBatteryChanges(page);
                        }
                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                    dialog.setTitle("请选择结束日期");
                    dialog.show();
                }
            }
        });
    }

    /**
     * Requests pageNo with 30 rows per page, always filtered by username EQ tell. When a range is
     * set, filters 1 and 2 bound createtime with GTEQ startDate and LTEQ endDate.
     */
    private void queryBatteryChanges(final int pageNo) {
        RequestParams params = new RequestParams("http://app.agency.example/android/appcustomer/bike/changeBatteryHistory.json");
        params.addBodyParameter("filters[0].key", "username");
        params.addBodyParameter("filters[0].opr", "EQ");
        params.addBodyParameter("filters[0].values[0]", tell);

        params.addBodyParameter("page", "" + pageNo);
        params.addBodyParameter("pageSize", "30");
        if (!startDate.equals("") && !endDate.equals("")) {
            params.addBodyParameter("filters[1].key", "createtime");
            params.addBodyParameter("filters[1].opr", "GTEQ");
            params.addBodyParameter("filters[1].values[0]", startDate);

            params.addBodyParameter("filters[2].key", "createtime");
            params.addBodyParameter("filters[2].opr", "LTEQ");
            params.addBodyParameter("filters[2].values[0]", endDate);
        }
        DialogUtil.showProgressDialog(this, "正在查询");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                // Dismissed before parsing, so the progress dialog closes even if the body is not
                // valid JSON.
                DialogUtil.dismissProgressDialog();
                Log.i("换电记录", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");
                    switch (status) {
                        case "1":
                            JSONObject result = jsonObject.optJSONObject("result");
                            changeList = FormatUtil.jsonArrayToArrayListJSONObject(result.getJSONArray("rows"));
                            Log.d("startDate+endDate", startDate + "---" + endDate);
                            Log.d("tell", tell + "");
                            Log.d("changebatterys", changeList.toString() + "");
                            // The total from the response is shown as given, independent of how
                            // many rows this page holds.
                            tvTotalNum.setText("共" + result.optString("total") + "条");
                            if (!startDate.equals("") && !endDate.equals("")) {
                                // Expects the bounds to start as yyyy-MM-dd. Splitting on '-'
                                // yields year, month, and day plus the rest, and substring(0, 2)
                                // keeps two digits each of month and day for an MM.dd label.
                                String[] strstart = startDate.split("-");
                                long[] times = DateUtil.getTimes(startDate, endDate);
                                // When the first value from DateUtil.getTimes is 1, the label
                                // shows the start date on both sides. Otherwise endDate is moved
                                // back 24 hours with DateUtil.minHour, so the label shows the end
                                // day that was picked.
                                if (times[0] == 1) {
                                    btnChooseTime.setText(strstart[1].substring(0, 2) + "." + strstart[2].substring(0, 2) + "至" + strstart[1].substring(0, 2) + "." + strstart[2].substring(0, 2));
                                } else {
                                    String edDate = DateUtil.minHour(endDate, 24);
                                    String[] strend = edDate.split("-");
                                    btnChooseTime.setText(strstart[1].substring(0, 2) + "." + strstart[2].substring(0, 2) + "至" + strend[1].substring(0, 2) + "." + strend[2].substring(0, 2));
                                }

                            }
                            handler.sendEmptyMessage(REFUSH_OR_ADD);
                            break;
                        case "0":
                            // Error code 60001 triggers a quick login and, on success, a retry of
                            // the same pageNo; otherwise the user must log in again.
                            if (jsonObject.optString("errorcode").equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if (isSuccess) {
                                            queryBatteryChanges(pageNo);
                                        } else {
                                            reLogin(ChangeBettaryInfoActivity.this);
                                        }
                                    }
                                });
                            } else {
                                // Any other failure shows the server's msg text, which is empty
                                // when absent because optString is used.
                                String message = jsonObject.optString("msg");
                                Toast.makeText(ChangeBettaryInfoActivity.this, message, Toast.LENGTH_SHORT).show();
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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_choose_time:
                setDate();
                break;
        }
    }

    @Override
    public void onRefresh() {
        // After one second, resets to page 1 and lets the Handler fetch; the current date bounds
        // stay applied.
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
                // Advances page before the Handler fetches it, so the response is appended as that
                // next page.
                page++;
                handler.sendEmptyMessage(ADD_DATA);
                Log.e("onLoadMore", "onLoadMore");
            }
        }, 1000);
    }

    /**
     * Stops both pull animations and sets the refresh-time label.
     */
    private void onLoad() {
        refund_list.stopRefresh();
        refund_list.stopLoadMore();
        refund_list.setRefreshTime("刚刚");
    }
}
