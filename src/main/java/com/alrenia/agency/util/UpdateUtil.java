/*
 * Compares a server version code with the installed one, and on request downloads an apk with
 * xUtils into the app's external files directory, then opens the package installer on it.
 * downloadApk creates the progress dialog first; the download callbacks then update the dialog and
 * close it, so they rely on that field already being set.
 */
package com.alrenia.agency.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.io.File;

/**
 * 软件更新：比较版本号，下载并安装新的apk。
 */
public class UpdateUtil {
    private Context mContext;
    private ProgressDialog mProgressDialog;

    public UpdateUtil(Context context) {
        mContext = context;
    }

    //服务器版本号大于当前版本号时需要更新
    public boolean isUpdate(String version) {
        try {
            // The server value must be a plain integer code: "12" against installed 11 gives true,
            // while "1.2" fails to parse and counts as no update.
            return Integer.parseInt(version.trim()) > AppUtil.getVersionCode(mContext);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    //下载apk，下载完成后打开安装界面
    public void downloadApk(String url) {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMessage("正在下载更新");
        mProgressDialog.setMax(100);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        RequestParams params = new RequestParams(url);
        // The path is fixed, with auto-rename and resume off, so the download always lands in
        // update.apk and is not continued from an earlier partial file.
        params.setSaveFilePath(new File(mContext.getExternalFilesDir(null), "update.apk").getAbsolutePath());
        params.setAutoRename(false);
        params.setAutoResume(false);
        x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // total is not positive when the length is unknown, and the bar then stays put;
                // for example, 512 of 2048 bytes gives 25.
                if (total > 0) {
                    mProgressDialog.setProgress((int) (current * 100 / total));
                }
            }

            @Override
            public void onSuccess(File result) {
                // The dialog is not closed here but in onFinished, which xUtils calls after
                // success, error or cancel.
                installApk(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
                Toast.makeText(mContext, "下载失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
                mProgressDialog.dismiss();
            }
        });
    }

    private void installApk(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        // From Android 7.0 a file Uri passed to another app throws, so this uses a content Uri
        // from the provider whose authority is packageName + ".fileprovider", and grants the
        // installer read access to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        mContext.startActivity(intent);
    }
}
