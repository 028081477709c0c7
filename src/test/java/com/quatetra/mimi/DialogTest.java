/*
 * Robolectric tests for topic chat, voice bubbles, the topic picker, image preview and the
 * gallery. Each test signs in a fresh user, seeds topics and dialogs through server endpoints,
 * opens the screen under test and uses waitFor to poll until a toast, a list row or the server's
 * own data shows the expected result. open, rows, dialogs and clip build the inputs and readers
 * the tests share.
 */
package com.quatetra.mimi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.purplefrog.speexjni.FrequencyBand;
import com.purplefrog.speexjni.SpeexEncoder;
import com.quatetra.mimi.data.UserInfo;
import com.quatetra.mimi.utils.AudioPlayer;
import com.quatetra.mimi.utils.Utils;
import com.quatetra.mimi.video.PlayVideoActivity;
import com.quatetra.mimi.widget.AudioButton;
import com.quatetra.mimi.widget.GalleryBrowser;
import com.quatetra.mimi.widget.ImagePreviewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

/** Topic chat, voice, pictures and the topic picker. */
public class DialogTest extends AppTest {

    /**
     * Opens topic chat with the extras DialogActivity reads: topic id, owner uid, type 0 and owner
     * name.
     */
    static DialogActivity open(long tid, String owner, String name) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DialogActivity.class);
        i.putExtra("topic_id", tid).putExtra("topic_uid", owner).putExtra("topic_type", 0).putExtra("topic_username", name);
        return start(DialogActivity.class, i);
    }

    /**
     * The ListView inside the pull-to-refresh wrapper, which row() searches.
     */
    static ListView rows(Activity a) {
        return ((PullToRefreshListView) a.findViewById(R.id.list)).getRefreshableView();
    }

    /**
     * Reads the topic's dialogs straight from the server, so tests check what was sent, not only
     * what the list shows.
     */
    static JSONArray dialogs(String uid, long tid) throws Exception {
        return new JSONObject(Utils.getUrl(API + "topic/dialogs_v2?uid=" + uid + "&tid=" + tid + "&minid=0")).getJSONArray("dialogs");
    }

    /** A voice clip as the recorder makes one: 80-byte header, then wide-band Speex frames. */
    static byte[] clip(int frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = new byte[80];
        header[72] = 25;
        out.write(header, 0, 80);
        SpeexEncoder enc = new SpeexEncoder(FrequencyBand.WIDE_BAND, 3);
        // Wide-band Speex codes 20 ms frames of 320 samples at 16 kHz, so 50 frames is one second
        // of sound.
        short[] pcm = new short[320];
        for (int f = 0; f < frames; f++) {
            for (int i = 0; i < 320; i++)
                pcm[i] = (short) (8000 * Math.sin((f * 320 + i) / 10.0));
            byte[] b = enc.encode(pcm);
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    @Test
    public void chatLoadsSendsTextAndPollsForNew() throws Exception {
        String me = signIn("wd_me", "小红", "F");
        String bob = newUser("wd_bob", "老王", "M", "朝阳");
        long tid = post(bob, "聊聊天");
        say(bob, tid, "你好");
        DialogActivity d = open(tid, bob, "老王");
        assertEquals("老王的话题", ((TextView) d.findViewById(R.id.title)).getText().toString());
        ListView list = rows(d);
        // The check is > 0, so a match at position 0 does not count.
        waitFor(() -> row(list, "你好") > 0);

        EditText edit = d.findViewById(R.id.topic_edit);
        edit.setText("收到");
        // With text in the box the mode button sends it; with the box empty, as in the voice test,
        // it switches to voice input.
        d.findViewById(R.id.topic_mode).performClick();
        waitFor(() -> "发送成功".equals(toast()) && row(list, "收到") > 0);
        // The box is cleared after a successful send.
        assertEquals("", edit.getText().toString());
        edit.setText("回车发送");
        // The editor action path sends too, here with action id 0 and no key event.
        d.onEditorAction(edit, 0, null);
        waitFor(() -> row(list, "回车发送") > 0);

        say(bob, tid, "新消息");
        // Runs main-looper tasks due within six seconds, relying on a poll falling due by then to
        // fetch the message posted directly to the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitFor(() -> row(list, "新消息") > 0);
    }

    @Test
    public void olderPageAndAPollBackToBackBothStay() throws Exception {
        String me = signIn("wd2_me", "小红", "F");
        long tid = post(me, "很多话");
        for (int i = 0; i < 25; i++)
            say(me, tid, "第" + i + "句");
        DialogActivity d = open(tid, me, "小红");
        ListView list = rows(d);
        waitFor(() -> row(list, "第24句") > 0);
        // 25 lines were posted but the first page stops short of the oldest.
        assertEquals(-1, row(list, "第0句"));
        // Scrolled to the top so the downward pull counts as asking for older rows.
        list.setSelection(0); // scrolled up to the oldest shown
        shadowOf(Looper.getMainLooper()).idle();
        pull(d.findViewById(R.id.list), true);
        // An older-page load and a poll are started together, and their results may return in
        // either order.
        d.runGetNewDataTask(); // a poll due at the same moment
        Thread.sleep(500); // both are back before the first is shown
        waitFor(() -> row(list, "第0句") > 0);
        // A late extra idle lets any remaining result apply; the oldest row still being there
        // shows neither result replaced the other.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(row(list, "第0句") > 0);
    }

    @Test
    public void voicePhotoAndEmojiReachTheTopic() throws Exception {
        String me = signIn("wv2_me", "小红", "F");
        long tid = post(me, "我的话题");
        DialogActivity d = open(tid, me, "小红");
        // The topic has no dialogs yet, and the test waits for the load-failure toast before
        // acting.
        waitFor(() -> "无法加载数据".equals(toast()));

        d.findViewById(R.id.topic_emoji).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, d.findViewById(R.id.emoji_panel).getVisibility());
        GridView grid = d.findViewById(R.id.emoji_grid);
        // The first emoji inserts its text code into the box.
        grid.performItemClick(null, 0, 0);
        assertEquals("[微笑]", ((EditText) d.findViewById(R.id.topic_edit)).getText().toString());

        ((EditText) d.findViewById(R.id.topic_edit)).setText("");
        d.findViewById(R.id.topic_mode).performClick();
        View voice = d.findViewById(R.id.topic_voice);
        assertEquals(View.VISIBLE, voice.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A hold of about 1.2 s with a microphone that returns sound at real-time pace.
        holdToRecord(d, voice);
        waitFor(() -> "发送成功".equals(toast()));

        d.findViewById(R.id.topic_photo).performClick();
        // Item 1 of the photo menu starts a chooser for result, answered here with a file Uri.
        pick(1);
        Intent chooser = shadowOf(d).getNextStartedActivityForResult().intent;
        shadowOf(d).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo("chat.jpg"))));
        // Polls the server until both the voice clip and the photo have arrived.
        waitFor(() -> {
            try {
                return dialogs(me, tid).length() == 2;
            } catch (Exception e) {
                return false;
            }
        });
        d.findViewById(R.id.topic_emoji).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View frame = d.findViewById(R.id.check_keyboard);
        // Halving the frame's height is a drop of more than a quarter, e.g. 800 to 400, so the
        // keyboard listener fires and hides the emoji panel.
        frame.layout(0, 0, frame.getWidth(), frame.getHeight() / 2); // the keyboard takes half the window
        assertEquals(View.GONE, d.findViewById(R.id.emoji_panel).getVisibility());

        JSONArray sent = dialogs(me, tid);
        // In send order: the voice dialog first (type 1) with a time of at least one second from
        // the 1.2 s hold, then the photo (type 3).
        assertEquals(1, sent.getJSONObject(0).getInt("type"));
        assertTrue(sent.getJSONObject(0).getInt("time") >= 1);
        assertEquals(3, sent.getJSONObject(1).getInt("type"));
    }

    @Test
    public void rowsOpenPictureVideoAndRoomAndTheOwnerDeletes() throws Exception {
        String me = signIn("wr_me", "小红", "F");
        long tid = post(me, "看视频");
        byte[] jpeg = java.nio.file.Files.readAllBytes(photo("v.jpg").toPath());
        // The video dialog gets the JPEG as cover and three bytes as video; nothing is played.
        Utils.doPostVideo(API + "dialog/newvideodialog?tid=" + tid + "&uid=" + me, jpeg, new byte[]{1, 2, 3});
        Utils.doPostFile(API + "dialog/newpicdialog_v2?size=400,300&uid=" + me + "&tid=" + tid, jpeg, "dialog.jpg");
        DialogActivity d = open(tid, me, "小红");
        ListView list = rows(d);
        // Two dialogs were seeded yet the count is 3, with video at position 1 and picture at 2,
        // so position 0 is not a dialog row.
        waitFor(() -> list.getCount() == 3);
        View video = list.getAdapter().getView(1, null, list);
        video.findViewById(R.id.pic).performClick();
        // lastStarted drains the queue, so only the latest start is compared.
        assertEquals(PlayVideoActivity.class.getName(), lastStarted().getComponent().getClassName());
        list.getAdapter().getView(2, null, list).findViewById(R.id.pic).performClick();
        assertEquals(ImagePreviewActivity.class.getName(), lastStarted().getComponent().getClassName());
        video.findViewById(R.id.avatar).performClick();
        // The avatar opens a user screen carrying the poster as extra_user.
        assertEquals(me, ((UserInfo) lastStarted().getSerializableExtra("extra_user")).uid);

        d.findViewById(R.id.title_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(d::isFinishing);
        assertEquals("删除成功", toast());
    }

    @Test
    public void voiceBubblePlaysTheClipOrShowsItFailed() throws Exception {
        String me = signIn("wa_me", "小红", "F");
        long tid = post(me, "听声音");
        // Posts a 50-frame clip stated as two seconds long.
        Utils.doPostFile(API + "dialog/newaudiodialog_v2?time=2&uid=" + me + "&tid=" + tid, clip(50), "dialog.speex");
        String url = dialogs(me, tid).getJSONObject(0).getString("audio_url");
        AudioButton button = new AudioButton(RuntimeEnvironment.getApplication());
        button.setData(url, 2);
        button.performClick();
        // The click moves straight to LOADING; IDLE follows once playback ends.
        assertEquals(AudioPlayer.LOADING, AudioPlayer.getInstance().getStatus(url));
        waitFor(() -> AudioPlayer.getInstance().getStatus(url) == AudioPlayer.IDLE);

        // A URL the server has no file for, which must end in FAILED.
        String missing = url.replace(".speex", ".none");
        button.setData(missing, 2);
        button.performClick();
        waitFor(() -> AudioPlayer.getInstance().getStatus(missing) == AudioPlayer.FAILED);
    }

    @Test
    public void topicPickerStartsAQuestionOnceOrHandsTextBack() throws Exception {
        signIn("wt_me", "小红", "F");
        String bob = newUser("wt_bob", "老王", "M", "朝阳");
        UserInfo target = new com.google.gson.Gson().fromJson(Utils.getUrl(API + "user/get?uid=" + bob + "&tuid=" + bob), UserInfo.class);
        SmartTopicActivity st = start(SmartTopicActivity.class, new Intent().putExtra("extra_user", target));
        st.findViewById(R.id.topic2).performClick();
        ListView topics = st.findViewById(R.id.topic_list);
        // The first question of the second topic list fills the content box.
        topics.performItemClick(null, 0, 0);
        String question = ((EditText) st.findViewById(R.id.content)).getText().toString();
        assertEquals(st.getResources().getStringArray(R.array.t2)[0], question);
        // Sending finishes the picker with a success toast and opens the chat.
        st.findViewById(R.id.done).performClick();
        waitFor(st::isFinishing);
        assertEquals("发送成功", toast());
        assertEquals(DialogActivity.class.getName(), lastStarted().getComponent().getClassName());

        SmartTopicActivity again = start(SmartTopicActivity.class, new Intent().putExtra("extra_user", target));
        ((EditText) again.findViewById(R.id.content)).setText(question);
        again.findViewById(R.id.done).performClick();
        waitFor(() -> "已经有人问过这个问题哦, 换个话题吧!".equals(toast()));

        // With a text extra and no user, the picker only hands the text back as its result.
        SmartTopicActivity pickText = start(SmartTopicActivity.class, new Intent().putExtra("text", "旧标题"));
        assertEquals("选择话题", ((TextView) pickText.findViewById(R.id.title)).getText().toString());
        pickText.findViewById(R.id.done).performClick();
        assertEquals("旧标题", shadowOf(pickText).getResultIntent().getStringExtra("text"));
    }

    @Test
    public void previewClosesOnTapAndGalleryDeletesAPhotoButNotTheAvatar() throws Exception {
        ImagePreviewActivity preview = start(ImagePreviewActivity.class, new Intent().setData(Uri.parse("http://x.example/a.jpg")));
        preview.onSingleTapConfirmed();
        assertTrue(preview.isFinishing());

        String me = signIn("wg_me", "小红", "F");
        byte[] jpeg = java.nio.file.Files.readAllBytes(photo("g.jpg").toPath());
        Utils.doPostFile(API + "upload/photo?uid=" + me, jpeg, me + ".jpg");
        JSONObject user = new JSONObject(Utils.getUrl(API + "user/get?uid=" + me + "&tuid=" + me));
        int photoId = user.getJSONArray("photos").getJSONObject(0).getInt("id");
        // The avatar carries id 0 and the uploaded photo its server id; the second URL is never
        // loaded.
        Intent i = new Intent().putExtra("image_urls", new String[]{user.getString("avatar"), "u2"}).putExtra("image_ids", new int[]{0, photoId});
        GalleryBrowser g = start(GalleryBrowser.class, i);
        g.findViewById(R.id.title_delete).performClick();
        // The current avatar cannot be deleted.
        assertEquals("不能删除当前使用的头像", toast());
        ((android.support.v4.view.ViewPager) g.findViewById(R.id.pager)).setCurrentItem(1);
        g.findViewById(R.id.title_delete).performClick();
        waitFor(() -> "删除成功".equals(toast()));
        // After deleting, the title counts one image left and the server lists no photos.
        assertEquals("1 / 1", ((TextView) g.findViewById(R.id.title)).getText().toString());
        assertEquals(0, new JSONObject(Utils.getUrl(API + "user/get?uid=" + me + "&tuid=" + me)).getJSONArray("photos").length());
    }
}
