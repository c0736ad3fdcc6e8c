/*
 * Shows one row per JSON record with a bike code, a user name and the creation time as the
 * operation time. The constructor supplies the list; refresh replaces it and addData copies a
 * batch onto the end, and both redraw. Rows are reused by storing a ViewHolder of the three
 * TextViews in each inflated view's tag. Each bind logs its position at verbose level.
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

// ================================================================================
public class OperationRecordAdapter extends BaseAdapter {

  private LayoutInflater mInflater;
  /**
   * Backing list shared with the caller; addData appends into this object, so the caller's list
   * grows too.
   */
  private ArrayList<JSONObject> data;

  public OperationRecordAdapter(Context context, ArrayList<JSONObject> data) {
    this.mInflater = LayoutInflater.from(context);
    this.data = data;
  }

  @Override
  public int getCount() {
    return data.size();
  }

  @Override
  public Object getItem(int position) {
    return null;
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
    // Appends the batch one element at a time; an empty batch skips the redraw.
    if(data.size() > 0) {
      for (int i = 0; i < data.size(); i++) {
        this.data.add((data.get(i)));
      }
      notifyDataSetChanged();
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    Log.v("MyListViewBase", "getView " + position + " " + convertView);
    if (convertView == null) {
      // Lookups run only for a new row; a reused row takes its holder from the tag.
      convertView = mInflater.inflate(R.layout.car_operation_record, null);
      holder = new ViewHolder();
      holder.tv_bikecode = (TextView) convertView.findViewById(R.id.tv_bikecode);
      holder.tv_user_name = (TextView) convertView.findViewById(R.id.tv_user_name);
      holder.tv_operate_time = (TextView) convertView.findViewById(R.id.tv_operate_time);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    JSONObject item = data.get(position);
    holder.tv_bikecode.setText(item.optString("bikecode"));
    // The record's createtime fills the operation-time view.
    holder.tv_operate_time.setText(item.optString("createtime"));
    holder.tv_user_name.setText(item.optString("username"));
    return convertView;
  }

  /**
   * getView sets these fields right after inflation.
   */
  public final class ViewHolder {

    public TextView tv_bikecode;
    public TextView tv_user_name;
    public TextView tv_operate_time;
  }
}
