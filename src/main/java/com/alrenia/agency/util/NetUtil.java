/*
 * hasNet reads the active network, and doXutilsHttp posts the params through xUtils3 and passes
 * the raw response body to the callback on success. On error it dismisses DialogUtil's shared
 * progress dialog, so a caller's spinner does not stay up, and shows a toast only when the error
 * was not raised from the success callback itself.
 */
package com.alrenia.agency.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 网络工具：判断网络，用xUtils3发送请求（POST），结果在主线程交给CallBack。
 */
public class NetUtil {

    public interface CallBack {
        void onResponse(String result);
    }

    //判断是否有网络连接
    public static boolean hasNet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return info != null && info.isConnected();
    }

    //发送请求，请求失败时关闭进度框并提示用户
    public static void doXutilsHttp(final Context context, RequestParams params, final CallBack callBack) {
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                callBack.onResponse(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
                DialogUtil.dismissProgressDialog();
                if (!isOnCallback) {
                    Toast.makeText(context, "网络请求失败，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
