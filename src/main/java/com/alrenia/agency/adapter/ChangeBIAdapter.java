/*
 * Shows records in a ListView, one row per JSONObject with a bike code, creation time, electricity
 * percentage and a person's name. refresh replaces the list reference while addData appends into
 * the current list, and each notifies the ListView; getView reuses recycled rows through a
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

public class ChangeBIAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;
	private ArrayList<JSONObject> data;

	public ChangeBIAdapter(Context context, ArrayList<JSONObject> data)
	{
		mInflater = LayoutInflater.from(context);
		this.data = data;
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
		
		// Empty input leaves the list untouched and triggers no redraw; otherwise entries are
		// appended in order with a single notify.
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
		public TextView tv_bikecode;
		public TextView tv_time;
		public TextView tv_elec;
		public TextView tv_showman;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		Log.v("MyListViewBase", "getView " + position + " " + convertView);
		// Inflation and the four findViewById lookups happen only for a fresh row; a recycled row
		// reuses the holder stored by setTag.
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.refund_dep_record, null);
			holder = new ViewHolder();
			holder.tv_bikecode = (TextView) convertView.findViewById(R.id.tv_bikecode);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_elec = (TextView) convertView.findViewById(R.id.tv_elec);
			holder.tv_showman = (TextView) convertView.findViewById(R.id.tv_showman);
			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		JSONObject json = data.get(position);
		holder.tv_bikecode.setText(json.optString("bikecode"));
		holder.tv_time.setText(json.optString("createtime"));
		// The raw electricity value gets a percent sign appended, so 85 shows as '85 %'; a missing
		// key shows just ' %'.
		holder.tv_elec.setText(json.optString("electricity")+" %");
		holder.tv_showman.setText(json.optString("truename"));

		return convertView;
	}

}
