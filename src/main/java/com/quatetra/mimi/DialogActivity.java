/*
 * Shows one topic's conversation as a chat list and lets the user post text, emoji, voice and
 * photo messages to it. The list starts in a refreshing state; GetOldDataTask, run from pull-down
 * refresh, loads pages of older dialogs, and its first completion starts GetNewDataHandler, which
 * runs GetNewDataTask every 5 seconds while the activity is resumed. Both load tasks copy
 * newest_data, merge server results into the copy, recompute time labels and swap the copy into
 * dialog_data on the UI thread for DialogAdapter. min_dialog_id and max_dialog_id are the paging
 * cursors both tasks share. PostDataTask uploads a message and then asks the handler for an
 * immediate poll; DeleteTopicTask removes the topic and closes the screen.
 */
package com.quatetra.mimi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quatetra.mimi.data.Dialogs;
import com.quatetra.mimi.data.FeedDialog;
import com.quatetra.mimi.data.PicTag;
import com.quatetra.mimi.data.UserInfo;
import com.quatetra.mimi.utils.Global;
import com.quatetra.mimi.utils.Utils;
import com.quatetra.mimi.video.PlayVideoActivity;
import com.quatetra.mimi.widget.AudioButton;
import com.quatetra.mimi.widget.AvatarView;
import com.quatetra.mimi.widget.CheckKeyboardFrameLayout;
import com.quatetra.mimi.widget.CheckKeyboardFrameLayout.OnKeyboardShownListener;
import com.quatetra.mimi.widget.EmojiAdapter;
import com.quatetra.mimi.widget.ImagePreviewActivity;
import com.quatetra.mimi.widget.ProgressDialogFragment;
import com.quatetra.mimi.widget.RecordBaseActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as the listener for its own widgets; the voice button's touch listener and the recordView
 * field come from RecordBaseActivity, and sendAudio overrides that base class's hook.
 */
