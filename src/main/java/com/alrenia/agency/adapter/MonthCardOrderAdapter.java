/*
 * Shows one row per JSON record: account, ride days, amount, creation time, remaining free minutes
 * and remaining days. Both day counts come from DateUtil.getLeftTime, once between start and end
 * and once from now to end. The remaining-days text is chosen from the second result. setData
 * replaces the list and redraws, and must run before the list is shown, since getCount reads the
 * list directly.
 */
package com.alrenia.agency.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrenia.agency.R;
import com.alrenia.agency.util.DateUtil;

import java.util.ArrayList;

import org.json.JSONObject;

// ================================================================================
public class MonthCardOrderAdapter extends BaseAdapter {

  private ArrayList<JSONObject> data;

  // ----------------------------------------------------------------------------
  public ArrayList<JSONObject> getData() {return data;}

  public void setData(ArrayList<JSONObject> data) {
    this.data = data;
    notifyDataSetChanged();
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

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      // Inflates with the parent's context only when no recycled view is offered; the holder
      // caches the six lookups.
      convertView = View.inflate(parent.getContext(), R.layout.recycler_month_card_detail, null);
      holder = new ViewHolder(convertView);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    JSONObject item = data.get(position);

    String start_time = item.optString("starttime");
    String end_time = item.optString("endtime");

    // The first element is shown as the ride-day count between start and end.
    long[] limit_time = DateUtil.getLeftTime(start_time, end_time);
    // 分钟计算
    long freeTime = item.optLong("freetime") / 60;
    // 计算剩余几天，负数按0天处理
    long[] leftTime = DateUtil.getLeftTime(end_time);
    long leftDay = leftTime[0] > 0 ? leftTime[0] : 0;
    String tv_left_day_s; // 剩余天数
    // Whole days are shown plus one, so a leftDay of 4 shows 5天; with 0 whole days, a positive
    // fifth element still shows 1天, and anything else shows 已失效.
    if (0 < leftDay) {
      tv_left_day_s = "剩余天数：" + (leftDay + 1) + "天";
    } else if (0 == leftDay && 0 < leftTime[4]) {
      tv_left_day_s = "剩余天数：1天";
    } else {
      tv_left_day_s = "已失效";
    }

    String tv_name_s = parent.getContext().getString(R.string.month_card_account, item.optString("membername"));
    String tv_day_s = "骑行天数：" + limit_time[0] + "天";
    String tv_price_s = parent.getContext().getString(R.string.month_card_price, item.optString("totalamount"));
    String tv_time_s = item.optString("createtime");
    // freeTime is turned into text by concatenating it with an empty string before it fills the
    // resource format.
    String tv_free_time_s = parent.getContext().getString(R.string.month_card_left_time, "" + freeTime);

    holder.tvAccount.setText(tv_name_s);
    holder.tvRidingDay.setText(tv_day_s);
    holder.tvPrice.setText(tv_price_s);
    holder.tvTime.setText(tv_time_s);
    holder.tvFreeTime.setText(tv_free_time_s);
    holder.tvLeftTime.setText(tv_left_day_s);

    return convertView;
  }

  // ----------------------------------------------------------------------------
  public static class ViewHolder {
    private TextView tvAccount;
    private TextView tvRidingDay;
    private TextView tvPrice;
    private TextView tvTime;
    private TextView tvFreeTime;
    private TextView tvLeftTime;

    public ViewHolder(View itemView) {
      tvAccount = (TextView) itemView.findViewById(R.id.tv_month_card_account);
      tvRidingDay = (TextView) itemView.findViewById(R.id.tv_month_card_day);
      tvPrice = (TextView) itemView.findViewById(R.id.tv_month_card_price);
      tvTime = (TextView) itemView.findViewById(R.id.tv_month_card_time);
      tvFreeTime = (TextView) itemView.findViewById(R.id.tv_month_card_left_time);
      tvLeftTime = (TextView) itemView.findViewById(R.id.tv_month_card_left_day);
    }
  }
}
