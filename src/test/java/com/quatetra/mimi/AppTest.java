package com.quatetra.mimi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.gson.Gson;
import com.quatetra.mimi.data.UserInfo;
import com.quatetra.mimi.utils.Global;
import com.quatetra.mimi.utils.Utils;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import server.MimiServer;

/** Runs the app in Robolectric against the server stand-in, started once on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static MimiServer server;

    static {
        try {
            server = new MimiServer(0);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        System.setProperty("mimi.server", "http://127.0.0.1:" + server.port());
    }

    static final String API = "http://api.example/v1/";

    /** A complete user made through the server's endpoints; gives the uid. */
    static String newUser(String account, String name, String gender, String city) throws Exception {
        String uid = new JSONObject(Utils.getUrl(API + "login_v3?MMUID=unlogin&uid=" + account)).getString("uid");
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff808080);
        Utils.doPostFile(API + "upload/avatar?uid=" + uid, Utils.compressBitmap2(b), uid + ".jpg");
        JSONObject u = new JSONObject().put("username", name).put("gender", gender).put("birthday", "1992-03-04")
                .put("province", "北京").put("city", city).put("industry", "计算机/互联网").put("wish", 3);
        Utils.doJSONLPost(API + "user/update?uid=" + uid, "user_info=" + Uri.encode(u.toString()));
        return uid;
    }

    /** Makes the app signed in as a new complete user, as a finished registration leaves it. */
    static String signIn(String account, String name, String gender) throws Exception {
        String uid = newUser(account, name, gender, "海淀");
        String json = Utils.getUrl(API + "user/get?uid=" + uid + "&tuid=" + uid);
        Global.init(RuntimeEnvironment.getApplication());
        Global.storeFile(uid, json);
        Global.setStringPref("login_uid", uid);
        Global.setIntPref("login_status", 2);
        Global.setBoolPref(null, "guide_v1", true);
        Global.gUid = uid;
        Global.gUser = new Gson().fromJson(json, UserInfo.class);
        return uid;
    }

    /** Posts a topic in the user's own room, as the mood screen does; gives its id. */
    static long post(String uid, String text) throws Exception {
        long tid = new JSONObject(Utils.getUrl(API + "topic/newemotion?uid=" + uid)).getLong("topic_id");
        Utils.doJSONLPost(API + "topic/finishemotion_v2?uid=" + uid + "&tid=" + tid, "topic=" + Uri.encode(text));
        return tid;
    }

    static void say(String uid, long tid, String text) {
        Utils.doJSONLPost(API + "dialog/newtextdialog?uid=" + uid + "&tid=" + tid, "text=" + Uri.encode(text));
    }

    /** Makes the microphone give its sound in real time, as a device's does. */
    static void realTimeMicrophone() {
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] data, int off, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                }
                return size;
            }
        });
    }

    /** Holds a record button down for a little over a second. */
    static void holdToRecord(com.quatetra.mimi.widget.RecordBaseActivity a, android.view.View button) throws InterruptedException {
        realTimeMicrophone();
        long t = android.os.SystemClock.uptimeMillis();
        a.onTouch(button, android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        Thread.sleep(1200);
        a.onTouch(button, android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** The own room, opened as the main screen's last tab. */
    static RoomFragment ownRoom(MainActivity main) {
        main.findViewById(R.id.tab_me).performClick();
        return (RoomFragment) main.getSupportFragmentManager().getFragments().get(1);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
        assertTrue("timed out; last toast " + toast(), done.getAsBoolean());
    }

    static String toast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** Taps an item of the dialog shown last. */
    static void pick(int item) {
        shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
    }

    /** A small JPEG file, as a camera or gallery leaves one. */
    static java.io.File photo(String name) throws Exception {
        java.io.File f = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        java.io.FileOutputStream out = new java.io.FileOutputStream(f);
        out.write(Utils.compressBitmap2(b));
        out.close();
        return f;
    }

    /** Drags a pull-to-refresh view down from its top (or up from its end) and lets go. */
    static void pull(android.view.View ptr, boolean down) {
        long t = android.os.SystemClock.uptimeMillis();
        float from = down ? 10 : 400, to = down ? 400 : 10;
        ptr.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 50, from, 0));
        for (int i = 1; i <= 4; i++)
            ptr.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 50, from + (to - from) * i / 4, 0));
        ptr.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 50, to, 0));
    }

    static <T extends Activity> T start(Class<T> c, Intent intent) {
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** The activity started last, after any others still queued. */
    static Intent lastStarted() {
        Intent last = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            last = i;
        return last;
    }

    /** The list position of the first row showing the text. */
    static int row(android.widget.ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            android.view.View v = list.getAdapter().getView(i, null, list);
            if (v != null && text(v).contains(text))
                return i;
        }
        return -1;
    }

    static String text(android.view.View v) {
        if (v instanceof android.widget.TextView)
            return ((android.widget.TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                sb.append(text(((android.view.ViewGroup) v).getChildAt(i))).append('|');
        return sb.toString();
    }

    static <T extends Activity> T next(Activity from, Class<T> c) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertTrue("started " + i, i != null && i.getComponent().getClassName().equals(c.getName()));
        return start(c, i);
    }
}
