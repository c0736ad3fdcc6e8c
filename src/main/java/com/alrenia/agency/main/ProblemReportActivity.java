/*
 * Lets the user report faults for one bike, passed as a JSON string in the "Bike" intent extra.
 * onLoadFaultType fetches a config string of key:label pairs into mReasonValueArray. A ViewPager
 * then shows the labels nine per page as check buttons, with up to five radio buttons as page
 * indicators. FaultAdapter keeps the checked keys in its own map. onReport checks that a
 * description is filled in and that one to three items are checked, then posts bike id, bike code,
 * the comma-joined keys and the description. On both requests, error code 60001 triggers
 * quickLogin and repeats the request if it succeeds.
 */
package com.alrenia.agency.main;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.callback.QuickLoadCallBack;
import com.alrenia.agency.util.DialogUtil;
import com.alrenia.agency.util.NetUtil;
import com.alrenia.agency.view.CheckButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.http.RequestParams;

/**
 * 故障上报
 */
public class ProblemReportActivity extends BaseActivity {
    private final String TAG = ProblemReportActivity.class.getSimpleName();
    private EditText etReasonView;
    private ViewPager mViewpager;
    private FaultAdapter mAdapter;
    private RadioGroup llPoint;
    /**
     * Parsed from the intent extra in initView; stays null if parsing fails. onReport reads bikeid
     * and bikecode from it.
     */
    private JSONObject mBikeObject;
    /**
     * Maps fault key to display label and is filled once by onLoadFaultType. As a HashMap, its
     * iteration order, and so the order of buttons on the grid, follows hashing rather than the
     * server's order.
     */
    private Map<String, String> mReasonValueArray = new HashMap<>();

