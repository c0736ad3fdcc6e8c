/*
 * Lists user accounts in a ListView, each entry a JSONObject holding a "user" object and a "role"
 * object side by side. getView reuses recycled row views through a ViewHolder kept in the view's
 * tag, then writes the real name, phone, username and a role label. refresh swaps in a new list
 * while addData appends to the current one; refresh always notifies the view, addData only when it
 * added something.
 */
package com.alrenia.agency.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrenia.agency.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class ServerManagerAdapter extends BaseAdapter {

    /**
     * The list given to the constructor or to refresh; addData appends into this same object, so
     * whoever else holds it sees the additions.
     */
    private ArrayList<JSONObject> data;
    private LayoutInflater mInflater;

    public ArrayList<JSONObject> getData() {
        return data;
    }

    public ServerManagerAdapter(Context context, ArrayList<JSONObject> data) {

        this.mInflater = LayoutInflater.from(context);
        this.data = data;
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    public void refresh(ArrayList<JSONObject> data) {
        this.data = data;
        this.notifyDataSetChanged();
    }

    public void addData(ArrayList<JSONObject> data) {
        // An empty batch adds nothing and skips notifyDataSetChanged.
        if (data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                this.data.add(data.get(i));
            }
            this.notifyDataSetChanged();
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // Logs each call at verbose level with the position and the recycled view, or null when
        // there is none.
        Log.v("MyListViewBase", "getView " + position + " " + convertView);

        ViewHolder holder;
        // With no view to recycle, the layout is inflated and its four text views are looked up
        // once and cached in the view's tag for later reuse.
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.recycler_server_manager, null);

            holder = new ViewHolder();
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
            holder.tv_oldname = (TextView) convertView.findViewById(R.id.tv_oldname);
            holder.tv_type = (TextView) convertView.findViewById(R.id.tv_type);

            //为view设置标签
            convertView.setTag(holder);
        } else {

            //取出holder
            holder = (ViewHolder) convertView.getTag();
        }

        // Account fields are nested under "user"; the role is read separately from "role" below.
        JSONObject bean = data.get(position).optJSONObject("user");

        //设置数据
        holder.tv_name.setText("真实姓名:" + bean.optString("truename"));
        // An empty or missing phone shows the placeholder instead, e.g. {"tel":""} yields "电话:
        // 未完善".
        String tel = bean.optString("tel").isEmpty() ? "未完善" : bean.optString("tel");
        holder.tv_username.setText("电话: " + tel);
        holder.tv_oldname.setText("用户名: " + bean.optString("username"));

        // A missing "role" object throws. An unknown code clears the text.
        switch (data.get(position).optJSONObject("role").optString("rolecode")){

            // Every branch, default included, must set the text, because a recycled row would
            // otherwise keep the previous account's label.
            case "CJGLY":
                holder.tv_type.setText("超级管理员");
                break;

            case "WXRY":
                holder.tv_type.setText("维修人员");
                break;

            case "GCZ":
                holder.tv_type.setText("观察者");
                break;

            case "LCY":
                holder.tv_type.setText("录车员");
                break;

            case "GLY":
                holder.tv_type.setText("管理员");
                break;

            case "GJWXRY":
                holder.tv_type.setText("高级维修人员");
                break;

            case "BA":
                holder.tv_type.setText("保安");
                break;

            case "YY":
                holder.tv_type.setText("运营");
                break;

            default:
                holder.tv_type.setText("");
                break;

        }

        //返回视图对象
        return convertView;
    }

    public final class ViewHolder {
        public TextView tv_name, tv_username, tv_oldname, tv_type;
    }
}
