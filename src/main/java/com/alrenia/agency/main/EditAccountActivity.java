/*
 * Adds or edits a staff account on a single form. With no "User" extra the screen is in add mode;
 * otherwise the JSON is parsed to prefill the form, and the username and phone fields are locked.
 * The role spinner's choices come from a string array chosen by the "RoleType" extra. On submit,
 * the fields are validated and the chosen label is mapped to a role code by getRoleValue. The
 * addUser or editUser request is then built, and onAddAccount sends it and closes the screen on
 * success.
 */
package com.alrenia.agency.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.util.DialogUtil;
import com.alrenia.agency.util.NetUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class EditAccountActivity extends BaseActivity{

	private final String TAG = EditAccountActivity.class.getSimpleName();
	private EditText etUserNameView;
	private EditText etRealNameView;
	private EditText etPhoneView;
	private Spinner mSpinner;
	/**
	 * Raw JSON of the account being edited, or null in add mode; it is checked again on submit to
	 * pick the endpoint.
	 */
	private String mUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_account);

		etUserNameView = (EditText) findViewById(R.id.et_add_account_username_value);
		etRealNameView = (EditText) findViewById(R.id.et_add_account_real_name_value);
		etPhoneView = (EditText) findViewById(R.id.et_add_account_phone_value);
		mSpinner = (Spinner) findViewById(R.id.spinner_add_account);

		Intent intent = getIntent();
		String[] mRoles;
		// RoleType 0, 1 and 4 each pick an array. Any other value, including a missing extra (-1),
		// leaves one empty choice, which maps to rolecode "".
		int roleType = intent.getIntExtra("RoleType",-1);
		mUser = intent.getStringExtra("User");
		if (roleType == 0) {
			mRoles = getResources().getStringArray(R.array.role_authority_all);
		} else if (roleType == 1) {
			mRoles = getResources().getStringArray(R.array.role_authority_admin);
		} else if (roleType == 4) {
			mRoles = getResources().getStringArray(R.array.role_authority_operation);
		} else {
			mRoles = new String[]{""};
		}

		ArrayAdapter mAdapter = new ArrayAdapter(this, R.layout.spinner_role, mRoles);
		mSpinner.setAdapter(mAdapter);

		if (mUser == null) {
			initToolbar(true, "", "添加账户");
			mSpinner.setSelection(0);
		} else {

			initToolbar(true, "", "编辑账户");

			try {

				// The JSON must contain "user" and "role" objects; if either is missing, the
				// exception is caught and only logged, and the screen stays in edit mode.
				JSONObject mUserInfo = new JSONObject(mUser);
				JSONObject user = mUserInfo.optJSONObject("user");
				String username = user.optString("username");
				String truename = user.optString("truename");
				String tel = user.optString("tel");
				JSONObject role = mUserInfo.optJSONObject("role");
				String rolecode = role.optString("rolecode");

				etUserNameView.setText(username);
				etRealNameView.setText(truename);
				etPhoneView.setText(tel);
				mSpinner.setSelection(getRolePosition(rolecode, mRoles));
				// Username and phone are locked because the edit request sends neither of them.
				etUserNameView.setEnabled(false);
				etPhoneView.setEnabled(false);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}

		findViewById(R.id.btn_add_account_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String username = etUserNameView.getText().toString().trim();
				String realName = etRealNameView.getText().toString().trim();
				String phone = etPhoneView.getText().toString().trim();
				String role = mSpinner.getSelectedItem().toString();
				String roleValue = getRoleValue(role);
				String url;
				// Checks run in order, and only the first empty field gets an error before
				// returning.
				if (username.equals("")) {
					etUserNameView.setError("请填写用户名");
					return;
				} else if (realName.equals("")) {
					etRealNameView.setError("请填写真实姓名");
					return;
				} else if (phone.equals("")) {
					etPhoneView.setError("请填写手机号");
					return;
				}

				// Requires a 1 followed by exactly ten digits: "13912345678" passes, but
				// "23912345678" or a 10-digit number fails. This check also runs on the prefilled
				// phone in edit mode.
				Pattern pattern = Pattern.compile("^[1][0-9]{10}$");
				Matcher matcher = pattern.matcher(phone);
				if (!matcher.matches()) {
					Toast.makeText(EditAccountActivity.this, "请输入正确的手机号码!", Toast.LENGTH_SHORT).show();
					return;
				}
				RequestParams mParams;
				if (mUser == null) {
					url = "https://app.agency.example/android/appcustomer/user/addUser.json";
					mParams = new RequestParams(url);
					mParams.addBodyParameter("rolecode", roleValue);
					mParams.addBodyParameter("username", username);
					mParams.addBodyParameter("password", "123456");
					mParams.addBodyParameter("truename", realName);
					mParams.addBodyParameter("tel", phone);
					DialogUtil.showProgressDialog(EditAccountActivity.this, "添加账户中");
				} else {
					url = "https://app.agency.example/android/appcustomer/user/editUser.json";
					mParams = new RequestParams(url);
					// An edit sends only userid, rolecode and truename.
					try{
						JSONObject mUserInfo = new JSONObject(mUser);
						JSONObject user = mUserInfo.optJSONObject("user");
						String userId = user.optString("userid");
						mParams.addBodyParameter("userid", userId);
						mParams.addBodyParameter("rolecode", roleValue);
						mParams.addBodyParameter("truename", realName);
						DialogUtil.showProgressDialog(EditAccountActivity.this, "编辑账户中");
					} catch (Exception e) {
						Log.e(TAG, e.getMessage());
					}
				}
				onAddAccount(mParams);
			}
		});
	}

	/**
	 * Maps a role code to its label, then to that label's index in the current array. For example,
	 * "GLY" becomes "管理员" and then its index. Unknown codes, or labels missing from the array,
	 * select index 0.
	 */
	private int getRolePosition(String rolecode, String[] mRoles) {
		String role;
		switch (rolecode) {
			case "CJGLY":
				role = "超级管理员";
				break;
			case "GLY":
				role = "管理员";
				break;
			case "GJWXRY":
				role = "高级维修人员";
				break;
			case "WXRY":
				role = "维修人员";
				break;
			case "LCY":
				role = "录车员";
				break;
			case "YY":
				role = "运营";
				break;
			case "GCZ":
				role = "观察员";
				break;
			case "BA":
				role = "保安";
				break;
			default:
				role = "";
		}
		for (int i = 0; i < mRoles.length; i++) {
			if (role.equals(mRoles[i]))
				return i;
		}
		return 0;
	}

	/**
	 * Inverse of the table in getRolePosition, covering the same eight roles; any other label,
	 * such as the empty choice, maps to "".
	 */
	private String getRoleValue(String role) {
		String roleValue;
		switch (role) {
			case "超级管理员":
				roleValue = "CJGLY";
				break;
			case "管理员":
				roleValue = "GLY";
				break;
			case "高级维修人员":
				roleValue = "GJWXRY";
				break;
			case "维修人员":
				roleValue = "WXRY";
				break;
			case "运营":
				roleValue = "YY";
				break;
			case "录车员":
				roleValue = "LCY";
				break;
			case "观察员":
				roleValue = "GCZ";
				break;
			case "保安":
				roleValue = "BA";
				break;
			default:
				roleValue = "";
		}
		return roleValue;
	}

	private void onAddAccount(RequestParams mParams) {
		doHttp(mParams, new NetUtil.CallBack() {
			@Override
			public void onResponse(String result) {
				// Status "1" shows the same toast in both modes and closes the screen; "0" shows
				// the server's msg; other statuses are ignored.
				DialogUtil.dismissProgressDialog();
				try {
					JSONObject mJSONObject = new JSONObject(result);
					String status = mJSONObject.getString("status");
					switch (status) {
						case "1":
							Toast.makeText(EditAccountActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
							finish();
							break;
						case "0":
							String msg = mJSONObject.getString("msg");
							Toast.makeText(EditAccountActivity.this, msg, Toast.LENGTH_SHORT).show();
							break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