    /**
     * Five fixed page indicators, so at most five pages can be marked.
     */
    private RadioButton rbtItem1, rbtItem2, rbtItem3, rbtItem4, rbtItem5;
    private TextView tvSerialView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem_report);
        initView();
    }

    private void initView() {
        initToolbar(true, "", "故障上报");
        //1.根据ID获取当前项中的控件
        tvSerialView = (TextView) findViewById(R.id.tv_problem_report_serial);
        etReasonView = (EditText) findViewById(R.id.et_problem_report_reason_value);
        mViewpager = (ViewPager) findViewById(R.id.page_problem_report_page);
        llPoint = (RadioGroup) findViewById(R.id.ll_problem_report_page_status);
        rbtItem1 = (RadioButton) findViewById(R.id.rbt_problem_report_item1);
        rbtItem2 = (RadioButton) findViewById(R.id.rbt_problem_report_item2);
        rbtItem3 = (RadioButton) findViewById(R.id.rbt_problem_report_item3);
        rbtItem4 = (RadioButton) findViewById(R.id.rbt_problem_report_item4);
        rbtItem5 = (RadioButton) findViewById(R.id.rbt_problem_report_item5);
        //2.提交Button 注册监听器
        findViewById(R.id.btn_problem_report_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onReport();
            }
        });
        //获取传递过来的车辆信息
        String bikeString = getIntent().getStringExtra("Bike");
        // A missing or malformed extra is only logged; the serial label stays empty and the screen
        // keeps going.
        try {
            mBikeObject = new JSONObject(bikeString);
            tvSerialView.setText(mBikeObject.optString("bikecode"));
        } catch (Exception ex) {
            Log.i(TAG, ex.getMessage());
        }
        //加载故障信息
        onLoadFaultType();
    }

    private void onLoadFaultType() {
        //1.访问网络获取返回的数据
        RequestParams params = new RequestParams("http://app.rentals.example/android/appcustomer/open/getConfig.json");
        // The dialog is dismissed first thing in the callback, before parsing.
        DialogUtil.showProgressDialog(this, "正在加载故障信息");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                DialogUtil.dismissProgressDialog();
                try {
                    //2.获取故障信息字符串 bikeErrorRepairTypes
                    String[] values = new JSONObject(response).optJSONObject("result").optString("bikeErrorRepairTypes").replaceAll("\"", "").split(",");
                    //3.遍历值
                    for (String value : values) {
                        //4.获取索引按照索引截取字符串
                        int index = value.indexOf(":");
                        // Splits each entry at its first colon, so an entry k1:Brake gives key k1
                        // and label Brake, and any later colons stay in the label. An entry with
                        // no colon makes substring throw, and the outer catch then abandons the
                        // whole load.
                        String key = value.substring(0, index);
                        String val = value.substring(index + 1, value.length());
                        mReasonValueArray.put(key, val);
                    }
                    // Built only after the map is filled, because the constructor snapshots its
                    // keys into mKeyList.
                    mAdapter = new FaultAdapter();
                    mViewpager.setAdapter(mAdapter);
                    // Ceiling of size over 9, the same rule as getCount: 20 types give 2 full
                    // pages plus 1 partial, so 3 pages.
                    int size = mReasonValueArray.size() / 9;
                    int pageSize = mReasonValueArray.size() % 9 == 0 ? size : size + 1;
                    // Hides the indicators for pages that do not exist; beyond five pages there
                    // are no extra indicators to show.
                    if (pageSize < 2) {
                        rbtItem2.setVisibility(View.GONE);
                    }
                    if (pageSize < 3) {
                        rbtItem3.setVisibility(View.GONE);
                    }
                    if (pageSize < 4) {
                        rbtItem4.setVisibility(View.GONE);
                    }
                    if (pageSize < 5) {
                        rbtItem5.setVisibility(View.GONE);
                    }
                    rbtItem1.setChecked(true);
                    mViewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        }

                        @Override
                        public void onPageSelected(int position) {
                            try {
                                // Only positions 0 to 4 have an indicator to check; any later page
                                // leaves the selection as it was.
                                if (llPoint.getChildCount() <= 5) {
                                    switch (position) {
                                        case 0:
                                            rbtItem1.setChecked(true);
                                            break;
                                        case 1:
                                            rbtItem2.setChecked(true);
                                            break;
                                        case 2:
                                            rbtItem3.setChecked(true);
                                            break;
                                        case 3:
                                            rbtItem4.setChecked(true);
                                            break;
                                        case 4:
                                            rbtItem5.setChecked(true);
                                            break;
                                    }
                                }
                            } catch (Exception ex) {
                                Log.i(TAG, ex.getMessage());
                            }
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {

                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * Validation runs in this order: a non-empty description, then at least one and at most three
     * checked parts. Before the config has loaded, mAdapter is null and this counts as nothing
     * checked.
     */
    private void onReport() {
        String reason = etReasonView.getText().toString();
        if (reason.equals("")) {
            etReasonView.setError("请描述车辆故障的内容！");
            return;
        }
        Map<String, String> faultItem = mAdapter == null ? new HashMap<String, String>() : mAdapter.getFaultItem();
        if (faultItem.size() == 0) {
            Toast.makeText(ProblemReportActivity.this, "请至少选择一个故障的部件", Toast.LENGTH_SHORT).show();
            return;
        }
        if (faultItem.size() > 3) {
            Toast.makeText(ProblemReportActivity.this, "故障的部件超过三个，请重新选择", Toast.LENGTH_SHORT).show();
            return;
        }
        // Joins the checked keys with commas and then drops the trailing one; with two keys 3 and
        // 7 the builder holds "3,7," and sends "3,7". The earlier size check guarantees a comma
        // exists to delete.
        Iterator<String> keys = faultItem.keySet().iterator();
        StringBuilder builder = new StringBuilder();
        while (keys.hasNext()) {
            String key = keys.next();
            builder.append(key);
            builder.append(",");
        }
        builder.deleteCharAt(builder.length() - 1);
        RequestParams params = new RequestParams("http://app.rentals.example/android/appcustomer/bike/addBikeErrorRepair.json");
        String bikeId = mBikeObject.optString("bikeid");
        String bikeNo = mBikeObject.optString("bikecode");
        params.addBodyParameter("bikeid", bikeId);
        params.addBodyParameter("bikecode", bikeNo);
        params.addBodyParameter("errortype", builder.toString());
        params.addBodyParameter("description", reason);
        DialogUtil.showProgressDialog(this, "正在提交故障信息");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                DialogUtil.dismissProgressDialog();
                Log.i(TAG, response);
                try {
                    JSONObject object = new JSONObject(response);
                    // optInt returns 0 when status is missing or not a number, so such a response
                    // takes the failure branch.
                    int stutas = object.optInt("status");
                    switch (stutas) {
                        case 0:
                            String errorcode = object.optString("errorcode");
                            //判断长期未登陆
                            if (errorcode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isQuick) {
                                        if (isQuick) {
                                            // The retry calls onReport again, so it re-reads the
                                            // current description and selections.
                                            onReport();
                                        } else {
                                            reLogin(ProblemReportActivity.this);
                                        }
                                    }
                                });
                            } else {
                                String msg = object.optString("msg");
                                Toast.makeText(ProblemReportActivity.this, "" + msg, Toast.LENGTH_SHORT).show();
                            }

                            break;
                        case 1:
                            Toast.makeText(ProblemReportActivity.this, "故障信息上报成功！", Toast.LENGTH_SHORT).show();
                            // On success the screen closes after the toast.
                            finish();
                            break;
                    }
                } catch (Exception e) {
                    Log.i(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * Pages a fixed key list into grids of nine CheckButtons. Checked items live in
     * mFaultItemList, which outlives any single page view.
     */
    private class FaultAdapter extends PagerAdapter {
        /**
         * Fixed-order snapshot of the fault keys; button i on page p maps to entry p*9+i.
         */
        private List<String> mKeyList;
        /**
         * Remembers each position's inflated view so destroyItem can remove it; the object
         * argument there is not used.
         */
        private Map<Integer, View> mGridList;
        /**
         * Checked fault key mapped to its label; onReport reads it through getFaultItem.
         */
        private Map<String, String> mFaultItemList;

        public FaultAdapter() {
            mGridList = new HashMap<>();
            mFaultItemList = new HashMap<>();
            mKeyList = new ArrayList<>();
            for (String key : mReasonValueArray.keySet()) {
                mKeyList.add(key);
            }
        }

        public Map<String, String> getFaultItem() {
            return mFaultItemList;
        }

        @Override
        public int getCount() {
            int size = mReasonValueArray.size() / 9;
            return mReasonValueArray.size() % 9 == 0 ? size : size + 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewGroup view;
            LayoutInflater layoutInflater = LayoutInflater.from(container.getContext());
            // Inflated without a parent. init casts every direct child to CheckButton, so the
            // layout must contain only those.
            view = (ViewGroup) layoutInflater.inflate(R.layout.item_problem_report_view, null);
            init(view, position);
            container.addView(view);
            mGridList.put(position, view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The map entry stays after removal and is overwritten when that position is
            // instantiated again.
            container.removeView(mGridList.get(position));
        }

        private void init(ViewGroup group, int postion) {
            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                // Page 1, child 4 gives index 13, the fourteenth key in mKeyList.
                int index = postion * 9 + i;
                CheckButton button = (CheckButton) group.getChildAt(i);
                if (index < mReasonValueArray.size()) {
                    String itemKey = mKeyList.get(index);
                    button.setText(mReasonValueArray.get(itemKey));
                    button.setTag(itemKey);
                    // Restores the checked state when a page is rebuilt after being destroyed; the
                    // listener is attached afterwards, so this restore does not re-add the key.
                    if (mFaultItemList.containsKey(itemKey)) {
                        button.setChecked(true);
                    }
                    button.setOnCheckedChangeListener(new CheckButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CheckButton view, boolean isCheck) {
                            // The stored value is the button's label; the tag holds the key.
                            String faultName = view.getText().toString();
                            String tag = (String) view.getTag();
                            if (isCheck) {
                                mFaultItemList.put(tag, faultName);
                            } else {
                                mFaultItemList.remove(tag);
                            }
                        }
                    });
                } else {
                    // Unused slots on the last page are made invisible rather than gone, so the
                    // grid layout keeps its shape.
                    button.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
