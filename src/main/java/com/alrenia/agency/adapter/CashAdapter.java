/*
 * Feeds a ListView with settlement records held as JSONObjects, one row per list entry. The list
 * passed in is kept by reference, so refresh swaps in a new list, addData appends into whichever
 * list is current, and getData hands out that same live list. getView inflates the row layout only
 * when no recycled row is offered, caches its seven TextViews in a ViewHolder stored as the view's
 * tag, then fills them from the record at that position.
 */
package com.alrenia.agency.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrenia.agency.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class CashAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;
	/**
	 * Backing list read directly by getCount and getView, so its size must match what the ListView
	 * was last told through notifyDataSetChanged.
	 */
	private ArrayList<JSONObject> data;

	public CashAdapter(Context context, ArrayList<JSONObject> data)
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
		
		// Empty input adds nothing and skips notifyDataSetChanged; otherwise every entry is
		// appended in order and the view is notified once.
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
		public TextView cash_time;
		public TextView cash_number;
		public TextView cash_status;
		public TextView cash_money;
		public TextView cash_real_money;
		public TextView cash_get_money;
		public TextView cash_cut;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		Log.v("MyListViewBase", "getView " + position + " " + convertView);
		// A null convertView means no row is available for reuse, so the layout is inflated and
		// its views looked up once; a reused row already carries its ViewHolder as its tag.
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.recycler_cash_manager, null);
			holder = new ViewHolder();
			holder.cash_time = (TextView) convertView.findViewById(R.id.cash_time);
			holder.cash_number = (TextView) convertView.findViewById(R.id.cash_number);
			holder.cash_status = (TextView) convertView.findViewById(R.id.cash_status);
			holder.cash_money= (TextView) convertView.findViewById(R.id.cash_money);
			holder.cash_real_money= (TextView) convertView.findViewById(R.id.cash_real_money);
			holder.cash_get_money = (TextView) convertView.findViewById(R.id.cash_get_money);
			holder.cash_cut = (TextView) convertView.findViewById(R.id.cash_cut);
			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		JSONObject json = data.get(position);

		// optString yields an empty string for a missing key, so absent dates still print the
		// label and the '~' separator.
		holder.cash_time.setText("结算时间:" + json.optString("fromtime")+ "~" + json.optString("totime"));
		holder.cash_number.setText("订单总数:" + json.optString("ordernums"));
		Log.e("jj", "status  " + json.optString("status"));
		// Four status codes map to fixed labels and colors; a status outside these four sets
		// neither text nor color here.
		if (json.optString("status").equals("WAIT"))
		{
			holder.cash_status.setText("状态:待确认");
			holder.cash_status.setTextColor(Color.GREEN);
		} else if (json.optString("status").equals("CONFIRMED"))
		{
			holder.cash_status.setText("状态:已确认");
			holder.cash_status.setTextColor(Color.GREEN);
		} else if (json.optString("status").equals("REJECTED"))
		{
			holder.cash_status.setText("状态:已拒绝");
			holder.cash_status.setTextColor(Color.RED);
		}
		else if (json.optString("status").equals("FINISHED"))
		{
			holder.cash_status.setTextColor(Color.BLACK);
			holder.cash_status.setText("状态:已结算");
		}

		holder.cash_money.setText("总金额:" + json.optString("totalamount")+ "元");	
		
		holder.cash_real_money.setText("结算金额:" + json.optString("payment")+ "元");
		
		holder.cash_get_money.setText("实际支付金额:" + json.optString("amount")+ "元");
		
		holder.cash_cut.setText("抵用金:" + json.optString("voucher")+ "元");

		return convertView;
	}

}
