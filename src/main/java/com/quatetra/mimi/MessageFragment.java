/*
 * Shows a pull-to-refresh list of message entries. It starts from a JSON copy cached on disk and
 * replaces it with the server's list after each successful fetch. GetDataTask runs on resume, on
 * pull-down, and quietly when a "push.new_message" local broadcast arrives. On a non-empty result
 * it stores the raw response under "cached_msg", swaps mMsgList and redraws MsgAdapter. After
 * every fetch the unread badges are summed and broadcast to the tabs. Row and avatar taps open a
 * screen chosen by the entry's type.
 */
package com.quatetra.mimi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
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
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quatetra.mimi.data.MessageItem;
import com.quatetra.mimi.data.UserInfo;
import com.quatetra.mimi.utils.Global;
import com.quatetra.mimi.utils.Utils;
import com.quatetra.mimi.widget.AvatarView;

import java.util.List;

public class MessageFragment extends Fragment implements PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener {
    public static final String LOG_TAG = "MIMI_MESSAGE";
    PullToRefreshListView ptrList;
    /**
     * Shared by the adapter, the fetch task and the click handler; null means nothing is loaded
     * yet, and the adapter then reports zero rows.
     */
    List<MessageItem> mMsgList = null;
    MsgAdapter mAdapter;
    ImageLoader mVolleyImageLoader;
    Gson gson;

    /**
     * Push-triggered fetches run with runInBg set, so a failed or empty result shows no toast.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if ("push.new_message".equals(intent.getAction())) {
                new GetDataTask(true).execute();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gson = new Gson();
        mAdapter = new MsgAdapter();

        RequestQueue queue = Volley.newRequestQueue(getActivity());
        // Avatar images for conversation rows go through this loader, backed by
        // Global.gImageDiscCache.
        mVolleyImageLoader = new ImageLoader(queue, Global.gImageDiscCache);

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter("push.new_message");
        // Registered in onCreate and removed in onDestroy, so pushes keep triggering refreshes
        // while the fragment is paused or its view is gone.
        lbm.registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        lbm.unregisterReceiver(mReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_msg, container, false);
        return view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ptrList = (PullToRefreshListView) view.findViewById(R.id.list);

        // The disk cache is read only when nothing is in memory, so a recreated view keeps the
        // newest fetched list rather than an older stored copy; an empty cache leaves the list
        // null.
        if (mMsgList == null) {
            String resp = Global.getFile("cached_msg");
            if (!TextUtils.isEmpty(resp)) {
                mMsgList = gson.fromJson(resp, new TypeToken<List<MessageItem>>() {}.getType());
            }
        }
        // The adapter is attached after the cached list is loaded, so the first layout can already
        // show cached rows.
        ptrList.setAdapter(mAdapter);
        ptrList.setOnRefreshListener(this);
        ptrList.setOnItemClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        Global.onPageStart(getClass().getSimpleName(), 2);

        // The listener is detached while the list is forced into its refreshing state, so that
        // state change cannot reach onPullDownToRefresh; the one fetch is started explicitly and
        // the listener restored.
        ptrList.setOnRefreshListener((PullToRefreshBase.OnRefreshListener2<ListView>) null);
        ptrList.setState(PullToRefreshBase.State.INIT_REFRESHING, true);
        new GetDataTask(false).execute();
        ptrList.setOnRefreshListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Global.onPageEnd(getClass().getSimpleName());
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // A user pull is a foreground fetch, so failures and empty replies are reported with a
        // toast.
        new GetDataTask(false).execute();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
    }

    /**
     * doInBackground appends the shared parameters and the user id, which is sent twice, as MMUID
     * and as uid.
     */
    static final String BASE_URL = "http://api.example/v1/message/get_v1?";
    class GetDataTask extends AsyncTask<Void, Void, Void> {

        /**
         * 0 means no response, 1 means a response that parsed to nothing or to an empty list, and
         * 2 means a non-empty list that was cached and is ready to show.
         */
        int status = 0;
        List<MessageItem> ps = null;
        /**
         * When true, status 0 and 1 finish without a toast.
         */
        boolean runInBg;

        public GetDataTask(boolean bg) {
            runInBg = bg;
        }

