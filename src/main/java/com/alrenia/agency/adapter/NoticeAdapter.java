/*
 * Feeds a ListView of notices. setData or refresh supplies the JSON rows, and addData appends a
 * page. getView binds title, content and validity window per position, keeping the three text
 * views in a ViewHolder stored in the row's tag.
 */
package com.alrenia.agency.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrenia.agency.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Notice rows (customernotice/queryNotice.json): title, content and the validity window. The list
 * is null until setData or refresh runs.
 */
public class NoticeAdapter extends BaseAdapter {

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
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.recycler_notice, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        JSONObject item = data.get(position);
        holder.tv_title.setText(item.optString("title"));
        holder.tv_content.setText(item.optString("content"));
        // Both times are shown exactly as sent, joined by 至; a missing one leaves that side blank.
        holder.tv_time.setText(item.optString("effecttime") + " 至 " + item.optString("expiredtime"));
        return convertView;
    }

    public static class ViewHolder {
        private TextView tv_title;
        private TextView tv_content;
        private TextView tv_time;

        public ViewHolder(View itemView) {
            tv_title = (TextView) itemView.findViewById(R.id.tv_title);
            tv_content = (TextView) itemView.findViewById(R.id.tv_content);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
        }
    }
}
