/*
 * Lists vehicles from JSON records: a code, a battery percentage coloured red at or below 20, and
 * a status text whose colour is chosen from string codes "0" to "4". The constructor supplies the
 * data; refresh replaces the list and addData appends to it, each change calling
 * notifyDataSetChanged. Each newly inflated row caches its three TextViews in a ViewHolder set as
 * the view's tag. Each bind logs the position and the offered view at verbose level.
 */
package com.alrenia.agency.adapter;

import android.content.Context;
import android.graphics.Color;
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
public class MainAdapter extends BaseAdapter {

  private LayoutInflater mInflater;
  /**
   * Backing list; addData grows the list object the caller passed to the constructor or to
   * refresh.
   */
  private ArrayList<JSONObject> data;

  // ----------------------------------------------------------------------------
  public ArrayList<JSONObject> getData() {return data;}

  public MainAdapter(Context context, ArrayList<JSONObject> data) {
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
    if(data.size() > 0) {
      // Appends into the held list object, and only a non-empty batch triggers a redraw.
      this.data.addAll(data);
      notifyDataSetChanged();
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    // Logs every bind with the recycled view, which shows how often rows are reused rather than
    // inflated.
    Log.v("MyListViewBase", "getView " + position + " " + convertView);

    if (convertView == null) {
      convertView = mInflater.inflate(R.layout.recycler_main, null);
      holder = new ViewHolder();
      holder.tv_licence_plate = (TextView) convertView.findViewById(R.id.tv_licence_plate);
      holder.tv_electric_quantity = (TextView) convertView.findViewById(R.id.tv_electric_quantity);
      holder.tv_distance = (TextView) convertView.findViewById(R.id.tv_distance);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    JSONObject item = data.get(position);
    // 车牌号
    holder.tv_licence_plate.setText(item.optString("bikecode"));
    // 电池电量 百分比
    String electricity = item.optString("electricity");
    // An empty value shows 0% in black; the colour is set in this branch too, so a recycled row
    // that was red is reset.
    if (null != electricity){
      if (electricity.equals("")){
        holder.tv_electric_quantity.setText("0%");
        holder.tv_electric_quantity.setTextColor(Color.BLACK);
      }else {
        holder.tv_electric_quantity.setText(electricity + "%");
        // 电量不高于20%，显示红色
        if (Integer.parseInt(electricity) <= 20) {
          holder.tv_electric_quantity.setTextColor(Color.RED);
        } else {
          holder.tv_electric_quantity.setTextColor(Color.BLACK);
        }
      }
    }

    // 车辆状态
    if (item.optString("status").equals("0")) {
      holder.tv_distance.setText("未激活");
      holder.tv_distance.setTextColor(Color.GREEN);
    } else if (item.optString("status").equals("1")) {
      holder.tv_distance.setText("运动");
      holder.tv_distance.setTextColor(Color.BLACK);
    } else if (item.optString("status").equals("2")) {
      holder.tv_distance.setText("静止");
      holder.tv_distance.setTextColor(Color.BLACK);
    } else if (item.optString("status").equals("3")) {
      holder.tv_distance.setText("离线");
      holder.tv_distance.setTextColor(Color.GRAY);
    } else if (item.optString("status").equals("4")) {
      holder.tv_distance.setText("欠费");
      holder.tv_distance.setTextColor(Color.RED);
    } else {
      holder.tv_distance.setText("未激活");
      holder.tv_distance.setTextColor(Color.GREEN);
    }

    return convertView;
  }

  // ----------------------------------------------------------------------------
  public final class ViewHolder {
    public TextView tv_licence_plate;
    public TextView tv_electric_quantity;
    public TextView tv_distance;
  }
}
