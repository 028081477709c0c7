/*
 * Checks the error toasts and screen state when requests fail. offline points mimi.server at port
 * 1 on the loopback address, where no server is expected to answer. online points it back at the
 * test server's port and runs after every test, so a failed test cannot leave later tests offline.
 * Each test switches between the two around the actions it checks.
 */
package com.quatetra.mimi;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.quatetra.mimi.data.UserInfo;
import com.quatetra.mimi.start_pages.LoginActivity;
import com.quatetra.mimi.utils.Global;
import com.quatetra.mimi.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** What each screen tells the user when the server cannot be reached. */
public class OfflineTest extends AppTest {

    void offline() {
        System.setProperty("mimi.server", "http://127.0.0.1:1");
    }

    @After
    public void online() {
        System.setProperty("mimi.server", "http://127.0.0.1:" + server.port());
    }

    @Test
    public void signInAndTheFeedSayTheServerFailed() throws Exception {
        // guide_v1 is set first so that following the screens started from MainActivity ends at
        // LoginActivity.
        Global.setBoolPref(null, "guide_v1", true);
        LoginActivity login = next(start(MainActivity.class, null), LoginActivity.class);
        // Going offline only after the login screen exists makes the sign-in request fail, not the
        // start-up.
        offline();
        login.findViewById(R.id.login_weibo).performClick();
        waitFor(() -> "登录服务器错误, 请稍后重试".equals(toast()));
        assertFalse(login.isFinishing());

        online();
        signIn("wx1_me", "小红", "F");
        // Clearing the static feed cache makes the new main screen fetch, and that fetch fails
        // offline.
        GuangchangFragment.feed_data = null;
        offline();
        start(MainActivity.class, null);
        waitFor(() -> "获取数据失败, 请检查网络并稍后重试".equals(toast()));
    }

    @Test
    public void postsSayTheyFailedAndKeepTheScreen() throws Exception {
        String me = signIn("wx2_me", "小红", "F");
        long tid = post(me, "我的话题");
        UserInfo target = new UserInfo();
        target.uid = me;
        target.username = "小红";
        target.gender = "F";
        offline();
        // Each screen is opened while offline and then submitted, and must show its failure toast;
        // the last three must also stay open.
        DialogActivity d = DialogTest.open(tid, me, "小红");
        ((EditText) d.findViewById(R.id.topic_edit)).setText("你好");
        d.findViewById(R.id.topic_mode).performClick();
        waitFor(() -> "发送失败，请稍后重试".equals(toast()));

        SmartTopicActivity st = start(SmartTopicActivity.class, new Intent().putExtra("extra_user", target));
        st.findViewById(R.id.done).performClick();
        waitFor(() -> "发送失败, 请稍后再试".equals(toast()));
        assertFalse(st.isFinishing());

        ProfileActivity p = start(ProfileActivity.class, null);
        p.findViewById(R.id.done).performClick();
        waitFor(() -> "上传资料失败，请稍后再试".equals(toast()));
        assertFalse(p.isFinishing());

        MoodActivity mood = start(MoodActivity.class, null);
        ((EditText) mood.findViewById(R.id.text)).setText("心情");
        mood.findViewById(R.id.done).performClick();
        waitFor(() -> "发表失败, 请稍后再试".equals(toast()));
        assertFalse(mood.isFinishing());
    }

    @Test
    public void messageListsLoadMoreAfterAFailedFirstLoad() throws Exception {
        String me = signIn("wx3_me", "小红", "F");
        String bob = newUser("wx3_bob", "老王", "M", "朝阳");
        Utils.getUrl(API + "user/get?uid=" + bob + "&tuid=" + me);
        Utils.getUrl(API + "follow/do?uid=" + bob + "&tuid=" + me);
        Utils.doJSONLPost(API + "topic/new_v3?uid=" + bob + "&tuid=" + me + "&inituid=" + bob, "topic=" + Uri.encode("你好呀"));
        for (Class<?> c : new Class<?>[]{MsgVisitorActivity.class, MsgWatcherActivity.class, MsgSayHiActivity.class, MsgTopicsActivity.class}) {
            offline();
            // The count is taken before the screen starts, so the wait below counts only that
            // screen's failure toasts.
            int toasts = ShadowToast.shownToastCount();
            Activity a = start(c.asSubclass(Activity.class), null);
            PullToRefreshListView ptr = a.findViewById(R.id.list);
            // the topics screen loads on creating and again on resuming
            waitFor(() -> ShadowToast.shownToastCount() == toasts + (c == MsgTopicsActivity.class ? 2 : 1) && !ptr.isRefreshing());
            online();
            // Back online, a pull for older items must still load rows after a failed first load;
            // a count above 1 means a row past position 0.
            pull(ptr, false);
            waitFor(() -> ptr.getRefreshableView().getCount() > 1);
        }
    }

    @Test
    public void coverFlowLikesNobodyAfterAFailedFetchAndMayBeLeftMidFetch() throws Exception {
        signIn("wx4_me", "小红", "F");
        newUser("wx4_bob", "老王", "M", "海淀");
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.tab_yf).performClick();
        PullToRefreshGridView grid = main.findViewById(R.id.grid);
        waitFor(() -> grid.getRefreshableView().getCount() > 0);
        offline();
        main.findViewById(R.id.title_search).performClick();
        waitFor(() -> "获取数据失败, 请检查网络并稍后重试".equals(toast()));
        // Like is pressed after the failed fetch, with no user loaded, and the cover flow is then
        // left with back.
        main.findViewById(R.id.yf_like).performClick();
        online();
        main.onBackPressed();
        main.findViewById(R.id.title_search).performClick();
        // The second visit starts a fetch and leaves at once. The sleep and the idle let that
        // fetch finish and deliver its callback, after which the cover flow must still be gone.
        main.getSupportFragmentManager().executePendingTransactions(); // the fetch starts
        main.onBackPressed();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.findViewById(R.id.coverflow));
    }
}
