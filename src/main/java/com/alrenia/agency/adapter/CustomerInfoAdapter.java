/*
 * Binds customer records to a RecyclerView, showing username, name, a rent amount, a deposit
 * amount and whether a car is rented. The rent figure is derived: when a deposit is present it is
 * subtracted from pay_account before display. Taps and long presses go to an OnItemClickListener
 * with the row's current record, but only for rows bound after the listener was set.
 */
package com.alrenia.agency.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrenia.agency.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class CustomerInfoAdapter extends RecyclerView.Adapter<CustomerInfoAdapter.ViewHolder>
{
	private OnItemClickListener mOnItemClickListener;
	private ArrayList<JSONObject> infoList = null;
	public CustomerInfoAdapter(ArrayList<JSONObject> data)
	{
		this.infoList = data;
	}
	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, int i)
	{		
		JSONObject json = infoList.get(i);
		viewHolder.tv_username.setText(json.optString("username"));
		viewHolder.tv_name.setText(json.optString("name"));
		
		// Only the exact string '0' takes this branch and shows pay_account as-is; any other text,
		// including '0.00' or a missing key, goes to the subtraction branch.
		if(json.optString("deposit_money").equals("0"))
		{
			viewHolder.tv_pay_account.setText("租金账户:" + json.optString("pay_account")+"元");	
			viewHolder.tv_deposit_money.setText("保证金:0" + "元");		
		}else if(!json.optString("deposit_money").equals("0"))
		{
			// optInt turns missing or non-numeric values into 0 and drops fractions; e.g.
			// pay_account 500 and deposit_money 200 show rent as 300 and deposit as 200.
			int i_pay_account = json.optInt("pay_account");
			int i_deposit_money = json.optInt("deposit_money");
			viewHolder.tv_pay_account.setText("租金:" + ( i_pay_account - i_deposit_money)+"元");	
			viewHolder.tv_deposit_money.setText("保证金:" + json.optInt("deposit_money")+"元");					
		}
		
		String rent_car_state;
		// A car_number of '0' or empty, which also covers a missing key, counts as not rented;
		// anything else counts as rented.
		if(json.optString("car_number").equals("0")||json.optString("car_number").equals(""))
		{
			rent_car_state="未租车";
		}
		else
		{
			rent_car_state="已租车";
		}
		
		viewHolder.tv_rent_state.setText(rent_car_state);	
		// Handlers are attached only if a listener exists at bind time.
		if (mOnItemClickListener != null)
		{					
			viewHolder.itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{			
					// Read at click time so a row shifted since binding still reports the record
					// it currently displays.
					int pos = viewHolder.getLayoutPosition();
					mOnItemClickListener.onItemClick(infoList.get(pos));
				}
			});
			viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{	
					int pos = viewHolder.getLayoutPosition();
					mOnItemClickListener.onItemLongClick(infoList.get(pos));
					// Not consuming the long press means the plain click listener also fires on
					// release.
					return false;
				}
			});					
		}		
	}
	@Override
	public int getItemCount()
	{
		return infoList.size();
	}
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
	{
		View v = View.inflate(viewGroup.getContext(), R.layout.recycler_customer_info, null);
		return new ViewHolder(v);
	}
	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		public TextView tv_username;
		public TextView tv_name;
		public TextView tv_deposit_money;
		public TextView tv_pay_account;
		public TextView tv_rent_state;  
		public ViewHolder(View view)
		{
			super(view);
			tv_username= (TextView)view.findViewById(R.id.tv_username);
			tv_name= (TextView)view.findViewById(R.id.tv_name);
			tv_deposit_money= (TextView)view.findViewById(R.id.tv_deposit_money);
			tv_pay_account= (TextView)view.findViewById(R.id.tv_pay_account);
			tv_rent_state= (TextView)view.findViewById(R.id.tv_rent_state);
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
