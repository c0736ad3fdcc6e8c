/*
 * Listens for each global layout of the view tree and measures how far the visible window frame
 * ends above the bottom of the root view. A gap of more than a quarter of the root's height counts
 * as an open keyboard. The last state and height are kept, and the listener is called only when
 * the state flips or the open keyboard's height changes.
 */
package com.alrenia.agency.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * A FrameLayout that tells its listener when the soft keyboard shows or hides. It compares the
 * window's visible frame with the root view's height on every layout pass.
 */
public class KeyboardLayout extends FrameLayout {

    private KeyboardLayoutListener mListener;
    private boolean mIsKeyboardActive = false;
    private int mKeyboardHeight = 0;

    public KeyboardLayout(Context context) {
        super(context);
        init();
    }

    public KeyboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                getWindowVisibleDisplayFrame(r);
                int screenHeight = getRootView().getHeight();
                // For example, a root 1920 px high with the visible bottom at 1100 gives a gap of
                // 820, which is more than 480, so the keyboard is reported as shown with height
                // 820.
                int heightDiff = screenHeight - r.bottom;
                // 高度差超过屏幕的1/4才算键盘弹起，状态栏、导航栏不算
                boolean isActive = heightDiff > screenHeight / 4;
                if (isActive != mIsKeyboardActive || (isActive && heightDiff != mKeyboardHeight)) {
                    mIsKeyboardActive = isActive;
                    // A closed keyboard is stored and reported with height 0.
                    mKeyboardHeight = isActive ? heightDiff : 0;
                    if (mListener != null) {
                        mListener.onKeyboardStateChanged(mIsKeyboardActive, mKeyboardHeight);
                    }
                }
            }
        });
    }

    /**
     * Only one listener is kept, and a new one replaces the old. It is first called at the next
     * change, not with the current state.
     */
    public void setKeyboardListener(KeyboardLayoutListener listener) {
        mListener = listener;
    }

    /**
     * 软键盘弹起、收起的回调
     */
    public interface KeyboardLayoutListener {
        void onKeyboardStateChanged(boolean isActive, int keyboardHeight);
    }
}
