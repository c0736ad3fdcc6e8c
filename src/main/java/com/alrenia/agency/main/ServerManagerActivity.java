/*
 * Shows a paged list of user accounts fetched from the server and lets the current user add, edit,
 * delete, call or inspect them, with actions gated by the role read from stored preferences.
 * Loading starts with a GET_SERVER message. getServer requests a page, stores the parsed rows in
 * serverList and sends REFUSH_OR_ADD, so the handler either replaces or appends adapter data
 * depending on page. Pull-to-refresh resets page to 1 and load-more increments it. Adds, deletes
 * and returns from the edit screen all reload from page 1. Tapping a row records it in mUserObject
 * and posit, which the popup menu's shared click listener then reads.
 */
package com.alrenia.agency.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.adapter.ServerManagerAdapter;
import com.alrenia.agency.callback.QuickLoadCallBack;
import com.alrenia.agency.util.DialogUtil;
import com.alrenia.agency.util.FormatUtil;
import com.alrenia.agency.util.NetUtil;
import com.alrenia.agency.view.XListView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class ServerManagerActivity extends BaseActivity implements XListView.IXListViewListener {
    private FloatingActionButton fab;

    private ServerManagerAdapter adapter;
    private PopupWindow mPopWindow;//点击item，弹出的操作菜单
    private Spinner mSpinner;
    private String username="";

    /**
     * Page number sent with the next request; 1 means the response replaces the list, and any
     * higher value means it is appended.
     */
    private int page = 1;
    /**
     * Raw list position of the last tapped row; list positions run one ahead of adapter indices,
     * so readers subtract one.
     */
    private int posit;
    /**
     * Holds only the rows of the most recent page, not the whole list; each successful response
     * replaces it before REFUSH_OR_ADD is sent.
     */
    private ArrayList<JSONObject> serverList = new ArrayList<>();

    /**
     * Handler 消息类型
     **/
    private final int GET_SERVER = 1;
    private final int ADD_SERVER = 2;
    private final int DELETE_SERVER = 3;
    private final int REFASH_DATA = 6;
    private final int ADD_DATA = 7;
    private final int REFUSH_OR_ADD = 8;

    private XListView server_list;
    /**
     * A Handler built with no Looper argument binds to the looper of the thread that creates the
     * activity, so every case here, including the adapter update, runs on that thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_SERVER:
                    getServer(page);
                    break;
                case ADD_SERVER:
                    addServerDialog();
                    break;
                case DELETE_SERVER:
                    break;
                // Both this case and ADD_DATA reload whatever page is current, then stop the
                // refresh and load-more indicators.
                case REFASH_DATA:
                    getServer(page);
                    onLoad();
                    break;
                case ADD_DATA:
                    getServer(page);
                    onLoad();
                    break;
                case REFUSH_OR_ADD:
                    // Page 1 means a first load or a refresh, so the adapter data is replaced;
                    // later pages come from load-more and are appended. Example: after two
                    // pull-ups page is 3, and its batch of up to 40 rows is added after the first
                    // 80.
                    if (page == 1) {
                        adapter.refresh(serverList);
                    } else {
                        adapter.addData(serverList);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_manager);
        initView();
        initData();
        initListener();
    }

    private void initView() {
        initToolbar(true, "账户管理", "");
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // getRoleTypes gets the stored rolecode, or an empty string if none, before roleType is
        // read; the add button appears only for roleType 0, 1 or 4.
        getRoleTypes(sp.getString("rolecode",""));
        if (roleType == 0||roleType==1||roleType==4) {
            fab.show();
        } else {
            fab.hide();
        }
        // Builds the list and its adapter here, so the adapter exists by the time the first page
        // arrives through the handler.
        setRefresh();

    }

    private void initData() {
        // Queues the first page load through the handler instead of calling getServer directly.
        handler.sendEmptyMessage(GET_SERVER);
    }

    private void initListener() {
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No "User" extra is sent, so the edit screen gets only the role; request code 2
                // makes onActivityResult reload page 1.
                Intent intent = new Intent(ServerManagerActivity.this,EditAccountActivity.class);
                intent.putExtra("RoleType",roleType);
                startActivityForResult(intent,2);
            }
        });
    }

    /**
     * 设置上拉刷新，下拉加载
     */
    private void setRefresh() {
        server_list = (XListView) findViewById(R.id.server_list);
        // Enables pull-up loading, which reaches onLoadMore through the listener registered in
        // setRecyclerView.
        server_list.setPullLoadEnable(true);
        // Starts with an empty adapter, which the first page-1 response fills through refresh.
        setRecyclerView(new ArrayList<JSONObject>());

        server_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                posit = position;
                // A new popup is built on every tap and sized to the whole default display.
                mPopWindow = new PopupWindow(ServerManagerActivity.this);
                mPopWindow.setOutsideTouchable(true);
                mPopWindow.setFocusable(true);
                Drawable d = getResources().getDrawable(R.drawable.shape_pop_back);
                mPopWindow.setBackgroundDrawable(d);
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                int width = wm.getDefaultDisplay().getWidth();
                int hight = wm.getDefaultDisplay().getHeight();
                mPopWindow.setWidth(width);
                mPopWindow.setHeight(hight);
                View menuView = LayoutInflater.from(ServerManagerActivity.this).inflate(R.layout.menu_account_manager, null);
                Button btnCall = (Button) menuView.findViewById(R.id.btn_account_manager_call);
                Button btnChange = (Button) menuView.findViewById(R.id.btn_account_manager_change);
                Button btnConnect = (Button) menuView.findViewById(R.id.btn_account_manager_connect);
                Button btnEdit = (Button) menuView.findViewById(R.id.btn_account_manager_edit);
                Button btnDelete = (Button) menuView.findViewById(R.id.btn_account_manager_delete);
                Button btnCancel = (Button) menuView.findViewById(R.id.btn_account_manager_cancel);
                View view_line3 = menuView.findViewById(R.id.view_account_manager_line3);
                View view_line4 = menuView.findViewById(R.id.view_account_manager_line4);
                btnCall.setOnClickListener(onClickListener);
                btnChange.setOnClickListener(onClickListener);
                btnConnect.setOnClickListener(onClickListener);
                btnEdit.setOnClickListener(onClickListener);
                btnDelete.setOnClickListener(onClickListener);
                btnCancel.setOnClickListener(onClickListener);
                // The adapter index is the position minus one; the chosen account is kept in
                // mUserObject for the shared button listener.
                mUserObject = (JSONObject) adapter.getItem(position-1);
                String rolesToView = mUserObject.optJSONObject("role").optString("rolecode");
                // Only the edit and delete buttons and their two divider lines change; the other
                // buttons always show. roleType 1 hides them when the target role is CJGLY or GLY.
                // roleType 4 shows them only for GJWXRY or WXRY. roleType 0 shows them for every
                // account. Any other roleType keeps the layout's own visibility. The role
                // comparisons ignore case.
                if (roleType == 1) {
                    if (rolesToView.equalsIgnoreCase("CJGLY") || rolesToView.equalsIgnoreCase("GLY")) {
                        btnDelete.setVisibility(View.GONE);
                        btnEdit.setVisibility(View.GONE);
                        view_line3.setVisibility(View.GONE);
                        view_line4.setVisibility(View.GONE);
                    } else {
                        btnDelete.setVisibility(View.VISIBLE);
                        btnEdit.setVisibility(View.VISIBLE);
                        view_line3.setVisibility(View.VISIBLE);
                        view_line4.setVisibility(View.VISIBLE);
                    }
                } else if (roleType == 4) {
                    if (rolesToView.equalsIgnoreCase("GJWXRY") || rolesToView.equalsIgnoreCase("WXRY")) {
                        btnDelete.setVisibility(View.VISIBLE);
                        btnEdit.setVisibility(View.VISIBLE);
                        view_line3.setVisibility(View.VISIBLE);
                        view_line4.setVisibility(View.VISIBLE);
                    } else {
                        btnDelete.setVisibility(View.GONE);
                        btnEdit.setVisibility(View.GONE);
                        view_line3.setVisibility(View.GONE);
                        view_line4.setVisibility(View.GONE);
                    }
                }else if (roleType ==  0) {
                    btnDelete.setVisibility(View.VISIBLE);
                    btnEdit.setVisibility(View.VISIBLE);
                    view_line3.setVisibility(View.VISIBLE);
                    view_line4.setVisibility(View.VISIBLE);
                }
                mPopWindow.setContentView(menuView);
                mPopWindow.showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);

            }
        });
    }

    private JSONObject mUserObject = new JSONObject();
    /**
     * Shared by all six popup buttons; each case reads the account saved by the last tap.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_account_manager_call:
                    final String telphone = mUserObject.optJSONObject("user").optString("tel");
                    // The name comes from the adapter's data at posit-1, the same row as
                    // mUserObject, which supplies the number.
                    String truename = adapter.getData().get(posit-1).optJSONObject("user").optString("truename");
                    DialogUtil.showNoticeDialog("是否联系"+truename+"?", ServerManagerActivity.this, new DialogUtil.NoticeCallBack() {
                        @Override
                        public void confirm() {
                            //用intent启动拨打电话
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telphone));
                            // ACTION_DIAL only opens the dialer with the number filled in; the
                            // user still places the call.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }

                        @Override
                        public void cancel() {
                        }
                    });
                    break;
                case R.id.btn_account_manager_change:
                    Intent intent = new Intent(ServerManagerActivity.this, ChangeBettaryInfoActivity.class);
                    intent.putExtra("username",mUserObject.optJSONObject("user").optString("username"));
                    startActivity(intent);
                    break;
                case R.id.btn_account_manager_connect:
                    Intent recordIntent = new Intent(ServerManagerActivity.this, OperationRecordActivity.class);
                    recordIntent.putExtra("username",mUserObject.optJSONObject("user").optString("username"));
                    startActivity(recordIntent);
                    break;
                case R.id.btn_account_manager_edit:
                    Intent edit = new Intent(ServerManagerActivity.this,EditAccountActivity.class);
                    // Passes the whole account as a JSON string under "User" along with roleType;
                    // request code 2 makes the return reload page 1.
                    edit.putExtra("User",mUserObject.toString());
                    edit.putExtra("RoleType",roleType);
                    startActivityForResult(edit,2);
                    break;
                case R.id.btn_account_manager_delete:
                    DialogUtil.showNoticeDialog("是否删除维修人员:"+mUserObject.optJSONObject("user").optString("truename")+"?", ServerManagerActivity.this,
                            new DialogUtil.NoticeCallBack() {
                                @Override
                                public void confirm() {
                                    // The delete request is sent only on confirmation and is keyed
                                    // by the account's userid.
                                    delServer(mUserObject.optJSONObject("user").optString("userid"));
                                }

                                @Override
                                public void cancel() {
                                }
                            });
                    break;
                case R.id.btn_account_manager_cancel:
                    break;
            }
            // Runs after every case, so each button, including cancel, closes the menu.
            if (mPopWindow != null) {
                mPopWindow.dismiss();
            }
        }
    };

    private void setRecyclerView(ArrayList<JSONObject> list) {
        // Registering this activity as the XListView listener routes pull-down to onRefresh and
        // pull-up to onLoadMore.
        adapter = null;
        adapter = new ServerManagerAdapter(this, list);
        server_list.setAdapter(adapter);
        server_list.setXListViewListener(this);
    }

    private void addServerDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_add_server, null);
        final EditText et_name = (EditText) view.findViewById(R.id.et_name);
        final EditText et_truename = (EditText) view.findViewById(R.id.et_truename);
        final EditText etPassword = (EditText) view.findViewById(R.id.et_password);
        mSpinner = (Spinner) view.findViewById(R.id.et_role_authority);
        // The role is reread from preferences each time the dialog opens. roleType 0, 1 and 4 each
        // get their own string array for the spinner, and any other role gets a single fixed
        // entry.
        getRoleTypes(sp.getString("rolecode", ""));
        String[] roles;
        if (roleType == 0) {
            roles = getResources().getStringArray(R.array.role_authority_all);
        } else if (roleType == 1) {
            roles = getResources().getStringArray(R.array.role_authority_admin);
        } else if (roleType == 4) {
            roles = getResources().getStringArray(R.array.role_authority_operation);
        } else {
            roles = new String[]{"维修人员"};
        }
        mSpinner.setAdapter(new ArrayAdapter<String>(ServerManagerActivity.this, R.layout.spinner_role, roles));
        mSpinner.setSelection(0);
        // The password field is hidden; addServer receives a fixed password from the confirm
        // handler below.
        etPassword.setVisibility(View.GONE);
        final EditText et_tel = (EditText) view.findViewById(R.id.et_tel);

        new AlertDialog.Builder(this)
                .setTitle("添加账户")
                .setView(view)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String name = et_name.getText().toString().trim();
                        String truename = et_truename.getText().toString().trim();
                        String tel = et_tel.getText().toString().trim();
                        // The empty check runs before the pattern, which needs exactly 11 digits
                        // starting with 1. Example: "13912345678" is sent; "1391234567" (10
                        // digits) shows the phone-number toast; an empty field shows the
                        // empty-input toast instead.
                        Pattern p = Pattern.compile("^[1][0-9]{10}$");
                        Matcher m = p.matcher(tel);
                        if (name.equals("") || truename.equals("") || tel.equals("")) {
                            Toast.makeText(ServerManagerActivity.this, "输入不能为空", Toast.LENGTH_SHORT).show();
                        } else {
                            if (m.matches()) {
                                // The spinner selection is not read; addServer always sends
                                // rolecode WXRY.
                                addServer(name,"123456",truename,tel);
                            } else {
                                Toast.makeText(ServerManagerActivity.this, "请输入正确的手机号码!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setCancelable(false).show();
    }

    private void addServer(String username, String password, String truename, String tel) {
        RequestParams params = new RequestParams("http://app.rental.example/android/appcustomer/user/addUser.json");
        String roleCode;
        roleCode = "WXRY";
        params.addBodyParameter("rolecode", roleCode);
        params.addBodyParameter("username", username);
        params.addBodyParameter("password", password);
        params.addBodyParameter("truename", truename);
        params.addBodyParameter("tel", tel);
        DialogUtil.showProgressDialog(this, "添加维修人员中");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                // The progress dialog closes before parsing, so it also closes when the reply
                // isn't valid JSON. Status "1" reloads from page 1, status "0" shows the server's
                // msg, and any other status has no visible effect.
                DialogUtil.dismissProgressDialog();
                Log.i("注册维修人员", result);
                try {
                    JSONObject json = new JSONObject(result);
                    switch (json.getString("status")) {
                        case "1":
                            Toast.makeText(ServerManagerActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
                            onRefresh();
                            break;
                        case "0":
                            String errorCode = json.getString("msg");
                            Toast.makeText(ServerManagerActivity.this,errorCode,Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void getServer(final int pager) {
        // The no-network toast only informs the user; the request below is still sent. Each
        // request asks for one page of 40 rows.
        boolean isNetWorkConnnected = NetUtil.hasNet(this);
        if (!isNetWorkConnnected) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
        }
        RequestParams params = new RequestParams("http://app.rental.example/android/appcustomer/user/queryUser.json");
        params.addBodyParameter("page", pager + "");
        params.addBodyParameter("pageSize", "40");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                // Stops both indicators before parsing, so any reply ends an active refresh or
                // load-more.
                onLoad();
                try {
                    JSONObject json = new JSONObject(result);
                    switch (json.getString("status")) {
                        case "1":
                            JSONObject json_result = json.optJSONObject("result");
                            JSONArray array = json_result.getJSONArray("rows");
                            // The handler reads page when it handles the message, not when this
                            // response arrived, to choose between replace and append.
                            serverList = FormatUtil.jsonArrayToArrayListJSONObject(array);
                            handler.sendEmptyMessage(REFUSH_OR_ADD);
                            break;
                        case "0":
                            String errorCode = json.optString("errorcode");
                            // errorcode 60001 triggers a quick login. On success the same page is
                            // requested again; otherwise the user is sent to full login. Other
                            // error codes are ignored.
                            if (errorCode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean loginSuccess) {
                                        if (loginSuccess == true) {
                                            getServer(pager);
                                        } else {
                                            reLogin(ServerManagerActivity.this);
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

    private void delServer(final String userid) {
        // Same flow as getServer: the toast doesn't stop the request, and errorcode 60001 retries
        // the same userid after a successful quick login.
        boolean isNetWorkConnnected = NetUtil.hasNet(this);
        if (!isNetWorkConnnected) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
        }
        RequestParams params = new RequestParams("http://app.rental.example/android/appcustomer/user/deleteUser.json");
        params.addBodyParameter("userid", userid + "");
        DialogUtil.showProgressDialog(this, "删除中");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject json = new JSONObject(result);
                    switch (json.getString("status")) {
                        case "1":
                            // A successful delete reloads from page 1, so the removed account
                            // drops out of the replaced list.
                            onRefresh();
                            break;
                        case "0":
                            String errorCode = json.optString("errorcode");
                            if (errorCode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean loginSuccess) {
                                        if (loginSuccess == true) {
                                            delServer(userid);
                                        } else {
                                            reLogin(ServerManagerActivity.this);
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

    /**
     * 刷新
     */
    @Override
    public void onRefresh() {
        // Resetting to 1 makes the REFUSH_OR_ADD handler replace the list instead of appending.
        page = 1;
        getServer(page);
    }

    /**
     * 加载
     */
    @Override
    public void onLoadMore() {
        // Increments before requesting, so the next page is fetched and then appended.
        page++;
        getServer(page);
    }

    /**
     * 结束刷新和加载
     */
    private void onLoad() {
        // Called on every getServer reply; stops whichever indicator is running and updates the
        // header's refresh-time text.
        server_list.stopRefresh();
        server_list.stopLoadMore();
        server_list.setRefreshTime("刚刚");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 covers both adding from the fab and editing from the menu; resultCode
        // isn't checked, so even a cancelled edit reloads page 1.
        switch (requestCode){
            case 2:
                page = 1;
                getServer(page);
                break;
        }
    }
}