public class DialogActivity extends RecordBaseActivity implements
		OnRefreshListener2<ListView>, OnClickListener, 
		OnEditorActionListener, TextWatcher, OnItemClickListener, OnKeyboardShownListener {

	private static final String LOG_TAG = "MIMI_DIALOG";

	/**
	 * Values of EXTRA_TOPIC_TYPE: a public topic shows each sender's name and a "的话题" title, a
	 * private one hides names.
	 */
	public final static int TOPIC_TYPE_PUBLIC = 0;
	public final static int TOPIC_TYPE_PRIVATE = 1;

	public final static String EXTRA_TOPIC_UID = "topic_uid";
	public final static String EXTRA_TOPIC_ID = "topic_id";
	public final static String EXTRA_TOPIC_TYPE = "topic_type";
	public final static String EXTRA_TOPIC_USERNAME = "topic_username";
	public final static String EXTRA_TOPIC_TITLE = "topic_title";

	/**
	 * Packs the five values under the EXTRA_ keys that onCreate reads back; an empty title makes
	 * onCreate build one from username and type.
	 */
	public static void launchDialogActivity(Context context, long id, String uid, String username, int type, String title) {
		Intent intent = new Intent(context, DialogActivity.class);
		intent.putExtra(EXTRA_TOPIC_ID, id);
		intent.putExtra(EXTRA_TOPIC_UID, uid);
		intent.putExtra(EXTRA_TOPIC_TYPE, type);
		intent.putExtra(EXTRA_TOPIC_USERNAME, username);
		intent.putExtra(EXTRA_TOPIC_TITLE, title);
		context.startActivity(intent);
	}

	DialogAdapter mAdapter;

	public ImageLoader mVolleyImageLoader;
	RequestQueue queue;
	
	PullToRefreshListView ptrList;

	/**
	 * Zero means nothing loaded yet; min_dialog_id is sent as minid to page older dialogs and
	 * max_dialog_id as maxid to poll newer ones, and both load tasks update them on background
	 * threads.
	 */
	long topic_id, min_dialog_id = 0, max_dialog_id = 0;
	String topic_uid, topic_username;
	int topic_type;
	/**
	 * The list the adapter reads; it is only replaced whole in onPostExecute on the UI thread, and
	 * null until the first load, which getCount treats as empty.
	 */
	ArrayList<FeedDialog> dialog_data = null;
	/** The list the last load built; the next load starts from it even before it is shown. */
	ArrayList<FeedDialog> newest_data = null;

	LayoutInflater mInflater;
	/**
	 * Set from the server's has_more; once false, pull-down shows a toast instead of requesting
	 * another page.
	 */
	boolean hasMore = true;
	/**
	 * True when the current user owns the topic; getItemViewType uses it to place messages from
	 * third parties.
	 */
	boolean isMyTopic;

	Gson gson;
	/**
	 * Stays true until GetOldDataTask first completes, so onResume does not start polling before
	 * the first page is in.
	 */
	boolean firstLoad = true;
	SimpleDateFormat dateFormat;

	View topic_mode;
	View topic_voice;
	EditText topic_edit;
	ImageButton topic_photo, topic_emoji;
	FrameLayout mEmojiPanel;
	GridView mEmojiGrid;
	EmojiAdapter mEmojiAdapter;
	CheckKeyboardFrameLayout mCheckFrameLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog);
		// Global is set up before Global.gUid is read below.
		Global.init(this);
		Bundle extras = getIntent().getExtras();
		topic_id = extras.getLong(EXTRA_TOPIC_ID);
		topic_uid = extras.getString(EXTRA_TOPIC_UID);
		topic_type = extras.getInt(EXTRA_TOPIC_TYPE);

		topic_username = extras.getString(EXTRA_TOPIC_USERNAME);
		// The caller must supply a non-null uid extra, or this equals call throws.
		isMyTopic = topic_uid.equals(Global.gUid);

		ptrList = (PullToRefreshListView) findViewById(R.id.list);

		TextView title = (TextView) findViewById(R.id.title);

		mInflater = LayoutInflater.from(this);
		
		String titleStr = extras.getString(EXTRA_TOPIC_TITLE);
		if (!TextUtils.isEmpty(titleStr)) {
			title.setText(titleStr);
		} else {
			if (topic_type == TOPIC_TYPE_PUBLIC) {
				title.setText(topic_username + "的话题");
			} else {
				title.setText(topic_username);
			}
		}

		this.recordView = findViewById(R.id.record_view);

		View v = findViewById(R.id.title_back);
		v.setOnClickListener(this);

		// Deleting is offered for any private conversation, or for a public topic the current user
		// owns.
		if (topic_type == TOPIC_TYPE_PRIVATE || topic_uid.equals(Global.gUid)) {
			v = findViewById(R.id.title_delete);
			v.setVisibility(View.VISIBLE);
			v.setOnClickListener(this);
		}

		topic_mode = findViewById(R.id.topic_mode);
		topic_emoji = (ImageButton) findViewById(R.id.topic_emoji);
		topic_photo = (ImageButton) findViewById(R.id.topic_photo);
		topic_voice = findViewById(R.id.topic_voice);
		topic_edit = (EditText) findViewById(R.id.topic_edit);
		topic_edit.setOnEditorActionListener(this);
		topic_edit.addTextChangedListener(this);

		mEmojiPanel = (FrameLayout) findViewById(R.id.emoji_panel);
		mEmojiPanel.setVisibility(View.GONE);
		mEmojiGrid = (GridView) findViewById(R.id.emoji_grid);
		mEmojiAdapter = new EmojiAdapter(this);
		mEmojiGrid.setAdapter(mEmojiAdapter);
		mEmojiGrid.setOnItemClickListener(this);

		mCheckFrameLayout = (CheckKeyboardFrameLayout)findViewById(R.id.check_keyboard);
		mCheckFrameLayout.setListener(this);
		
		switchInputMode();
		
	    queue = Volley.newRequestQueue(this);
	    // Volley loads the avatars through Global.gImageDiscCache; photos in getView use Universal
	    // Image Loader instead.
	    mVolleyImageLoader = new ImageLoader(queue, Global.gImageDiscCache);
		
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		topic_mode.setOnClickListener(this);		
		topic_emoji.setOnClickListener(this);
		topic_photo.setOnClickListener(this);
		topic_voice.setOnTouchListener(this);

		gson = new Gson();
		mAdapter = new DialogAdapter();
		// Created before the list is wired up, since the load tasks post to it from onPostExecute.
		mGetNewDataHandler = new GetNewDataHandler(this);

		ListView list = ptrList.getRefreshableView();
		list.setDividerHeight(0);
		list.setSelector(new ColorDrawable(0));
		ptrList.setAdapter(mAdapter);
		ptrList.setOnRefreshListener(this);
		ptrList.setState(State.INIT_REFRESHING, true);
		ptrList.setOnItemClickListener(this);
		
		Global.onEvent(this, "clk_topic");
	}

	@Override
	public void onResume() {
		super.onResume();
		Global.onPageStart(getClass().getSimpleName(), (int) topic_id);

		MobclickAgent.onResume(this);

		// On later resumes START clears the pause flag and a poll is scheduled in 5 seconds; the
		// first resume leaves this to GetOldDataTask.
		if (!firstLoad) {
			mGetNewDataHandler.sendEmptyMessage(GetNewDataHandler.START);
			mGetNewDataHandler.sendEmptyMessageDelayed(GetNewDataHandler.GET_NEW, 5000);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Global.onPageEnd(getClass().getSimpleName());
		MobclickAgent.onPause(this);

		Global.saveStatus();
		// STOP drops the pending poll and sets pause; a GetNewDataTask already running still
		// schedules GET_NEW, but the handler then skips it, so the chain ends until START.
		mGetNewDataHandler.sendEmptyMessage(GetNewDataHandler.STOP);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		queue.stop();
	}

	/**
	 * Mode 0 shows the hold-to-record button and hides the keyboard; mode 1 shows the text field,
	 * and the mode button shows the send icon when there is text or the audio icon when empty,
	 * matching what onClick does with it. Any other value leaves the bar unchanged.
	 */
	void switchInputMode() {
		switch (Global.inputMode) {
		case 0: // voice input
			topic_edit.setVisibility(View.GONE);
			topic_voice.setVisibility(View.VISIBLE);
			topic_mode.setBackgroundResource(R.drawable.topic_text);
			closeKeyboard();
			break;
		case 1: // text input
			topic_edit.setVisibility(View.VISIBLE);
			topic_voice.setVisibility(View.GONE);
			if (topic_edit.getText().length() > 0) {
				topic_mode.setBackgroundResource(R.drawable.topic_send);
			} else {
				topic_mode.setBackgroundResource(R.drawable.topic_audio);
			}
			break;
		default:
			break;
		}
	}
	
	void closeKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    inputManager.hideSoftInputFromWindow(topic_edit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// With no older pages left, the refresh is completed from a posted runnable so it runs
		// after this callback returns rather than inside it.
		if (hasMore) {
			new GetOldDataTask().execute();
		} else {
			Toast.makeText(this, "没有更多数据了", Toast.LENGTH_SHORT).show();
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					ptrList.onRefreshComplete();
				}
			});
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// nothing to do, no refresh up now
	}

	/**
	 * Marks which rows show a time: the first always does, and each later row only when it is at
	 * least 300000 ms (5 minutes) after the last shown time. Example: 10:00, 10:03, 10:06, 10:12
	 * gives shown, hidden (3 min), shown (6 min after 10:00), shown (6 min after 10:06). Order
	 * matters, so it runs on the finished list.
	 */
	public void calcTimeLabel(ArrayList<FeedDialog> _dialogs) {
		long t = 0;
		FeedDialog d;
		for (int i = 0; i < _dialogs.size(); i++) {
			d = _dialogs.get(i);
			// parsedTime 0 means not yet parsed; a parse failure leaves it 0, so that row is
			// compared as time zero.
			if (d.parsedTime == 0) {
				try {
					Date date = dateFormat.parse(d.create_date);
					d.parsedTime = date.getTime();
				} catch (ParseException e) {
				}
			}

			if (i == 0) {
				d.shouldShowTime = true;
				t = d.parsedTime;
				continue;
			}

			// show the time again only after 5 minutes since the last shown one
			if (d.parsedTime - t < 300000) {
				d.shouldShowTime = false;
			} else {
				d.shouldShowTime = true;
				t = d.parsedTime;
			}
		}
	}

	// Schedules polling for new dialogs; STOP pauses it until START
	static class GetNewDataHandler extends Handler {
		public static final int GET_NEW = 0;
		public static final int STOP = 1;
		public static final int START = 2;

		/**
		 * A weak reference so delayed poll messages do not keep a finished activity alive; a
		 * cleared reference just skips the poll.
		 */
		WeakReference<DialogActivity> act_ref = null;
		boolean pause = false;

		public GetNewDataHandler(DialogActivity _act) {
			act_ref = new WeakReference<DialogActivity>(_act);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case GET_NEW:
				// Removing queued GET_NEW first collapses duplicate polls, for example the
				// scheduled one and one sent after posting, into a single fetch.
				removeMessages(GET_NEW);
				DialogActivity act = act_ref.get();
				if (act != null && pause == false) {
					act.runGetNewDataTask();
				}
				break;
			case STOP:
				removeMessages(GET_NEW);
				pause = true;
				break;
			case START:
				// START only clears the flag; callers send GET_NEW themselves to restart polling.
				pause = false;
				break;
			}
		}
	};
	GetNewDataHandler mGetNewDataHandler;

	public void runGetNewDataTask() {
		new GetNewDataTask().execute();
	}

	/**
	 * Fetches dialogs newer than max_dialog_id and appends them. The last load's list is copied and
	 * then swapped in on the UI thread, so the adapter never sees a list changed off the main thread.
	 */
	class GetNewDataTask extends AsyncTask<Void, Void, Void> {

		ArrayList<FeedDialog> tmpArray = null;
		/**
		 * Set only when the server returned a dialog not already in the list; it decides whether
		 * onPostExecute scrolls.
		 */
		boolean hasNew = false;

		@Override
		protected Void doInBackground(Void... params) {
			tmpArray = new ArrayList<FeedDialog>();
			// Starts from newest_data rather than dialog_data because the last load may have built
			// a list not shown yet, and merging into a copy keeps the shown list untouched off the
			// main thread.
			if (newest_data != null) {
				tmpArray.addAll(newest_data);
			}

			// maxid is 0 before anything is loaded, so the first poll asks for everything the
			// server returns after id 0.
			String url = "https://api.example/v1/dialog/pullnew?" + Global.BASIC_URL_PARAM + "&tid=" + topic_id + "&uid="
					+ Global.gUid + "&maxid=" + max_dialog_id;

			String response = Utils.getUrl(url);

			if (!TextUtils.isEmpty(response)) {
				try {
					List<FeedDialog> newDialogs = gson.fromJson(response, new TypeToken<List<FeedDialog>>() {}
							.getType());

					FeedDialog d;
					for (int i = 0; i < newDialogs.size(); ++i) {
						d = newDialogs.get(i);
						// contains compares by FeedDialog.equals, so a dialog already fetched is
						// not added twice.
						if (!tmpArray.contains(d)) {
							tmpArray.add(d);
							hasNew = true;
						}
						if (min_dialog_id == 0 || min_dialog_id > d.dialog_id) {
							min_dialog_id = d.dialog_id;
						}
						// Example: max_dialog_id 120 and a response with ids 121 and 122 leave it
						// at 122, so the next poll sends maxid=122.
						if (d.dialog_id > max_dialog_id) {
							max_dialog_id = d.dialog_id;
						}
					}

					calcTimeLabel(tmpArray);
				} catch (Exception e) {
					Log.e(LOG_TAG, Log.getStackTraceString(e));
				}
			}
			newest_data = tmpArray;

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog_data = tmpArray;
			mAdapter.notifyDataSetChanged();
			// Scrolls to the last row only when something new arrived, so an empty poll leaves the
			// user's scroll position alone.
			if (hasNew) {
				ListView mList = ptrList.getRefreshableView();
				mList.smoothScrollToPosition(mAdapter.getCount() - 1);
				mList.setSelection(mAdapter.getCount() - 1);
			}
			// Each completed poll schedules the next, which keeps the 5-second cycle going until
			// STOP sets pause.
			mGetNewDataHandler.sendEmptyMessageDelayed(GetNewDataHandler.GET_NEW, 5000);
		}

	}

	/**
	 * Loads one page of dialogs older than min_dialog_id and puts it in front of the current list;
	 * with minid 0 it loads the first page.
	 */
	class GetOldDataTask extends AsyncTask<Void, Void, Void> {

		ArrayList<FeedDialog> tmpArray = null;

		@Override
		protected Void doInBackground(Void... params) {
			tmpArray = new ArrayList<FeedDialog>();
			if (newest_data != null) {
				tmpArray.addAll(newest_data);
			}

			String url = "https://api.example/v1/topic/dialogs_v2?" + Global.BASIC_URL_PARAM + "&tid=" + topic_id + "&uid="
					+ Global.gUid + "&minid=" + min_dialog_id;
			String response = Utils.getUrl(url);

			if (!TextUtils.isEmpty(response)) {
				try {
					Dialogs pagedDialogs = gson.fromJson(response, Dialogs.class);
					// Taken from the page before its rows are merged, and read by
					// onPullDownToRefresh on the next pull.
					hasMore = pagedDialogs.has_more;
					FeedDialog d;
					// Walking the page backwards and inserting each at index 0 keeps its order: a
					// page [a, b, c] inserts c, then b, then a, giving [a, b, c, existing rows].
					for (int i = pagedDialogs.dialogs.size() - 1; i >= 0; --i) {
						d = pagedDialogs.dialogs.get(i);
						if (!tmpArray.contains(d))
							tmpArray.add(0, d);

						// Update min_dialog_id and max_dialog_id
						if (min_dialog_id == 0 || min_dialog_id > d.dialog_id) {
							min_dialog_id = d.dialog_id;
						}
						if (d.dialog_id > max_dialog_id) {
							max_dialog_id = d.dialog_id;
						}
					}

					calcTimeLabel(tmpArray);
				} catch (Exception e) {
					Log.e(LOG_TAG, Log.getStackTraceString(e));
				}
			}
			newest_data = tmpArray;

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog_data = tmpArray;
			mAdapter.notifyDataSetChanged();
			ptrList.onRefreshComplete();

			// After the first page the list scrolls to its end so the newest messages show,
			// polling starts, and an empty result is reported with a toast.
			if (firstLoad) {
				ptrList.getRefreshableView().smoothScrollToPosition(dialog_data.size());
				firstLoad = false;
				mGetNewDataHandler.sendEmptyMessage(GetNewDataHandler.START);
				mGetNewDataHandler.sendEmptyMessageDelayed(GetNewDataHandler.GET_NEW, 5000);
				if (dialog_data.size() == 0) {
					Toast.makeText(DialogActivity.this, "无法加载数据", Toast.LENGTH_SHORT).show();
				}
			}
		}

	}

	class DialogAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return (dialog_data == null) ? 0 : dialog_data.size();
		}

		@Override
		public Object getItem(int i) {
			return dialog_data.get(i);
		}

		@Override
		public long getItemId(int i) {
			return dialog_data.get(i).dialog_id;
		}
		/**
		 * Own messages go right, the topic owner's go left, and anyone else's go left when the
		 * current user owns the topic and right otherwise. Example: in someone else's topic the
		 * owner is left and both the user and third parties are right.
		 */
		@Override
		public int getItemViewType(int i) {
			// 0 must match the left layout inflated in getView and 1 the right one.
			final int TYPE_LEFT = 0;
			final int TYPE_RIGHT = 1;
			UserInfo u = dialog_data.get(i).dialog_user;
			if (u.uid.equals(Global.gUid)) {
				return TYPE_RIGHT;
			} else if (u.uid.equals(topic_uid)) {
				return TYPE_LEFT;
			} else {
				if (isMyTopic) {
					return TYPE_LEFT;
				} else {
					return TYPE_RIGHT;
				}
			}
		}
		/**
		 * Two types make ListView recycle left and right rows separately, so a reused view in
		 * getView always has the layout for its position.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(final int i, View _v, ViewGroup viewgroup) {
			final Context context = DialogActivity.this;

			View v = _v;
			if (v == null) {
				if (getItemViewType(i) == 0) {
					v = mInflater.inflate(R.layout.dialog_left, viewgroup, false);
				} else {
					v = mInflater.inflate(R.layout.dialog_right, viewgroup, false);
				}
			}
			FeedDialog dialog = (FeedDialog) getItem(i);

			TextView name = (TextView) v.findViewById(R.id.name);
			View dummy_v = v.findViewById(R.id.pos);

			// Public topics show the sender's name; private ones hide it and show the pos view in
			// its place.
			if (topic_type == TOPIC_TYPE_PUBLIC) {
				name.setText(dialog.dialog_user.username);
				dummy_v.setVisibility(View.GONE);
			} else {
				name.setVisibility(View.GONE);
				dummy_v.setVisibility(View.VISIBLE);
			}

			TextView time = (TextView) v.findViewById(R.id.time);
			AvatarView avatar = (AvatarView) v.findViewById(R.id.avatar);
			
			if (dialog.shouldShowTime) {
				time.setVisibility(View.VISIBLE);
				time.setText(Utils.fixTime(dialog.parsedTime));
			} else {
				time.setVisibility(View.GONE);
			}
			// The sender travels on the avatar's tag so onClick can open that user's room.
			avatar.setTag(dialog.dialog_user);
			avatar.setOnClickListener(DialogActivity.this);
	        mVolleyImageLoader.get(dialog.dialog_user.thumbnail_avatar, ImageLoader.getImageListener(avatar,
	                R.drawable.default_avatar, R.drawable.default_avatar));

			FrameLayout container = (FrameLayout) v.findViewById(R.id.container);
			// Recycled rows still hold the content views from their previous binding, so they are
			// cleared before new ones are added.
			container.removeAllViews();

			AudioButton audio = (AudioButton) v.findViewById(R.id.audio);
	
			switch(dialog.type) {
			case 1: // voice
				audio.setVisibility(View.VISIBLE);
				container.setVisibility(View.GONE);
				audio.setData(dialog.audio_url, dialog.time);
				break;
			case 2: // text
				audio.setVisibility(View.GONE);
				container.setVisibility(View.VISIBLE);
				TextView tv = new TextView(context);
				FrameLayout.LayoutParams flp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				flp.gravity = Gravity.CENTER_VERTICAL;
				
				SpannableString str = Utils.addEmojiSpan(context, dialog.text);
				tv.setText(str);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				tv.setMaxWidth(context.getResources().getDimensionPixelSize(R.dimen.topic_dialog_text_maxwidth));
				container.addView(tv, flp);
				break;
			
			case 3: // photo or video
				audio.setVisibility(View.GONE);
				container.setVisibility(View.VISIBLE);
				// pic_size holds "width,height"; the image is scaled to a fixed width keeping its
				// ratio. Example: "1200,900" with a width of 600 px gives dw 1200 and height 900 *
				// 600 / 1200 = 450.
				int width = context.getResources().getDimensionPixelSize(R.dimen.topic_dialog_text_maxwidth);
				String size = dialog.pic_size;
				String[] sizes = size.split(",");
				int dw = (int) Float.parseFloat(sizes[0]);
				int height = (int) Float.parseFloat(sizes[1]) * width / dw;
				flp = new LayoutParams(width, height);

				ImageView iv = new ImageView(context);
				com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
						dialog.pic_url, iv, Global.picImageOptions);
				// The tag carries the video URL and sender name when a video exists, otherwise the
				// picture URL; onClick reads it to pick the viewer.
				PicTag tag = new PicTag();
				if (!TextUtils.isEmpty(dialog.video_url)) {
					tag.url = dialog.video_url;
					tag.hasVideo = true;
					tag.username = dialog.dialog_user.username;
				} else {
					tag.url = dialog.pic_url;
				}
				iv.setTag(tag);
				// The id routes clicks to the R.id.pic case in onClick.
				iv.setId(R.id.pic);
				iv.setOnClickListener(DialogActivity.this);
				container.addView(iv, flp);
				
				// A centered play icon over the thumbnail marks rows that open a video.
				if (tag.hasVideo) {
					View play_btn = new View(context);
					play_btn.setBackgroundResource(R.drawable.play_video);
					width = context.getResources().getDimensionPixelSize(R.dimen.topic_dialog_play_width);
					FrameLayout.LayoutParams flp2 = new LayoutParams(width, width);
					flp2.gravity = Gravity.CENTER;
					container.addView(play_btn, flp2);
				}
				break;
			}


			return v;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed picks are ignored.
		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {

		// 3024 is the request code passed to takeOrChoosePhoto in onClick.
		case 3024: // photo taken or chosen
			File photo = Utils.getPhotoFromResult(this, data);
			sendPhoto(photo);
			break;

		}// end of switch
	}
	
	protected void sendPhoto(File photo) {
		if (null == photo || !photo.exists()) {
			return ;
		}
		
		// The first decode reads only the bounds, so the original width is known without loading
		// the pixels.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photo.getAbsolutePath(), opts);
		int origW = opts.outWidth;
		
    	Options options2 = new Options();
    	// Shrinks wider photos: width 700 gives 1, 1600 gives 3, 2400 gives 4.
    	options2.inSampleSize = origW / 800 + 1;
    	Bitmap b2 = BitmapFactory.decodeFile(photo.getAbsolutePath(), options2);
    	byte[] bytes = Utils.compressBitmap2(b2);
    	b2.recycle();
    	// The decoded size goes up with the photo and comes back as pic_size, which getView uses
    	// for the row's aspect ratio.
    	String size = String.format("%d,%d", b2.getWidth(), b2.getHeight());
		new PostDataTask(bytes, size).execute();
	}
	
	@Override
	protected void sendAudio(byte[] speex, int seconds) {
		// Recordings under one second are rejected and nothing is uploaded.
		if (seconds < 1) {
			Toast.makeText(this, "语音时长过短, 请重新录制", Toast.LENGTH_SHORT).show();
		} else {
			new PostDataTask(speex, seconds).execute();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.title_delete:
			{
				confirmDeleteTopic();
			}
			break;
		case R.id.topic_photo:
			Utils.takeOrChoosePhoto(this, 3024);
			break;
			
		case R.id.topic_emoji:
			{
				// The keyboard is hidden first; the panel is then shown in text mode from a
				// runnable at the front of the queue, and onKeyboardShown hides it again if the
				// keyboard returns.
				closeKeyboard();
				Handler h = new Handler();
				h.postAtFrontOfQueue(new Runnable() {
					@Override
					public void run() {
						Global.inputMode = 1;
						switchInputMode();
						mEmojiPanel.setVisibility(View.VISIBLE);
					}
				});
			}
			break;
			
		case R.id.topic_mode:
			// The same button sends when there is text in text mode and otherwise switches input
			// mode.
			if (Global.inputMode == 1 && topic_edit.getText().length() > 0) {
				sendTextMsg();				
			} else {
				// toggle between voice (0) and text (1) input
				Global.inputMode = (Global.inputMode + 1) % 2;
				// Voice mode has no text field, so the emoji panel is hidden with it.
				if (Global.inputMode == 0) {
					mEmojiPanel.setVisibility(View.GONE);
				}
				switchInputMode();
			}
			break;
		
		case R.id.pic:
			PicTag tag = (PicTag) v.getTag();
			Intent intent;
			// Videos open in the player titled with the sender's name; pictures open in the
			// preview screen.
			if (tag.hasVideo) {
				intent = new Intent(this, PlayVideoActivity.class);
				intent.setData(Uri.parse(tag.url));
				intent.putExtra("title", tag.username + "的视频");
			} else {
				intent = new Intent(this, ImagePreviewActivity.class);
				intent.setData(Uri.parse(tag.url));
			}
			startActivity(intent);
			break;
			
		case R.id.avatar:
			{
				Global.onEvent(this, "clk_topic_avatar");
				UserInfo u = (UserInfo) v.getTag();
				if (u != null) {
					Intent intent_room = new Intent(this, RoomActivity.class);
					intent_room.putExtra("extra_user", u);
					startActivity(intent_room);
				}
			}
			break;

		}//end of switch
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		if (event != null) {
			if (event.getAction() == KeyEvent.ACTION_DOWN && !event.isShiftPressed()) {
				if (isPreparedForSending()) {
					sendTextMsg();
				}
				handled = true;
			}
		} else {
			if (isPreparedForSending()) {
				sendTextMsg();
			}
			handled = true;
		}
		return handled;
	}
	
	public boolean isPreparedForSending() {
		return topic_edit.getText().length() > 0;
	}
	
	protected void sendTextMsg() {
		// The field is only cleared after a successful post, so the text stays after a failure.
		String text = topic_edit.getText().toString();
		new PostDataTask(text).execute();
	}
	
	/**
	 * Each constructor fixes the message kind and its fields; doInBackground builds the endpoint
	 * for that kind plus the common parameters, posting text form-encoded and audio or photo bytes
	 * as a file upload.
	 */
	class PostDataTask extends AsyncTask<Void, Void, Void> {
		public final static int CONST_TYPE_TEXT = 0;
		public final static int CONST_TYPE_PHOTO = 1;
		public final static int CONST_TYPE_AUDIO = 2;
		
		String text;
		byte[] data;
		int time;
		String size;
		
		int type;
		
		public PostDataTask(String _text) {
			type = CONST_TYPE_TEXT;
			this.text = _text;
		}
		
		public PostDataTask(byte[] bytes, int seconds) {
			type = CONST_TYPE_AUDIO;
			this.time = seconds;
			this.data = bytes;
		}
		
		public PostDataTask(byte[] bytes, String _size) {
			type = CONST_TYPE_PHOTO;
			this.size = _size;
			this.data = bytes;
		}
		
		/**
		 * Stays null if the background step produced no response, which onPostExecute reports as a
		 * failure.
		 */
		String res = null;
		
		@Override
		protected Void doInBackground(Void... params) {
			StringBuilder url = new StringBuilder();
			url.append("https://api.example/v1/");
			
			switch(type) {
			case CONST_TYPE_TEXT:
				url.append("dialog/newtextdialog?topicid=").append(topic_id);
				break;
			case CONST_TYPE_AUDIO:
				url.append("dialog/newaudiodialog_v2?time=").append(time);
				break;
			case CONST_TYPE_PHOTO:
				url.append("dialog/newpicdialog_v2?size=").append(size);
				break;
			}
			url.append('&').append(Global.BASIC_URL_PARAM);			
			url.append("&uid=").append(Global.gUid).append("&tid=").append(topic_id);
		
			switch(type) {
			case CONST_TYPE_TEXT:
				res = Utils.doJSONLPost(url.toString(), "text=" + Uri.encode(text));
				break;
			case CONST_TYPE_AUDIO:
				res = Utils.doPostFile(url.toString(), data, "dialog.speex");
				break;
			case CONST_TYPE_PHOTO:
				res = Utils.doPostFile(url.toString(), data, "dialog.jpg");
				break;
			}

			return null;
		}

		ProgressDialogFragment dialog = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialogFragment.newInstance("正在发送消息");
			dialog.show(getSupportFragmentManager(), "dialog");
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A post counts as sent only when the response mentions dialog_id; success clears the
			// field and polls at once so the new message appears, unless polling is paused.
			if (res == null || !res.contains("dialog_id")) {
				Toast.makeText(DialogActivity.this, "发送失败，请稍后重试", Toast.LENGTH_LONG).show();
			} else {
				topic_edit.setText("");
				mGetNewDataHandler.sendEmptyMessage(GetNewDataHandler.GET_NEW);
				Toast.makeText(DialogActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
			}
			// The progress dialog shown in onPreExecute is dismissed whatever the outcome.
			dialog.dismiss();
		}

	}
	
	@Override
	public void afterTextChanged(Editable s) {
		switchInputMode();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onItemClick(AdapterView<?> aView, View arg1, int position, long arg3) {
		// for emoji grid
		if (aView == mEmojiGrid) {
			String emoji_text = (String) mEmojiAdapter.getItem(position);
			// A selection of -1 (no cursor) is clamped to 0, and min and max order a backwards
			// selection. Example: selection 7..3 replaces characters 3 to 7 with the emoji text;
			// equal ends just insert.
			int start = Math.max(topic_edit.getSelectionStart(), 0);
			int end = Math.max(topic_edit.getSelectionEnd(), 0);
			topic_edit.getText().replace(Math.min(start, end), Math.max(start, end),
					emoji_text, 0, emoji_text.length());
			switchInputMode();
		} else {
			// Taps on list rows close the keyboard.
			closeKeyboard();
		}
	}
	
	/**
	 * Deletion runs only after the user confirms; cancel does nothing.
	 */
	void confirmDeleteTopic() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("确定要删除该话题/对话么？删除后不可恢复");
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new DeleteTopicTask().execute();
				
			}
		});
		builder.show();
	}
	
	@Override
	public void onKeyboardShown() {
		mEmojiPanel.setVisibility(View.GONE);
	}
	
	class DeleteTopicTask extends AsyncTask<Void, Void, Void> {
		ProgressDialogFragment dialog = null;
		String res=null;
		
		@Override
		protected Void doInBackground(Void... params) {
			res = Utils.getUrl("https://api.example/v1/topic/remove?"+Global.BASIC_URL_PARAM+"&uid="+Global.gUid+"&tid="+topic_id);
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialogFragment.newInstance("正在删除");
			dialog.show(getSupportFragmentManager(), "dialog");
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// Success is a response containing "request success"; the "update_my_room" local
			// broadcast lets listening screens refresh before this one closes.
			if (res != null && res.contains("request success")) {
				Toast.makeText(DialogActivity.this, "删除成功", Toast.LENGTH_LONG).show();
				LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(DialogActivity.this);
				lbm.sendBroadcast(new Intent("update_my_room"));
				finish();
			} else {
				Toast.makeText(DialogActivity.this, "删除失败, 请重新尝试", Toast.LENGTH_LONG).show();
			}
		}
	}
	
}
