/*
 * Lists the people who follow the current user, with a button on each row to follow or unfollow
 * that person, and opens a room screen for a tapped row. setupList sets the title, cache name and
 * target uid, and it runs before onCreate reads the cache and starts the first GetDataTask.
 * GetDataTask pages through the list, keeping page and mMsgList up to date. FollowTask sends a
 * follow or unfollow request for the user tagged on the tapped button and, on success, flips that
 * user's following_status in place and redraws. MsgAdapter reads mMsgList and each user's two
 * follow flags to draw the rows.
 */
package com.quatetra.mimi;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quatetra.mimi.data.UserInfo;
import com.quatetra.mimi.utils.Global;
import com.quatetra.mimi.utils.Utils;
import com.quatetra.mimi.widget.AvatarView;
import com.quatetra.mimi.widget.ProgressDialogFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class MsgWatcherActivity extends FragmentActivity implements
        View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener {
    public static final String LOG_TAG = MsgWatcherActivity.class.getSimpleName();

    PullToRefreshListView ptrList;
    MsgAdapter mAdapter;
    ImageLoader mVolleyImageLoader;
    Gson gson;
    /**
     * Name under which the raw JSON of the last non-empty first page is saved through
     * Global.storeFile and read in onCreate; FollowTask deletes it after a successful change.
     */
    String cache_file;
    /**
     * Last page number loaded with results: 1 after a non-empty first load, then raised by one for
     * each non-empty pull-up page.
     */
    int  page;
    /** Whose list this is, and which: 0 the people following tuid, 1 the people tuid follows. */
    String tuid;
    /**
     * Sent as the type query parameter; it stays 0 here, so requests ask for the people following
     * tuid.
     */
    int type = 0;

    /** Sets up this screen's list: the people who follow the current user. */
    void setupList() {
        ((TextView) findViewById(R.id.title)).setText("关注我的人");
        cache_file = "cached_msg_followed";
        // tuid is the current user, so the list shows the current user's own followers.
        tuid = Global.gUid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_msg);

        Global.init(this);

        // Must come before the cache read below, which needs cache_file.
        setupList();
        View title_back = findViewById(R.id.title_back);
        title_back.setVisibility(View.VISIBLE);
        title_back.setOnClickListener(this);
        // Avatar requests go through this queue, with Global.gImageDiscCache as the image cache.
        RequestQueue queue = Volley.newRequestQueue(this);
        mVolleyImageLoader = new ImageLoader(queue, Global.gImageDiscCache);
        gson = new Gson();

        ptrList = (PullToRefreshListView) findViewById(R.id.list);
        ptrList.setMode(PullToRefreshBase.Mode.BOTH);
        // Show the cached list until the first load finishes
        if (mMsgList == null) {
            String resp = Global.getFile(cache_file);
            if (!TextUtils.isEmpty(resp))
                mMsgList = gson.fromJson(resp, new TypeToken<List<UserInfo>>(){}.getType());
        }
        mAdapter = new MsgAdapter();
        ptrList.setAdapter(mAdapter);
        // Shows the refreshing indicator at once for the initial load; GetDataTask.onPostExecute
        // clears it with onRefreshComplete.
        ptrList.setState(PullToRefreshBase.State.INIT_REFRESHING, true);
        new GetDataTask(true).execute();
        ptrList.setOnRefreshListener(this);
        ptrList.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with Global.onPageEnd and MobclickAgent.onPause in onPause, so each visible
        // period is reported with a start and an end.
        Global.onPageStart(getClass().getSimpleName(), 0);
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Global.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    /**
     * Rows shown by MsgAdapter. It is null until the cache or a load fills it, which getCount
     * treats as zero rows. GetDataTask replaces the whole reference, while FollowTask edits single
     * entries in it.
     */
    List<UserInfo> mMsgList = null;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.title_back:
            finish();
            break;

        // Each row's follow button carries its UserInfo as a tag, set in MsgAdapter.getView, and
        // sends its clicks here.
        case R.id.follow_btn:
            new FollowTask((UserInfo) v.getTag()).execute();
            break;
        }
    }

    /**
     * Toggles the follow state of one user. onPreExecute shows a progress dialog, doInBackground
     * sends the request, and onPostExecute dismisses the dialog and applies the change only if the
     * reply looks successful.
     */
    class FollowTask extends AsyncTask<Void, Void, Void> {
        ProgressDialogFragment dialog = null;
        UserInfo mUser;
        public FollowTask(UserInfo user) {
            mUser = user;
        }

        String res = null;
        @Override
        protected Void doInBackground(Void... params) {
            StringBuilder sbUrl = new StringBuilder();
            sbUrl.append("https://api.example/v1/");
            // The endpoint follows the current flag: a user already followed is unfollowed, and
            // any other user is followed.
            if (mUser.following_status) {
                sbUrl.append("follow/undo?");
            } else {
                sbUrl.append("follow/do?");
            }
            sbUrl.append(Global.BASIC_URL_PARAM);
            sbUrl.append("&tuid=").append(mUser.uid);
            sbUrl.append("&uid=").append(Global.gUid);

            res = Utils.getUrl(sbUrl.toString());

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialogFragment.newInstance("正在更新");
            dialog.show(getSupportFragmentManager(), "dialog");
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dialog.dismiss();
            // Success is judged by either marker text in the raw reply. A null reply, or one with
            // neither marker, leaves the row and the cache untouched and shows no message.
            if (res != null && (res.contains("request success") || res.contains("private_tid"))) {
                // drop the cached list, it no longer matches
                mUser.following_status = !mUser.following_status;
                deleteFile(cache_file);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Loads one page of followers. A task built with true reloads page 1 and replaces the list;
     * one built with false asks for page + 1 and appends. status tells onPostExecute the outcome:
     * 0 for no response, 1 for a response with nothing usable, 2 for a non-empty list in ps.
     */
    class GetDataTask extends AsyncTask<Void, Void, Void> {
        List<UserInfo> ps = null;
        boolean first;
        int status = 0;
        public GetDataTask(boolean my_first) {
            first = my_first;
        }

        @Override
        protected Void doInBackground(Void... params) {
            StringBuilder sbUrl = new StringBuilder();
            sbUrl.append("https://api.example/v1/");
            sbUrl.append("follow/get?");
            sbUrl.append(Global.BASIC_URL_PARAM).append("&MMUID=").append(Global.gUid);
            sbUrl.append("&uid=").append(Global.gUid);
            sbUrl.append("&tuid=").append(tuid);
            sbUrl.append("&type=").append(type);
            sbUrl.append("&page=");

            // Example: after a first load page is 1, so a pull-up asks for page 2 and moves page
            // to 2 only if users come back. An empty result leaves page unchanged, so the next
            // pull-up repeats page 2.
            if (first)
                sbUrl.append(1);
            else
                sbUrl.append(1 + page);

            String url = sbUrl.toString();
            String response = Utils.getUrl(url);
            if (!TextUtils.isEmpty(response)) {
                try {
                    // A parse failure is only logged and leaves ps null, so the outcome becomes
                    // status 1 rather than 0.
                    ps = gson.fromJson(response, new TypeToken<List<UserInfo>>(){}.getType());
                } catch (Exception e) {
                    Log.e(LOG_TAG, Log.getStackTraceString(e));
                }
                status = 1;
                if (ps != null && ps.size() > 0) {
                    if (first) {
                        // Only a non-empty first page is cached, so a failed or empty refresh
                        // keeps the previous cache.
                        Global.storeFile(cache_file, response);
                        page = 1;
                    } else {
                        page++;
                    }
                    status = 2;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Status 0 shows a network-failure toast and status 1 a no-more-data toast; only
            // status 2 touches the list.
            if (status == 0)
                Toast.makeText(MsgWatcherActivity.this,
                    "获取数据失败, 请检查网络并稍后重试", Toast.LENGTH_SHORT).show();
            else if (status == 1)
                Toast.makeText(MsgWatcherActivity.this,
                    "没有更多数据啦", Toast.LENGTH_SHORT).show();
            else if (status == 2) {
                if (first) {
                    mMsgList = ps;
                } else {
                    // Builds a new list with existing entries first. contains relies on
                    // UserInfo.equals to drop users already shown.
                    // mMsgList is still unset when no cache was read and the first load failed.
                    ArrayList<UserInfo> tmpArray = new ArrayList<UserInfo>();
                    if (mMsgList != null) tmpArray.addAll(mMsgList);
                    for (UserInfo s : ps) { 
                        if (!tmpArray.contains(s))
                            tmpArray.add(s);
                    }
                    mMsgList = tmpArray;
                }
                mAdapter.notifyDataSetChanged();
            }
            // Runs for every status, so the pull indicator is released whether or not data
            // arrived.
            if (ptrList != null)
                ptrList.onRefreshComplete();
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        new GetDataTask(true).execute();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        new GetDataTask(false).execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Subtracts one, so list position 1 maps to mMsgList index 0.
        UserInfo user = mMsgList.get(position - 1);
        Intent intent = new Intent(MsgWatcherActivity.this, RoomActivity.class);
        intent.putExtra("extra_user", user);
        startActivity(intent);
    }

    class MsgAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mMsgList == null ? 0 : mMsgList.size();
        }

        @Override
        public Object getItem(int position) { return null; }

        @Override
        public long getItemId(int position) { return 0; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null)
                view = LayoutInflater.from(MsgWatcherActivity.this).inflate(R.layout.msg_follow_item, parent, false);

            UserInfo user = mMsgList.get(position);
            AvatarView av = (AvatarView) view.findViewById(R.id.avatar);
            mVolleyImageLoader.get(user.thumbnail_avatar, ImageLoader.getImageListener(av, R.drawable.default_avatar, R.drawable.default_avatar));

            View gender = view.findViewById(R.id.gender);
            // Any gender value other than F, in either case, gets the male icon.
            if (user.gender.equalsIgnoreCase("F"))
                gender.setBackgroundResource(R.drawable.small_female);
            else 
                gender.setBackgroundResource(R.drawable.small_male);

            // The tag and listener are set again on every call, so a recycled row's button always
            // acts on the user now at this position.
            Button fl = (Button) view.findViewById(R.id.follow_btn);
            fl.setTag(user);
            fl.setOnClickListener(MsgWatcherActivity.this);
            String fl_str = null;
            boolean both_fl = false;
            // Not following shows the not-followed label. Following and followed back shows the
            // mutual label on the fl2_button background. Following without being followed back
            // leaves fl_str null, so the button text is cleared and fl_button is used.
            if (!user.following_status) {
                fl_str = "未关注";
            } else if (user.followed_status) {
                fl_str = "相互关注";
                both_fl = true;
            }
            fl.setBackgroundResource(both_fl ? R.drawable.fl2_button : R.drawable.fl_button);
            fl.setText(fl_str);

            TextView tv = (TextView) view.findViewById(android.R.id.text1);
            tv.setText(user.username);

            TextView tv1 = (TextView) view.findViewById(android.R.id.text2);
            String userinfo = Utils.getDisplayUserInfo(user);
            tv1.setText(userinfo);

            return view;
        }
    }
}
