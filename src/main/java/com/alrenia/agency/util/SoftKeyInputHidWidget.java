/*
 * Reads the platform's status_bar_height dimension in pixels, returning 0 when no such resource is
 * found.
 */
package com.alrenia.agency.util;

import android.content.Context;

/**
 * 软键盘相关：状态栏高度。
 */
public class SoftKeyInputHidWidget {

    //状态栏高度（px）
    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }
}
