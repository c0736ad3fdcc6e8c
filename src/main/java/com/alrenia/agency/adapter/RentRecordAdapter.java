/*
 * Shows rent records, each a JSONObject from the list handed to the constructor, as rows of a
 * RecyclerView. onCreateViewHolder inflates the row, ViewHolder looks up its five text views once,
 * and onBindViewHolder fills them from the record's fields. Click and long-click handlers are
 * attached at bind time only when a listener is already set, and they pass the tapped record back
 * to it.
 */
package com.alrenia.agency.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrenia.agency.R;
import com.alrenia.agency.util.DateUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class RentRecordAdapter extends RecyclerView.Adapter <RentRecordAdapter.ViewHolder> {

    /**
     * The reference passed to the constructor is kept, so changes the caller makes to that list
     * show once the adapter is notified.
     */
    private ArrayList<JSONObject> rentList = null;

    public RentRecordAdapter(ArrayList<JSONObject> rentList){
        this.rentList = rentList;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {

        JSONObject bean = rentList.get(position);
        viewHolder.tv_username.setText(bean.optString("username"));
        viewHolder.tv_name.setText(bean.optString("name"));
        viewHolder.tv_return_time.setText(bean.optString("return_time"));

        // The time column's text comes from DateUtil.getTime with the start and return times; an
        // absent field reaches it as an empty string, since optString returns "" for missing keys.
        viewHolder.tv_time.setText(DateUtil.getTime(bean.optString("start_time"), bean.optString("return_time")));
        viewHolder.tv_money.setText(bean.optString("return_money") + "元");

        // Rows bound before setOnItemClickListener is called get no handlers until they are bound
        // again.
        if(mOnItemClickListener != null) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The position is read when the tap happens, so the record matches the row's
                    // current place in the layout rather than the bind-time position.
                    int pos = viewHolder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(rentList.get(pos));
                }
            });

            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    int pos = viewHolder.getLayoutPosition();
                    mOnItemClickListener.onItemLongClick(rentList.get(pos));

                    // Returning false leaves the long press unconsumed, so the click handler may
                    // also run after onItemLongClick.
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return rentList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null parent, the row's root layout parameters are not resolved against the
        // RecyclerView.
        View view = View.inflate(parent.getContext(), R.layout.recycler_rent_record, null);
        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_username, tv_time, tv_name, tv_money, tv_return_time;

        public ViewHolder(View view) {
            super(view);
            tv_username = (TextView) view.findViewById(R.id.tv_username);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            tv_return_time = (TextView) view.findViewById(R.id.tv_return_time);
            tv_time = (TextView) view.findViewById(R.id.tv_time);
            tv_money = (TextView) view.findViewById(R.id.tv_money);
        }
    }


    public interface OnItemClickListener {
        void onItemClick(JSONObject o);

        void onItemLongClick(JSONObject o);
    }

    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(RentRecordAdapter.OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }
}
