/*
 * Drives the main activity's feed, matching and message tabs and the message screens against the
 * test server. Each test first creates users, follows and posts through direct HTTP calls to API.
 * It then starts a screen and polls with waitFor until the list shows the expected rows, before
 * clicking and checking the intent that was started. The static feed caches on GuangchangFragment
 * are cleared before every test. list and ptr find the visible pull-to-refresh list in whatever
 * view tree a screen has.
 */
package com.quatetra.mimi;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quatetra.mimi.utils.Global;
import com.quatetra.mimi.utils.Utils;
import com.quatetra.mimi.widget.ImagePreviewActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** The feed, matching and message tabs, and the message screens. */
public class MainTabsTest extends AppTest {

    @Before
    public void freshFeeds() {
        // These static fields outlive any one activity, so without the reset a test could see feed
        // data loaded by an earlier test.
        GuangchangFragment.feed_data = null;
        GuangchangFragment.watch_feed_data = null;
    }

    /** The list of the screen or tab now shown. */
    static ListView list(View root) {
        // Throws NullPointerException when no shown PullToRefreshListView exists under root.
        return ptr(root).getRefreshableView();
    }

    /**
     * Depth-first search for the first PullToRefreshListView whose isShown is true, meaning it and
     * all its ancestors are visible. Lists on hidden tabs are passed over, so the one on the
     * current tab is found.
     */
    static PullToRefreshListView ptr(View root) {
        if (root instanceof PullToRefreshListView && root.isShown())
            return (PullToRefreshListView) root;
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                PullToRefreshListView p = ptr(((android.view.ViewGroup) root).getChildAt(i));
                if (p != null)
                    return p;
            }
        return null;
    }

    @Test
    public void feedShowsPublicAndFollowedPostsAndRemembersTheTab() throws Exception {
        // bob and tom both post but only tom is followed, so the public feed must show both posts
        // and the followed tab must narrow to tom's.
        String me = signIn("wf_me", "小红", "F");
        String bob = newUser("wf_bob", "老王", "M", "朝阳");
        String tom = newUser("wf_tom", "汤姆", "M", "朝阳");
        post(bob, "老王的心情");
        long tomTopic = post(tom, "汤姆的心情");
        Utils.getUrl(API + "follow/do?uid=" + me + "&tuid=" + tom);
        org.robolectric.android.controller.ActivityController<MainActivity> c =
                org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        ListView feed = list(main.getWindow().getDecorView());
        waitFor(() -> row(feed, "老王的心情") > 0 && row(feed, "汤姆的心情") > 0);

        main.findViewById(R.id.gc_tab_gz).performClick();
        // A count of 2 is tom's post at position 1 plus the row at position 0, as the next assert
        // checks.
        waitFor(() -> feed.getCount() == 2);
        assertEquals(1, row(feed, "汤姆的心情"));
        // The started intent must carry the topic id that post returned for tom's post.
        feed.performItemClick(null, 1, 0);
        assertEquals(tomTopic, lastStarted().getLongExtra("topic_id", 0));
        // The tab_type preference is read only after pause, where it is expected to have been
        // saved; 1 is the followed tab chosen above.
        c.pause();
        assertEquals(1, Global.getIntPref("tab_type", 0));
    }

    @Test
    public void feedPullsNewerAtTheTopAndOlderAtTheEnd() throws Exception {
        String me = signIn("wp_me", "小红", "F");
        String bob = newUser("wp_bob", "老王", "M", "朝阳");
        Utils.getUrl(API + "follow/do?uid=" + me + "&tuid=" + bob);
        post(bob, "第一条");
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.gc_tab_gz).performClick();
        PullToRefreshListView ptr = ptr(main.getWindow().getDecorView());
        // Also waiting for isRefreshing to be false keeps the next pull from landing on a refresh
        // that is still running.
        waitFor(() -> row(ptr.getRefreshableView(), "第一条") > 0 && !ptr.isRefreshing());
        post(bob, "第二条");
        // A pull with true must bring the newer post in at row 1; the pull with false, past the
        // only other post, must end in the toast compared below.
        pull(ptr, true);
        waitFor(() -> row(ptr.getRefreshableView(), "第二条") == 1 && !ptr.isRefreshing());
        pull(ptr, false);
        waitFor(() -> "没有更多数据啦".equals(toast()));
    }

    @Test
    public void feedCardOpensTheRoomAndThePicture() throws Exception {
        signIn("wc_me", "小红", "F");
        String bob = newUser("wc_bob", "老王", "M", "朝阳");
        long tid = post(bob, "看照片");
        // Uploads a compressed photo as a picture dialog on bob's topic, with its size given as
        // 400,300, so the feed card gets a picture in pic_frame.
        Utils.doPostFile(API + "dialog/newpicdialog_v2?size=400,300&uid=" + bob + "&tid=" + tid, Utils.compressBitmap2(
                android.graphics.BitmapFactory.decodeFile(photo("p.jpg").getPath())), "dialog.jpg");
        MainActivity main = start(MainActivity.class, null);
        ListView feed = list(main.getWindow().getDecorView());
        waitFor(() -> row(feed, "看照片") > 0);
        // getView with a null convertView builds a fresh card for that row, so its click listeners
        // can be run without the row being on screen.
        View card = feed.getAdapter().getView(row(feed, "看照片"), null, feed);
        card.findViewById(R.id.pic_frame).performClick();
        Intent pic = lastStarted();
        assertEquals(ImagePreviewActivity.class.getName(), pic.getComponent().getClassName());
        // The preview opens with the uploaded file's URL as its data, which contains /files/.
        assertTrue(pic.getDataString().contains("/files/"));
        card.findViewById(R.id.name).performClick();
        Intent room = lastStarted();
        assertEquals(bob, ((com.quatetra.mimi.data.UserInfo) room.getSerializableExtra("extra_user")).uid);

        long vid = post(bob, "看视频");
        // Posts a video and then a 3-second audio clip on the same topic; the card's dialog
        // container must then show the duration as 3 followed by a double quote.
        Utils.doPostVideo(API + "dialog/newvideodialog?tid=" + vid + "&uid=" + bob, java.nio.file.Files.readAllBytes(photo("c.jpg").toPath()), new byte[]{1});
        Utils.doPostFile(API + "dialog/newaudiodialog_v2?time=3&uid=" + bob + "&tid=" + vid, DialogTest.clip(10), "dialog.speex");
        // The video topic was posted after the feed loaded, so only a pull from the top brings it
        // in.
        pull(ptr(main.getWindow().getDecorView()), true);
        waitFor(() -> row(feed, "看视频") > 0);
        View videoCard = feed.getAdapter().getView(row(feed, "看视频"), null, feed);
        assertTrue(text(videoCard.findViewById(R.id.dialog_container)).contains("3\""));
        videoCard.findViewById(R.id.pic_frame).performClick();
        Intent play = lastStarted();
        assertEquals(com.quatetra.mimi.video.PlayVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(vid, play.getLongExtra("topic_id", 0));
    }

    @Test
    public void matchingShowsCategoriesAsGridOrList() throws Exception {
        signIn("wm_me", "小红", "F");
        newUser("wm_bob", "老王", "M", "海淀");
        MainActivity main = start(MainActivity.class, null);
        // The matching tab opens as a grid. title_grid switches it to the list with id R.id.list
        // and stores false in yf_grid. The second drop-down entry then changes the category and
        // the title.
        main.findViewById(R.id.tab_yf).performClick();
        PullToRefreshGridView grid = main.findViewById(R.id.grid);
        waitFor(() -> grid.getRefreshableView().getCount() > 0);
        assertEquals(View.VISIBLE, grid.getVisibility());
        main.findViewById(R.id.title_grid).performClick();
        PullToRefreshListView list = ptr(main.getWindow().getDecorView());
        assertEquals(R.id.list, list.getId());
        assertFalse(Global.getBoolPref("yf_grid", true));
        main.findViewById(R.id.title_drop).performClick();
        main.findViewById(R.id.menu2).performClick();
        assertEquals("热门", ((TextView) main.findViewById(R.id.title)).getText().toString());
        // A count above 1 means at least one user row after position 0, and that row is clicked.
        waitFor(() -> list.getRefreshableView().getCount() > 1 && !list.isRefreshing());
        list.getRefreshableView().performItemClick(null, 1, 0);
        assertNotNull(lastStarted().getSerializableExtra("extra_user"));
    }

    @Test
    public void categorySwitchedMidLoadKeepsEachCategorysUsers() throws Exception {
        signIn("wm2_me", "小红", "F");
        newUser("wm2_bob", "老王", "M", "海淀");
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.tab_yf).performClick();
        // Running the pending transaction starts the first category's load before the switch
        // below, so the category change can happen while that load is still running.
        main.getSupportFragmentManager().executePendingTransactions(); // the first category loads
        main.findViewById(R.id.title_drop).performClick();
        main.findViewById(R.id.menu2).performClick();
        PullToRefreshGridView grid = main.findViewById(R.id.grid);
        waitFor(() -> grid.getRefreshableView().getCount() > 0 && !grid.isRefreshing());
        // Switching back to the first category must leave the grid neither refreshing nor empty.
        main.findViewById(R.id.title_drop).performClick();
        main.findViewById(R.id.menu1).performClick();
        assertFalse(grid.isRefreshing());
        assertTrue(grid.getRefreshableView().getCount() > 0);
    }

    @Test
    public void coverFlowLikeFollowsTheUser() throws Exception {
        String me = signIn("wl_me", "小红", "F");
        String bob = newUser("wl_bob", "老王", "M", "海淀");
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.tab_yf).performClick();
        // title_search opens the cover flow. Like and dislike act on the selected user, so the
        // test first waits for a selected position and a non-empty flow.
        main.findViewById(R.id.title_search).performClick();
        waitFor(() -> main.findViewById(R.id.coverflow) != null);
        View like = main.findViewById(R.id.yf_like);
        pl.polidea.coverflow.CoverFlow flow = main.findViewById(R.id.coverflow);
        waitFor(() -> flow.getSelectedItemPosition() >= 0 && flow.getCount() > 0);
        // Like disables itself when done and must leave one entry in the follow/get result.
        // Dislike then re-enables like and must empty that result again.
        like.performClick();
        waitFor(() -> !like.isEnabled());
        assertEquals(1, new org.json.JSONArray(Utils.getUrl(API + "follow/get?uid=" + me + "&tuid=" + me + "&type=1")).length());
        View dislike = main.findViewById(R.id.yf_dislike);
        dislike.performClick();
        waitFor(() -> !dislike.isEnabled() && like.isEnabled());
        assertEquals(0, new org.json.JSONArray(Utils.getUrl(API + "follow/get?uid=" + me + "&tuid=" + me + "&type=1")).length());
    }

    @Test
    public void messageListCountsAndOpensEachKind() throws Exception {
        String me = signIn("wn_me", "小红", "F");
        String bob = newUser("wn_bob", "老王", "M", "朝阳");
        // The two users follow each other and bob opens a private topic with one message, so the
        // message tab gets both a follower count and a chat row.
        Utils.getUrl(API + "follow/do?uid=" + bob + "&tuid=" + me);
        Utils.getUrl(API + "follow/do?uid=" + me + "&tuid=" + bob);
        long priv = new JSONObject(Utils.getUrl(API + "topic/private?uid=" + bob + "&tuid=" + me)).getLong("topic_id");
        say(bob, priv, "在吗");
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.tab_msg).performClick();
        ListView msgs = list(main.getWindow().getDecorView());
        // Six rows; positions 1 to 5 map in order to the five screens in the array below, the last
        // being the chat with bob at position 5.
        waitFor(() -> msgs.getCount() == 6);
        View followers = msgs.getAdapter().getView(1, null, msgs);
        // bob's follow is the one unread on the followers row.
        assertEquals("1", ((TextView) followers.findViewById(R.id.unread_cnt)).getText().toString());
        Class<?>[] screens = {MsgWatcherActivity.class, MsgVisitorActivity.class, MsgSayHiActivity.class, MsgTopicsActivity.class, DialogActivity.class};
        for (int i = 0; i < screens.length; i++) {
            msgs.performItemClick(null, i + 1, 0);
            assertEquals(screens[i].getName(), lastStarted().getComponent().getClassName());
        }
        View chat = msgs.getAdapter().getView(5, null, msgs);
        // The avatar on the chat row starts an activity with bob as extra_user.
        chat.findViewById(R.id.avatar).performClick();
        assertEquals(bob, ((com.quatetra.mimi.data.UserInfo) lastStarted().getSerializableExtra("extra_user")).uid);

        // a push refreshes the list in the background
        say(bob, priv, "在吗在吗");
        // A push.new_message broadcast makes the list reload in the background, after which bob's
        // second message must raise the chat row's unread count to 2.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("push.new_message"));
        waitFor(() -> "2".equals(((TextView) msgs.getAdapter().getView(5, null, msgs).findViewById(R.id.unread_cnt)).getText().toString()));
    }

    @Test
    public void followersScreenFollowsBack() throws Exception {
        String me = signIn("wo_me", "小红", "F");
        String bob = newUser("wo_bob", "老王", "M", "朝阳");
        Utils.getUrl(API + "follow/do?uid=" + bob + "&tuid=" + me);
        MsgWatcherActivity a = start(MsgWatcherActivity.class, null);
        ListView rows = list(a.getWindow().getDecorView());
        // bob follows the user but is not followed back, so row 1's button starts with the first
        // label and must change to the second once tapped.
        waitFor(() -> rows.getCount() == 2);
        Button follow = rows.getAdapter().getView(1, null, rows).findViewById(R.id.follow_btn);
        assertEquals("未关注", follow.getText().toString());
        follow.performClick();
        waitFor(() -> "相互关注".equals(((Button) rows.getAdapter().getView(1, null, rows).findViewById(R.id.follow_btn)).getText().toString()));
    }

    @Test
    public void visitorsGreetingsAndTopicsScreensListAndOpen() throws Exception {
        String me = signIn("wv_me", "小红", "F");
        String bob = newUser("wv_bob", "老王", "M", "朝阳");
        // The user/get call is made with bob as the viewer and the topic/new_v3 post is bob's
        // greeting, so each of the three screens below must list one row after position 0.
        Utils.getUrl(API + "user/get?uid=" + bob + "&tuid=" + me);
        Utils.doJSONLPost(API + "topic/new_v3?uid=" + bob + "&tuid=" + me + "&inituid=" + bob, "topic=" + Uri.encode("你好呀"));

        MsgVisitorActivity visitors = start(MsgVisitorActivity.class, null);
        ListView v = list(visitors.getWindow().getDecorView());
        waitFor(() -> v.getCount() == 2);
        v.performItemClick(null, 1, 0);
        assertEquals(bob, ((com.quatetra.mimi.data.UserInfo) lastStarted().getSerializableExtra("extra_user")).uid);

        MsgSayHiActivity hi = start(MsgSayHiActivity.class, null);
        ListView h = list(hi.getWindow().getDecorView());
        waitFor(() -> h.getCount() == 2);
        // The greeting row shows the text after a bracketed prefix, and opening it passes a
        // topic_title built from bob's name.
        assertEquals("[搭讪话题] 你好呀", ((TextView) h.getAdapter().getView(1, null, h).findViewById(R.id.content)).getText().toString());
        h.performItemClick(null, 1, 0);
        assertEquals("老王的搭讪", lastStarted().getStringExtra("topic_title"));

        MsgTopicsActivity topics = start(MsgTopicsActivity.class, null);
        ListView t = list(topics.getWindow().getDecorView());
        waitFor(() -> t.getCount() == 2 && !((PullToRefreshListView) topics.findViewById(R.id.list)).isRefreshing());
        // title_filter opens a chooser; the third entry changes the title, and loading the
        // filtered topics must end in the toast compared below.
        topics.findViewById(R.id.title_filter).performClick();
        pick(2);
        assertEquals("别人房间的话题", ((TextView) topics.findViewById(R.id.title)).getText().toString());
        waitFor(() -> "没有更多数据啦".equals(toast()));
    }
}
