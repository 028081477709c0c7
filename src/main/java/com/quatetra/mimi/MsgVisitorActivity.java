/*
 * Shows the current user's recent visitors in a pull-to-refresh list and opens a room screen for a
 * tapped visitor. onCreate first fills mMsgList from a cached copy of the last non-empty first
 * page, then starts a GetDataTask for page 1. Pulling down repeats that load, and pulling up
 * fetches the next page. GetDataTask fetches and parses in the background and updates page there;
 * on the main thread it then replaces or extends mMsgList, which MsgAdapter reads for every row.
 * The Volley queue created in onCreate serves avatar loads and is stopped in onDestroy.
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
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class MsgVisitorActivity extends FragmentActivity implements
        View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener {
    public static final String LOG_TAG = MsgVisitorActivity.class.getSimpleName();

    PullToRefreshListView ptrList;
    MsgAdapter mAdapter;
    ImageLoader mVolleyImageLoader;
    RequestQueue queue;
    Gson gson;
    /**
     * Name under which the raw JSON of the last non-empty first page is saved through
     * Global.storeFile and read back in onCreate.
     */
    String cache_file;
    /**
     * Last page number loaded with results: set to 1 by a non-empty first load, then raised by one
     * for each non-empty pull-up page.
     */
    int  page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_msg);

        Global.init(this);

        ((TextView) findViewById(R.id.title)).setText("最近访客");
        View title_back = findViewById(R.id.title_back);
        title_back.setVisibility(View.VISIBLE);
        title_back.setOnClickListener(this);
        queue = Volley.newRequestQueue(this);
        // Avatar requests go through this queue, with Global.gImageDiscCache as the image cache,
        // so they stop dispatching once onDestroy stops the queue.
        mVolleyImageLoader = new ImageLoader(queue, Global.gImageDiscCache);
        gson = new Gson();
        cache_file = "cached_msg_visitor";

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
        // Shows the refreshing indicator at once for the initial load started next;
        // onRefreshComplete in GetDataTask.onPostExecute clears it.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the Volley queue so no further avatar requests are sent after the screen is gone.
        queue.stop();
    }

    /**
     * Rows shown by MsgAdapter. It is null until the cache or a load fills it, and getCount then
     * reports zero rows. GetDataTask replaces the whole reference rather than editing the list in
     * place.
     */
    List<UserInfo> mMsgList = null;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.title_back:
            finish();
            break;
        }
    }

    /**
     * Loads one page of visitors. A task built with true reloads page 1 and replaces the list; one
     * built with false asks for page + 1 and appends. status carries the outcome to onPostExecute:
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
            sbUrl.append("user/visitors?");
            sbUrl.append(Global.BASIC_URL_PARAM).append("&MMUID=").append(Global.gUid);
            sbUrl.append("&uid=").append(Global.gUid);
            sbUrl.append("&page=");

            // Example: after a first load page is 1, so a pull-up asks for page 2 and sets page to
            // 2 if users come back. An empty page leaves page as it is, so the next pull-up asks
            // for the same number again.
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
                        // Only a non-empty first page is cached, so a refresh that fails or comes
                        // back empty keeps the previous cache.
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
            // status 2 changes the list.
            if (status == 0)
                Toast.makeText(MsgVisitorActivity.this,
                    "获取数据失败, 请检查网络并稍后重试", Toast.LENGTH_SHORT).show();
            else if (status == 1)
                Toast.makeText(MsgVisitorActivity.this,
                    "没有更多数据啦", Toast.LENGTH_SHORT).show();
            else if (status == 2) {
                if (first) {
                    mMsgList = ps;
                } else {
                    // Builds a new list instead of adding to mMsgList, with existing entries first
                    // and new ones after. contains relies on UserInfo.equals to skip users already
                    // shown.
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
        Intent intent = new Intent(MsgVisitorActivity.this, RoomActivity.class);
        intent.putExtra("extra_user", user);
        startActivity(intent);
    }

    /**
     * Row count and row contents come straight from mMsgList by position, so every change to the
     * list must be followed by notifyDataSetChanged.
     */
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
            // A recycled convertView is reused; a row is inflated only when there is none to
            // recycle.
            if (view == null)
                view = LayoutInflater.from(MsgVisitorActivity.this).inflate(R.layout.msg_visitor_item, parent, false);

            UserInfo user = mMsgList.get(position);
            AvatarView av = (AvatarView) view.findViewById(R.id.avatar);
            mVolleyImageLoader.get(user.thumbnail_avatar, ImageLoader.getImageListener(av, R.drawable.default_avatar, R.drawable.default_avatar));

            View gender = view.findViewById(R.id.gender);
            // Any gender value other than F, in either case, gets the male icon.
            if (user.gender.equalsIgnoreCase("F"))
                gender.setBackgroundResource(R.drawable.small_female);
            else 
                gender.setBackgroundResource(R.drawable.small_male);

            TextView tv = (TextView) view.findViewById(android.R.id.text1);
            tv.setText(user.username);

            TextView tv1 = (TextView) view.findViewById(android.R.id.text2);
            String userinfo = Utils.getDisplayUserInfo(user);
            tv1.setText(userinfo);

            TextView tv2 = (TextView) view.findViewById(R.id.time);
            tv2.setText(user.time);

            return view;
        }
    }
}