        @Override
        protected Void doInBackground(Void... params) {
            String url = BASE_URL + Global.BASIC_URL_PARAM
                    + "&MMUID=" + Global.gUid
                    + "&uid=" + Global.gUid;
            String response = Utils.getUrl(url);
            if (!TextUtils.isEmpty(response)) {
                try {
                    // A parse error is only logged; ps stays null and the result falls through to
                    // status 1.
                    ps = gson.fromJson(response, new TypeToken<List<MessageItem>>() {}.getType());
                } catch (Exception e) {
                    Log.e(LOG_TAG, Log.getStackTraceString(e));
                }
                status = 1;
                if (ps != null && ps.size() > 0) {
                    // Only a non-empty list is written, so an empty or broken reply never replaces
                    // the last good cache.
                    Global.storeFile("cached_msg", response);
                    status = 2;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // An empty response gives status 0 and a network-error toast, a reply of "[]" gives
            // status 1 and a no-more-data toast, and a two-item list gives status 2 and replaces
            // the rows.
            if (status == 0) {
                if (!runInBg && getActivity() != null) {
                    Toast.makeText(getActivity(), "获取数据失败, 请检查网络并稍后重试", Toast.LENGTH_SHORT).show();
                }
            } else if (status == 1){
                if (!runInBg && getActivity() != null) {
                    Toast.makeText(getActivity(), "没有更多数据啦", Toast.LENGTH_SHORT).show();
                }
            } else if (status == 2) {
                // The list is swapped here on the main thread, not in doInBackground, so the
                // adapter never sees it change in the middle of a layout pass.
                mMsgList = ps; 
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
            // Runs on every outcome, even failures, using whatever list is current at that point.
            updateUnreadBadge();

            // The fetch can finish before onViewCreated has run, for example when a push arrives
            // first, so ptrList may still be null.
            if (ptrList != null) {
                ptrList.onRefreshComplete();
            }
        }
    }

    /**
     * Sums each entry's badge; badges 2, 0 and 3 give 5 and send "tab.has_msg", while a null or
     * all-zero list sends "tab.no_msg". The application context is used so this still works once
     * the fragment is detached.
     */
    void updateUnreadBadge() {
        int count = 0;
        if (mMsgList != null) {
            for(MessageItem m : mMsgList) {
                count += m.badge;
            }
        }

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Global.gContext);
        lbm.sendBroadcast(new Intent(count > 0 ? "tab.has_msg" : "tab.no_msg"));
    }

    /**
     * Reads mMsgList directly, so it needs notifyDataSetChanged after every swap.
     */
    class MsgAdapter extends BaseAdapter implements View.OnClickListener {
        @Override
        public int getCount() {
            return mMsgList == null ? 0 : mMsgList.size();
        }

        @Override
        public Object getItem(int position) {
            return mMsgList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // A fresh row is inflated only when there is no recycled view to reuse.
                view = LayoutInflater.from(getActivity()).inflate(R.layout.msg_item, parent, false);
            }

            MessageItem msg = (MessageItem) getItem(position);
            if (msg != null) {
                AvatarView av = (AvatarView) view.findViewById(R.id.avatar);
                // Rows are recycled, and only a conversation sets a tag and a click listener. Clearing
                // both first stops a reused row from keeping the previous user's avatar click.
                av.setTag(null);
                av.setOnClickListener(null);
                // System entry types get a fixed icon; only a conversation loads a remote avatar
                // and becomes clickable.
                switch(msg.type) {
                case MessageItem.TYPE_RECENT_VISITOR:
                    av.setImageResource(R.drawable.msg_type1);
                    break;
                case MessageItem.TYPE_WATCH_ME:
                    av.setImageResource(R.drawable.msg_type3);
                    break;
                case MessageItem.TYPE_MY_TOPIC:
                    av.setImageResource(R.drawable.msg_type2);
                    break;
                case MessageItem.TYPE_MESSAGE: // conversation with a user
                    if (msg.avatar != null) {
                        // The listener shows the default avatar while loading and on error.
                        mVolleyImageLoader.get(
                                msg.avatar,
                                ImageLoader.getImageListener(av, R.drawable.default_avatar, R.drawable.default_avatar));
                    } else {
                        av.setImageResource(R.drawable.default_avatar);
                    }
                    // The entry's title is passed on as the user's name for the room screen.
                    UserInfo user = new UserInfo(); 
                    user.uid = msg.uid;
                    user.username = msg.title;
                    av.setTag(user);
                    av.setOnClickListener(this);
                    break;
                case MessageItem.TYPE_SAY_HI:
                    av.setImageResource(R.drawable.msg_type4);
                    break;
                }
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                tv.setText(msg.title);
                tv = (TextView) view.findViewById(android.R.id.text2);
                SpannableString ss = Utils.addEmojiSpan(getActivity(), msg.detail);
                tv.setText(ss);

                tv = (TextView) view.findViewById(R.id.time);
                tv.setText(msg.update_time);
                tv = (TextView) view.findViewById(R.id.unread_cnt);
                // Badges 1 to 9 show as a digit and anything above 9 shows "N"; zero hides the
                // counter but keeps its space in the layout.
                if (msg.badge > 0) {
                    if (msg.badge > 9) {
                        tv.setText("N");
                    } else {
                        tv.setText(Integer.toString(msg. badge));
                    }
                    tv.setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.INVISIBLE);
                }
            }
            return view;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.avatar) {
                // Only conversation rows carry a tag, so a null tag means the tap is ignored.
                UserInfo user = (UserInfo) v.getTag();
                if (user != null) {
                    Intent i = new Intent(getActivity(), RoomActivity.class);
                    i.putExtra("extra_user", user);
                    startActivity(i);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The pull-to-refresh list counts its own header as position 0, so the entry index is one
        // less than the clicked position.
        MessageItem m = mMsgList.get(position - 1);
        Intent intent = null;
        // A conversation opens the dialog with that user, and the other listed types open fixed
        // screens. Any other type does nothing.
        switch (m.type) {
        case MessageItem.TYPE_MESSAGE:
            // Opens a private dialog using the entry's topic id, the other user's uid and the
            // title.
            DialogActivity.launchDialogActivity(getActivity(), m.topic_id, m.uid, m.title, DialogActivity.TOPIC_TYPE_PRIVATE, null);
            break;
        case MessageItem.TYPE_WATCH_ME:
            intent = new Intent(getActivity(), MsgWatcherActivity.class);
            startActivity(intent);
            break;
        case MessageItem.TYPE_RECENT_VISITOR:
            intent = new Intent(getActivity(), MsgVisitorActivity.class);
            startActivity(intent);
            break;
        case MessageItem.TYPE_MY_TOPIC:
            intent = new Intent(getActivity(), MsgTopicsActivity.class);
            startActivity(intent);
            break;
        case MessageItem.TYPE_SAY_HI:
            intent = new Intent(getActivity(), MsgSayHiActivity.class);
            startActivity(intent);
            break;
        }
    }
}
