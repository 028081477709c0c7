package com.quatetra.mimi;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;

import com.quatetra.mimi.data.UserInfo;
import com.quatetra.mimi.start_pages.LoginActivity;
import com.quatetra.mimi.utils.Global;

import org.junit.After;
import org.junit.Test;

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
        Global.setBoolPref(null, "guide_v1", true);
        LoginActivity login = next(start(MainActivity.class, null), LoginActivity.class);
        offline();
        login.findViewById(R.id.login_weibo).performClick();
        waitFor(() -> "登录服务器错误, 请稍后重试".equals(toast()));
        assertFalse(login.isFinishing());

        online();
        signIn("wx1_me", "小红", "F");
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
}
