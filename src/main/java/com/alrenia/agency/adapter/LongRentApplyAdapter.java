/*
 * Feeds a ListView from a list of JSON objects; each row shows a name, a creation time, a day
 * count with a price, a status hint and, when present, a bike code. setData or refresh supplies
 * the list, and addData extends it. getCount reads the list directly, so one of these must run
 * before the adapter is attached. Row views are recycled through a ViewHolder stored as the view's
 * tag.
 */
package com.alrenia.agency.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrenia.agency.R;

import java.util.ArrayList;

import org.json.JSONObject;

// ================================================================================
public class LongRentApplyAdapter extends BaseAdapter {

  /**
   * Backing list, null until setData or refresh stores one; addData appends into this same list
   * object.
   */
  private ArrayList<JSONObject> data;

  // ----------------------------------------------------------------------------
  public ArrayList<JSONObject> getData() {return data;}

  /**
   * Replaces the list without notifying, so a list already on screen is redrawn only on a later
   * notifyDataSetChanged.
   */
  public void setData(ArrayList<JSONObject> data) {
    this.data = data;
  }

  @Override
  public int getCount() {
    return data.size();
  }

  /**
   * Rows are not exposed through getItem or getItemId; records are read through getData instead.
   */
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
    // Stores the caller's list object itself, so later changes the caller makes to it appear after
    // the next notify.
    this.data = data;
    notifyDataSetChanged();
  }

  /**
   * FUNC:添加
   */
  public void addData(ArrayList<JSONObject> data) {
    // An empty batch leaves the list untouched and skips the redraw.
    if(data.size() > 0) {
      this.data.addAll(data);
      notifyDataSetChanged();
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      // Inflates only when no recycled view is offered; the holder caches the child lookups so
      // reused rows skip findViewById.
      convertView = View.inflate(parent.getContext(), R.layout.recycler_long_rent_detail, null);
      holder = new ViewHolder(convertView);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    JSONObject item = data.get(position);
    holder.tvUserName.setText(item.optString("truename"));
    holder.tvCreatTime.setText(item.optString("createtime"));
    // A day of 30 and a price of 300 give "30天300元"; optString returns an empty string for a
    // missing key, so a missing day shows as "天300元".
    holder.tvType.setText(item.optString("day") + "天" + item.optString("price") + "元");
    String bikeCode = item.optString("bikecode");

    // 申请状态
    String applyStatus = item.optString("applystatus");
    // Visibility is reset first because a recycled row may still be INVISIBLE from an earlier
    // record's status.
    holder.tvTips.setVisibility(View.VISIBLE);
    if (applyStatus.equals("WAIT")) {
      holder.tvTips.setText("申请等待确认");
    } else if (applyStatus.equals("CONFIRM")) {
      holder.tvTips.setText("等待准备车辆");
    } else if (applyStatus.equals("READY")) {
      holder.tvTips.setText("等待用户取车");
    } else {
      // Any other status lands here, including a missing key, which optString returns as an empty
      // string.
      holder.tvTips.setVisibility(View.INVISIBLE); // 隐藏  占用位置
    }

    // 车辆信息
    if (null != bikeCode) {
      // An empty code, which is also what optString gives for a missing key, hides the bike block
      // with GONE so it takes no space.
      if (!bikeCode.equals("")) {
        holder.llBike.setVisibility(View.VISIBLE);
        holder.tvBikeCode.setText(bikeCode);
      } else {
        holder.llBike.setVisibility(View.GONE);
      }
    } else {
      holder.llBike.setVisibility(View.GONE);
    }

    return convertView;
  }

  // ----------------------------------------------------------------------------
  public static class ViewHolder {

    private LinearLayout llBike;
    private TextView tvUserName;
    private TextView tvCreatTime;
    private TextView tvType;
    private TextView tvBikeCode;
    private TextView tvTips;

    public ViewHolder(View itemView) {
      tvBikeCode = (TextView) itemView.findViewById(R.id.tv_bikecode);
      tvUserName = (TextView) itemView.findViewById(R.id.tv_user_name);
      tvCreatTime = (TextView) itemView.findViewById(R.id.tv_create_time);
      tvType = (TextView) itemView.findViewById(R.id.tv_rent_type);
      llBike = (LinearLayout) itemView.findViewById(R.id.ll_bike);
      tvTips = (TextView) itemView.findViewById(R.id.tv_tips);
    }
  }
}
