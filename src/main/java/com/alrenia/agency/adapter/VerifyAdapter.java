/*
 * Feeds a ListView of pending verifications. setData or refresh supplies the rows, and addData
 * appends a page. getView pulls the nested verify and member objects from each row and shows
 * account, real name and verification kind. The text views are kept in a ViewHolder stored in the
 * row's tag.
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
 * Verifications waiting for a decision (member/verify/newQueryVerify.json rows, each
 * {verify:{…}, member:{…}}): account, real name and 学生/社会 verification. The list is null until
 * setData or refresh runs.
 */
public class VerifyAdapter extends BaseAdapter {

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
            convertView = View.inflate(parent.getContext(), R.layout.recycler_verify_manager, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        JSONObject item = data.get(position);
        // Either part may be absent; optJSONObject then gives null and that line shows only its
        // label.
        JSONObject verify = item.optJSONObject("verify");
        JSONObject member = item.optJSONObject("member");
        holder.tv_username.setText("账号：" + (member == null ? "" : member.optString("membername")));
        holder.tv_name.setText("姓名：" + (verify == null ? "" : verify.optString("truename")));
        // Only verifystudent equal to "3" is labelled 学生认证; any other value, or a missing verify
        // object, shows 社会认证.
        if (verify != null && verify.optString("verifystudent").equals("3")) {
            holder.tv_type.setText("学生认证");
        } else {
            holder.tv_type.setText("社会认证");
        }
        return convertView;
    }

    public static class ViewHolder {
        private TextView tv_username;
        private TextView tv_name;
        private TextView tv_type;

        public ViewHolder(View itemView) {
            tv_username = (TextView) itemView.findViewById(R.id.tv_username);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            tv_type = (TextView) itemView.findViewById(R.id.tv_type);
        }
    }
}
