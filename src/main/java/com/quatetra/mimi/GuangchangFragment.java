/*
 * Shows two feeds, a public one and a followed one, in one pull-to-refresh list, with two tab
 * views choosing which feed's adapter is bound. Each feed's items are held in a static list that
 * all instances share. On a tab's first use in the process, the list is filled from a cached JSON
 * file and a GetFeedTask is started. Pull-down fetches newer items and pull-up fetches older ones.
 * Each task merges into a copy off the main thread, then swaps the copy in and notifies the
 * adapter in onPostExecute.
 */
package com.quatetra.mimi;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.quatetra.mimi.data.FeedDialog;
import com.quatetra.mimi.data.FeedItem;
import com.quatetra.mimi.data.UserInfo;
import com.quatetra.mimi.utils.Global;
import com.quatetra.mimi.utils.Utils;
import com.quatetra.mimi.widget.FeedBaseAdapter;
import com.quatetra.mimi.widget.ScoreCircle;

import java.util.ArrayList;
import java.util.List;


public class GuangchangFragment extends Fragment
                                implements  View.OnClickListener,
                                            PullToRefreshBase.OnRefreshListener2<ListView> {
  private static final String LOG_TAG = "MIMI_GC";
  /**
   * Used both as the preference key written on every pause and as the bundle key; onViewCreated
   * restores the tab from the preference.
   */
  private static final String KEY_TAB_TYPE = "tab_type";

  /**
   * mAdapter0 serves the public feed (type 0) and mAdapter1 the watch feed (type 1). Each is
   * created the first time its tab is shown and notified by GetFeedTask when new data lands.
   */
  FeedAdapter mAdapter0;
  FeedAdapter mAdapter1;
  View tab_gc;
  View tab_gz;

  /**
   * Static, so the loaded items outlive this fragment's views and instances. Null means the feed
   * has not been loaded in this process, which triggers a cache read and an initial fetch.
   * GetFeedTask replaces these references with new lists rather than changing them in place.
   */
  public static ArrayList<FeedItem> feed_data;
  public static ArrayList<FeedItem> watch_feed_data;

  /**
   * Starting at -1 makes the first switchTab call pass its inequality check for either tab.
   */
  int mType = -1; // no tab selected yet

  PullToRefreshListView ptrList;

  /**
   * The list inside ptrList, used for the scroll listener and for restoring the reading position
   * after newer items are prepended.
   */
  ListView mList = null;

  ImageLoader mImageLoader;

  Gson gson;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    gson = new Gson();

    mImageLoader = ImageLoader.getInstance();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_gc, container, false);
    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onResume() {
    super.onResume();
    Global.onPageStart(getClass().getSimpleName(), 0);
  }

  @Override
  public void onPause() {
    super.onPause();

    Global.onPageEnd(getClass().getSimpleName());
    Global.setIntPref(KEY_TAB_TYPE, mType);

  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
     super.onSaveInstanceState(outState);

     outState.putInt(KEY_TAB_TYPE, mType);

  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    tab_gc = view.findViewById(R.id.gc_tab_gc);
    tab_gz = view.findViewById(R.id.gc_tab_gz);
    tab_gc.setOnClickListener(this);
    tab_gz.setOnClickListener(this);

    // setup ptr
    ptrList = (PullToRefreshListView) view.findViewById(R.id.list);
    ptrList.setOnRefreshListener(this);
    mList = ptrList.getRefreshableView();
    // A transparent selector, so tapped rows get no highlight.
    Drawable d = new ColorDrawable(0);
    mList.setSelector(d);

    // Image loading keeps running during a normal scroll and is paused only while the list is
    // flung.
    PauseOnScrollListener listener = new PauseOnScrollListener(mImageLoader, false, true);
    mList.setOnScrollListener(listener);

    // mType keeps its value when this instance survives and only its view is rebuilt; otherwise
    // the saved preference picks the tab, defaulting to 0.
    int type = mType;
    if (type <0)
      type = Global.getIntPref(KEY_TAB_TYPE, 0);
    // Reset so switchTab does not skip the new view. For example, if mType is still 1, setting it
    // to -1 lets switchTab(1) bind the adapter to the freshly inflated list.
    mType = -1;
    switchTab(type);

  }

  /**
   * Acts only when the tab changes. Any value other than 0 or 1 is stored and deselects both tabs,
   * but binds no adapter.
   */
  void switchTab(int type) {
    if (mType != type) {
      mType = type;
      tab_gc.setSelected(mType == 0);
      tab_gz.setSelected(mType == 1);

      if (mType == 0) {
        Global.onEvent(getActivity(), "clk_feed");
        setToPublicFeed();
      } else if (mType == 1) {
        Global.onEvent(getActivity(), "clk_follow_feed");
        setToMyWatchFeed();
      }
    }
  }

  /**
   * Only the first call per process creates and fills feed_data and asks for a refresh; later
   * calls just rebind the existing adapter to the cached items.
   */
  void setToPublicFeed() {
    boolean needRefresh = false;
    if (feed_data == null) {
      feed_data = new ArrayList<FeedItem>();

      String resp = Global.getFile("cached_feed");
      if (!TextUtils.isEmpty(resp)) {
        List<FeedItem> ps = gson.fromJson(resp,new TypeToken<List<FeedItem>>(){}.getType());
        feed_data.addAll(ps);
        Log.e(LOG_TAG, "Read from cached data:" + feed_data.size());
     }
      needRefresh = true;
    }

    if (mAdapter0 == null)
      mAdapter0 = new FeedAdapter(0);

    ptrList.setAdapter(mAdapter0);

    if (needRefresh) {
      // The refresh listener is detached around the state change, so showing the refreshing
      // indicator cannot call back here and start a second fetch. The initial fetch is then
      // started explicitly with direction 0.
      ptrList.setOnRefreshListener((PullToRefreshBase.OnRefreshListener2<ListView>)null);
      ptrList.setState(PullToRefreshBase.State.INIT_REFRESHING, true);
      ptrList.setOnRefreshListener(this);
      new GetFeedTask(0, 0).execute();
    }

    ptrList.setOnItemClickListener(mAdapter0);
  }

  /**
   * Mirrors setToPublicFeed for the watch feed, using its own cache file and adapter.
   */
  void setToMyWatchFeed() {
    boolean needRefresh = false;
    if (watch_feed_data == null) {
      watch_feed_data = new ArrayList<FeedItem>();

      String resp = Global.getFile("cached_watch_feed");
      if (!TextUtils.isEmpty(resp)) {
        List<FeedItem> ps = gson.fromJson(resp,
            new TypeToken<List<FeedItem>>(){}.getType());
        watch_feed_data.addAll(ps);
        Log.e(LOG_TAG, "Read from cached watch data:" + watch_feed_data.size());
      }

      needRefresh = true;
    }

    if (mAdapter1 == null)
      mAdapter1 = new FeedAdapter(1);

    ptrList.setAdapter(mAdapter1);

    if (needRefresh) {
      ptrList.setOnRefreshListener((PullToRefreshBase.OnRefreshListener2<ListView>)null);
      ptrList.setState(PullToRefreshBase.State.INIT_REFRESHING, true);
      ptrList.setOnRefreshListener(this);
      new GetFeedTask(1, 0).execute();
    }

   ptrList.setOnItemClickListener(mAdapter1);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.gc_tab_gc:
        switchTab(0);
        break;
      case R.id.gc_tab_gz:
        switchTab(1);
        break;
    }
  }

  @Override
  public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
    // Direction 1 asks for items newer than the current first one, for whichever tab mType names
    // when the pull ends.
    new GetFeedTask(mType, 1).execute();
  }

  @Override
  public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
    // Direction 2 asks for items older than the current last one.
    new GetFeedTask(mType, 2).execute();
  }

  /**
   * Reads the static list picked by type on every call, so a list reference swapped in by
   * GetFeedTask is seen on the next getCount.
   */
  class FeedAdapter extends FeedBaseAdapter
                      implements View.OnClickListener, AdapterView.OnItemClickListener {
    int type;
    public FeedAdapter(int feedType) {
      super(getActivity());
      type = feedType;
    }

    @Override
    public int getCount() {
      int size = 0;
      switch (type) {
        case 0:
          size = feed_data.size(); break;
        case 1:
          size = watch_feed_data.size(); break;
      }
      return size;
    }

    @Override
    public Object getItem(int position) {
      Object o = null;
      switch (type) {
        case 0:
          o = feed_data.get(position); break;
        case 1:
          o = watch_feed_data.get(position); break;
      }
      return o;
    }

    @Override
    public long getItemId(int position) {
      // Every row reports id 0; onItemClick works from the position instead.
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      // Rows are recycled, so every field below is rewritten on each bind.
      View view = convertView;
      if (view == null)
        view = mInflater.inflate(R.layout.gc_feed_item, parent, false);


      FeedItem feed = (FeedItem) getItem(position);

      //fill in the view
      TextView tv = (TextView) view.findViewById(R.id.name);
      tv.setText(feed.feed_owner.username);
      // The owner's UserInfo travels as the view tag so onClick can open that user's room.
      tv.setTag(feed.feed_owner);
      tv.setOnClickListener(this);

      ImageView iv = (ImageView) view.findViewById(R.id.avatar);
      // The avatar loads through the base adapter's Volley loader, with the default avatar shown
      // while loading and on failure.
      mVolleyImageLoader.get(feed.feed_owner.thumbnail_avatar,
          com.android.volley.toolbox.ImageLoader.getImageListener(iv,
              R.drawable.default_avatar, R.drawable.default_avatar));
      iv.setTag(feed.feed_owner);
      iv.setOnClickListener(this);

      ScoreCircle s = (ScoreCircle) view.findViewById(R.id.score);
      s.setScore(feed.feed_owner.score);

      tv = (TextView) view.findViewById(R.id.text);

      // A feed counts as the owner's own topic when topic_uid is empty or equals initiator_uid.
      // Otherwise the headline says the owner answered the initiator's question, and the topic
      // text is moved into the dialog as the initiator's first line.
      boolean isOwnTopic = TextUtils.isEmpty(feed.topic_uid) || feed.topic_uid.equals(feed.initiator_uid);
      String topic = isOwnTopic ? feed.topic : "回答了" + feed.initiator.username + "的问题";
      tv.setText(topic);

      tv = (TextView) view.findViewById(R.id.wish);
      showWishes(tv, feed.feed_owner);
      tv.setTag(feed.feed_owner);
      tv.setOnClickListener(this);

      tv = (TextView) view.findViewById(R.id.user_info);
      String user_info = Utils.getDisplayUserInfo(feed.feed_owner);
      tv.setText(user_info);
      tv.setTag(feed.feed_owner);
      tv.setOnClickListener(this);

      FrameLayout iv_f = (FrameLayout) view.findViewById(R.id.pic_frame);
      showPicImage(iv_f, feed);

      tv = (TextView) view.findViewById(R.id.read_cnt);
      tv.setText(feed.read_count + "次围观");


      //fill the dialog
      ArrayList<FeedDialog> dialogs = new ArrayList<FeedDialog>();

      // The sum of text, audio and picture counts is handed to showDialog along with the lines
      // collected here.
      int total_cnt = feed.text_cnt + feed.audio_cnt + feed.pic_cnt ;
      if (!isOwnTopic) {
        FeedDialog d = new FeedDialog();
        d.text = feed.topic;
        d.dialog_user = feed.initiator;
        dialogs.add(d);
      }

      if (feed.f_dialog != null)
        dialogs.addAll(feed.f_dialog);

      LinearLayout ll = (LinearLayout) view.findViewById(R.id.dialog_container);
      showDialog(ll, dialogs, total_cnt);

      return view;
    }

    /**
     * Builds text such as "(他想找人" + wishes[1] + ")" for gender "M" and wish 2; any other gender
     * gets 她. A wish outside 1..array length empties the builder, so the line shows blank.
     */
    void showWishes(TextView tv, UserInfo user) {
      StringBuilder wish = new StringBuilder("(");
      if (user.gender.equalsIgnoreCase("M")) {
        wish.append("他");
      } else {
        wish.append("她");
      }
      wish.append("想找人");
      String[] wishes = getResources().getStringArray(R.array.wishes);
      if (user.wish >0 && user.wish <= wishes.length) {
        wish.append(wishes[user.wish - 1]);
        wish.append(")");
      } else {
        wish.setLength(0);
      }
      tv.setText(wish.toString());
    }

    /**
     * The four user-related views open RoomActivity for the UserInfo in their tag; any other click
     * goes to FeedBaseAdapter.
     */
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.avatar: //head image
        case R.id.name: //name
        case R.id.wish: //wish line
        case R.id.user_info:
          Intent intent = new Intent(getActivity(), RoomActivity.class);
          UserInfo user = (UserInfo) v.getTag();
          intent.putExtra("extra_user", user);
          startActivity(intent);
          break;
        default:
          super.onClick(v);
      }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // The list's header takes position 0, so position 1 maps to item 0.
      Object o = getItem(position - 1); //offset by one because there is header.
      if (o != null && o instanceof FeedItem) {
        FeedItem f = (FeedItem) o;
        DialogActivity.launchDialogActivity(getActivity(), f.topic_id, f.feed_owner.uid, f.feed_owner.username, DialogActivity.TOPIC_TYPE_PUBLIC, null);
      }
    }
  }

  /**
   * One fetch for one feed. It builds the URL from the live list, merges results into a copy, and
   * publishes the copy only in onPostExecute, so the adapter's list is never changed from the
   * background thread.
   */
  class GetFeedTask extends AsyncTask<Void, Void, Void> {

    int type; // 0 - public feed, 1 - watch feed
    int dir;  // 0 - set to initial, 1 - get newer data, 2 - older data
    int status; // 0 - error, 1 - no_more_data, 2 - success
    /**
     * Counts the items inserted at the top of the copy, used afterwards to keep the reader's
     * place.
     */
    int final_pos = 0;
    ArrayList<FeedItem> tmpArray;
    public GetFeedTask(int feedType, int feedDir) {
      type = feedType;
      dir = feedDir;
      status = 0;
    }

    @Override
    protected Void doInBackground(Void... params) {

      String url = null;
      if (type == 0) {
        tmpArray = new ArrayList<FeedItem>(feed_data);
        StringBuilder sb = new StringBuilder("https://api.example/v1/");
        sb.append("feed/list_new?");
        sb.append(Global.BASIC_URL_PARAM);
        sb.append("&MMUID=").append(Global.gUid);
        sb.append("&uid=").append(Global.gUid);
        sb.append("&after=");
        // The list is kept newest first, so after= takes the first item's id for direction 1 and
        // before= takes the last item's id for direction 2; every other case sends 0. For example,
        // with ids 50..31 and direction 2, the query ends in after=0&before=31.
        if (dir ==1 && feed_data.size() >0) {
          sb.append(feed_data.get(0).feed_id);
        } else {
          sb.append(0);
        }
        sb.append("&before=");
        if (dir == 2 && feed_data.size() > 0) {
          sb.append(feed_data.get(feed_data.size() - 1).feed_id);
        } else {
          sb.append(0);
        }

        url = sb.toString();
      } else if (type == 1) {
        tmpArray = new ArrayList<FeedItem>(watch_feed_data);
        StringBuilder sb = new StringBuilder("https://api.example/v1/");
        // t=f selects the followed-users feed; the rest of the query matches the public feed's.
        sb.append("feed/list_new?t=f&");
        sb.append(Global.BASIC_URL_PARAM);
        sb.append("&MMUID=").append(Global.gUid);
        sb.append("&uid=").append(Global.gUid);
        sb.append("&after=");
        if (dir ==1 && watch_feed_data.size() >0) {
          sb.append(watch_feed_data.get(0).feed_id);
        } else {
          sb.append(0);
        }
        sb.append("&before=");
        if (dir == 2 && watch_feed_data.size() > 0) {
          sb.append(watch_feed_data.get(watch_feed_data.size() - 1).feed_id);
        } else {
          sb.append(0);
        }

        url = sb.toString();
      }
      // An empty response leaves status at 0 and shows the network error. A parse failure is only
      // logged, and it ends as status 1, "no more data".
      String response = Utils.getUrl(url);
      if (!TextUtils.isEmpty(response)) {
        List<FeedItem> ps = null;
        try {
          ps = gson.fromJson(response,new TypeToken<List<FeedItem>>(){}.getType());
        } catch (Exception e) {
          Log.e(LOG_TAG, Log.getStackTraceString(e));
        }

        status = 1; // no more data
        if (ps != null && ps.size() > 0) {
          status = 2;
          // An initial or newer fetch, or any fetch into an empty list, caches the raw response
          // and prepends. Walking ps from the end and inserting at index 0 keeps ps's order and
          // skips items already present. For example, ps [A,B,C] into [B,D] gives [A,C,B,D] with
          // final_pos 2.
          if (dir <=1 || tmpArray.size() == 0) {
            if (type == 0) // public feed
              Global.storeFile("cached_feed", response);
            else if (type == 1) //watch feed
              Global.storeFile("cached_watch_feed", response);

            // return newest data. trim data to keep only new data
            if (dir == 0)
              tmpArray.clear();
            int s =  ps.size() - 1;
            for (int i = s; i >=0; --i) {
              FeedItem f = ps.get(i);
              if (!tmpArray.contains(f)) {
                tmpArray.add(0, f);
                ++final_pos;
              }
            }
          } else {
            // An older fetch appends at the end in server order, skipping items already held;
            // final_pos stays 0, so no repositioning follows.
            for (FeedItem f : ps) {
              if (!tmpArray.contains(f)) {
                tmpArray.add(f);
              }
            }
          }
        }
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);

      // Toasts are shown only while the fragment is attached to an activity.
      if (status == 0) {
        if (getActivity() != null)
          Toast.makeText(getActivity(), "获取数据失败, 请检查网络并稍后重试" ,Toast.LENGTH_SHORT).show();
      } else if (status == 1) {
        if (getActivity() != null)
          Toast.makeText(getActivity(), "没有更多数据啦" ,Toast.LENGTH_SHORT).show();
      } else if (status == 2) {
        // The merged copy replaces the shared list wholesale, then the matching adapter redraws.
        if (type == 0) {
          feed_data = tmpArray;
          mAdapter0.notifyDataSetChanged();
        } else {
          watch_feed_data = tmpArray;
          mAdapter1.notifyDataSetChanged();
        }
      }

      // After a prepend, the list jumps to the first old item so the reader keeps their place.
      // This is skipped on an initial load and when every item is new. It is posted so it runs
      // after the list has handled the data change, and counts the list's header rows.
      if (final_pos >0 && tmpArray.size() > final_pos && dir != 0) {
        mList.post(new Runnable() {

          @Override
          public void run() {
            mList.setSelection(final_pos + mList.getHeaderViewsCount());

          }
        });
      }

      // The refresh indicator is closed whatever the status, including after errors.
      ptrList.onRefreshComplete();

    }

    
  }

  
}
