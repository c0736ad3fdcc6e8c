/*
 * Shows feedback entries, each a JSONObject with username, name, creation time and text, as
 * RecyclerView rows. onCreateViewHolder inflates the row, ViewHolder caches its four text views,
 * and onBindViewHolder fills them. Click and long-click handlers are attached at bind time only
 * when a listener is already set, and each passes the entry at the row's current layout position
 * to it.
 */
package com.alrenia.agency.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrenia.agency.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class SuggestionsAdapter extends RecyclerView.Adapter <SuggestionsAdapter.ViewHolder> {

    /**
     * The caller's list reference is kept, so its changes show once the adapter is notified.
     */
    private ArrayList<JSONObject> suggestionList = null;

    public SuggestionsAdapter(ArrayList<JSONObject> suggestionList){
        this.suggestionList = suggestionList;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {

        JSONObject bean = suggestionList.get(position);
        viewHolder.tv_username.setText(bean.optString("username"));
        viewHolder.tv_name.setText(bean.optString("name"));
        // create_time is shown as stored, with no formatting.
        viewHolder.tv_time.setText(bean.optString("create_time"));
        viewHolder.tv_suggestions.setText(bean.optString("info"));

        // Rows bound before setOnItemClickListener is called stay without handlers until they are
        // bound again.
        if(mOnItemClickListener != null) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reading the position at tap time keeps the entry in step with the row's
                    // current place rather than the position given to this bind.
                    int pos = viewHolder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(suggestionList.get(pos));
                }
            });

            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    int pos = viewHolder.getLayoutPosition();
                    mOnItemClickListener.onItemLongClick(suggestionList.get(pos));

                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    return true;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return suggestionList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null parent, the row's root layout parameters are not resolved against the
        // RecyclerView.
        View view = View.inflate(parent.getContext(), R.layout.recycler_suggestions, null);
        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_username, tv_time, tv_name, tv_suggestions;

        public ViewHolder(View view) {
            super(view);
            tv_username = (TextView) view.findViewById(R.id.tv_username);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            tv_time = (TextView) view.findViewById(R.id.tv_time);
            tv_suggestions = (TextView) view.findViewById(R.id.tv_suggestions);
        }
    }


    public interface OnItemClickListener {
        void onItemClick(JSONObject suggestion);

        void onItemLongClick(JSONObject suggestion);
    }

    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(SuggestionsAdapter.OnItemClickListener listener) {
        // Handlers already attached read this field when they fire, so a replacement listener
        // takes effect on existing rows too.
        this.mOnItemClickListener = listener;
    }
}
