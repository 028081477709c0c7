/*
 * Receives callbacks from the Baidu Frontia push service. onBind reports the push user and channel
 * ids, together with the app's uid, to the app server on a background thread, after making sure
 * Global holds a uid. onMessage parses the JSON message and, when the app is not in the
 * foreground, posts a notification. That notification opens a conversation, one of three message
 * lists or the main screen. It then always sends a local push.new_message broadcast. The remaining
 * callbacks do nothing.
 */
package com.quatetra.mimi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.quatetra.mimi.utils.Global;
import com.quatetra.mimi.utils.Utils;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends FrontiaPushMessageReceiver {
    private static final String TAG = PushReceiver.class.getName();

    @Override
    public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
        try {
            // If no uid is loaded yet, Global.init is tried once; if the uid is still empty there
            // is no user to bind, and nothing is sent.
            if (TextUtils.isEmpty(Global.gUid)) {
                Global.init(context);
                if (TextUtils.isEmpty(Global.gUid)) return;
            }

            // device_type is fixed at 3, and the uid is sent both as uid and as MMUID.
            final String url = "http://app-server.example/v1/user/pushbind?" + Global.BASIC_URL_PARAM + "&user_id="
                    + userId + "&channel_id=" + channelId + "&device_type=3&uid=" + Global.gUid
                    + "&MMUID=" + Global.gUid + "&app_channel=" + Utils.getChannel(context);

            // The request runs on a new thread because Android forbids network access on the main
            // thread, where receivers run. The response is only logged, and a failed request is
            // not retried.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    String resp = Utils.getUrl(url);
                    Log.d(TAG, "Bind push:" + resp);
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
    }

    @Override
    public void onSetTags(Context context, int errorCode, List<String> sucessTags, List<String> failTags, String requestId) {
    }

    @Override
    public void onDelTags(Context context, int errorCode, List<String> sucessTags, List<String> failTags, String requestId) {
    }

    @Override
    public void onListTags(Context context, int errorCode, List<String> tags, String requestId) {
    }

    @Override
    public void onMessage(Context context, String message, String customContentString) {
        // These defaults remain if the message is empty or not valid JSON, so the broadcast at the
        // end still goes out with null ids and a topic id of 0.
        String uid = null, username = null;
        int type = 0;
        long topic_id = 0;
        String text = null, title = null;

        if (!TextUtils.isEmpty(message)) {
            try {
                JSONObject root = new JSONObject(message);
                // Missing keys give a fixed default title and an empty description.
                title = root.optString("title", "觅觅");
                text = root.optString("description", "");
                JSONObject cus = root.getJSONObject("custom_content");
                if (cus != null) {
                    // Custom keys: t is the type, u the sender uid, n the sender name and i the
                    // topic id. A missing t or i leaves the type or topic id at 0.
                    type = cus.optInt("t", 0);
                    uid = cus.optString("u");
                    username = cus.optString("n");
                    topic_id = cus.optLong("i", 0);
                }
            } catch (JSONException e) {
            }
        }

        // Notifications are posted only while the app is in the background; in the foreground only
        // the broadcast below is sent.
        if (!Global.isInForeground) {
            Intent openIntent = null;
            // The notification id is the type, so a later message of the same type replaces the
            // earlier notification; two visitor messages, for example, show as one.
            int nid = type;
            if (uid != null && uid.length() > 2 && topic_id > 0) {
                openIntent = new Intent(context, DialogActivity.class);
                openIntent.putExtra("topic_uid", uid);
                openIntent.putExtra("topic_username", username);
                openIntent.putExtra("topic_id", topic_id);
                // Type 4 opens a private dialog; every other type a public topic.
                openIntent.putExtra("topic_type", type == 4 ? DialogActivity.TOPIC_TYPE_PRIVATE : DialogActivity.TOPIC_TYPE_PUBLIC);
                // For a topic message the id is the hash of the sender uid instead, giving one
                // notification per sender that each new message from that sender replaces.
                nid = uid.hashCode();
            } else {
                switch (type) {
                    case 1: // 关注
                        openIntent = new Intent(context, MsgWatcherActivity.class);
                        break;

                    case 2: // 打招呼
                        openIntent = new Intent(context, MsgSayHiActivity.class);
                        break;

                    case 3: // 访客
                        openIntent = new Intent(context, MsgVisitorActivity.class);
                        break;

                    default:
                        openIntent = new Intent(context, MainActivity.class);
                        openIntent.putExtra("new_message", true);
                        break;
                }
            }
            // enable_msg_notify defaults to on. When it is off nothing is posted, but the
            // broadcast still goes out.
            if (openIntent != null && Global.getBoolPref("enable_msg_notify", true)) {
                openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // one request code per notification so each keeps its own extras
                PendingIntent pIntent = PendingIntent.getActivity(context, nid, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                int defaults = Notification.DEFAULT_LIGHTS;
                boolean night_mode = false;
                if (Global.getBoolPref("enabel_msg_night_mode", false)) {
                    Calendar c = Calendar.getInstance();
                    int hour = c.get(Calendar.HOUR_OF_DAY);
                    // Quiet hours run from 22:00 to 07:59 local time: hour 23 or hour 7 counts as
                    // night, and hour 8 does not. Only sound and vibration are dropped; lights
                    // stay on.
                    if (hour < 8 || hour >= 22) night_mode = true;
                }
                if (Global.getBoolPref("enable_msg_sound", true) && !night_mode) {
                    defaults |= Notification.DEFAULT_SOUND;
                }
                if (Global.getBoolPref("enable_msg_vibrate", true) && !night_mode) {
                    defaults |= Notification.DEFAULT_VIBRATE;
                }

                // setAutoCancel removes the notification once it is tapped.
                Notification n = new NotificationCompat.Builder(context).setContentTitle(title).setContentText(text)
                        .setContentIntent(pIntent).setAutoCancel(true)
                        .setDefaults(defaults)
                        .setSmallIcon(R.drawable.ic_launcher).build();
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.notify(nid, n);
            }
        }

        // Sent for every message, in the foreground or not, with the same sender and topic fields
        // but without the type.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent("push.new_message");
        intent.putExtra("topic_uid", uid);
        intent.putExtra("topic_username", username);
        intent.putExtra("topic_id", topic_id);
        lbm.sendBroadcast(intent);
    }

    /**
     * Left empty; a tap opens the PendingIntent that onMessage attached to its notification.
     */
    @Override
    public void onNotificationClicked(Context context, String title,
                                      String description, String customContentString) {
    }
}
