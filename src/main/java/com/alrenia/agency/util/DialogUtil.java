/*
 * Static dialog helpers. One progress dialog is held in a static field: showing a new one first
 * dismisses the old, and dismissProgressDialog clears the field, so callers keep no reference. The
 * notice, message and cash dialogs are built on each call and pass button taps to a
 * NoticeCallBack. showMapMenu returns its PopupWindow so the caller can dismiss it.
 */
package com.alrenia.agency.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 对话框工具：全局唯一的进度框、确认框、提示框和弹出窗口。
 */
public class DialogUtil {
    /**
     * Keeps the last progress dialog, and with it its Context, until dismissProgressDialog clears
     * it.
     */
    private static ProgressDialog progressDialog;

    /**
     * confirm answers the positive button and cancel the negative one, which the cash dialog
     * labels as choosing a date.
     */
    public interface NoticeCallBack {
        void confirm();

        void cancel();
    }

    public static void showProgressDialog(Context context, String message) {
        // Defaults: Back closes the dialog, but a tap outside it does not.
        showProgressDialog(context, message, true, false);
    }

    //显示进度框，新的进度框替换旧的
    public static void showProgressDialog(Context context, String message, boolean cancelable, boolean cancelOnTouchOutside) {
        // Dismissing first keeps at most one progress dialog on screen.
        dismissProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        progressDialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        progressDialog.show();
    }

    //关闭进度框，没有进度框时什么也不做
    public static void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Cleared even when the dialog is no longer showing, for example after Back closed it,
            // so the next show starts fresh.
            progressDialog = null;
        }
    }

    public static void showNoticeDialog(String message, Context context, NoticeCallBack callBack) {
        // A null title leaves the dialog with no title.
        showNoticeDialog(null, message, context, callBack);
    }

    //确定/取消对话框
    public static void showNoticeDialog(String title, String message, Context context, final NoticeCallBack callBack) {
        // Not cancelable, so only the two buttons close it, and each tap reaches callBack, which
        // must not be null.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callBack.confirm();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callBack.cancel();
                    }
                })
                .show();
    }

    //只有一个确定按钮的提示框
    public static void showMessageDialog(String title, String message, Context context, final NoticeCallBack callBack) {
        // With only a positive button, cancel is never called from this dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callBack.confirm();
                    }
                })
                .show();
    }

    //提现对话框：确定按默认截止日期（昨天）提现，选择日期则由调用者弹出日期选择
    public static void showCashDialog(String message, Context context, final NoticeCallBack callBack) {
        // This dialog stays cancelable, so Back closes it without calling either callback method.
        new AlertDialog.Builder(context)
                .setTitle("提现")
                .setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callBack.confirm();
                    }
                })
                .setNegativeButton("选择日期", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callBack.cancel();
                    }
                })
                .show();
    }

    //在整个屏幕上弹出view，调用者自己设置内部大小和按钮
    public static PopupWindow showMapMenu(Activity activity, View anchor, View view) {
        // Focusable and full-screen in both directions; the caller's view draws any backdrop and
        // places its own content.
        PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // The transparent background leaves all visible drawing to the caller's view.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The anchor supplies only the window to attach to; centring with zero offsets places the
        // full-size popup over the whole screen.
        popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        return popupWindow;
    }
}
