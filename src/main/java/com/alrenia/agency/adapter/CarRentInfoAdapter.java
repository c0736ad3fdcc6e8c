/*
 * Feeds a RecyclerView of rental records. onCreateViewHolder inflates a full-width row and looks
 * up its views once. onBindViewHolder fills them from the JSON at that position and, when a
 * listener is set, wires click and long-click to hand that row's JSON back. The list given to the
 * constructor is read directly, so changes to it show only once the adapter is notified.
 */
package com.alrenia.agency.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrenia.agency.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Rentals of one vehicle on one day (order/queryByBike.json rows): renter, account, rent type and
 * state, start and end. The adapter keeps the caller's list itself.
 */
public class CarRentInfoAdapter extends RecyclerView.Adapter<CarRentInfoAdapter.ViewHolder> {

    private ArrayList<JSONObject> rentList = null;
    private int roleType = -1;
    private OnItemClickListener mOnItemClickListener;

    /**
     * rentList must not be null, since getItemCount reads its size.
     */
    public CarRentInfoAdapter(ArrayList<JSONObject> rentList) {
        this.rentList = rentList;
    }

    /**
     * The signed-in user's role, as BaseActivity works it out.
     */
    public void setRole(int roleType) {
        this.roleType = roleType;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        JSONObject bean = rentList.get(position);
        viewHolder.tv_name.setText("姓名：" + bean.optString("truename"));
        viewHolder.tv_acount.setText("账号：" + bean.optString("membername"));

        // Any renttype other than "1", a missing one included, reads as 短租.
        String rentType = bean.optString("renttype").equals("1") ? "长租" : "短租";
        // Only an exact "RENTING" shows in red as still rented. Any other orderstatus is shown as
        // returned, in black, so a reused holder never keeps the red.
        if (bean.optString("orderstatus").equals("RENTING")) {
            viewHolder.tv_rent_type.setText(rentType + "  租用中");
            viewHolder.tv_rent_type.setTextColor(Color.RED);
        } else {
            viewHolder.tv_rent_type.setText(rentType + "  已还车");
            viewHolder.tv_rent_type.setTextColor(Color.BLACK);
        }
        viewHolder.tv_begin_time.setText("开始：" + bean.optString("starttime"));
        viewHolder.tv_end_time.setText("结束：" + bean.optString("endtime"));

        // The listener has to be set before rows are bound; rows bound while it is null get no
        // click handlers.
        if (mOnItemClickListener != null) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is taken at click time rather than captured at bind, so a row
                    // that has moved since binding still hands back its current item.
                    int pos = viewHolder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(rentList.get(pos));
                }
            });
            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = viewHolder.getLayoutPosition();
                    mOnItemClickListener.onItemLongClick(rentList.get(pos));
                    // Returning false leaves the long press unconsumed, so releasing it can also
                    // fire the click listener.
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
        View view = View.inflate(parent.getContext(), R.layout.recycler_car_rent_info, null);
        // View.inflate with no parent drops the row's width; rows fill the list's width.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_name, tv_acount, tv_rent_type, tv_begin_time, tv_end_time;

        public ViewHolder(View view) {
            super(view);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            tv_acount = (TextView) view.findViewById(R.id.tv_acount);
            tv_rent_type = (TextView) view.findViewById(R.id.tv_rent_type);
            tv_begin_time = (TextView) view.findViewById(R.id.tv_begin_time);
            tv_end_time = (TextView) view.findViewById(R.id.tv_end_time);
        }
    }

    /**
     * Both callbacks receive the row's JSON object itself, read from the list at the tapped
     * position.
     */
    public interface OnItemClickListener {
        void onItemClick(JSONObject rentInfo);

        void onItemLongClick(JSONObject rentInfo);
    }

    public void setOnItemClickListener(CarRentInfoAdapter.OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }
}
