/*
 * Lists feedback entries fetched from a server and lets the user open the phone dialer for the
 * person behind an entry. onCreate and each pull-to-refresh post GET_SUGGESTIONS to the handler,
 * which calls getSuggestions. When a response has code "ss", its list is converted and handed to a
 * freshly built SuggestionsAdapter. Tapping an item asks for confirmation in a dialog and, on
 * confirm, fills the dialer with the entry's username field.
 */
package com.alrenia.agency.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.adapter.SuggestionsAdapter;
import com.alrenia.agency.util.DialogUtil;
import com.alrenia.agency.util.FormatUtil;
import com.alrenia.agency.util.NetUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

/**
 * @Description 意见反馈
 */
public class SuggestionsActivity extends BaseActivity {

    /**
     * Message code that the handler turns into a getSuggestions call.
     */
    private static final int GET_SUGGESTIONS = 1;

    private SwipeRefreshLayout srl_suggestions;
    private RecyclerView rv_suggestions;
    private SuggestionsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestions);
        initView();
        handler.sendEmptyMessage(GET_SUGGESTIONS);
    }

    private void initView() {
        initToolbar(true, "意见反馈", "");
        setRefresh();
        setRecyclerView();
    }

    private void setRefresh() {
        srl_suggestions = (SwipeRefreshLayout) findViewById(R.id.srl_suggestions);
        srl_suggestions.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stops right away, before the request is even posted, so it never
                // waits on the network result.
                srl_suggestions.setRefreshing(false);
                handler.sendEmptyMessage(GET_SUGGESTIONS);
            }
        });
    }

    private void setRecyclerView() {
        rv_suggestions = (RecyclerView) findViewById(R.id.rv_suggestions);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_suggestions.setLayoutManager(layoutManager);
    }


    /**
     * Each successful load builds a new adapter and swaps it in, so the previous items are
     * replaced rather than merged.
     */
    private void setRecyclerViewData(ArrayList<JSONObject> arrayList) {
        adapter = null;
        adapter = new SuggestionsAdapter(arrayList);
        adapter.setOnItemClickListener(new SuggestionsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final JSONObject suggestion) {
                DialogUtil.showNoticeDialog("是否联系" + suggestion.optString("name") + "?", SuggestionsActivity.this, new DialogUtil.NoticeCallBack() {
                    @Override
                    public void confirm() {
                        // ACTION_DIAL only opens the dialer with the number filled in and does not
                        // place the call. An entry without username gives a bare "tel:" URI,
                        // because optString returns an empty string.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + suggestion.optString("username")));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

                    @Override
                    public void cancel() {

                    }
                });
            }

            @Override
            public void onItemLongClick(JSONObject object) {

            }
        });
        rv_suggestions.setAdapter(adapter);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any other message code is ignored.
            if (msg.what == GET_SUGGESTIONS)
                getSuggestions();
        }
    };


    private void getSuggestions() {
        RequestParams requestParams = new RequestParams("http://app.agency.example/getSuggestion");
        doHttp(requestParams, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                Log.i("意见反馈", result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // optString gives an empty string for a missing code_id, which falls to the
                    // default branch and shows msg, itself empty if absent.
                    String code = jsonObject.optString("code_id");
                    String msg = jsonObject.optString("msg");
                    switch (code) {
                        case "ss":
                            // getJSONArray throws JSONException when list is missing or not an
                            // array. The catch below only prints it, so the items already shown
                            // stay in place.
                            JSONArray jsonArray = jsonObject.getJSONArray("list");
                            setRecyclerViewData(FormatUtil.jsonArrayToArrayListJSONObject(jsonArray));
                            break;
                        // These two codes are dropped without any message to the user.
                        case "e2":
                        case "e3":
                            break;
                        default:
                            Toast.makeText(SuggestionsActivity.this, msg, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
