/*
 * Feeds a ListView of fault rows. The screen hands over a JSON list with setData or refresh, or
 * appends a page with addData. getView binds the row at each position and keeps its five text
 * views in a ViewHolder stored in the row's tag, so recycled rows skip the lookups. Row text is
 * built straight from the JSON fields, and optString gives empty defaults for missing keys.
 */
package com.alrenia.agency.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrenia.agency.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Fault rows, user reports (bike/queryBikeErrorReport.json) and staff repairs
 * (bike/queryBikeErrorRepair.json): vehicle, fault type, reporter, time and state. The list is null
 * until setData or refresh runs.
 */
public class CarProDealAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied; getCount and getView throw while it is still null.
     */
    private ArrayList<JSONObject> data;

    public ArrayList<JSONObject> getData() {
        return data;
    }

    public void setData(ArrayList<JSONObject> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids aren't used: every row reports 0.
        return 0;
    }

    /**
     * FUNC:刷新
     */
    public void refresh(ArrayList<JSONObject> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * FUNC:添加
     */
    public void addData(ArrayList<JSONObject> data) {
        // An empty page changes nothing and skips the redraw. A non-empty one is appended to the
        // current list, which must already be set.
        if (data.size() > 0) {
            this.data.addAll(data);
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its views looked up once; a recycled row gets its holder back
        // from the tag.
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.recycler_car_problem, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        JSONObject item = data.get(position);
        holder.tv_bikecode.setText("车牌号：" + item.optString("bikecode"));
        holder.tv_problem_type1.setText("故障：" + item.optString("errortypename"));
        // 用户上报的是membername，维修上报的是truename1
        String member = item.optString("membername");
        // optString yields "" for a missing key, so a row without membername falls back to
        // truename1.
        if (member.equals("")) {
            member = item.optString("truename1");
        }
        holder.tv_member.setText("上报人：" + member);
        holder.tv_create_time.setText("时间：" + item.optString("createtime"));

        String status = item.optString("status");
        // Status is matched ignoring case, so "wait" and "WAIT" both show 待处理 in red. Each branch
        // sets the colour, because a recycled row would otherwise keep the red of its last item.
        if (status.equalsIgnoreCase("WAIT")) {
            holder.tv_status.setText("待处理");
            holder.tv_status.setTextColor(Color.RED);
        } else if (status.equalsIgnoreCase("PROCESSED")) {
            holder.tv_status.setText("已处理");
            holder.tv_status.setTextColor(Color.BLACK);
        } else if (status.equalsIgnoreCase("REJECTED")) {
            holder.tv_status.setText("已拒绝");
            holder.tv_status.setTextColor(Color.BLACK);
        } else {
            // An unknown status is shown as its raw text.
            holder.tv_status.setText(status);
            holder.tv_status.setTextColor(Color.BLACK);
        }
        return convertView;
    }

    public static class ViewHolder {
        private TextView tv_bikecode;
        private TextView tv_problem_type1;
        private TextView tv_member;
        private TextView tv_create_time;
        private TextView tv_status;

        public ViewHolder(View itemView) {
            tv_bikecode = (TextView) itemView.findViewById(R.id.tv_bikecode);
            tv_problem_type1 = (TextView) itemView.findViewById(R.id.tv_problem_type1);
            tv_member = (TextView) itemView.findViewById(R.id.tv_member);
            tv_create_time = (TextView) itemView.findViewById(R.id.tv_create_time);
            tv_status = (TextView) itemView.findViewById(R.id.tv_status);
        }
    }
}
