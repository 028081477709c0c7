/*
 * Shows a cover flow of recommended users and lets the user follow or unfollow the one in focus.
 * onViewCreated fills users from the cached_yf JSON file and binds the list to a YuanfenAdapter.
 * It starts GetDataTask when the cache is empty, holds fewer than 10 users or is more than a day
 * old. Selecting a cover stores its index in pos and sets the like and dislike buttons from that
 * user's status. FollowTask reads pos, calls the follow API and, on success, writes the new status
 * back into users and the cache.
 */
package com.quatetra.mimi;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quatetra.mimi.data.UserInfo;
import com.quatetra.mimi.utils.Global;
import com.quatetra.mimi.utils.Utils;
import com.quatetra.mimi.widget.ProgressDialogFragment;
import com.quatetra.mimi.widget.YuanfenAdapter;

import java.util.ArrayList;
import java.util.List;

import pl.polidea.coverflow.CoverFlow;

public class YuanfenFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener, View.OnClickListener {
    public static final String LOG_TAG = "MIMI_YF";

    /**
     * Built once per fragment instance and attached to each new CoverFlow when the view is
     * recreated.
     */
    YuanfenAdapter mAdapter = null;
    CoverFlow cf = null;

    Gson gson = null;
    /**
     * Shared list behind the adapter; clicks, selection and both tasks index into it, and it is
     * refilled in place rather than reassigned.
     */
    ArrayList<UserInfo> users = null;

