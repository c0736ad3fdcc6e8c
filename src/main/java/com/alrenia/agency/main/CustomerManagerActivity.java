/*
 * Loads members page by page from queryMember.json, 15 per page and filtered on verifystatus, into
 * an XListView with pull-to-refresh, load-more and an account search. Each successful response
 * stores its rows in customerList and its count in total, then posts REFUSH_OR_ADD. The handler
 * then replaces the adapter's data when page is 1 and appends it otherwise. The fields page,
 * memberName, customerList and total are shared between the request callback and the handler.
 * Tapping a row opens CustomerInfoActivity for a result, and a RESULT_OK return triggers a
 * refresh.
 */
package com.alrenia.agency.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.adapter.CustomerAdapter;
import com.alrenia.agency.callback.QuickLoadCallBack;
import com.alrenia.agency.util.FormatUtil;
import com.alrenia.agency.util.NetUtil;
import com.alrenia.agency.view.XListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class CustomerManagerActivity extends BaseActivity implements XListView.IXListViewListener{
	/**
	 * Last page loaded successfully; it changes only in the success callback, so a failed
	 * load-more requests the same next page again.
	 */
	private int page = 1;
	private static final int  GET_CUSTOMER_LIST = 2;
	private static final int REQUST_CUSTOMER_INFO = 1;
	private XListView customer_list;
	private SearchView sv_customer;
	private CustomerAdapter adapter;
	private ArrayList<JSONObject> customerList = new ArrayList<>();
	/**
	 * Current search filter; an empty string lists all members, and every pull-to-refresh resets
	 * it to empty.
	 */
	private String memberName = "";
	private TextView tvAcount;
	/**
	 * Shown as "--" until the first page-1 response replaces it.
	 */
	private String total = "--";

	private final int REFASH_DATA = 6;
	private final int ADD_DATA = 7;
	private final int REFUSH_OR_ADD = 8;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_manager);
		initData();
		initView();
		initListener();
		memberName = "";
		getCustomers(memberName, page);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The info screen returns RESULT_OK only after a successful recharge; any other result
		// leaves the list as it is.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUST_CUSTOMER_INFO:
					onRefresh();
					break;
			}
		}
	}

	private void initView() {
		initToolbar(true,"用户管理","");
		setRecyclerView();
		tvAcount = (TextView) findViewById(R.id.tv_acount);
	}

	/**
	 * 初始化头布局
	 */
	@Override
	protected void initToolbar(boolean isShowNavigationBack, final String title, final String rightTxt) {
		super.initToolbar(isShowNavigationBack, title, rightTxt);

		sv_customer = (SearchView) findViewById(R.id.sv_customer);
		sv_customer.setIconifiedByDefault(true);
		sv_customer.setSubmitButtonEnabled(false);
		sv_customer.setQueryHint("输入用户账号");
		/**
		 * 搜索框的事件
		 */
		sv_customer.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Only the length is checked: "13800000000" searches, while "1380" shows a toast.
				// The list is cleared at once and page 1 of the search is requested.
				if (query.length() == 11) {

					memberName = query;
					page = 1;
					adapter.getData().clear();
					adapter.notifyDataSetChanged();
					getCustomers(query,1);

				} else {
					Toast.makeText(CustomerManagerActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
				}
				return false;
			}
			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning true consumes each keystroke, so typing alone never filters the list.
				return true;
			}
		});
	}

	/**
	 * 设置列表
	 */
	private void setRecyclerView() {
		customer_list = (XListView) findViewById(R.id.customer_list);

		customer_list.setPullLoadEnable(true);

		// The list starts with an empty adapter until the first response arrives.
		setRecyclerViewData(new ArrayList<JSONObject>());
		customer_list.setClickable(false);
		customer_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The code treats list positions as one ahead of adapter indexes, so the first
				// data row arrives as position 1.
				JSONObject row = adapter.getData().get(position - 1);
				Intent intent = new Intent(CustomerManagerActivity.this, CustomerInfoActivity.class);
				// The nested member and verify objects travel as strings and are parsed back in
				// CustomerInfoActivity.
				intent.putExtra("customerInfo", row.optJSONObject("member").toString());
				intent.putExtra("verifyInfo", row.optJSONObject("verify").toString());
				startActivityForResult(intent, REQUST_CUSTOMER_INFO);
			}
		});
	}

	private void setRecyclerViewData(ArrayList<JSONObject> customerList) {
		// Swapping in a new adapter also re-registers this activity for refresh and load-more
		// callbacks.
		adapter = null;
		adapter = new CustomerAdapter(CustomerManagerActivity.this, customerList);
		customer_list.setAdapter(adapter);
		customer_list.setXListViewListener(this);
	}

	private void initData() {

	}

	/**
	 * 获取租客信息
	 */
	private void getCustomers(final String membername, final int page) {
		if (!NetUtil.hasNet(this)) {
			Toast.makeText(CustomerManagerActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
			return;
		}

		RequestParams mParams = new RequestParams("http://app.agency.example/android/appcustomer/member/queryMember.json");
		mParams.addBodyParameter("membername", membername);
		mParams.addBodyParameter("page",page+"");
		mParams.addBodyParameter("pageSize","15");
		// These three filter fields ask the server for rows whose verifystatus equals "1".
		mParams.addBodyParameter("filters[0].key","verifystatus");
		mParams.addBodyParameter("filters[0].opr","EQ");
		mParams.addBodyParameter("filters[0].values[0]","1");

		doHttp(mParams, new NetUtil.CallBack() {
			@Override
			public void onResponse(String result) {
				try {
					JSONObject mJSONObject = new JSONObject(result);
					String status = mJSONObject.getString("status");
					switch (status) {
						case "1":
							JSONObject res = mJSONObject.optJSONObject("result");
							customerList = FormatUtil.jsonArrayToArrayListJSONObject(res.getJSONArray("rows"));
							total = res.optString("total");
							// The requested page is stored before the message is posted, so the
							// handler decides between replace and append from the page that just
							// arrived.
							CustomerManagerActivity.this.page = page;
							handler.sendEmptyMessage(REFUSH_OR_ADD);
							break;
						case "0":
							String errorcode = mJSONObject.optString("errorcode");
							// For error 60001, a quick login is tried and the same request is
							// retried if it succeeds; otherwise the user is sent to log in again.
							// Other error codes are ignored.
							if(errorcode.equals("60001")) {
								quickLogin(new QuickLoadCallBack() {
									@Override
									public void doSomeThing(Boolean loginSuccess) {
										if (loginSuccess) {
											getCustomers(membername, page);
										} else {
											reLogin(CustomerManagerActivity.this);
										}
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

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// onRefresh has already set page to 1. onLoad stops the indicators right after the
				// request is sent, not when the response comes back.
				case REFASH_DATA:
					memberName = "";
					getCustomers(memberName,page);
					onLoad();
					break;
				case ADD_DATA:
					// Asks for the page after the last one loaded, so with page 2 loaded this
					// requests page 3.
					getCustomers(memberName,page + 1);
					onLoad();
					break;
				case REFUSH_OR_ADD:
					// Page 1 replaces the rows and rewrites the member count; later pages append
					// rows and leave the count unchanged.
					if(page == 1) {
						adapter.refresh(customerList);
						tvAcount.setText("会员统计："+total+"人");
					} else {
						adapter.addData(customerList);
					}
					break;
				default:
					break;
			}
		}
	};

	private void initListener() {

	}

	/**
	 * 刷新监听
	 */
	@Override
	public void onRefresh() {
		// page is reset inside the delayed runnable, about one second after the pull, and only
		// then is REFASH_DATA sent.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				page = 1;
				handler.sendEmptyMessage(REFASH_DATA);
			}
		}, 1000);
	}

	/**
	 * 加载更多监听
	 */
	@Override
	public void onLoadMore() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				handler.sendEmptyMessage(ADD_DATA);
			}
		}, 1000);
	}

	private void onLoad() {
		customer_list.stopRefresh();
		customer_list.stopLoadMore();
		customer_list.setRefreshTime("刚刚");
	}
}
