/*
 * Lists pending customer verifications fetched from the server in a vertical RecyclerView. The
 * list is requested again on every resume and on every swipe-to-refresh, both through one handler
 * message. Each successful response builds a fresh adapter. Tapping a row opens VerifyInfoActivity
 * with that row's JSON.
 */
package com.alrenia.agency.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.alrenia.agency.R;
import com.alrenia.agency.adapter.CustomerVerifyAdapter;
import com.alrenia.agency.util.FormatUtil;
import com.alrenia.agency.util.NetUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

/**
 * @Description:用户身份认证
 * @ClassName: VerifyListActivity
 */
public class VerifyListActivity extends BaseActivity {

    private RecyclerView rv_customer_verify;
    private CustomerVerifyAdapter adapter;
    private SwipeRefreshLayout srl_customer_verify;

    /**
     * The only handler code. It triggers getVerifyInfo.
     */
    private final int GET_CUSTOMER_INFO = 1;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_CUSTOMER_INFO:
                    getVerifyInfo();
                    break;
                default:
                    break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_list);

        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, including the return from VerifyInfoActivity after it finishes
        // an approve or reject.
        handler.sendEmptyMessage(GET_CUSTOMER_INFO);
    }

    private void initData() {
    }

    private void initView() {
        initToolbar(true, "身份验证", "");
        setRefresh();
        setRecyclerView();
    }

    private void setRefresh() {
        srl_customer_verify = findViewById(R.id.srl_customer_verify);
        srl_customer_verify.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A swipe posts the same message as onResume, so both paths share one fetch
                // routine.
                handler.sendEmptyMessage(GET_CUSTOMER_INFO);
            }
        });
    }

    private void setRecyclerView() {
        rv_customer_verify = findViewById(R.id.rv_customer_verify);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_customer_verify.setLayoutManager(layoutManager);
    }

    /**
     * A new adapter is built and set on each successful load, replacing the whole list rather than
     * merging rows.
     */
    private void setRecyclerViewData(ArrayList<JSONObject> verifyList) {
        adapter = null;
        adapter = new CustomerVerifyAdapter(verifyList);
        adapter.setOnItemClickLitener(new CustomerVerifyAdapter.OnItemClickListener() {

            @Override
            public void onItemLongClick(JSONObject info) {

            }

            @Override
            public void onItemClick(JSONObject info) {
                Intent intent = new Intent(VerifyListActivity.this, VerifyInfoActivity.class);
                // The whole row object is serialized. VerifyInfoActivity reads id, id_card,
                // selfie_photo and card_photo from it.
                intent.putExtra("customerInfo", info.toString());
                startActivity(intent);
            }
        });
        rv_customer_verify.setAdapter(adapter);
    }

    private void getVerifyInfo() {
        RequestParams params = new RequestParams("http://app.host.example/getVerifyInfo");
        doHttp(params, new NetUtil.CallBack() {

            @Override
            public void onResponse(String result) {
                Log.i("验证用户信息", result);
                // The refresh spinner is stopped before parsing, so it also stops when the body is
                // not valid JSON.
                srl_customer_verify.setRefreshing(false);
                JSONObject json;
                try {
                    json = new JSONObject(result);
                    String code_id = json.optString("code_id");
                    // Only "ss" updates the list. Other codes keep whatever rows are already
                    // shown.
                    switch (code_id) {
                        case "ss"://请求完成，result为接口数据
                            // The "list" array is turned into JSONObject rows by FormatUtil before
                            // being handed to the adapter.
                            JSONArray array = json.optJSONArray("list");
                            ArrayList<JSONObject> customerList = FormatUtil.jsonArrayToArrayListJSONObject(array);
                            setRecyclerViewData(customerList);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
