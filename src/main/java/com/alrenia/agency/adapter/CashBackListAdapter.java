/*
 * Binds a list of JSONObject records to a RecyclerView, showing username, name and create time per
 * row, and forwards taps and long presses on a row to an OnItemClickListener with that row's
 * record. Listeners are attached during binding, so one set through setOnItemClickListener reaches
 * only rows bound after the call.
 */
package com.alrenia.agency.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrenia.agency.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class CashBackListAdapter extends RecyclerView.Adapter<CashBackListAdapter.ViewHolder>
{
	private OnItemClickListener mOnItemClickListener;
	private ArrayList<JSONObject> customerList = null;
	public CashBackListAdapter(ArrayList<JSONObject> data)
	{
		this.customerList = data;
	}
	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, int i)
	{		
		JSONObject json = customerList.get(i);
		viewHolder.tv_username.setText(json.optString("username"));
		viewHolder.tv_name.setText(json.optString("name"));
		viewHolder.tv_create_time.setText(json.optString("create_time"));
		// With no listener set at bind time, this row gets no click handlers.
		if (mOnItemClickListener != null)
		{					
			viewHolder.itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{			
					// The position is read at click time rather than taken from i, so a row that
					// has moved since binding still reports the record it now shows.
					int pos = viewHolder.getLayoutPosition();
					mOnItemClickListener.onItemClick(customerList.get(pos));
				}
			});
			viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{	
					int pos = viewHolder.getLayoutPosition();
					mOnItemClickListener.onItemLongClick(customerList.get(pos));
					// Returning false leaves the long press unconsumed, so the click listener also
					// fires when the finger lifts.
					return false;
				}
			});					
		}		
	}
	@Override
	public int getItemCount()
	{
		return customerList.size();
	}
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
	{
		View v = View.inflate(viewGroup.getContext(), R.layout.recycler_cashback_list, null);
		return new ViewHolder(v);
	}
	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		public TextView tv_username;
		public TextView tv_name;
		public TextView tv_create_time;
		public ViewHolder(View view)
		{
			super(view);
			tv_username= (TextView)view.findViewById(R.id.tv_username);
			tv_name= (TextView)view.findViewById(R.id.tv_name);
			tv_create_time= (TextView)view.findViewById(R.id.tv_create_time);
		}
	}
		
	public interface OnItemClickListener
	{
    	void onItemClick(JSONObject json);
    	void onItemLongClick(JSONObject json);
	}	
	public void setOnItemClickListener(OnItemClickListener listener)
	{
		this.mOnItemClickListener = listener;
	}
}
