package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the Getui push SDK: a push service with a stable client id (a UUID kept in the "getui" preferences).
 * initialize() starts it and sends the client id, sendPayload() delivers a pass-through message while it runs; both
 * reach the app as the "com.igexin.sdk.action.PUSH" broadcast (int "action" 10002 with "clientid", 10001 with byte[]
 * "payload"). stopService() stops it.
 */
public class PushManager {
    public static final String ACTION = "com.igexin.sdk.action.PUSH";
    private static PushManager instance;
    private boolean running;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public void initialize(Context context) {
        running = true;
        Intent intent = new Intent(ACTION).setPackage(context.getPackageName());
        intent.putExtra("action", 10002);
        intent.putExtra("clientid", getClientid(context));
        context.sendBroadcast(intent);
    }

    public String getClientid(Context context) {
        SharedPreferences sp = context.getSharedPreferences("getui", Context.MODE_PRIVATE);
        String cid = sp.getString("clientid", null);
        if (cid == null) {
            cid = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("clientid", cid).apply();
        }
        return cid;
    }

    public void stopService(Context context) {
        running = false;
    }

    /** The push server sends a pass-through message (JSON text); it arrives only while the service runs. */
    public static void sendPayload(Context context, String data) {
        if (!getInstance().running) {
            return;
        }
        Intent intent = new Intent(ACTION).setPackage(context.getPackageName());
        intent.putExtra("action", 10001);
        intent.putExtra("payload", data.getBytes(StandardCharsets.UTF_8));
        context.sendBroadcast(intent);
    }
}
