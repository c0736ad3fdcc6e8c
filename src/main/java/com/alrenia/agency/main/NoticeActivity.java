/*
 * Shows a paged list of notices loaded from a server. The first page is reloaded on resume, on
 * pull-to-refresh and after a delete, and load-more appends the next page. getNotice posts the
 * page number with a page size of 10. On success it stores the returned rows in noticeList, adopts
 * the requested page and sends REFUSH_OR_ADD, and the handler then replaces or extends the
 * adapter. Tapping a row offers a detail view or a confirmed delete. Error code "60001" triggers a
 * quick login that retries the same request on success and falls back to reLogin on failure.
 */
package com.alrenia.agency.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.adapter.NoticeAdapter;
import com.alrenia.agency.callback.QuickLoadCallBack;
import com.alrenia.agency.util.DialogUtil;
import com.alrenia.agency.util.FormatUtil;
import com.alrenia.agency.util.NetUtil;
import com.alrenia.agency.view.XListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class NoticeActivity extends BaseActivity implements XListView.IXListViewListener {
    private TextView addNotice;
    /**
     * Page most recently loaded, where 1 means only the first page is shown; REFASH_DATA and each
     * successful getNotice response update it.
     */
    private int page = 1;
    private final int REQUESTCODE = 100;
    private NoticeAdapter adapter;
    /**
     * Rows of the last successful response; the REFUSH_OR_ADD message carries no data, so the
     * handler reads them from this field.
     */
    private ArrayList<JSONObject> noticeList = new ArrayList<JSONObject>();
    /**
     * Handler codes: REFASH_DATA loads page 1, ADD_DATA loads the page after the current one, and
     * REFUSH_OR_ADD applies noticeList to the adapter.
     */
    private final int REFASH_DATA = 2, ADD_DATA = 3, REFUSH_OR_ADD = 4;
    private SearchView svNotice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        initView();
    }

    private void initView() {
        // initToolbar must run first because it assigns svNotice, which the next lines hide; in
        // the other order svNotice would still be null.
        initToolbar(true, "公告列表", "");
        addNotice = (TextView) findViewById(R.id.tv_edit_notice);
        svNotice.setVisibility(View.GONE);
        setRecyclerView();
        addNotice.setVisibility(View.GONE);
        addNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(NoticeActivity.this, AddNoticeActivity.class));
            }
        });
    }

    @Override
    protected void initToolbar(boolean isback, String title, String morestr) {
        super.initToolbar(isback, title, morestr);
        svNotice = (SearchView) findViewById(R.id.sv_notice);
        svNotice.setIconifiedByDefault(true);
        svNotice.setSubmitButtonEnabled(false);
        svNotice.setQueryHint("");
        svNotice.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Both branches empty the adapter's data, and only a non-empty query refreshes the
                // view; no search request is sent. Returning false leaves the submit to the
                // SearchView's default handling.
                adapter.getData().clear();
                if (!TextUtils.isEmpty(s)) {
                    adapter.getData().clear();
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(NoticeActivity.this, "输入不能为空", Toast.LENGTH_SHORT).show();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Returning true marks each text change as handled, so typing alone changes
                // nothing.
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the first page on every return to this screen.
        handler.sendEmptyMessage(REFASH_DATA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private XListView mListView;

    private void setRecyclerView() {
        mListView = (XListView) findViewById(R.id.customer_list);
        // Enables the load-more footer, so reaching the end of the list calls onLoadMore.
        mListView.setPullLoadEnable(true);
        // Starts with an empty adapter; rows arrive later through the handler.
        setRecyclerViewData(new ArrayList<JSONObject>());
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(NoticeActivity.this);
                dialog.setTitle("选择操作");
                // Index 0 opens the details and 1 asks to delete; the switch below depends on this
                // order.
                String str[] = {"查看详情", "删除公告"};
                dialog.setItems(str, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // position 减 1 跳过列表头
                        JSONObject jsonObject = adapter.getData().get(position - 1);
                        switch (which) {
                            case 0:
                                Intent intent = new Intent(NoticeActivity.this, NoticeDetailActivity.class);
                                // optString gives "" for a missing key, so the detail screen shows
                                // blank text instead of failing.
                                intent.putExtra("title", jsonObject.optString("title"));
                                intent.putExtra("content", jsonObject.optString("content"));
                                intent.putExtra("effecttime", jsonObject.optString("effecttime"));
                                intent.putExtra("expiredtime", jsonObject.optString("expiredtime"));
                                startActivity(intent);
                                break;
                            case 1:
                                // Deletion runs only from confirm(); cancel leaves the list as it
                                // is.
                                DialogUtil.showNoticeDialog("确定该公告吗?", NoticeActivity.this, new DialogUtil.NoticeCallBack() {
                                    @Override
                                    public void confirm() {
                                        deleteNotice(jsonObject.optString("noticeid"));
                                    }

                                    @Override
                                    public void cancel() {

                                    }
                                });
                                break;
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Installs a fresh adapter over the given rows and registers this activity as the list
     * listener, so refresh and load-more gestures arrive at onRefresh and onLoadMore.
     */
    private void setRecyclerViewData(ArrayList<JSONObject> data) {
        adapter = null;
        adapter = new NoticeAdapter();
        adapter.setData(data);
        mListView.setAdapter(adapter);
        mListView.setXListViewListener(this);
    }


    @Override
    public void onRefresh() {
        // Runs one second after the pull gesture; page is reset here and again when REFASH_DATA is
        // handled.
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
        // The next page is requested; page advances only when its response arrives, so the
        // response is appended as page 2, 3, and so on.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(ADD_DATA);
            }
        }, 1000);
    }

    private void onLoad() {
        // Closes both indicators whichever gesture started the load, and labels the refresh time.
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mListView.setRefreshTime("刚刚");
    }

    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // 刷新数据
                case REFASH_DATA:
                    // Page reset here too, so reloads from onResume and after a delete also start
                    // at page 1.
                    page = 1;
                    getNotice(page);
                    onLoad();
                    break;
                case ADD_DATA:
                    // Requests page + 1 without changing page. For example, with page 2 loaded,
                    // page 3 is fetched, and page becomes 3 only when its response succeeds.
                    getNotice(page + 1);
                    onLoad();
                    break;
                case REFUSH_OR_ADD:
                    // By now page holds the page just loaded. Page 1 replaces the adapter's
                    // contents, and a later page such as 3 is appended.
                    if (page == 1) {
                        adapter.refresh(noticeList);
                    } else {
                        adapter.addData(noticeList);
                    }
                    break;
            }
        }

    };

    /**
     * The parameter shadows the field; the success branch copies it back into the field.
     */
    private void getNotice(final int page) {
        // Without a network the method returns before showing the progress dialog, so no dialog is
        // left open.
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(NoticeActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        String url = "http://api.example/android/appcustomer/customernotice/queryNotice.json";
        RequestParams params = new RequestParams(url);
        // Sent as form body parameters: the page number and a fixed page size of 10.
        params.addBodyParameter("page", page + "");
        params.addBodyParameter("pageSize", "10");
        DialogUtil.showProgressDialog(this, "加载公告信息中");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String json) {
                // Dismissed before parsing, so the dialog closes whatever the status.
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // A missing "status" or bad JSON throws JSONException, which is only printed
                    // and leaves the list unchanged. A status other than "1" or "0" matches no
                    // case and does nothing.
                    String status = jsonObject.getString("status");
                    switch (status) {
                        case "1":
                            JSONObject result = jsonObject.optJSONObject("result");
                            // The rows under result.rows become noticeList, and the requested page
                            // becomes current before the handler applies them.
                            noticeList = FormatUtil.jsonArrayToArrayListJSONObject(result.getJSONArray("rows"));
                            NoticeActivity.this.page = page;
                            handler.sendEmptyMessage(REFUSH_OR_ADD);
                            break;
                        case "0":
                            // Only error code "60001" starts a quick login; any other failure
                            // shows the server's msg as a toast.
                            if (jsonObject.optString("errorcode").equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isOK) {
                                        if (isOK) {
                                            // Retries the same page after a successful quick
                                            // login, so a load-more still appends where it would
                                            // have.
                                            getNotice(page);
                                        } else {
                                            reLogin(NoticeActivity.this);
                                        }
                                    }
                                });
                            } else {
                                String msg = jsonObject.optString("msg");
                                Toast.makeText(NoticeActivity.this, msg, Toast.LENGTH_SHORT).show();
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
     * Deletes by noticeid and, on success, reloads the first page.
     */
    private void deleteNotice(final String noticeid) {
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(NoticeActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        String url = "http://api.example/android/appcustomer/customernotice/deleteNotice.json";
        RequestParams params = new RequestParams(url);
        // The notice is identified only by its noticeid.
        params.addBodyParameter("noticeid", noticeid);
        DialogUtil.showProgressDialog(this, "删除公告信息中");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String json) {
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String status = jsonObject.getString("status");
                    switch (status) {
                        case "1":
                            // Success reloads page 1 from the server instead of removing the row
                            // locally, so the list matches the server.
                            handler.sendEmptyMessage(REFASH_DATA);
                            break;
                        case "0":
                            if (jsonObject.optString("errorcode").equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isOK) {
                                        if (isOK) {
                                            // Retries the delete with the same noticeid once quick
                                            // login succeeds.
                                            deleteNotice(noticeid);
                                        } else {
                                            reLogin(NoticeActivity.this);
                                        }
                                    }
                                });
                            } else {
                                String msg = jsonObject.optString("msg");
                                Toast.makeText(NoticeActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }
}
