/*
 * Covers another user's room, the own room inside MainActivity, the profile editor and the
 * followers lists. room starts RoomActivity for a user given by id and name, and returns only once
 * the room list has stopped refreshing; label reads a TextView by id. Shares are counted through
 * the sent and shared lists on WXAPIFactory, WeiboShareSDK and Tencent. volleyThreads counts live
 * Volley NetworkDispatcher threads, so the tests can check that a closed room ends its queue.
 */
package com.quatetra.mimi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quatetra.mimi.data.UserInfo;
import com.quatetra.mimi.utils.Global;
import com.quatetra.mimi.utils.Utils;
import com.quatetra.mimi.widget.GalleryBrowser;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;
import org.junit.Test;

/** Rooms, the profile, followers and reports. */
public class RoomTest extends AppTest {

    static RoomActivity room(String uid, String name) {
        UserInfo u = new UserInfo();
        u.uid = uid;
        u.username = name;
        RoomActivity a = start(RoomActivity.class, new Intent().putExtra("extra_user", u));
        // Callers get the room after its first load, not while the list is still refreshing.
        waitFor(() -> !((PullToRefreshListView) a.findViewById(R.id.list)).isRefreshing());
        return a;
    }

    static String label(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void otherRoomFollowsAndOpensChats() throws Exception {
        String me = signIn("wr1_me", "小红", "F");
        String bob = newUser("wr1_bob", "老王", "M", "朝阳");
        RoomActivity a = room(bob, "老王");
        assertEquals("老王的房间", label(a, R.id.title));
        // The info line contains the district passed to newUser, after a city name.
        assertTrue(label(a, R.id.room_userinfo).contains("北京 朝阳"));
        assertEquals("加关注", label(a, R.id.rm_watch));

        // Before mutual follows, the message button only toasts. After following and bob following
        // back, it starts a private topic, seen as topic_type 1 on the started intent.
        a.findViewById(R.id.rm_msg).performClick();
        waitFor(() -> "还未互相关注, 先搭讪一个吧!".equals(toast()));
        a.findViewById(R.id.rm_watch).performClick();
        waitFor(() -> "已关注".equals(label(a, R.id.rm_watch)));
        Utils.getUrl(API + "follow/do?uid=" + bob + "&tuid=" + me);
        a.findViewById(R.id.rm_msg).performClick();
        // lastStarted may still be null or an older intent while the request runs, hence the null
        // check inside the poll.
        waitFor(() -> {
            Intent i = lastStarted();
            return i != null && i.getIntExtra("topic_type", 0) == 1;
        });
        a.findViewById(R.id.rm_chat).performClick();
        assertEquals(SmartTopicActivity.class.getName(), lastStarted().getComponent().getClassName());
    }

    @Test
    public void moreMenuBlocksUnblocksUnlikesAndReports() throws Exception {
        signIn("wr2_me", "小红", "F");
        String bob = newUser("wr2_bob", "老王", "M", "朝阳");
        RoomActivity a = room(bob, "老王");
        a.findViewById(R.id.rm_more).performClick();
        // In the more menu, entry 1 toggles blocking, so the first press blocks and the second
        // unblocks. Entry 0 gives the not-recommended toast, and entry 2 starts the report screen
        // for result.
        pick(1);
        waitFor(() -> "成功拉黑".equals(toast()));
        a.findViewById(R.id.rm_more).performClick();
        pick(1);
        waitFor(() -> "成功解除拉黑".equals(toast()));
        a.findViewById(R.id.rm_more).performClick();
        pick(0);
        waitFor(() -> "标记成功, 今后将不再推荐".equals(toast()));
        a.findViewById(R.id.rm_more).performClick();
        pick(2);
        Intent report = shadowOf(a).getNextStartedActivityForResult().intent;
        // The report intent is replayed into a real ReportActivity; submitting text must finish it
        // with RESULT_OK.
        ReportActivity r = start(ReportActivity.class, report);
        ((EditText) r.findViewById(R.id.text)).setText("广告");
        r.findViewById(R.id.done).performClick();
        waitFor(r::isFinishing);
        assertEquals("提交成功", toast());
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
    }

    @Test
    public void shareGoesToEachService() throws Exception {
        signIn("wr3_me", "小红", "F");
        String bob = newUser("wr3_bob", "老王", "M", "朝阳");
        RoomActivity a = room(bob, "老王");
        int wx = WXAPIFactory.sent.size(), wb = WeiboShareSDK.sent.size(), qq = Tencent.shared.size();
        // Each of the five targets is chosen from a freshly opened share panel, which must be
        // hidden again after the choice.
        for (int id : new int[]{R.id.share_wx, R.id.share_pyq, R.id.share_weibo, R.id.share_qq, R.id.share_qzone}) {
            a.findViewById(R.id.share).performClick();
            assertEquals(View.VISIBLE, a.findViewById(R.id.share_panel).getVisibility());
            a.findViewById(id).performClick();
            assertEquals(View.GONE, a.findViewById(R.id.share_panel).getVisibility());
        }
        // The two WXAPIFactory requests are chat then timeline, so the one at wx + 1 is the
        // timeline share with a room link. WeiboShareSDK gets one request, and Tencent's second
        // bundle, from share_qzone, carries cflag 1.
        assertEquals(wx + 2, WXAPIFactory.sent.size());
        SendMessageToWX.Req req = WXAPIFactory.sent.get(wx + 1);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertTrue(req.message.mediaObject.webpageUrl.startsWith("http://app.example/r?u="));
        assertEquals(wb + 1, WeiboShareSDK.sent.size());
        assertEquals(1, Tencent.shared.get(qq + 1).getInt("cflag"));
    }

    @Test
    public void roomTabsShowTheProfileAndTheMatch() throws Exception {
        signIn("wr4_me", "小红", "F");
        String bob = newUser("wr4_bob", "老王", "M", "海淀");
        RoomActivity a = room(bob, "老王");
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.list)).getRefreshableView();
        a.findViewById(R.id.rm_tab2).performClick();
        // Position 2 holds the tab's content card, built fresh by getView; on another user's room
        // the edit_info button is gone.
        View info = list.getAdapter().getView(2, null, list);
        assertEquals("计算机/互联网", ((Button) info.findViewById(R.id.jobfield_btn)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.edit_info).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rm_tab3).getVisibility());
        a.findViewById(R.id.rm_tab3).performClick();
        View match = list.getAdapter().getView(2, null, list);
        // The match tab must show a positive number in rec_label2 and four children in
        // match_container.
        assertTrue(Integer.parseInt(((TextView) match.findViewById(R.id.rec_label2)).getText().toString()) > 0);
        assertEquals(4, ((android.view.ViewGroup) match.findViewById(R.id.match_container)).getChildCount());
    }

    @Test
    public void ownRoomAddsPhotosAndOpensThemWithDelete() throws Exception {
        String me = signIn("wr5_me", "小红", "F");
        MainActivity main = start(MainActivity.class, null);
        RoomFragment room = ownRoom(main);
        // The room in MainActivity is the user's own, which shows the ID_ADD_PIC control on the
        // info tab.
        assertTrue(room.isMine);
        waitFor(() -> !room.ptrList.isRefreshing());
        room.tabs[1].performClick();
        View info = room.mList.getAdapter().getView(2, null, room.mList);
        info.findViewById(RoomFragment.ID_ADD_PIC).performClick();
        pick(1);
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // The result goes straight to the fragment with request code 3024, the same code as the
        // camera result below, and onResume is called by hand afterwards.
        room.onActivityResult(3024, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo("room.jpg"))));
        room.onResume();
        waitFor(() -> {
            try {
                return new JSONObject(Utils.getUrl(API + "user/get?uid=" + me + "&tuid=" + me)).getJSONArray("photos").length() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        // The fragment's list must hold two photo entries while the server lists one photo.
        waitFor(() -> !room.ptrList.isRefreshing() && room.mUser.photos.size() == 2);
        info = room.mList.getAdapter().getView(2, null, room.mList);
        // The view tagged 1 opens GalleryBrowser for result with both image ids.
        info.findViewWithTag(1).performClick();
        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(GalleryBrowser.class.getName(), gallery.getComponent().getClassName());
        assertEquals(2, gallery.getIntArrayExtra("image_ids").length);
        info.findViewById(R.id.edit_info).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void ownRoomUploadsAPhotoFromTheCamera() throws Exception {
        String me = signIn("wr5_cam", "小青", "F");
        MainActivity main = start(MainActivity.class, null);
        RoomFragment room = ownRoom(main);
        waitFor(() -> !room.ptrList.isRefreshing());
        room.tabs[1].performClick();
        room.mList.getAdapter().getView(2, null, room.mList).findViewById(RoomFragment.ID_ADD_PIC).performClick();
        pick(0);
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        // The camera intent must grant write access to its EXTRA_OUTPUT URI. The test writes a
        // JPEG there through the content resolver and reports success with no data intent.
        assertTrue((camera.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        java.io.OutputStream out = main.getContentResolver().openOutputStream(
                (android.net.Uri) camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT));
        out.write(java.nio.file.Files.readAllBytes(photo("camera.jpg").toPath()));
        out.close();
        room.onActivityResult(3024, Activity.RESULT_OK, null);
        room.onResume();
        waitFor(() -> !room.ptrList.isRefreshing() && room.mUser.photos.size() == 2);
        assertEquals(1, new JSONObject(Utils.getUrl(API + "user/get?uid=" + me + "&tuid=" + me)).getJSONArray("photos").length());
    }

    @Test
    public void profileEditsAndSavesEveryField() throws Exception {
        String me = signIn("wr6_me", "小红", "F");
        ProfileActivity p = start(ProfileActivity.class, null);
        p.findViewById(R.id.height_row).performClick();
        // Choices are picked by index: the asserts below pin height index 45 to 165, and indexes
        // 0, 2 and 3 to the stored values 1, 3 and 4.
        pick(45);
        p.findViewById(R.id.marriage_row).performClick();
        pick(0);
        p.findViewById(R.id.xingge_row).performClick();
        pick(1);
        p.findViewById(R.id.edu_row).performClick();
        pick(2);
        p.findViewById(R.id.money_row).performClick();
        pick(3);
        ((EditText) p.findViewById(R.id.sign_btn)).setText("你好世界");
        p.findViewById(R.id.done).performClick();
        waitFor(p::isFinishing);
        assertEquals("保存资料成功", toast());
        JSONObject u = new JSONObject(Utils.getUrl(API + "user/get?uid=" + me + "&tuid=" + me));
        assertEquals(165, u.getInt("height"));
        assertEquals(1, u.getInt("marriage"));
        assertEquals("温柔", u.getString("personality"));
        assertEquals(3, u.getInt("education"));
        assertEquals(4, u.getInt("revenue"));
        assertEquals("你好世界", u.getString("headline"));
        // Global.gUser must also hold the saved education, which resolves to the label checked
        // here.
        assertEquals("本科", Global.getEducation(p, Global.gUser.education));
    }

    @Test
    public void profileSavedUntouchedKeepsAnEmptyHeadline() throws Exception {
        String me = signIn("wr8_me", "小红", "F");
        ProfileActivity p = start(ProfileActivity.class, null);
        p.findViewById(R.id.done).performClick();
        waitFor(p::isFinishing);
        // optString returns an empty string when headline is missing too, so this accepts a
        // headline that is either empty or absent.
        assertEquals("", new JSONObject(Utils.getUrl(API + "user/get?uid=" + me + "&tuid=" + me)).optString("headline"));
    }

    static long volleyThreads() {
        // Counts threads across the whole JVM, so it is only compared with a count taken just
        // before the room is closed.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
    }

    @Test
    public void recreatedRoomKeepsOneFragmentAndAClosedRoomStopsItsQueue() throws Exception {
        signIn("wr9_me", "小红", "F");
        UserInfo u = new UserInfo();
        u.uid = newUser("wr9_bob", "老王", "M", "朝阳");
        org.robolectric.android.controller.ActivityController<RoomActivity> c =
                org.robolectric.Robolectric.buildActivity(RoomActivity.class, new Intent().putExtra("extra_user", u)).setup();
        // After recreate, exactly one RoomFragment must be attached, not a restored one plus a
        // newly added one.
        c.recreate();
        long rooms = c.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof RoomFragment).count();
        assertEquals(1, rooms);
        long open = volleyThreads();
        c.pause().stop().destroy();
        // Destroying the room must end its queue's dispatcher threads, which shows as the count
        // falling below the earlier value.
        waitFor(() -> volleyThreads() < open);
    }

    @Test
    public void followersListsBothWays() throws Exception {
        String me = signIn("wr7_me", "小红", "F");
        String bob = newUser("wr7_bob", "老王", "M", "朝阳");
        String tom = newUser("wr7_tom", "汤姆", "M", "朝阳");
        Utils.getUrl(API + "follow/do?uid=" + me + "&tuid=" + bob);
        Utils.getUrl(API + "follow/do?uid=" + tom + "&tuid=" + bob);
        // Tab 1 lists bob's followers, the signed-in user and tom, as 3 rows; tab 0 lists whom the
        // signed-in user follows, bob alone at row 1.
        FollowersActivity fans = start(FollowersActivity.class, new Intent().putExtra("extra_user_id", bob).putExtra("tab", 1));
        assertEquals("粉丝", label(fans, R.id.title));
        ListView list = ((PullToRefreshListView) fans.findViewById(R.id.list)).getRefreshableView();
        waitFor(() -> list.getCount() == 3);
        FollowersActivity follows = start(FollowersActivity.class, new Intent().putExtra("extra_user_id", me).putExtra("tab", 0));
        ListView list2 = ((PullToRefreshListView) follows.findViewById(R.id.list)).getRefreshableView();
        waitFor(() -> list2.getCount() == 2 && row(list2, "老王") == 1);
        list2.performItemClick(null, 1, 0);
        assertEquals(bob, ((UserInfo) lastStarted().getSerializableExtra("extra_user")).uid);
    }
}