    /**
     * Index into users of the cover in focus, already reduced modulo the list size; FollowTask
     * reads it when it starts.
     */
    public int pos = 0;
    View like;
    View dislike;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onViewCreated and the tasks run, since they all parse or write JSON
        // with it.
        gson = new Gson();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_yf, container, false);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same simple class name.
        Global.onPageStart(this.getClass().getSimpleName(), 1);
    }

    @Override
    public void onPause() {
        super.onPause();
        Global.onPageEnd(this.getClass().getSimpleName());

        // Empties the adapter's image cache on each pause; the adapter is null if no view was ever
        // created.
        if (mAdapter != null) mAdapter.imageCache.clear();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        cf = (CoverFlow) view.findViewById(R.id.coverflow);

        long time = System.currentTimeMillis();
        // Time of the last successful fetch in epoch milliseconds; the default 0 makes the one-day
        // check below pass on a first launch.
        long lastUpdateTime = Global.getLongPref("yf_time", 0);
        // Refresh yfen in 1 day
        boolean needUpdate = false;

        // Fields outlive the view, so on a recreated view the earlier list and adapter are reused
        // and only the CoverFlow is new.
        if (users == null) {
            users = new ArrayList<UserInfo>();
            mAdapter = new YuanfenAdapter(users);
        }
        if (mAdapter == null) {
            mAdapter = new YuanfenAdapter(users);
        }

        like = view.findViewById(R.id.yf_like);
        dislike = view.findViewById(R.id.yf_dislike);

        like.setOnClickListener(this);
        dislike.setOnClickListener(this);

        // get from cache
        String json = Global.getFile("cached_yf");
        if (TextUtils.isEmpty(json)) {
            needUpdate = true;
        } else {
            List<UserInfo> ps = gson.fromJson(json, new TypeToken<List<UserInfo>>() {
            }.getType());
            users.clear();
            users.addAll(ps);
            // A small cache is still shown but refetched; for example 7 cached users triggers
            // GetDataTask.
            if (ps.size() < 10) {
                needUpdate = true;
            }
        }
        // 86400000 ms is 24 × 60 × 60 × 1000, one day since yf_time.
        if (time - lastUpdateTime > 86400000) {
            needUpdate = true;
        }

        cf.setAdapter(mAdapter);
        // start in the middle of the virtually endless cover flow, aligned to the first user
        if (users.size() > 1) {
            // For 3 users: Integer.MAX_VALUE / 6 = 357913941, times 3 = 1073741823, which divides
            // by 3, so position % 3 is 0. With 0 or 1 user no selection is set.
            cf.setSelection(Integer.MAX_VALUE / (users.size() * 2) * users.size());
        }

        if (needUpdate) {
            // Runs after the cached list is on screen, so cached users stay visible until the
            // fetch replaces them.
            new GetDataTask().execute();
        }

        cf.setOnItemClickListener(this);
        cf.setOnItemSelectedListener(this);
    }

    void saveCacheData() {
        String data = gson.toJson(users);
        Global.storeFile("cached_yf", data);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterview, View view, int position, long l) {
        Intent intent = new Intent(getActivity(), RoomActivity.class);
        // Positions in the endless flow map back by modulo; position 1073741824 with 3 users opens
        // users.get(1).
        UserInfo user = users.get(position % users.size());
        intent.putExtra("extra_user", user);
        startActivity(intent);

        Global.onEvent(getActivity(), "clk_luck_pic");
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterview, View view, int position, long l) {
        UserInfo user = users.get(position % users.size());
        pos = position % users.size();
        // Status 0 enables both buttons, 1 (set after a follow) disables like, 2 (set after an
        // undo) disables dislike; other values leave the buttons as they were.
        switch (user.status) {
            case 0:
                like.setEnabled(true);
                dislike.setEnabled(true);
                break;
            case 1:
                like.setEnabled(false);
                dislike.setEnabled(true);
                break;
            case 2:
                like.setEnabled(true);
                dislike.setEnabled(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    @Override
    public void onClick(View v) {
        // nothing to like or dislike until a user is shown
        if (users.isEmpty())
            return;
        switch (v.getId()) {
            case R.id.yf_dislike:
                // 取消关注
                new FollowTask(false).execute();
                break;
            case R.id.yf_like:
                // 关注
                new FollowTask(true).execute();

                break;

            default:
                break;
        }
    }

    /**
     * Follows (true) or unfollows (false) the user at pos; it must be started on the UI thread,
     * because onPreExecute reads users and shows a dialog.
     */
    class FollowTask extends AsyncTask<Void, Void, Void> {


        UserInfo user;

        ProgressDialogFragment dialog = null;
        String res = null;

        boolean follow = true;

        public FollowTask(boolean f) {
            super();
            follow = f;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The request puts the captured user's uid in tuid and Global.gUid in uid.
            StringBuilder sb = new StringBuilder("http://api.example/v1/");

            if (!follow) {
                sb.append("follow/undo?");
            } else {
                sb.append("follow/do?");
            }

            sb.append(Global.BASIC_URL_PARAM);
            sb.append("&tuid=");
            sb.append(user.uid);
            sb.append("&uid=");
            sb.append(Global.gUid);

            res = Utils.getUrl(sb.toString());

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Captures the target on the UI thread before the request, so moving the flow during
            // the request does not change who is followed.
            user = users.get(pos);
            dialog = ProgressDialogFragment.newInstance("正在更新");
            dialog.show(getChildFragmentManager(), "dialog");
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dialog.dismiss();
            // Success means the body contains either marker; any other body, or none, leaves
            // status and cache unchanged.
            if (res != null && (res.contains("request success") || res.contains("private_tid"))) {
                if (follow) {
                    user.status = 1;
                } else {
                    user.status = 2;
                }
                saveCacheData();
                // Re-applies button states for the current pos, which may differ from the followed
                // user if the flow moved; the null views are unused by onItemSelected.
                onItemSelected(null, null, YuanfenFragment.this.pos, 0);
            }
        }

    }

    /**
     * Fetches user/recommends and reports the outcome in status: 0 for no body or one that fails
     * to parse, 1 for a parsed but empty list, 2 for at least one user.
     */
    class GetDataTask extends AsyncTask<Void, Void, Void> {

        ProgressDialogFragment dialog = null;
        int status = 0;
        List<UserInfo> ps = null;

        @Override
        protected Void doInBackground(Void... params) {
            StringBuilder sb = new StringBuilder("http://api.example/v1/");

            sb.append("user/recommends?");
            sb.append(Global.BASIC_URL_PARAM);
            sb.append("&MMUID=");
            sb.append(Global.gUid);
            sb.append("&uid=");
            sb.append(Global.gUid);

            String response = Utils.getUrl(sb.toString());
            Log.d(LOG_TAG, "Get recommend:" + sb.toString());
            if (!TextUtils.isEmpty(response)) {
                try {
                    ps = gson.fromJson(response, new TypeToken<List<UserInfo>>() {
                    }.getType());
                    Log.e(LOG_TAG, "Get recommend size:" + ps.size());

                    // Fresh recommendations start unrated, so both buttons are enabled whatever
                    // status the server sent.
                    for (UserInfo user : ps) {
                        user.status = 0;
                    }
                    // a body that fails to parse stays a failure
                    status = 1;
                } catch (Exception e) {
                    Log.e(LOG_TAG, Log.getStackTraceString(e));
                }

                if (ps != null && ps.size() > 0) {
                    status = 2;
                }

            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = ProgressDialogFragment.newInstance("正在匹配有缘人");
            dialog.show(getChildFragmentManager(), "dialog");
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // the fragment has left its activity, and its dialog went with it
            if (getActivity() == null)
                return;

            if (status == 0) {
                Toast.makeText(getActivity(), "获取数据失败, 请检查网络并稍后重试", Toast.LENGTH_SHORT).show();
            } else if (status == 1) {
                Toast.makeText(getActivity(), "今天没有更多匹配了呢, 明天再来试试吧", Toast.LENGTH_SHORT).show();
            } else if (status == 2) {
                // Refills the shared list and recentres the flow with the same formula as
                // onViewCreated.
                users.clear();
                users.addAll(ps);
                mAdapter.notifyDataSetChanged();

                if (users.size() > 1) {
                    cf.setSelection(Integer.MAX_VALUE / (users.size() * 2) * users.size());
                }
                saveCacheData();
                // Only a non-empty fetch moves yf_time, so after a failure or an empty answer the
                // next onViewCreated fetches again.
                Global.setLongPref("yf_time", System.currentTimeMillis());
            }

            // the state may be saved already when the user has left the screen
            dialog.dismissAllowingStateLoss();
        }

    }

}
