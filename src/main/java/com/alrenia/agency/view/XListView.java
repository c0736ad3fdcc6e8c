/*
 * A ListView that turns drags at either end into refresh and load-more requests. On each move, the
 * finger's travel divided by a damping factor goes into the height of the header content when the
 * first row shows, or into the bottom margin of the footer hint when the last row shows. On
 * release, a pull past its threshold starts the request and tells the IXListViewListener, and the
 * header stays open at full height while refreshing. Callers end a request with stopRefresh or
 * stopLoadMore, which clear the busy flag and reset the views.
 */
package com.alrenia.agency.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载更多的ListView。
 * It holds exactly one header (the refresh header, list position 0), so callers read their data at
 * position - 1. Header and footer are added as not selectable: a tap on them never reaches
 * onItemClick. The footer takes its own clicks and starts a load.
 */
public class XListView extends ListView {

    // 拖动时的阻尼
    private final static float OFFSET_RADIO = 1.8f;

    private IXListViewListener mListViewListener;
    /**
     * -1 means no pointer position is held. onTouchEvent sets it from the first event it sees and
     * resets it when a gesture ends.
     */
    private float mLastY = -1;

    // 头部
    private LinearLayout mHeaderContent;
    private TextView mHeaderHint;
    private TextView mHeaderTime;
    /**
     * The full header height, 60 dp. Pulling past it arms a refresh, and the header is held at
     * this height while refreshing.
     */
    private int mHeaderViewHeight;
    private boolean mEnablePullRefresh = true;
    private boolean mPullRefreshing = false;

    // 底部
    private TextView mFooterHint;
    /**
     * A pull-up must push the footer margin past this, 50 dp, before a release starts a load.
     */
    private int mPullLoadDelta;
    /**
     * Load more stays off until setPullLoadEnable(true) shows the footer hint.
     */
    private boolean mEnablePullLoad = false;
    private boolean mPullLoading = false;

    public XListView(Context context) {
        super(context);
        initWithContext(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWithContext(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWithContext(context);
    }

    private void initWithContext(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        mHeaderViewHeight = (int) (60 * density);
        mPullLoadDelta = (int) (50 * density);

        // The header content starts at height 0 and grows while the user pulls down.
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        mHeaderContent = new LinearLayout(context);
        mHeaderContent.setOrientation(LinearLayout.VERTICAL);
        mHeaderContent.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        mHeaderContent.setPadding(0, 0, 0, (int) (8 * density));
        mHeaderHint = new TextView(context);
        mHeaderHint.setTextColor(Color.DKGRAY);
        mHeaderHint.setText("下拉刷新");
        mHeaderTime = new TextView(context);
        mHeaderTime.setTextColor(Color.GRAY);
        mHeaderTime.setTextSize(12);
        mHeaderContent.addView(mHeaderHint);
        mHeaderContent.addView(mHeaderTime);
        // Height 0 keeps the header content closed. setHeaderHeight changes this same LayoutParams
        // height, which getHeaderHeight reads back as the current pull distance.
        header.addView(mHeaderContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(header, null, false);

        LinearLayout footer = new LinearLayout(context);
        footer.setOrientation(LinearLayout.VERTICAL);
        mFooterHint = new TextView(context);
        mFooterHint.setGravity(Gravity.CENTER);
        mFooterHint.setTextColor(Color.DKGRAY);
        mFooterHint.setPadding(0, (int) (12 * density), 0, (int) (12 * density));
        mFooterHint.setText("查看更多");
        // The hint stays GONE until load more is enabled, so the footer takes no height.
        mFooterHint.setVisibility(View.GONE);
        footer.addView(mFooterHint, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mFooterHint.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap loads just as a pull-up does; startLoadMore ignores it while load more is
                // off or already running.
                startLoadMore();
            }
        });
        addFooterView(footer, null, false);
    }

    /**
     * 是否可以下拉刷新
     */
    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        // Only the header content is hidden; a refresh already running keeps going.
        mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 是否可以加载更多，打开时显示底部的“查看更多”
     */
    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        if (enable) {
            // Enabling clears a busy flag left from a load that was running when the footer was
            // last switched off, so that load cannot block the next one.
            mPullLoading = false;
            mFooterHint.setText("查看更多");
            mFooterHint.setVisibility(View.VISIBLE);
        } else {
            mFooterHint.setVisibility(View.GONE);
        }
    }

    /**
     * 停止刷新，收起头部
     */
    public void stopRefresh() {
        mPullRefreshing = false;
        // The header closes straight to 0, with no animation.
        setHeaderHeight(0);
        mHeaderHint.setText("下拉刷新");
    }

