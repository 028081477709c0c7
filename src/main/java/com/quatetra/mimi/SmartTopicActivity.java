/*
 * Lets the user choose or type a one-line topic, using five category buttons over a list of preset
 * sentences filled from string-array resources. Tapping a list row copies that sentence into the
 * edit box. With a target user in the intent, Done posts the text on a background task and, on
 * success, opens a dialog screen for the new topic. Without a target user, Done returns the text
 * to the caller as the activity result. The topics table, curr_cate and the adapter are shared
 * state: the adapter always shows the row for curr_cate.
 */
package com.quatetra.mimi;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetra.mimi.data.UserInfo;
import com.quatetra.mimi.utils.Global;
import com.quatetra.mimi.utils.Utils;
import com.quatetra.mimi.widget.ProgressDialogFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartTopicActivity extends FragmentActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String EXTRA_USER = "extra_user";
	UserInfo mUser = null;
	EditText edit = null;
	ListView mList;
	MyAdapter mAdapter;
	/**
	 * Index of the category row in topics that the list currently shows, from 0 to 4; set only by
	 * selectCate.
	 */
	int curr_cate;
	/**
	 * Five rows: row 0 comes from the wish-based array and rows 1 to 4 from arrays t1 to t4, each
	 * cut to 10 random entries when longer.
	 */
	String[][] topics;
	Button[] topic_cates = new Button[5];

	public static final String EXTRA_TEXT = "text";
	/**
	 * True only when no target user was passed; Done then returns the text instead of posting.
	 */
	boolean for_girl_rights = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smart_topic);
		mUser = (UserInfo) getIntent().getSerializableExtra(EXTRA_USER);
		edit = (EditText) findViewById(R.id.content);
		topic_cates[0] = (Button) findViewById(R.id.topic0);
		topic_cates[1] = (Button) findViewById(R.id.topic1);
		topic_cates[2] = (Button) findViewById(R.id.topic2);
		topic_cates[3] = (Button) findViewById(R.id.topic3);
		topic_cates[4] = (Button) findViewById(R.id.topic4);
		for (int i = 0; i < topic_cates.length; i++) {
			topic_cates[i].setOnClickListener(this);
		}
		mList = (ListView) findViewById(R.id.topic_list);
		TextView tv = (TextView) findViewById(R.id.title);
		// no target user: only pick a text and return it to the caller
		if (mUser == null) {
			for_girl_rights = true;
			edit.setText(getIntent().getStringExtra(EXTRA_TEXT));
			tv.setText("选择话题");
		} else if (mUser.gender.equalsIgnoreCase("F")) {
			tv.setText("和她聊聊");
		}

		// initLists must run before the adapter exists, and the adapter before selectCate, which
		// notifies it; topics[0][0] below also assumes row 0 is not empty.
		initLists();
		mAdapter = new MyAdapter();
		mList.setAdapter(mAdapter);
		selectCate(0);
		if (edit.getText().length() == 0) {
			edit.setText(topics[0][0]);
		}
		mList.setOnItemClickListener(this);

		View v = findViewById(R.id.title_back);
		v.setOnClickListener(this);
		findViewById(R.id.done).setOnClickListener(this);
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

	void initLists() {
		topics = new String[5][];
		Resources res = getResources();
		int array_id;
		// With a target user their wish is used, otherwise the current user's: a wish of 3 looks
		// up an array named w3.
		if (!for_girl_rights) {
			array_id = res.getIdentifier("w" + mUser.wish, "array",
					getPackageName());
		} else {
			array_id = res.getIdentifier("w" + Global.gUser.wish, "array",
					getPackageName());
		}

		// getIdentifier returns 0 when no resource has that name.
		if (array_id == 0) { // no array correspondingly
			array_id = R.array.default_wish;
		}

		String[] arr = res.getStringArray(array_id);

		if (arr != null && arr.length > 10) {
			topics[0] = getRan10Topic(arr);
		} else {
			topics[0] = arr;
		}

		for (int i = 1; i < 5; i++) {
			array_id = res.getIdentifier("t" + i, "array", getPackageName());
			arr = res.getStringArray(array_id);
			if (arr != null && arr.length > 10) {
				topics[i] = getRan10Topic(arr);
			} else {
				topics[i] = arr;
			}
		}
	}

	/**
	 * Marks 10 distinct random indexes, then copies them in their original order, so a 12-entry
	 * array keeps 10 entries in array order with 2 left out. The loop ends only if full has at
	 * least 10 entries, which the callers ensure by calling it only when there are more than 10.
	 */
	String[] getRan10Topic(String[] full) {
		SparseBooleanArray tmp = new SparseBooleanArray(full.length);
		for (int i = 0; i < full.length; i++) {
			tmp.put(i, false);
		}
		Random ran = new Random();
		for (int num = 0; num < 10;) {
			int pos = ran.nextInt(full.length);
			if (!tmp.get(pos)) {
				num++;
				tmp.put(pos, true);
			}
		}

		String[] res = new String[10];
		int pos = 0;
		// Every index was put above, so size() equals full.length and index i is key i.
		for (int i = 0; i < tmp.size(); i++) {
			if (tmp.get(i)) {
				res[pos++] = full[i];
			}
		}
		return res;
	}

	/**
	 * Highlights only the chosen button and redraws the list from the new row.
	 */
	void selectCate(int index) {
		for (int i = 0; i < topic_cates.length; i++) {
			topic_cates[i].setSelected(i == index);
		}
		curr_cate = index;
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.done:
			if (edit.getText().length() == 0) {
				Toast.makeText(this, "先写句话吧", Toast.LENGTH_SHORT).show();
				break;
			}

			// In pick mode the text goes back to the caller and nothing is posted.
			if (for_girl_rights) {
				Intent data = new Intent();
				data.putExtra(EXTRA_TEXT, edit.getText().toString());
				setResult(RESULT_OK, data);
				finish();
				break;
			}

			Global.onEvent(this, "clk_chat_create_new_dialog");
			new PostTask().execute();
			break;
		case R.id.topic0:
			selectCate(0);
			break;
		case R.id.topic1:
			selectCate(1);
			break;
		case R.id.topic2:
			selectCate(2);
			break;
		case R.id.topic3:
			selectCate(3);
			break;
		case R.id.topic4:
			selectCate(4);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes the row currently shown, which matches what the adapter listed.
		edit.setText(topics[curr_cate][position]);
	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null row shows as an empty list.
			return topics[curr_cate] == null ? 0 : topics[curr_cate].length;
		}

		@Override
		public Object getItem(int position) {
			return topics[curr_cate][position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row view when the list passes one.
			TextView tv = (TextView) convertView;
			if (tv == null) {
				tv = (TextView) LayoutInflater.from(SmartTopicActivity.this)
						.inflate(R.layout.smart_topic_item, parent, false);
			}
			tv.setText((String) getItem(position));
			return tv;
		}
	}

	/**
	 * res is written in doInBackground and read in onPostExecute, which runs after it on the UI
	 * thread.
	 */
	class PostTask extends AsyncTask<Void, Void, Void> {
		ProgressDialogFragment dialog = null;
		String res = null;

		@Override
		protected Void doInBackground(Void... args) {
			// tuid is the target user, while uid and inituid both carry the current user; the
			// topic text is URL-encoded as the post body.
			res = Utils.doJSONLPost("http://api.example/v1"
					+ "/topic/new_v3?"
					+ Global.BASIC_URL_PARAM + "&tuid=" + mUser.uid + "&uid="
					+ Global.gUid + "&inituid=" + Global.gUid, "topic="
					+ Uri.encode((edit.getText().toString())));
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialogFragment.newInstance("正在提交");
			dialog.show(getSupportFragmentManager(), "dialog");
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			// Errors from dismissing the progress dialog are swallowed so the response is still
			// handled.
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}

			boolean succ = false;
			boolean is_topic_exist = true;
			int topic_id = 0;
			// Any parse failure leaves succ false and shows the failure toast.
			try {
				JSONObject json = new JSONObject(res);
				// A missing is_topic_exist field counts as true, so the reply must say false for
				// the post to go ahead.
				is_topic_exist = json.optBoolean("is_topic_exist",
						true);
				topic_id = json.optInt("topic_id", 0);
				succ = true;
			} catch (JSONException e) {
			}
			if (!succ) {
				Toast.makeText(SmartTopicActivity.this, "发送失败, 请稍后再试",
						Toast.LENGTH_SHORT).show();
			} else if (is_topic_exist) {
				Toast.makeText(SmartTopicActivity.this, "已经有人问过这个问题哦, 换个话题吧!",
						Toast.LENGTH_SHORT).show();
			} else if (topic_id > 0) {
				Toast.makeText(SmartTopicActivity.this, "发送成功",
						Toast.LENGTH_SHORT).show();
				// This screen is closed, then the dialog screen is opened for the new topic with
				// the target user.
				finish();
				DialogActivity.launchDialogActivity(SmartTopicActivity.this,
						topic_id, mUser.uid, mUser.username, DialogActivity.TOPIC_TYPE_PUBLIC, null);
			}
		}
	}

}
