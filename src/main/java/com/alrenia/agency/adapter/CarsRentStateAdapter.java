/*
 * Feeds a ListView showing each vehicle's rental state. setData or refresh supplies the JSON rows,
 * and addData appends a page. getView binds a row per position, reusing inflated rows through a
 * ViewHolder kept in the view's tag. Renter and start time are shown only for rented vehicles.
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
 * Vehicle usage rows (bike/queryBikeUsage.json): vehicle code, rented or not, and for a rented
 * vehicle its renter and rent start. The list is null until setData or refresh runs.
 */
public class CarsRentStateAdapter extends BaseAdapter {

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
        // A new row is inflated and its four views looked up once; a recycled row reuses the
        // holder from its tag.
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.recycler_cars_rent_state, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        JSONObject item = data.get(position);
        holder.tv_bikecode.setText("车牌号：" + item.optString("bikecode"));
        // Both branches set colour and visibility, because a recycled row keeps the last ones.
        if (item.optString("rented").equals("1")) {
            // Only rented equal to "1" reaches this branch; a missing field reads as "" and shows
            // 未出租.
            holder.tv_rent_state.setText("已出租");
            holder.tv_rent_state.setTextColor(Color.RED);
            // The renter line joins truename and membername with two spaces, and either may be
            // empty.
            holder.tv_name.setText("租用人：" + item.optString("truename") + "  " + item.optString("membername"));
            holder.tv_begin_time.setText("开始：" + item.optString("starttime"));
            holder.tv_name.setVisibility(View.VISIBLE);
            holder.tv_begin_time.setVisibility(View.VISIBLE);
        } else {
            holder.tv_rent_state.setText("未出租");
            holder.tv_rent_state.setTextColor(Color.BLACK);
            // These are hidden rather than cleared, because the rented branch rewrites both texts
            // before showing them again.
            holder.tv_name.setVisibility(View.GONE);
            holder.tv_begin_time.setVisibility(View.GONE);
        }
        return convertView;
    }

    public static class ViewHolder {
        private TextView tv_bikecode;
        private TextView tv_rent_state;
        private TextView tv_name;
        private TextView tv_begin_time;

        public ViewHolder(View itemView) {
            tv_bikecode = (TextView) itemView.findViewById(R.id.tv_bikecode);
            tv_rent_state = (TextView) itemView.findViewById(R.id.tv_rent_state);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            tv_begin_time = (TextView) itemView.findViewById(R.id.tv_begin_time);
        }
    }
}
