/*
 * Shows one row per JSON record: a member-name line, an amount line and a time line, each built
 * from a string resource format. setData replaces the list and redraws; getCount reads the list
 * directly, so setData must be called before the list asks for rows. Rows are reused through a
 * ViewHolder kept in the view's tag.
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
public class MonthCardHistoryAdapter extends BaseAdapter {

  private ArrayList<JSONObject> data;
  /**
   * Kept to inflate rows and to format the resource strings.
   */
  private Context mContext;

  // ----------------------------------------------------------------------------
  public ArrayList<JSONObject> getData() {return data;}

  public MonthCardHistoryAdapter(Context context) {
    mContext = context;
  }

  public void setData(ArrayList<JSONObject> data) {
    this.data = data;
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    // Fails with a NullPointerException until setData has stored a list.
    return data.size();
  }

  @Override
  public Object getItem(int position) {
    // Returns the record at the position, and getItemId returns the position, so ids move when the
    // list is replaced.
    return data.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      convertView = LayoutInflater.from(mContext).inflate(R.layout.recycler_month_card_history, null);
      holder = new ViewHolder(convertView);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    JSONObject item = data.get(position);

    // Logs the full record at info level on every bind.
    Log.i("Month", item.toString());

    String tv_account_s = mContext.getString(R.string.month_card_name, item.optString("memberid"));
    String tv_name_s = mContext.getString(R.string.month_card_account, item.optString("membername"));
    String tv_price_s = mContext.getString(R.string.month_card_price, item.optString("totalamount"));
    String tv_time_s = item.optString("createtime");
    // The third line is the record's createtime, passed through the month_card_history_end_time
    // format.
    String tv_free_time_s = mContext.getString(R.string.month_card_history_end_time, item.optString("createtime"));

    long free_time = item.optLong("freetime");

    // tvAccount receives the membername text formatted with month_card_account.
    holder.tvAccount.setText(tv_name_s);
    holder.tvPrice.setText(tv_price_s);
    holder.tvEndTime.setText(tv_free_time_s);
    return convertView;
  }

  public class ViewHolder {
    TextView tvAccount;
    TextView tvPrice;
    TextView tvEndTime;

    public ViewHolder(View itemView) {
      tvAccount = (TextView) itemView.findViewById(R.id.tv_month_card_history_account);
      tvPrice = (TextView) itemView.findViewById(R.id.tv_month_card_history_price);
      tvEndTime = (TextView) itemView.findViewById(R.id.tv_month_card_history_time);
    }
  }
}
