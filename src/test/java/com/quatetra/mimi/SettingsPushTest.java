/*
 * Drives the settings screens and push handling through Robolectric, using the AppTest helpers
 * (signIn, start, lastStarted, next, waitFor, toast, holdToRecord) and the test server at API.
 * Settings rows are checked by the intent each click starts. The update check switches between its
 * two answers through the mimi.update.version system property. Logout is followed by a fresh Weibo
 * sign-in. The push test binds through the PushManager stub, then sends MESSAGE broadcasts that
 * the app turns into a local "push.new_message" broadcast and, only while in the background, a
 * notification.
 */
package com.quatetra.mimi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.quatetra.mimi.start_pages.LoginActivity;
import com.quatetra.mimi.utils.Global;
import com.quatetra.mimi.utils.Utils;
import com.umeng.fb.FeedbackAgent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Settings, notification switches, recommended apps, the girls' privilege and push. */
public class SettingsPushTest extends AppTest {

    @Test
    public void settingsOpenEachEntry() throws Exception {
        // signIn returns the uid, which later checks compare against.
        String me = signIn("ws1_me", "小明", "M");
        SettingActivity s = start(SettingActivity.class, null);
        // The girls' privilege row stays hidden for a male ("M") account.
        assertEquals(View.GONE, s.findViewById(R.id.girl_rights).getVisibility());
        s.findViewById(R.id.about).performClick();
        // The intent the About click started is launched for real so its version label can be
        // read.
        AboutActivity about = start(AboutActivity.class, lastStarted());
        assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.about_app_version)).getText().toString());
        s.findViewById(R.id.feedback).performClick();
        // Opening feedback must have stored the signed-in uid as the FeedbackAgent contact.
        assertEquals(me, new FeedbackAgent(s).getUserInfo().getContact().get("uid"));
        s.findViewById(R.id.rec_app).performClick();
        assertEquals(RecAppActivity.class.getName(), lastStarted().getComponent().getClassName());
        s.findViewById(R.id.msg_notify).performClick();
        assertEquals(NotifySettingsActivity.class.getName(), lastStarted().getComponent().getClassName());
    }

    @Test
    public void updateCheckAnswersUpToDateOrOffersTheNewVersion() throws Exception {
        signIn("ws2_me", "小红", "F");
        SettingActivity s = start(SettingActivity.class, null);
        s.findViewById(R.id.check_update).performClick();
        // waitFor is needed because the check answers asynchronously; with no property set, the
        // answer is that the app is up to date.
        waitFor(() -> "已是最新版本".equals(toast()));
        // With version 2 set, the same click must open a dialog titled "发现新版本"; the finally block
        // clears the property so later tests see the default again.
        System.setProperty("mimi.update.version", "2");
        try {
            s.findViewById(R.id.check_update).performClick();
            waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
            assertEquals("发现新版本", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        } finally {
            System.clearProperty("mimi.update.version");
        }
    }

    @Test
    public void logoutLeadsBackToLoginAndTheAccountSignsInAgain() throws Exception {
        // The Weibo sign-in further down uses this account, and the last assertion needs it to
        // reach the uid that signIn returned.
        System.setProperty("weibo.account", "ws3_me");
        String me = signIn("wws3_me", "小红", "F");
        SettingActivity s = start(SettingActivity.class, null);
        s.findViewById(R.id.logout).performClick();
        assertTrue(s.isFinishing());
        Intent login = lastStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // CLEAR_TASK drops the signed-in screens, so Back cannot return to them.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Starting MainActivity again must route to login, which shows that logout cleared the
        // saved sign-in.
        LoginActivity l = next(start(MainActivity.class, null), LoginActivity.class);
        l.findViewById(R.id.login_weibo).performClick();
        waitFor(l::isFinishing);
        next(l, MainActivity.class);
        assertEquals(me, Global.gUid);
    }

    @Test
    public void notifySwitchesPersistAndHideTheirRows() {
        NotifySettingsActivity n = start(NotifySettingsActivity.class, null);
        // Turning messages off hides the sound row.
        n.findViewById(R.id.msg_switch).performClick();
        assertEquals(View.GONE, n.findViewById(R.id.sound_row).getVisibility());
        n.findViewById(R.id.night_switch).performClick();
        // A new instance must read the saved switches back: messages off, night mode on, and the
        // vibrate row hidden because messages are off.
        NotifySettingsActivity again = start(NotifySettingsActivity.class, null);
        assertFalse(again.findViewById(R.id.msg_switch).isSelected());
        assertTrue(again.findViewById(R.id.night_switch).isSelected());
        assertEquals(View.GONE, again.findViewById(R.id.vibrate_row).getVisibility());
    }

    @Test
    public void recommendedAppsOpenTheirLinks() {
        RecAppActivity r = start(RecAppActivity.class, null);
        ListView list = r.findViewById(android.R.id.list);
        // Four apps are listed; the first opens its download link with ACTION_VIEW.
        assertEquals(4, list.getCount());
        list.performItemClick(null, 0, 0);
        Intent view = lastStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://download.example/maimai_download", view.getDataString());
    }

    @Test
    public void girlRightsSavesTitleAndVoice() throws Exception {
        String me = signIn("ws4_me", "小红", "F");
        GirlRightsActivity g = start(GirlRightsActivity.class, null);
        // The server's text has to load before the screen is used.
        waitFor(() -> ((TextView) g.findViewById(R.id.text)).getText().length() > 0);
        // Switching off hides the panel; the second click turns it back on so the saved privilege
        // has content.
        g.findViewById(R.id.switch_btn).performClick();
        assertEquals(View.GONE, g.findViewById(R.id.content_panel).getVisibility());
        g.findViewById(R.id.switch_btn).performClick();
        g.findViewById(R.id.text).performClick();
        Intent pickText = shadowOf(g).getNextStartedActivityForResult().intent;
        // The text picker answers through the "text" extra.
        shadowOf(g).receiveResult(pickText, Activity.RESULT_OK, new Intent().putExtra("text", "你最喜欢的电影?"));
        // The play button appears only once the held recording has finished.
        holdToRecord(g, g.findViewById(R.id.topic_voice));
        waitFor(() -> g.findViewById(R.id.play_audio).getVisibility() == View.VISIBLE);
        g.findViewById(R.id.finish).performClick();
        waitFor(g::isFinishing);
        assertEquals("保存女生特权成功", toast());
        // The server's copy must hold the picked title, a .speex audio file and a length of at
        // least one second.
        JSONObject p = new JSONObject(Utils.getUrl(API + "privilege/get?uid=" + me));
        assertEquals("你最喜欢的电影?", p.getString("title"));
        assertTrue(p.getString("audio_url").endsWith(".speex"));
        assertTrue(p.getInt("time") >= 1);
    }

    @Test
    public void pushBindsThenNotifiesInTheBackgroundAndRefreshesTheList() throws Exception {
        signIn("ws5_me", "小红", "F");
        Context app = RuntimeEnvironment.getApplication();
        // The stub broadcasts the bind at once; the app's receiver logs "Bind push:" with "request
        // success" when binding succeeds.
        PushManager.startWork(app, 0, "key");
        waitFor(() -> {
            for (ShadowLog.LogItem i : ShadowLog.getLogs())
                if (i.msg.startsWith("Bind push:") && i.msg.contains("request success"))
                    return true;
            return false;
        });
        // A one-element array lets the anonymous receiver set the flag.
        boolean[] refreshed = {false};
        LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                refreshed[0] = true;
            }
        }, new android.content.IntentFilter("push.new_message"));
        // With sound off and the app in the background, a notification is posted without the
        // DEFAULT_SOUND bit.
        Global.setBoolPref(app, "enable_msg_sound", false);
        Global.isInForeground = false;
        app.sendBroadcast(new Intent(PushManager.ACTION_MESSAGE).setPackage(app.getPackageName()).putExtra("message",
                "{\"title\":\"觅觅\",\"description\":\"老王关注了你\",\"custom_content\":{\"t\":1}}"));
        waitFor(() -> refreshed[0]);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the custom_content t value (1 here, 3 below), and
        // tapping it opens MsgWatcherActivity.
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
        assertEquals(MsgWatcherActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        Global.isInForeground = true;
        app.sendBroadcast(new Intent(PushManager.ACTION_MESSAGE).setPackage(app.getPackageName()).putExtra("message",
                "{\"title\":\"觅觅\",\"description\":\"有人看过你\",\"custom_content\":{\"t\":3}}"));
        // Idling the main looper lets the broadcast be handled before its absence is checked; in
        // the foreground no notification is posted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(3));
    }
}
