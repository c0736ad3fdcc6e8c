/*
 * Shows a list of strings as tappable, centered text tiles in a RecyclerView and passes the tapped
 * string to an ElectricRecyclerView callback. Each tile is built in code as a FrameLayout around
 * one TextView that carries a fixed id, which TypeTextHolder uses to find it again. On attachment
 * it adjusts spans: in a GridLayoutManager every item takes one column, and in a
 * StaggeredGridLayoutManager the item at position 0 spans the full row.
 */
package com.alrenia.agency.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alrenia.agency.R;

import java.util.ArrayList;

import org.xutils.common.util.DensityUtil;

public class ElectricTypeRecycleAdapter extends RecyclerView.Adapter<ElectricTypeRecycleAdapter.TypeTextHolder> {

    private ArrayList<String> mElectricList = new ArrayList<>();
    private Context mContext;
    /**
     * One params instance shared by every frame created in onCreateViewHolder.
     */
    private FrameLayout.LayoutParams mParentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    /**
     * Also shared: every TextView created here references this object, so the margins set in
     * onCreateViewHolder apply to all of them at once.
     */
    private FrameLayout.LayoutParams mChildParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_NORMAL = 1;

    // 电量展示页面回调接口
    public interface ElectricRecyclerView {
        void onClick(String typeText);
    }

    /**
     * Public and nullable; a tap while it is still unset throws from the click handler.
     */
    public ElectricRecyclerView mRecyclerClick;

    /**
     * 设置点击接口
     *
     * @param mRecyclerClick ElectricRecyclerView
     */
    public void setOnClick(ElectricRecyclerView mRecyclerClick) {
        this.mRecyclerClick = mRecyclerClick;
    }

    public ElectricTypeRecycleAdapter(Context context, ArrayList<String> list) {
        this.mContext = context;
        this.mElectricList = list;
    }

    @Override
    public TypeTextHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        FrameLayout layout = new FrameLayout(mContext);
        layout.setLayoutParams(mParentParams);

        TextView textElectricType = new TextView(mContext);
        textElectricType.setLayoutParams(mChildParams);
        textElectricType.setGravity(Gravity.CENTER);
        textElectricType.setBackgroundResource(R.mipmap.show_car_ele_type);
        textElectricType.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        // TypeTextHolder's findViewById relies on this id; without it tvType would be null.
        textElectricType.setId(R.id.textElectricType);

        // DensityUtil.dip2px converts dp to pixels for the current screen, giving 6dp left and
        // right and 4dp top and bottom margins.
        final int leftMargin = DensityUtil.dip2px(6);
        final int topMargin = DensityUtil.dip2px(4);
        // Set after setLayoutParams, but on the same shared object, so the TextView just
        // configured picks up these margins as well.
        mChildParams.setMargins(leftMargin, topMargin, leftMargin, topMargin);
        layout.addView(textElectricType);
        return new TypeTextHolder(layout);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // Only a GridLayoutManager gets a span lookup; any other manager is left as it is.
        if (manager instanceof GridLayoutManager) {
            ((GridLayoutManager) manager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {

                    // Every position, including 0, occupies a single span.
                    return 1;
                }
            });
        }
    }

    @Override
    public void onViewAttachedToWindow(TypeTextHolder holder) {
        super.onViewAttachedToWindow(holder);
        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        // The null and type checks mean this only acts when a StaggeredGridLayoutManager has
        // supplied the params.
        if (layoutParams != null && layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
            //第一項始終占滿整行
            ((StaggeredGridLayoutManager.LayoutParams) layoutParams).setFullSpan(holder.getLayoutPosition() == 0);
        }
    }

    @Override
    public void onBindViewHolder(TypeTextHolder holder, int i) {
        // Captured as final so the click handler reports the string bound to this row.
        final String type = mElectricList.get(i);
        holder.tvType.setText(type);
        holder.tvType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is checked at tap time rather than bind time, so setting it any
                // time before the first tap is enough.
                if (mRecyclerClick == null) {
                    throw new NullPointerException("please implements interface of ElectricRecyclerView");
                }
                mRecyclerClick.onClick(type);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mElectricList.size();
    }

    public class TypeTextHolder extends RecyclerView.ViewHolder {
        public TextView tvType;

        public TypeTextHolder(View itemView) {
            super(itemView);
            tvType = (TextView) itemView.findViewById(R.id.textElectricType);
        }
    }

}
