/*
 * Shows a paged list of ride-card records created within a chosen date range, plus the total count
 * and summed payment for that range. The range lives in mDateMap: it is seeded from DateUtil at
 * startup and replaced whenever the popup time picker confirms, and each change resets page to 1
 * and calls syncData. syncData posts a filtered, paged request. Its callback either replaces or
 * appends to applyList, depending on loadMore, then hands the whole list to the adapter.
 * Pull-to-refresh and load-more from the XListView reach syncData through the delayed handler
 * posts in onRefresh and onLoadMore.
 */
package com.alrenia.agency.main;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.adapter.MonthCardHistoryAdapter;
import com.alrenia.agency.callback.QuickLoadCallBack;
import com.alrenia.agency.util.DateUtil;
import com.alrenia.agency.util.FormatUtil;
import com.alrenia.agency.util.NetUtil;
import com.alrenia.agency.view.XListView;
import com.alrenia.agency.zxing.timepicker.WheelTimeView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class MonthCardHistoryActivity extends BaseActivity implements XListView.IXListViewListener {


	private Button btn_date;
	private TextView tv_date;
	private XListView mListView;
	private TextView tvCardCount, tvCardMoney, tvTotalCard;
	private MonthCardHistoryAdapter mAdapter;


	/**
	 * Total number of matching records reported by the last successful response. It is shown in
	 * the count label and decides whether the empty-result and refresh-failure toasts appear.
	 */
	private int mTotal = 0;
	/**
	 * 1-based page index sent with each request. onLoadMore increments it before fetching, and the
	 * no-network and server-error paths decrement it again so a retry asks for the same page.
	 */
	private int page = 1;
	private ArrayList<JSONObject> applyList = new ArrayList<>();
	//关于时间
	private Map<Integer, String> mDateMap = new HashMap<>();
	/**
	 * Used only to build the year-and-month header text when the views are created.
	 */
	private Calendar calendar = Calendar.getInstance();
	
	private final int GET_CAR_RENT_INFO = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_month_history);
		initView();
		initListener();
	}


	private void initView() {
		initToolbar(true, "骑行卡历史", "");
		tv_date = (TextView) findViewById(R.id.tv_date);
		btn_date = (Button) findViewById(R.id.btn_date);
		tvCardCount = (TextView) findViewById(R.id.tv_car_month_history_count_value);
		tvCardMoney = (TextView) findViewById(R.id.tv_car_month_history_money_value);
		tvTotalCard = (TextView) findViewById(R.id.tv_month_card_order_history);
		// Calendar months are zero-based, hence the +1; for example, MONTH 0 is shown as 1月. Later
		// successful loads overwrite this label with the month of the chosen start time.
		tvTotalCard.setText(calendar.get(Calendar.YEAR) + "年" + (calendar.get(Calendar.MONTH) + 1) + "月");
		btn_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(v);
			}
		});
		mListView = (XListView) findViewById(R.id.xListView_renting_order);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});

		mAdapter = new MonthCardHistoryAdapter(this);
		// The adapter starts with an empty list so the list view can be shown before the first
		// response arrives.
		mAdapter.setData(new ArrayList<JSONObject>());
		mListView.setAdapter(mAdapter);
		tvTotalCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(v);
			}
		});
	}

	/**
	 * Builds a new full-screen popup holding a time-picker wheel on every call. Submit dismisses
	 * the popup and then calls onAction, whose result arrives through onPositive; cancel only
	 * dismisses. The passed view serves only as the anchor for showAtLocation at 0,0.
	 */
	private void showDialog(View v) {

		PopupWindow mPopWindow = new PopupWindow(this);
		View dialogLayout = LayoutInflater.from(this).inflate(R.layout.pop_time_picker, null);
		Button cancel = (Button) dialogLayout.findViewById(R.id.btnCancel);
		Button submit = (Button) dialogLayout.findViewById(R.id.btnSubmit);

		final boolean[] type = {true, true, true, false, false, false};
		final WheelTimeView mTimePicker = new WheelTimeView(dialogLayout, type, 17, 18);
		mTimePicker.setAction(new WheelTimeView.onActionListener() {
			@Override
			public void onPositive(Map<Integer, String> dateMap) {
				// The picker's map replaces the whole range, so the next request uses its key 2 as
				// the upper createtime bound and key 3 as the lower one. Page returns to 1 because
				// a new range starts a fresh list.
				mDateMap = dateMap;
				page = 1;
				syncData(false);

			}

			@Override
			public void onNegative() {

			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopWindow.dismiss();
			}
		});
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopWindow.dismiss();
				mTimePicker.onAction();
			}
		});

		Drawable drawable = getResources().getDrawable(R.drawable.shape_pop_rectange_gray);
		mPopWindow.setContentView(dialogLayout);
		mPopWindow.setBackgroundDrawable(drawable);
		mPopWindow.setOutsideTouchable(true);
		// Sizing the popup to the full display makes it cover the screen; with a background and
		// outside touch enabled, a tap outside its content dismisses it.
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		mPopWindow.setWidth(width);
		mPopWindow.setHeight(height);
		mPopWindow.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
	}

	private void initListener() {

		// This local Calendar shadows the field. The range is seeded from the current year and
		// zero-based month, so one fetch runs automatically when the activity is created.
		Calendar calendar = Calendar.getInstance();
		mDateMap = DateUtil.getWheelView(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
		syncData(false);
	}


	private void syncData(boolean loadMore) {
		// With no network, nothing is sent. A load-more that already incremented page is rolled
		// back, and both list indicators are stopped so the header or footer does not keep
		// spinning.
		if (!NetUtil.hasNet(MonthCardHistoryActivity.this)) {
			Toast.makeText(MonthCardHistoryActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
			if (loadMore) page--;
			mListView.stopRefresh();
			mListView.stopLoadMore();
			return;
		}

		String endTime = mDateMap.get(2);
		String startTime = mDateMap.get(3);
		// When key 1 holds "-1", no request is built and only a tip toast is shown.
		if ("-1".equals(mDateMap.get(1))) {
			Toast.makeText(this, R.string.month_history_tip, Toast.LENGTH_SHORT).show();
			return;
		}
		RequestParams rp = new RequestParams("https://app.bikeapp.example//android/appcustomer/monthcard/queryMemberMonthCard.json");
		// Both filters are on createtime: LTEQ against endTime and GTEQ against startTime, which
		// makes the range inclusive at both ends. Results come 20 per page, sorted ascending by
		// createtime.
		rp.addBodyParameter("page", page + "");
		rp.addBodyParameter("pageSize", "20");
		rp.addBodyParameter("filters[0].key", "createtime");
		rp.addBodyParameter("filters[0].opr", "LTEQ");
		rp.addBodyParameter("filters[0].values[0]", endTime);
		rp.addBodyParameter("filters[1].key", "createtime");
		rp.addBodyParameter("filters[1].opr", "GTEQ");
		rp.addBodyParameter("filters[1].values[0]", startTime);
		rp.addBodyParameter("sorts[0].key", "createtime");
		rp.addBodyParameter("sorts[0].value", "ASC");
		Log.i("Month", "+++++++   当前的请求： " + rp.toString());
		doHttp(rp, new NetUtil.CallBack() {
			@Override
			public void onResponse(String json) {
				try {

					JSONObject jb = new JSONObject(json);
					String retCodeType = jb.getString("status");
					// Only status "1" and "0" are handled; any other status leaves the list and
					// indicators as they are.
					switch (retCodeType) {
						case "1":
							SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy年MM月");

							DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							JSONObject jo = jb.optJSONObject("result");
							mTotal = jo.optInt("total");
							tvCardCount.setText("" + mTotal);

							JSONArray ja = jo.getJSONArray("rows");
							ArrayList<JSONObject> list = FormatUtil.jsonArrayToArrayListJSONObject(ja);
							//加载更多的时候
							if (loadMore) {
								applyList.addAll(list);
							} else {
								// On refresh a new list replaces the old one, so rows from an
								// earlier range are dropped. For example, a total of 35 gives 20
								// rows on refresh and 15 more after one load-more.
								applyList = new ArrayList<>();
								applyList.addAll(list);
								//刷新失败
								if (mTotal != 0 && list.size() == 0) {
									Toast.makeText(MonthCardHistoryActivity.this, R.string.refresh_failure, Toast.LENGTH_SHORT).show();
								}
							}

							mListView.stopRefresh();
							mListView.stopLoadMore();
							mListView.setRefreshTime("刚刚");
							mAdapter.setData(applyList);
							Date date = null;
							String monthText = "";
							try {
								// Key 3 must be in "yyyy-MM-dd HH:mm:ss" form. If it fails to
								// parse, the amount label is not updated and monthText stays empty.
								date = timeFormat.parse(mDateMap.get(3));

								// Reformats the parsed start bound as yyyy年MM月, so the header
								// shows the month in which the range begins.
								monthText = monthFormat.format(date);
								//计算骑行卡金额
								JSONObject extra = jo.optJSONObject("extra");
								JSONObject statistic = extra.optJSONObject("statistic");
								//骑行卡金额
								double sumpayment = statistic.optDouble("sumpayment");
								// The "0.00" pattern forces two decimals, so 12.5 is shown as
								// 12.50 and 3 as 3.00.
								DecimalFormat moneyFormat = new DecimalFormat("0.00");
								String str = moneyFormat.format(sumpayment);
								tvCardMoney.setText(str);
							} catch (ParseException e) {
								Log.i("Month", "exception : " + e.getMessage());
							}
							if (!monthText.equals("")) {
								tvTotalCard.setText(monthText);
							}
							Log.i("Month", "+++++++   当前的数据条数： " + list.size());
							//如果数据为空
							if (mTotal == 0) {
								Toast.makeText(MonthCardHistoryActivity.this, R.string.month_history_empty, Toast.LENGTH_SHORT).show();
							}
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
											reLogin(MonthCardHistoryActivity.this);
										}

									}
								});

							} else {
								String msg = jb.optString("msg");
								Toast.makeText(MonthCardHistoryActivity.this, msg, Toast.LENGTH_SHORT).show();
								// For any other error code, the server's msg is toasted, a
								// load-more page is rolled back, and the indicators stop.
								if (loadMore) page--;
								mListView.stopRefresh();
								mListView.stopLoadMore();
							}
							break;
					}
				} catch (Exception e) {
					Log.e("MonthCard", e.getMessage());
				}
			}
		});
	}


	/**
	 * Used only for the postDelayed calls in onRefresh and onLoadMore; no messages are sent to it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

		}
	};

	@Override
	public void onRefresh() {
		// Refresh waits 400 ms, then always restarts from page 1 and replaces the list.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				page = 1;
				syncData(false);
			}
		}, 400);
	}

	@Override
	public void onLoadMore() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Page is incremented before the request so that it asks for the next page;
				// failure paths in syncData undo the increment.
				page++;
				syncData(true);
			}
		}, 400);
	}

}
