/*
 * Feeds a RecyclerView from JSON records, one row per record with order number, account, name, a
 * label combining payment type and purpose, the amount paid and the amount credited. The list is
 * fixed at construction; onCreateViewHolder inflates a row and onBindViewHolder fills it. When a
 * listener is set, taps and long presses on a row hand that row's record to it. Rows bound before
 * setOnItemClickListener get no handlers until they are bound again.
 */
package com.alrenia.agency.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrenia.agency.R;

import java.util.ArrayList;

import org.json.JSONObject;

// ================================================================================
public class RechargeRecordAdapter extends RecyclerView.Adapter<RechargeRecordAdapter.ViewHolder> {

  /**
   * The constructor sets this list and nothing in the class replaces it.
   */
  private ArrayList<JSONObject> recordList = null;

  public RechargeRecordAdapter(ArrayList<JSONObject> recordList) {
    this.recordList = recordList;
  }

  @Override
  public int getItemCount() {
    return recordList.size();
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // A new row is inflated from the parent's context; the holder caches its six TextViews.
    View view = View.inflate(parent.getContext(), R.layout.recycler_recharge_record, null);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(final ViewHolder viewHolder, int position) {
    JSONObject item = recordList.get(position);
    viewHolder.tv_order_number.setText("订单号:" + item.optString("order_number"));
    viewHolder.tv_username.setText("账号:" + item.optString("username"));
    viewHolder.tv_name.setText(item.optString("name"));
    // type stays empty for codes other than "2" and "3", so the label then holds only the purpose;
    // for example, type "1" with state "2" gives 账户充值.
    String type = "";
    switch (item.optString("type")){
      case "2": // 支付宝
        type = "支付宝";
        break;
      case "3": // 现金
        type = "现金";
        break;
    }
    // States 1 and 2 get a label; any other state clears tv_type.
    switch (item.optString("state")){
      case "1":
        viewHolder.tv_type.setText(type + "保证金充值");
        break;
      case "2":
        viewHolder.tv_type.setText(type + "账户充值");
        break;
      default:
        viewHolder.tv_type.setText("");
        break;
    }
    viewHolder.tv_pay_money.setText("支付金额:" + item.optString("pay_money") + "元");
    viewHolder.tv_money.setText("充值金额:" + item.optString("money") + "元");

    // Handlers are attached on each bind only when a listener exists; they read the listener field
    // when the row is tapped.
    if (null != mOnItemClickListener){
      viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The position is read at click time from the holder rather than taken from the bound
          // position, so it follows the row's current layout place.
          int position = viewHolder.getLayoutPosition();
          mOnItemClickListener.onItemClick(recordList.get(position));
        }
      });
      viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          int position = viewHolder.getLayoutPosition();
          mOnItemClickListener.onItemLongClick(recordList.get(position));
          // Returning true consumes the long press, so the click handler does not also run.
          return true;
        }
      });
    }
  }

  public static class ViewHolder extends RecyclerView.ViewHolder {
    public TextView tv_order_number;
    public TextView tv_name;
    public TextView tv_username;
    public TextView tv_type;
    public TextView tv_pay_money;
    public TextView tv_money;

    public ViewHolder(View itemView) {
      super(itemView);
      tv_order_number = (TextView) itemView.findViewById(R.id.tv_order_number);
      tv_name = (TextView) itemView.findViewById(R.id.tv_name);
      tv_username = (TextView) itemView.findViewById(R.id.tv_username);
      tv_type = (TextView) itemView.findViewById(R.id.tv_type);
      tv_pay_money = (TextView) itemView.findViewById(R.id.tv_pay_money);
      tv_money = (TextView) itemView.findViewById(R.id.tv_money);
    }
  }

  //-----------------------------------------------------------------------------------
  //CASE: item点击回调
  private OnItemClickListener mOnItemClickListener;

  /**
   * Both callbacks receive the JSONObject taken from recordList for the pressed row.
   */
  public interface OnItemClickListener {
    void onItemClick(JSONObject item);
    void onItemLongClick(JSONObject item);
  }

  /**
   * Takes effect for rows bound after this call.
   */
  public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
    this.mOnItemClickListener = onItemClickListener;
  }
}
