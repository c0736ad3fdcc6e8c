/*
 * Shows one row per JSON record with bike code, account, name, start time, end time and total
 * amount, each prefixed by a Chinese label. The end time is drawn red when the first value from
 * DateUtil.getTimes(now, end) is below 3, and black otherwise. The constructor supplies the list,
 * refresh replaces it and addData appends to it, and both of these redraw. Row views are reused
 * through a ViewHolder kept in the view's tag.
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

// ================================================================================
public class LongRentingOrderAdapter extends BaseAdapter {

  private LayoutInflater mInflater;
  /**
   * Backing list shared with the caller; refresh stores the passed object and addData appends to
   * whichever list is held.
   */
  private ArrayList<JSONObject> data;

  // ----------------------------------------------------------------------------
  public ArrayList<JSONObject> getData() {return data;}

  /**
   * The inflater is resolved once here, so getView does not look it up for every row.
   */
  public LongRentingOrderAdapter(Context context, ArrayList<JSONObject> data) {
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
    // Copies the batch element by element into the held list; an empty batch changes nothing and
    // triggers no redraw.
    if(data.size() > 0) {
      for (int i = 0; i < data.size(); i++) {
        this.data.add((data.get(i)));
      }
      notifyDataSetChanged();
    }
  }

  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      // Inflated with a null parent, so the holder is built only for newly created rows and reused
      // afterwards through the tag.
      convertView = mInflater.inflate(R.layout.recycler_long_renting_order, null);
      holder = new ViewHolder(convertView);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    String bikeCode = data.get(position).optString("bikecode");
    String memberName = data.get(position).optString("membername");
    String trueName = data.get(position).optString("truename");
    String starttime = data.get(position).optString("starttime");
    String endtime = data.get(position).optString("endtime");
    String totalAmount = data.get(position).optString("totalamount");
    holder.tvBikeCode.setText("车牌号：" + bikeCode);
    holder.tv_acount.setText("账号：" + memberName);
    holder.tv_name.setText("姓名：" + trueName);

    holder.tv_begin_time.setText("开始：" + starttime);
    // 剩余不足3天（含已过期）标红色
    String nowTime = DateUtil.getNowTime();
    long[] times = DateUtil.getTimes(nowTime, endtime);
    holder.tv_end_time.setText("结束：" + endtime);

    // Both branches set a colour, which resets a recycled row that was red for an earlier record;
    // a times[0] of 2 gives red and 3 gives black.
    if (times[0] < 3) {
      holder.tv_end_time.setTextColor(Color.RED);
    } else {
      holder.tv_end_time.setTextColor(Color.BLACK);
    }

    // A missing amount shows as just "元", since optString yields an empty string.
    holder.tv_money.setText(totalAmount + "元");

    return convertView;
  }

  // ----------------------------------------------------------------------------
  public final class ViewHolder {
    public TextView tvBikeCode;
    public TextView tv_acount;
    public TextView tv_name;
    public TextView tv_begin_time;
    public TextView tv_end_time;
    public TextView tv_money;

    public ViewHolder(View itemView) {
      tvBikeCode = (TextView) itemView.findViewById(R.id.tv_bikecode);
      tv_acount = (TextView) itemView.findViewById(R.id.tv_acount);
      tv_name = (TextView) itemView.findViewById(R.id.tv_name);
      tv_begin_time = (TextView) itemView.findViewById(R.id.tv_begin_time);
      tv_money = (TextView) itemView.findViewById(R.id.tv_money);
      tv_end_time = (TextView) itemView.findViewById(R.id.tv_end_time);
    }
  }
}
