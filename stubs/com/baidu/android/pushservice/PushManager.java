// Stand-in for the Baidu push SDK's start call (com.baidu.android.pushservice.PushManager): no
// push service can be had here. startWork binds this device at once: it keeps a user id and a
// channel id for the app and reports them through the RECEIVE broadcast, as the service does.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
    public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
    public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
    public static final String ACTION_CLICK = "com.baidu.android.pushservice.action.notification.CLICK";

    public static void startWork(Context context, int loginType, String apiKey) {
        SharedPreferences pref = context.getSharedPreferences("baidu_push", Context.MODE_PRIVATE);
        String userId = pref.getString("user_id", null);
        if (userId == null) {
            userId = Long.toString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
            pref.edit().putString("user_id", userId).putString("channel_id", Long.toString(System.nanoTime())).commit();
        }
        Intent intent = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
        intent.putExtra("method", "method_bind");
        intent.putExtra("error_msg", 0);
        intent.putExtra("app_id", apiKey);
        intent.putExtra("user_id", userId);
        intent.putExtra("channel_id", pref.getString("channel_id", null));
        intent.putExtra("request_id", UUID.randomUUID().toString());
        context.sendBroadcast(intent);
    }
}
