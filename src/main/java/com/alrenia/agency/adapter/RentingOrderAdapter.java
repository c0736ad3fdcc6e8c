/*
 * Feeds a ListView of orders still being rented. The constructor takes the list and builds an
 * inflater. getView binds vehicle, account, name and start time per position and works out the
 * time used so far from the start time, so each redraw shows the current figure. refresh replaces
 * the list and addData appends a page to it.
 */
package com.alrenia.agency.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrenia.agency.R;
import com.alrenia.agency.util.DateUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Short-rent orders still renting (order/queryRent.json rows): vehicle, account, name, start and
 * time used so far (the amount is known only at the return). Keeps the caller's list, not a copy.
 */
public class RentingOrderAdapter extends BaseAdapter {

    /**
     * Made once from the constructor's context and reused for every new row.
     */
    private LayoutInflater mInflater;
    private ArrayList<JSONObject> data;

    public ArrayList<JSONObject> getData() {
        return data;
    }

    /**
     * data must not be null, since getCount reads its size.
     */
    public RentingOrderAdapter(Context context, ArrayList<JSONObject> data) {
        this.mInflater = LayoutInflater.from(context);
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
        // An empty page changes nothing and skips the redraw; a non-empty one is appended to the
        // current list.
        if (data.size() > 0) {
            this.data.addAll(data);
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // With a null root the row's own layout_ attributes are dropped, and the ListView
            // applies its default layout params.
            convertView = mInflater.inflate(R.layout.recycler_renting_order, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        JSONObject item = data.get(position);
        holder.tv_bikecode.setText("车牌号：" + item.optString("bikecode"));
        holder.tv_acount.setText("账号：" + item.optString("membername"));
        holder.tv_name.setText("姓名：" + item.optString("truename"));
        holder.tv_begin_time.setText("开始：" + item.optString("starttime"));
        // Elapsed time since starttime as days, hours and minutes, matching the labels below. It
        // is recomputed every time the row is drawn.
        long[] use = DateUtil.getUseTime(item.optString("starttime"));
        // For {1, 3, 20} this shows 已用时：1天3小时20分 in red; at 0 days 23 hours the text stays black.
        holder.tv_use_time.setText("已用时：" + use[0] + "天" + use[1] + "小时" + use[2] + "分");
        // 超过1天标红色
        holder.tv_use_time.setTextColor(use[0] >= 1 ? Color.RED : Color.BLACK);
        return convertView;
    }

    public final class ViewHolder {
        public TextView tv_bikecode;
        public TextView tv_acount;
        public TextView tv_name;
        public TextView tv_begin_time;
        public TextView tv_use_time;

        public ViewHolder(View itemView) {
            tv_bikecode = (TextView) itemView.findViewById(R.id.tv_bikecode);
            tv_acount = (TextView) itemView.findViewById(R.id.tv_acount);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            tv_begin_time = (TextView) itemView.findViewById(R.id.tv_begin_time);
            tv_use_time = (TextView) itemView.findViewById(R.id.tv_use_time);
        }
    }
}
