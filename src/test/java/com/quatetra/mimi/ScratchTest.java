package com.quatetra.mimi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.quatetra.mimi.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;
import java.time.Duration;

public class ScratchTest extends AppTest {
    static void shot(Activity a, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View root = a.getWindow().getDecorView();
        root.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Bitmap png = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(png));
        FileOutputStream out = new FileOutputStream("/tmp/shots/" + name + ".png");
        png.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Test
    public void screens() throws Exception {
        new java.io.File("/tmp/shots").mkdirs();
        String me = signIn("wsc2_me", "小红", "F");
        String bob = newUser("wsc2_bob", "老王", "M", "海淀");
        String tom = newUser("wsc2_tom", "汤姆", "M", "海淀");
        Utils.getUrl(API + "follow/do?uid=" + bob + "&tuid=" + tom);
        Utils.getUrl(API + "follow/do?uid=" + tom + "&tuid=" + me);
        long tid = new org.json.JSONObject(Utils.getUrl(API + "topic/newemotion?uid=" + bob)).getLong("topic_id");
        Utils.doJSONLPost(API + "topic/finishemotion_v2?uid=" + bob + "&tid=" + tid, "topic=" + Uri.encode("今天天气不错"));
        Utils.doJSONLPost(API + "dialog/newtextdialog?uid=" + bob + "&tid=" + tid, "text=" + Uri.encode("大家好[微笑]"));
        Utils.doJSONLPost(API + "dialog/newtextdialog?uid=" + me + "&tid=" + tid, "text=" + Uri.encode("是啊[色]"));
        android.content.Intent i = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), DialogActivity.class);
        i.putExtra("topic_id", tid).putExtra("topic_uid", bob).putExtra("topic_type", 0).putExtra("topic_username", "老王");
        Activity d = Robolectric.buildActivity(DialogActivity.class, i).setup().visible().get();
        Thread.sleep(1500);
        shot(d, "dialog");
        com.quatetra.mimi.data.UserInfo u = new com.quatetra.mimi.data.UserInfo();
        u.uid = bob; u.username = "老王"; u.gender = "M";
        Activity room = Robolectric.buildActivity(RoomActivity.class, new android.content.Intent().putExtra("extra_user", u)).setup().visible().get();
        Thread.sleep(1500);
        shot(room, "room");
        room.findViewById(R.id.rm_tab3).performClick();
        Thread.sleep(500);
        shot(room, "room3");
        room.findViewById(R.id.rm_tab2).performClick();
        Thread.sleep(500);
        shot(room, "room2");
        Activity st = Robolectric.buildActivity(SmartTopicActivity.class, new android.content.Intent().putExtra("extra_user", u)).setup().visible().get();
        shot(st, "smart");
        Activity set = Robolectric.buildActivity(SettingActivity.class).setup().visible().get();
        shot(set, "setting");
        Activity gr = Robolectric.buildActivity(GirlRightsActivity.class).setup().visible().get();
        Thread.sleep(1000);
        shot(gr, "girl");
        Activity pr = Robolectric.buildActivity(ProfileActivity.class).setup().visible().get();
        shot(pr, "profile");
        Activity reg = Robolectric.buildActivity(com.quatetra.mimi.start_pages.RegInfoActivity.class).setup().visible().get();
        shot(reg, "reg");
        Activity lg = Robolectric.buildActivity(com.quatetra.mimi.start_pages.LoginActivity.class).setup().visible().get();
        shot(lg, "login");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        main.findViewById(R.id.tab_yf).performClick();
        Thread.sleep(1000);
        main.findViewById(R.id.title_search).performClick();
        Thread.sleep(2000);
        shot(main, "coverflow");
    }
}
