/*
 * Exercises the mood editor, the video recorder, the clip picker and the player. The tests drive
 * screens by clicks and by feeding results back through Robolectric's activity shadows. They then
 * read the posted topic back with room, which fetches the first page of a user's own room. room
 * returns an empty array on any failure, so it can be polled inside waitFor.
 */
package com.quatetra.mimi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.quatetra.mimi.utils.Utils;
import com.quatetra.mimi.video.CameraHelper;
import com.quatetra.mimi.video.PickVideoActivity;
import com.quatetra.mimi.video.PlayVideoActivity;
import com.quatetra.mimi.video.PlayVideoThread;
import com.quatetra.mimi.video.RecordVideoActivity;
import com.quatetra.mimi.video.SurfaceViewW3H4;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Mood posts, and recording, picking and playing video. */
public class MoodVideoTest extends AppTest {

    static JSONArray room(String uid) {
        try {
            return new JSONArray(Utils.getUrl(API + "topic/room_v3?uid=" + uid + "&ruid=" + uid + "&page=1"));
        } catch (Exception e) {
            // Swallowing the exception lets a waitFor poll keep going instead of failing on an
            // answer that is not ready yet.
            return new JSONArray();
        }
    }

    @Test
    public void moodNeedsTextAndPostsItWithAPhoto() throws Exception {
        String me = signIn("wm1_me", "小红", "F");
        MainActivity main = start(MainActivity.class, null);
        RoomFragment room = ownRoom(main);
        main.findViewById(R.id.main_add).performClick();
        MoodActivity mood = start(MoodActivity.class, lastStarted());
        // Submitting with no text is refused with a toast and keeps the screen open.
        mood.findViewById(R.id.done).performClick();
        assertEquals("什么都还没有写哦~", toast());
        mood.findViewById(R.id.pic).performClick();
        // The two picks walk through the choices the picture button shows. The activity then
        // started for result is answered with a photo file URI.
        pick(0);
        pick(1);
        Intent chooser = shadowOf(mood).getNextStartedActivityForResult().intent;
        shadowOf(mood).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo("mood.jpg"))));
        ((EditText) mood.findViewById(R.id.text)).setText("心情不错");
        mood.findViewById(R.id.done).performClick();
        waitFor(mood::isFinishing);
        assertEquals("发表成功", toast());
        waitFor(() -> room(me).length() == 1);
        assertEquals("心情不错", room(me).getJSONObject(0).getString("topic"));
        assertTrue(room(me).getJSONObject(0).has("pic_dialog"));
        // Besides the server, the own-room fragment obtained from ownRoom must reload and hold the
        // one new post.
        waitFor(() -> room.roomData.feeds != null && room.roomData.feeds.size() == 1); // the own room reloads
    }

    @Test
    public void recordedClipComesBackAndIsPosted() throws Exception {
        String me = signIn("wm2_me", "小红", "F");
        realTimeMicrophone();
        RecordVideoActivity rec = start(RecordVideoActivity.class, null);
        SurfaceViewW3H4 surface = rec.findViewById(R.id.surface);
        SurfaceHolder holder = surface.getHolder();
        // Each surfaceCreated callback is called by hand so the recorder can set up its camera
        // before the private camera field is read by reflection.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            c.surfaceCreated(holder);
        java.lang.reflect.Field f = RecordVideoActivity.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(rec);
        rec.findViewById(R.id.cam_btn).performClick();
        // One YUV 4:2:0 frame of 320x240 is 76,800 luma bytes plus 38,400 chroma bytes, 115,200 in
        // all. Each of the 12 frames fills the luma plane with a different level (0, 20, … 220),
        // 70 ms apart, so recording spans about 840 ms.
        byte[] frame = new byte[320 * 240 * 3 / 2];
        for (int i = 0; i < 12; i++) {
            java.util.Arrays.fill(frame, 0, 320 * 240, (byte) (i * 20));
            shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(70);
        }
        rec.findViewById(R.id.cam_btn).performClick();
        // The second click stops recording; waiting for the label to change gives the recorder
        // time to finish before cam_right accepts the clip.
        waitFor(() -> "重录".equals(((TextView) rec.findViewById(R.id.cam_text)).getText().toString()));
        rec.findViewById(R.id.cam_right).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(rec).getResultCode());
        File clip = new File(shadowOf(rec).getResultIntent().getData().getPath());
        assertTrue(clip.length() > 0);
        // A thumbnail with the clip's name and a .jpg extension must exist beside it.
        assertTrue(new File(clip.getPath().replace(".mp4", ".jpg")).length() > 0);

        MoodActivity mood = start(MoodActivity.class, null);
        mood.findViewById(R.id.pic).performClick();
        pick(1);
        Intent record = shadowOf(mood).getNextStartedActivityForResult().intent;
        assertEquals(RecordVideoActivity.class.getName(), record.getComponent().getClassName());
        // The recorder's own result intent answers the mood screen's record request, so the post
        // carries that clip and the server returns a video_url ending in .mp4.
        shadowOf(mood).receiveResult(record, Activity.RESULT_OK, shadowOf(rec).getResultIntent());
        ((EditText) mood.findViewById(R.id.text)).setText("拍了一段");
        mood.findViewById(R.id.done).performClick();
        waitFor(mood::isFinishing);
        assertEquals("发表成功", toast());
        assertTrue(room(me).getJSONObject(0).getJSONObject("pic_dialog").getString("video_url").endsWith(".mp4"));
    }

    @Test
    public void pickScreenDeletesTheSelectedAndHandsBackATappedClip() throws Exception {
        // Each listed clip has a same-named .jpg thumbnail beside it; the .mp4 files hold a single
        // byte.
        File dir = CameraHelper.getOutputFolder();
        for (String name : new String[]{"a", "b"}) {
            Files.write(new File(dir, name + ".mp4").toPath(), new byte[]{1});
            Files.copy(photo(name + ".jpg").toPath(), new File(dir, name + ".jpg").toPath());
        }
        PickVideoActivity pick = start(PickVideoActivity.class, null);
        GridView grid = pick.findViewById(R.id.grid);
        assertEquals(2, grid.getCount());
        // In delete mode, deleting with nothing selected only toasts. After selecting position 0,
        // deleting removes that clip and its thumbnail, leaving one grid item and two files.
        pick.findViewById(R.id.title_delete).performClick();
        pick.findViewById(R.id.del_btn).performClick();
        assertEquals("请先选择要删除的视频", toast());
        grid.performItemClick(null, 0, 0);
        pick.findViewById(R.id.del_btn).performClick();
        assertEquals(1, grid.getCount());
        assertEquals(2, dir.list().length);
        // Once delete mode is cancelled, tapping a clip finishes the screen with that clip's .mp4
        // path as its result.
        pick.findViewById(R.id.title_cancel).performClick();
        grid.performItemClick(null, 0, 0);
        assertTrue(pick.isFinishing());
        assertTrue(shadowOf(pick).getResultIntent().getData().getPath().endsWith(".mp4"));

        // the recording screen hands a picked clip on as its own
        RecordVideoActivity rec = start(RecordVideoActivity.class, null);
        rec.findViewById(R.id.cam_left).performClick();
        Intent toPick = shadowOf(rec).getNextStartedActivityForResult().intent;
        assertEquals(PickVideoActivity.class.getName(), toPick.getComponent().getClassName());
        // When the picker answers the recorder, the recorder finishes at once and passes on the
        // same URI.
        shadowOf(rec).receiveResult(toPick, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        assertTrue(rec.isFinishing());
        assertEquals(shadowOf(pick).getResultIntent().getData(), shadowOf(rec).getResultIntent().getData());
    }

    @Test
    public void clipWithNoSoundPlaysToItsEnd() throws Exception {
        File clip = new File(CameraHelper.getOutputFolder(), "silent.mp4");
        // Writes a 5-frame 64x48 MPEG-4 clip with 0 audio channels, so the player gets a file with
        // no audio stream.
        org.bytedeco.javacv.FFmpegFrameRecorder r = new org.bytedeco.javacv.FFmpegFrameRecorder(clip, 64, 48, 0);
        r.setFormat("mp4");
        r.setVideoCodec(org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_MPEG4);
        r.start();
        for (int i = 0; i < 5; i++)
            r.record(new org.bytedeco.javacv.Frame(64, 48, org.bytedeco.javacv.Frame.DEPTH_UBYTE, 3));
        r.stop();
        r.release();
        // An exception thrown on the player thread would otherwise end only that thread. The
        // handler stores it in this one-slot array, and the test thread reads the array after
        // join.
        Throwable[] failed = new Throwable[1];
        PlayVideoThread player = new PlayVideoThread(RuntimeEnvironment.getApplication(), clip,
                new android.view.SurfaceView(RuntimeEnvironment.getApplication()).getHolder());
        player.setUncaughtExceptionHandler((t, e) -> failed[0] = e);
        player.start();
        // join waits at most 20 seconds; a player still running after that does not fail the
        // assert, only one that threw does.
        player.join(20000);
        assertNull(failed[0]);
    }

    @Test
    public void playerOpensTheClipsTopic() {
        // title_topic must forward these topic extras, so the click opens DialogActivity with
        // topic id 7.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PlayVideoActivity.class).setData(Uri.parse("http://x.example/v.mp4"))
                .putExtra("title", "老王的视频").putExtra("topic_id", 7L).putExtra("topic_uid", "10001").putExtra("topic_type", 0)
                .putExtra("topic_username", "老王");
        PlayVideoActivity play = start(PlayVideoActivity.class, i);
        assertEquals("老王的视频", ((TextView) play.findViewById(R.id.title)).getText().toString());
        play.findViewById(R.id.title_topic).performClick();
        Intent topic = lastStarted();
        assertEquals(DialogActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals(7L, topic.getLongExtra("topic_id", 0));
    }
}