    /**
     * 停止加载更多，恢复底部
     */
    public void stopLoadMore() {
        mPullLoading = false;
        setFooterMargin(0);
        mFooterHint.setText("查看更多");
    }

    /**
     * 最近刷新的时间
     */
    public void setRefreshTime(String time) {
        mHeaderTime.setText("最近更新：" + time);
    }

    public void setXListViewListener(IXListViewListener l) {
        mListViewListener = l;
    }

    private int getHeaderHeight() {
        return mHeaderContent.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        // Negative values are clamped, so an upward drag never takes the header below closed;
        // setFooterMargin does the same for the footer.
        if (height < 0) height = 0;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
        lp.height = height;
        mHeaderContent.setLayoutParams(lp);
    }

    private int getFooterMargin() {
        return ((LinearLayout.LayoutParams) mFooterHint.getLayoutParams()).bottomMargin;
    }

    private void setFooterMargin(int margin) {
        if (margin < 0) margin = 0;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFooterHint.getLayoutParams();
        lp.bottomMargin = margin;
        mFooterHint.setLayoutParams(lp);
    }

    private void updateHeaderHeight(float delta) {
        // The cast drops the fraction on every move. For example, a 10 px move gives 10 / 1.8 =
        // 5.55, which is applied as 5.
        setHeaderHeight((int) delta + getHeaderHeight());
        if (!mPullRefreshing) {
            mHeaderHint.setText(getHeaderHeight() > mHeaderViewHeight ? "松开刷新数据" : "下拉刷新");
        }
        // This scrolls back to position 0, so the growing header stays in view at the top.
        setSelection(0);
    }

    private void updateFooterMargin(float delta) {
        // Here delta is positive for an upward pull, because the caller negates deltaY.
        setFooterMargin((int) delta + getFooterMargin());
        if (!mPullLoading) {
            mFooterHint.setText(getFooterMargin() > mPullLoadDelta ? "松开载入更多" : "查看更多");
        }
    }

    private void startRefresh() {
        // A second release while refreshing does not call onRefresh again.
        if (mPullRefreshing) return;
        mPullRefreshing = true;
        mHeaderHint.setText("正在加载...");
        if (mListViewListener != null) {
            mListViewListener.onRefresh();
        }
    }

    private void startLoadMore() {
        if (!mEnablePullLoad || mPullLoading) return;
        mPullLoading = true;
        mFooterHint.setText("正在加载...");
        if (mListViewListener != null) {
            mListViewListener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // This covers a gesture whose first event here is not ACTION_DOWN: the first move then
        // gives a delta of 0 instead of a jump.
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw screen Y does not shift when the list scrolls or the header resizes under
                // the finger, so each delta is the finger's real travel.
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // The header branch wins when both ends show, as in a list shorter than the
                // screen. A header height above 0 lets an upward drag shrink an open header. In
                // the footer test, getCount() includes the header and footer, so the last position
                // is the footer itself.
                if (mEnablePullRefresh && getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
                    // 第一项显示时下拉，头部跟着变高
                    updateHeaderHeight(deltaY / OFFSET_RADIO);
                } else if (mEnablePullLoad && getLastVisiblePosition() == getCount() - 1 && (getFooterMargin() > 0 || deltaY < 0)) {
                    // 最后一项显示时上拉，底部跟着抬高
                    updateFooterMargin(-deltaY / OFFSET_RADIO);
                }
                break;
            default:
                // The default case takes ACTION_UP, ACTION_CANCEL and every other action, so a
                // cancelled gesture also runs the release checks below.
                mLastY = -1;
                if (getFirstVisiblePosition() == 0 && getHeaderHeight() > 0) {
                    // For example, a header pulled to 70 dp against the 60 dp threshold starts a
                    // refresh and settles at 60 dp; one pulled to 50 dp simply closes.
                    if (mEnablePullRefresh && getHeaderHeight() > mHeaderViewHeight) {
                        startRefresh();
                    }
                    // 刷新中保留头部，否则收起
                    setHeaderHeight(mPullRefreshing ? mHeaderViewHeight : 0);
                }
                // Unlike the header, the footer always snaps back to 0, even while loading; only
                // the hint text shows that a load is running.
                if (getFooterMargin() > 0) {
                    if (getFooterMargin() > mPullLoadDelta) {
                        startLoadMore();
                    }
                    setFooterMargin(0);
                }
                break;
        }
        // Every event is still passed on, so ListView keeps its own scrolling and clicks during
        // pulls.
        return super.onTouchEvent(ev);
    }

    /**
     * 下拉刷新、加载更多的回调
     */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
