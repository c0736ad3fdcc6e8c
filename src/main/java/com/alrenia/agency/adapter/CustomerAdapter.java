/*
 * Lists customer records in a ListView, each record being a JSONObject whose person data and
 * account balances sit in two nested objects. The adapter keeps the caller's list by reference:
 * refresh swaps it, addData appends into it, and getData returns it live. getView builds or reuses
 * a row via a ViewHolder cached as the view's tag and writes five labelled values into it.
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

public class CustomerAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;
	/**
	 * Shared with the caller rather than copied, so getCount and getView see any change to it,
	 * which the ListView only learns of through notifyDataSetChanged.
	 */
	private ArrayList<JSONObject> data;

	public CustomerAdapter(Context context, ArrayList<JSONObject> data)
	{
		mInflater = LayoutInflater.from(context);
		this.data = data;
	}

	public ArrayList<JSONObject> getData()
	{
		return this.data;
	}

	@Override
	public int getCount()
	{
		return data.size();
	}

	public void refresh(ArrayList<JSONObject> data)
	{
		this.data = data;
		notifyDataSetChanged();
	}

	public void addData(ArrayList<JSONObject> data)
	{
		
		// Empty input is a no-op with no redraw; otherwise all entries are appended in order and
		// one notify follows.
		if(data.size()>0)
		{		
			for (int i = 0; i < data.size(); i++)
			{
				this.data.add(data.get(i));				
			}
			notifyDataSetChanged();
		}
	}


	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	public final class ViewHolder
	{
		public TextView mag_name;
		public TextView mag_tel;
		public TextView mag_dep;
		public TextView mag_pay;
		public TextView mag_vor;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		Log.v("MyListViewBase", "getView " + position + " " + convertView);
		// Only a fresh row is inflated and searched for its five TextViews; a recycled row hands
		// back its holder from getTag.
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.recycler_customer_manager, null);
			holder = new ViewHolder();
			holder.mag_name = (TextView) convertView.findViewById(R.id.mag_name);
			holder.mag_tel = (TextView) convertView.findViewById(R.id.mag_tel);
			holder.mag_dep = (TextView) convertView.findViewById(R.id.mag_dep);
			holder.mag_pay = (TextView) convertView.findViewById(R.id.mag_pay);
			holder.mag_vor = (TextView) convertView.findViewById(R.id.mag_vor);
			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		JSONObject json = data.get(position);
		// Name and phone come from the nested 'member' object, while deposit, cash balance and
		// voucher come from the nested 'account' object.
		JSONObject member = json.optJSONObject("member");
		JSONObject account = json.optJSONObject("account");
		holder.mag_name.setText("姓名:" + member.optString("truename"));
		holder.mag_tel.setText("电话: " + member.optString("membername"));
		holder.mag_dep.setText("保证金: " + account.optString("deposit"));
		holder.mag_pay.setText("租金: " + account.optString("cashbalance"));
		holder.mag_vor.setText("代金券: " + account.optString("voucher"));

		return convertView;
	}

}
