/*
 * Shows the people who greeted the user in a pull-to-refresh list. The list is filled first from a
 * cached JSON copy of page one and then from the server. GetDataTask fetches one page on a
 * background thread and parses it into SayHi objects. Its onPostExecute then either replaces
 * mMsgList (page one) or merges the page into it, and MsgAdapter redraws its rows from that shared
 * list. Pulling down reloads page one, and pulling up asks for the page after the field page.
 * Tapping a row opens the topic's dialog, and tapping an avatar opens that user's room.
 */
package com.quatetra.mimi;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quatetra.mimi.data.SayHi;
import com.quatetra.mimi.data.UserInfo;
import com.quatetra.mimi.utils.Global;
import com.quatetra.mimi.utils.Utils;
import com.quatetra.mimi.widget.AvatarView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class MsgSayHiActivity extends FragmentActivity implements View.OnClickListener, 
       PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener {

    public static final String LOG_TAG = MsgSayHiActivity.class.getSimpleName();

    PullToRefreshListView ptrList;
    /**
     * Shared by the adapter and the task. It stays null until a cache read or a successful load
     * fills it, and while null the adapter reports zero rows.
     */
    List<SayHi> mMsgList = null;

    ImageLoader mVolleyImageLoader;
    RequestQueue queue;
    /**
     * Name under which Global keeps the raw JSON of the last successful page-one reply, read back
     * on the next launch.
     */
    String cache_file;
    Gson gson;

    MsgAdapter mAdapter;
    /**
     * Last page successfully loaded. It is 0 until the first success, set to 1 by every non-empty
     * page-one load, and raised by one for each non-empty pull-up page.
     */
    int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_msg);
        Global.init(this);

        TextView title = (TextView)findViewById(R.id.title);
        title.setText("打招呼的人");
        View backbtn = findViewById(R.id.title_back);
        backbtn.setVisibility(View.VISIBLE);
        backbtn.setOnClickListener(this);

        queue = Volley.newRequestQueue(this);
        mVolleyImageLoader = new ImageLoader(queue, Global.gImageDiscCache);
        gson = new Gson();
        cache_file = "cached_msg_say_hi";

        ptrList = (PullToRefreshListView)findViewById(R.id.list);
        ptrList.setMode(Mode.BOTH);

        // Shows the cached page one at once, so the list has rows while the network request runs;
        // a missing or empty cache leaves the list null.
        if (mMsgList == null) {
            String jsonstr = Global.getFile(cache_file);
            if (!TextUtils.isEmpty(jsonstr)) {
                mMsgList = gson.fromJson(jsonstr, new TypeToken<List<SayHi>>(){}.getType());
            }
        }

        mAdapter = new MsgAdapter();
        ptrList.setAdapter(mAdapter);
        ptrList.setState(State.INIT_REFRESHING, true);
        // true asks for page one, whose reply replaces the list and rewrites the cache.
        new GetDataTask(true).execute();
        ptrList.setOnRefreshListener(this);
        ptrList.setOnItemClickListener(this);

        Global.onEvent(this, "clk_message_greet");
    }

    @Override
    public void onResume() {
        super.onResume();
        Global.onPageStart(this.getClass().getSimpleName(), 0);
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Global.onPageEnd(this.getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the Volley queue that serves avatar images once the screen is gone.
        queue.stop();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.title_back:
                this.finish();
                break;
            case R.id.avatar:
                // The tag is the initiator UserInfo that getView set on the avatar; it is passed
                // to RoomActivity under extra_user.
                UserInfo user = (UserInfo)v.getTag();
                intent = new Intent(this, RoomActivity.class);
                intent.putExtra("extra_user", user);
                startActivity(intent);
                break;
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
		// Positions from the refresh list run one ahead of mMsgList, so row position 1 reads index
		// 0. The dialog title is built from the initiator's username.
		SayHi s = mMsgList.get(position-1);
		DialogActivity.launchDialogActivity(this, s.topic.topic_id, s.topic.topic_user.uid, 
								s.topic.topic_user.username, DialogActivity.TOPIC_TYPE_PUBLIC, s.topic.initiator_user.username+"的搭讪");
	}

    class MsgAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return (mMsgList == null) ? 0 : mMsgList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Recycled rows keep the previous item's values, so every field below is set on
                // each call; this includes hiding the badge.
                view = LayoutInflater.from(MsgSayHiActivity.this).inflate(R.layout.msg_sayhi_item, parent, false);
            }
            SayHi msg = mMsgList.get(position);

            AvatarView av = (AvatarView)view.findViewById(R.id.avatar);
            av.setTag(msg.topic.initiator_user);
            av.setOnClickListener(MsgSayHiActivity.this);
            mVolleyImageLoader.get(msg.topic.initiator_user.thumbnail_avatar, 
                          ImageLoader.getImageListener(av, R.drawable.default_avatar, R.drawable.default_avatar)); 

            View gender = view.findViewById(R.id.gender);
            // Any gender other than F, in any letter case, gets the male icon.
            if (msg.topic.initiator_user.gender.equalsIgnoreCase("F")) {
                gender.setBackgroundResource(R.drawable.small_female);
            }
            else {
                gender.setBackgroundResource(R.drawable.small_male);
            }

            TextView tv = (TextView)view.findViewById(android.R.id.text1);
            tv.setText(msg.topic.initiator_user.username); 

            tv = (TextView)view.findViewById(android.R.id.text2);
            String userinfo = Utils.getDisplayUserInfo(msg.topic.initiator_user);
            tv.setText(userinfo);

            tv = (TextView)view.findViewById(R.id.time);
            tv.setText(msg.update_time);

            tv = (TextView)view.findViewById(R.id.unread_cnt);
            // Badges 1 to 9 show their digit, and anything above shows N (badge 12 shows N). A
            // badge of 0 or less is hidden with INVISIBLE, so the row keeps its layout space.
            if (msg.badge > 0) {
                if (msg.badge > 9) {
                    tv.setText("N");
                }
                else {
                    tv.setText(Integer.toString(msg.badge));
                }
                tv.setVisibility(View.VISIBLE);
            }
            else {
                tv.setVisibility(View.INVISIBLE);
            }

            tv = (TextView)view.findViewById(R.id.content);
            // Prefixes a fixed label to the topic text, then lets Utils turn emoji codes into
            // spans.
            SpannableString sp = Utils.addEmojiSpan(MsgSayHiActivity.this, "[搭讪话题] "+msg.topic.topic);
            tv.setText(sp);

            return view;
        }
    }
    
    /**
     * Fetches and applies one page. A new instance is made for each load, because an AsyncTask can
     * execute only once.
     */
    class GetDataTask extends AsyncTask<Void, Void, Void> {
        /**
         * 0 means no reply or one that failed to parse, 1 a parsed reply with no entries, and 2 a
         * non-empty page. onPostExecute picks its toast or its list update from this value.
         */
        int status = 0;
        List<SayHi> ps = null;
        boolean first = false;
        
        public GetDataTask(boolean refresh) {
            first = refresh;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            StringBuilder url = new StringBuilder("http://api.service.example/v1/");
            url.append("topic/greets?");
            url.append(Global.BASIC_URL_PARAM);
            url.append("&MMUID=");
            url.append(Global.gUid);
			url.append("&uid=");
            url.append(Global.gUid);
            url.append("&page=");
            // Refreshes ask for page one. Otherwise the request is for one past the last loaded
            // page: after a first load (page 1), a pull-up asks for page 2, and if no load has
            // succeeded yet it asks for page 1.
            if (first) {
                url.append(1);
            }
            else {
                url.append(page+1);
            }
            String urlstr = url.toString();

            String jsonstr = Utils.getUrl(urlstr);
            if (!TextUtils.isEmpty(jsonstr)) {
                try {
                   ps = gson.fromJson(jsonstr, new TypeToken<List<SayHi>>(){}.getType());
                   // a body that fails to parse stays a failure
                   status = 1;
                }
                catch (Exception e) {
                    Log.e(LOG_TAG, Log.getStackTraceString(e));
                }
                // An empty page leaves page unchanged, so the next pull-up asks for the same page
                // again.
                if (ps != null && ps.size() > 0) {
                    if (first) {
                        // Only page one is cached, and it is stored as the raw reply text.
                        Global.storeFile(cache_file, jsonstr);
                        page = 1;
                    }
                    else {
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

            if (status == 0) {
                Toast.makeText(MsgSayHiActivity.this, "获取数据失败, 请检查网络并稍后重试",
                        Toast.LENGTH_SHORT).show();
            }
            else if (status == 1) {
                Toast.makeText(MsgSayHiActivity.this, "没有更多数据啦", 
                        Toast.LENGTH_SHORT).show();
            }
            else if (status == 2) {
                // A page-one result replaces the whole list, dropping any pages merged earlier.
                if (first) {
                    mMsgList = ps;
                }
                else {
                    // the list is still unset when no cache was read and the first load failed
                    ArrayList<SayHi> tmpArray = new ArrayList<SayHi>();
                    if (mMsgList != null) tmpArray.addAll(mMsgList);
                    // Appends new entries in reply order after the existing ones, skipping any
                    // that tmpArray.contains reports as present. The new list is then swapped into
                    // mMsgList.
                    for (SayHi u: ps) {
                        if (!tmpArray.contains(u)) {
                            tmpArray.add(u);
                        }
                    }
                    mMsgList = tmpArray;
                }
                mAdapter.notifyDataSetChanged();   
            }

            // Call onRefreshComplete when the list has been refreshed.
            if (ptrList != null) {
                // Runs for every status, so the list leaves its refreshing state after a failure
                // too.
                ptrList.onRefreshComplete();
            }
        }
    }

}
