/*
 * Attaches a layout listener to the first child of the activity's content frame. When the visible
 * window height changes and more than a quarter of the root view is hidden, the child is sized to
 * the visible height; otherwise it goes back to MATCH_PARENT. Call assistActivity after
 * setContentView, so that the child exists.
 */
package com.alrenia.agency.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 软键盘弹出时缩小内容区域，使输入框不被遮挡。
 */
public class SoftHideKeyBoardUtil {
    private View mChildOfContent;
    /**
     * Starts at 0, so the first layout pass always applies a height.
     */
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;

    public static void assistActivity(Activity activity) {
        new SoftHideKeyBoardUtil(activity);
    }

    private SoftHideKeyBoardUtil(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // Visible window height, which shrinks while the keyboard covers part of the window.
        int usableHeightNow = r.bottom - r.top;
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // Example: root 1920 and visible 1100 give a difference of 820, which is over 480, so
            // the child becomes 1100 high; a small gap such as the status bar stays under a
            // quarter.
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                //键盘弹出
                frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
            } else {
                //键盘收起
                frameLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            }
            mChildOfContent.requestLayout();
            // Recording the height means later layout passes with no change skip requestLayout and
            // do not loop.
            usableHeightPrevious = usableHeightNow;
        }
    }
}
