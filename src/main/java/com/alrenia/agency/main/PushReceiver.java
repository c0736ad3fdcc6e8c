/*
 * Handles push broadcasts by their integer action code in the extras. Action 10002 logs the client
 * id, and 10001 parses the payload bytes as JSON with code_id and msg. Code t0 posts a plain
 * reminder notification with an empty intent, and t2 posts an identity notice that opens
 * CustomerManagerActivity. Codes t1 and t3 are accepted but do nothing.
 */
package com.alrenia.agency.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.alrenia.agency.util.NotificationUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个推消息接收
 */
public class PushReceiver extends BroadcastReceiver {
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    @Override
    public void onReceive(Context context, Intent intent) {
        sp=MyApplication.getApp().getSp();
        editor=sp.edit();
        Bundle bundle = intent.getExtras();
        // Reads the action from the extras bundle; unknown actions fall through to default and are
        // ignored.
        switch (bundle.getInt("action")) {
            case 10002:
                Log.i("个推CID",bundle.getString("clientid"));
                break;
                    case 10001:
                        // 获取透传（payload）数据
                        byte[] payload = bundle.getByteArray("payload");
                        if (payload != null) {
                            // Decodes with the platform default charset, which is UTF-8 on
                            // Android.
                            String data = new String(payload);
                            Log.i("透传数据",data);
                            try {
                                JSONObject jsonObject=new JSONObject(data);
                                // getString throws if code_id or msg is absent; the exception is
                                // printed and no notification is shown.
                                String code=jsonObject.getString("code_id");
                                String msg=jsonObject.getString("msg");
                                switch (code){
                                    case "t0":
                                        NotificationUtil.setNotification(context,new Intent(),"租八戒","消息提醒",msg);
                                        break;
                                    case "t1":
                                        break;
                                    case "t2":
                                        NotificationUtil.setNotification(context,new Intent(context,CustomerManagerActivity.class),"租八戒","身份验证通知",msg);
                                        break;
                                    case "t3":
                                        break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
            default:
                break;
        }
    }
}
