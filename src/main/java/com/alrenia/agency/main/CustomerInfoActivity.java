/*
 * Shows one member's account and verification details, both passed in as JSON strings on the
 * launching intent, and lets the operator recharge, open a verification photo or dial the member.
 * initData parses the two extras, initView binds the text views, and initListener fills those
 * views and attaches the click handlers. That order matters, because initListener reads both
 * parsed objects and all the bound views. A successful recharge sets RESULT_OK, so the screen that
 * started this one can reload its list.
 */
package com.alrenia.agency.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.util.DialogUtil;
import com.alrenia.agency.util.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class CustomerInfoActivity extends BaseActivity{
	/**
	 * Parsed from the "customerInfo" extra; only its membername is read, as both the shown account
	 * and the number to dial.
	 */
	private JSONObject customerInfo;
	/**
	 * Parsed from the "verifyInfo" extra; it supplies the real name, student id, verify status,
	 * photo paths and the memberid sent when recharging.
	 */
	private JSONObject verifyInfo;
	private TextView tv_username;
	private TextView tv_name;
	private TextView tv_student_id;
	private TextView tv_priority;
	private TextView tv_rent_state;
	private TextView tv_student_photo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_info);
		initData();
		initView();
		initListener();
	}

	private void initData() {
		try {
			customerInfo = new JSONObject(getIntent().getStringExtra("customerInfo"));
			verifyInfo = new JSONObject(getIntent().getStringExtra("verifyInfo"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initView() {
		initToolbar(true,"用户信息","");
		tv_username = (TextView) findViewById(R.id.tv_username);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_student_id = (TextView) findViewById(R.id.tv_student_id);
		tv_priority = (TextView) findViewById(R.id.tv_priority);
		tv_rent_state = (TextView) findViewById(R.id.tv_rent_state);
		tv_student_photo = (TextView) findViewById(R.id.tv_student_photo);
	}

	private void initListener() {
		// optString returns "" for a missing key, so absent fields show as blank text rather than
		// failing.
		tv_username.setText(customerInfo.optString("membername"));

		tv_name.setText(verifyInfo.optString("truename"));

		tv_student_id.setText(verifyInfo.optString("studentid"));

		// Only the exact string "VERIFIED" counts as passed; any other value, including a missing
		// key read as "", shows not passed.
		if (verifyInfo.optString("verifystatus").equals("VERIFIED")){
			tv_priority.setText("已通过");
		}else{
			tv_priority.setText("未通过");
		}

		// Tapping this view opens the recharge dialog.
		tv_rent_state.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				rechargeMoneyDialog();
			}
		});

		tv_student_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String idCardPhotoPath = verifyInfo.optString("idcardphotopath");
				String memberPhotoPath = verifyInfo.optString("memberphotopath");
				Intent intent = new Intent(CustomerInfoActivity.this,ImageActivity.class);
				if (!TextUtils.isEmpty(idCardPhotoPath)) {
					if (idCardPhotoPath.startsWith("http")){
						intent.putExtra("url",idCardPhotoPath);
					}else{
						intent.putExtra("url","http://app.agency.example/"+idCardPhotoPath);
					}
				}

				if (!TextUtils.isEmpty(memberPhotoPath)) {
					if (memberPhotoPath.startsWith("http")){
						intent.putExtra("urlcard",memberPhotoPath);
					}else{
						intent.putExtra("urlcard","http://app.agency.example/"+memberPhotoPath);
					}
				}

				startActivity(intent);
			}
		});

		tv_username.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DialogUtil.showNoticeDialog("是否联系" + customerInfo.optString("membername") + "?", CustomerInfoActivity.this, new DialogUtil.NoticeCallBack() {
					@Override
					public void confirm() {
						// ACTION_DIAL only opens the dialer with the number filled in; the
						// membername is used as the phone number.
						Intent phoneIntent = new  Intent(Intent.ACTION_DIAL,  Uri.parse("tel:" + customerInfo.optString("membername")));
						phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(phoneIntent);
					}

					@Override
					public void cancel() {

					}
				});

			}
		});
	}

	private void rechargeMoneyDialog() {
		final View rechargeView = LayoutInflater.from(this).inflate(R.layout.dialog_recharge_record,null);
		final EditText et_money = (EditText) rechargeView.findViewById(R.id.et_money);
		// setCancelable(false) means only the two buttons close the dialog. Pressing confirm
		// closes it even when the amount is empty, so in that case the user sees only the toast.
		new AlertDialog.Builder(this).setTitle("租金充值").setView(rechargeView).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				String money = et_money.getText().toString().trim();
				if (money.equals("")){
					Toast.makeText(CustomerInfoActivity.this, "请输入充值金额", Toast.LENGTH_SHORT).show();
				}else {
					rechargeMoney(money);
				}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
			}
		}).setCancelable(false).show();
	}

	private void rechargeMoney(String money) {
		// This returns before the progress dialog is shown, so there is never a dialog left open
		// to dismiss.
		if (!NetUtil.hasNet(this)) {
			Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
			return;
		}
		String url = "http://app.agency.example/android/appcustomer/member/recharge.json";
		RequestParams mParams = new RequestParams(url);
		mParams.addBodyParameter("memberid", verifyInfo.optString("memberid"));
		mParams.addBodyParameter("amount",money);
		DialogUtil.showProgressDialog(CustomerInfoActivity.this, "正在充值中");
		doHttp(mParams, new NetUtil.CallBack() {
			@Override
			public void onResponse(String result) {
				// The dialog is dismissed first, so it closes whether or not the response parses.
				DialogUtil.dismissProgressDialog();
				Log.i("查询维修人员", result);
				try {
					JSONObject mJSONObject = new JSONObject(result);
					String status = mJSONObject.getString("status");
					// "1" reports success and sets RESULT_OK but keeps this screen open; "0" shows
					// the server's msg; any other status is silently ignored.
					switch (status) {
						case "1":
							Toast.makeText(CustomerInfoActivity.this, "充值成功", Toast.LENGTH_SHORT).show();
							setResult(RESULT_OK);
							break;
						case "0":
							String msg = mJSONObject.getString("msg");
							Toast.makeText(CustomerInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
							break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
