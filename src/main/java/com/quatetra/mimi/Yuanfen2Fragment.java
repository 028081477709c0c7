/*
 * Shows users from a recommend request in four categories, as a pull-to-refresh list or grid that
 * share the same per-category data. onCreate fills each category from its cached JSON and saved
 * load time, and onViewCreated wires the views and then calls updateCateData to decide whether to
 * fetch. GetDataTask downloads one page off the main thread; on the main thread it replaces or
 * extends that category's list, caches page 1, and notifies both adapters. Both adapters read
 * data_lists[currentCate], so a category switch only needs a notify. Tapping a user opens
 * RoomActivity with that user.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quatetra.mimi.data.UserInfo;
import com.quatetra.mimi.utils.Global;
import com.quatetra.mimi.utils.Utils;
import com.quatetra.mimi.widget.AvatarView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Yuanfen2Fragment extends Fragment implements View.OnClickListener, 
				PullToRefreshBase.OnRefreshListener2, AdapterView.OnItemClickListener {

	final static public String LOG_TAG = "MIMI_YF";
	
	ListAdapter mListAdapter;
	GridAdapter mGridAdapter;

	PullToRefreshListView ptrList;
	PullToRefreshGridView ptrGrid;

	ImageView title_grid;
	TextView title_tv;

	ListView mList;
	GridView mGrid;
	ImageLoader mVolleyImageLoader;

	Gson gson = null;

	/**
	 * The four buttons pick categories 0 to 3; that index selects data_lists, lastUpdateTime and
	 * currentPage, and is sent as the request's type.
	 */
	Button[] menu_btns = new Button[4];
	int currentCate = 0; // 0:recommend  1:hot  2:new  3:nearby

	View drop_menu;
	
	boolean pref_grid = true;

	/**
	 * One list per category, starting from the file cache; refreshes and paging change it in
	 * place.
	 */
	ArrayList<UserInfo>[] data_lists = new ArrayList[4];
	/**
	 * Milliseconds of the last successful load per category. A stored 0 means never loaded, so the
	 * 20-minute age check in updateCateData always passes.
	 */
	long[] lastUpdateTime = new long[4];
	
	/**
	 * Last page held per category. It starts at 1 even when the cache is empty, and pull-up asks
	 * for the page after it.
	 */
	int[] currentPage = new int[4];


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		RequestQueue queue = Volley.newRequestQueue(getActivity());
		mVolleyImageLoader = new ImageLoader(queue, Global.gImageDiscCache);

		gson = new Gson();
		
		pref_grid = Global.getBoolPref("yf_grid", true);
		
		// Cache file and time preference are keyed by the category suffix, e.g. "cached_yf2" and
		// "yf_time2". An empty cache leaves that list empty, which later forces a fetch.
		for (int i = 0; i < 4; i++) {
			String json = Global.getFile("cached_yf" + i);
			data_lists[i] = new ArrayList<UserInfo>();
			lastUpdateTime[i] = Global.getLongPref("yf_time" + i, 0L);
			currentPage[i] = 1;
			if (!TextUtils.isEmpty(json)) {
				List<UserInfo> ps = gson
						.fromJson(
								json,
								new TypeToken<List<UserInfo>>() {
								}.getType());
				data_lists[i].addAll(ps);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_yf2, container, false);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		Global.onPageStart(getClass().getSimpleName(), 1);
	}

	@Override
	public void onPause() {
		super.onPause();
		Global.onPageEnd(getClass().getSimpleName());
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

		title_grid = (ImageView) view.findViewById(R.id.title_grid);
		title_grid.setOnClickListener(this);
		view.findViewById(R.id.title_search).setOnClickListener(this);
		view.findViewById(R.id.title_drop).setOnClickListener(this);

		title_tv = (TextView) view.findViewById(R.id.title);

		ptrList = (PullToRefreshListView) view.findViewById(R.id.list);
		ptrGrid = (PullToRefreshGridView) view.findViewById(R.id.grid);
		
		// Must follow the three lookups above, because updateGrid touches title_grid, ptrList and
		// ptrGrid.
		updateGrid();

		menu_btns[0] = (Button) view.findViewById(R.id.menu1);
		menu_btns[1] = (Button) view.findViewById(R.id.menu2);
		menu_btns[2] = (Button) view.findViewById(R.id.menu3);
		menu_btns[3] = (Button) view.findViewById(R.id.menu4);

		for (int i = 0; i < 4; i++) {
			menu_btns[i].setOnClickListener(this);
		}

		drop_menu = view.findViewById(R.id.drop_menu);

		// currentCate is 0 on a new fragment, so the first button starts selected.
		menu_btns[currentCate].setSelected(true);

		mListAdapter = new ListAdapter();
		mGridAdapter = new GridAdapter();
		ptrList.setAdapter(mListAdapter);
		ptrGrid.setAdapter(mGridAdapter);

		mList = ptrList.getRefreshableView();
		mGrid = ptrGrid.getRefreshableView();
		ptrList.setOnRefreshListener(this);
		ptrGrid.setOnRefreshListener(this);
		ptrList.setOnItemClickListener(this);
		ptrGrid.setOnItemClickListener(this);

		// Must run last: it scrolls mList and mGrid and toggles the refresh listeners set just
		// above.
		updateCateData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_grid:
				// The flipped value is saved and applied by updateGrid.
				pref_grid = !pref_grid;
				updateGrid();
				break;
			case R.id.title_search:
				// the cover-flow matching opens over this tab
				getFragmentManager().beginTransaction().hide(this).add(R.id.realtabcontent, new YuanfenFragment())
						.addToBackStack(null).commit();
				break;
			case R.id.title_drop:
				if (drop_menu.getVisibility() == View.VISIBLE) {
					drop_menu.setVisibility(View.GONE);
				} else {
					drop_menu.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.menu1:
				switchCate(0);
				drop_menu.setVisibility(View.GONE);
				break;
			case R.id.menu2:
				switchCate(1);
				drop_menu.setVisibility(View.GONE);
				break;
			case R.id.menu3:
				switchCate(2);
				drop_menu.setVisibility(View.GONE);
				break;
			case R.id.menu4:
				switchCate(3);
				drop_menu.setVisibility(View.GONE);
				break;
		}
	}
	
	/**
	 * Saves the preference on every call, including the first one from onViewCreated, then shows
	 * just one of the two views.
	 */
	void updateGrid() {
		Global.setBoolPref(getActivity(), "yf_grid", pref_grid);
		title_grid.setImageResource(pref_grid ? R.drawable.title_list : R.drawable.title_grid);
		ptrList.setVisibility(pref_grid ? View.GONE : View.VISIBLE);
		ptrGrid.setVisibility(pref_grid ? View.VISIBLE : View.GONE);
	}

	void switchCate(int idx) {
		// Picking the current category again does nothing, so no extra request is sent.
		if (idx != currentCate) {
			menu_btns[currentCate].setSelected(false);
			currentCate = idx;
			menu_btns[currentCate].setSelected(true);
			title_tv.setText(menu_btns[currentCate].getText());
			// Notifying before the fetch shows the new category's cached users at once.
			// onRefreshComplete clears any spinner left from the previous category.
			mListAdapter.notifyDataSetChanged();
			mGridAdapter.notifyDataSetChanged();
			ptrList.onRefreshComplete();
			ptrGrid.onRefreshComplete();
			updateCateData();
		}
	}

	/**
	 * Loads page 1 when the category is empty or its last load is over 20 minutes old (1000*60*20
	 * = 1,200,000 ms). For example, a load 25 minutes ago gives 1,500,000 > 1,200,000, so it
	 * refreshes; a load 5 minutes ago only scrolls to the top.
	 */
	void updateCateData() {
		boolean needUpdate = false;

		if (data_lists[currentCate].size() == 0) {
			needUpdate = true;
		} else {
			// 自动刷新
			mList.setSelection(0);
			mGrid.setSelection(0);
			if (System.currentTimeMillis() - lastUpdateTime[currentCate] > 1000 * 60 * 20) {
				needUpdate = true;
			}
		}

		if (needUpdate) {
			// The listener is cleared while the refreshing state is shown, so that change cannot
			// reach onPullDownToRefresh; the single task below does the load.
			ptrList.setOnRefreshListener((PullToRefreshBase.OnRefreshListener2) null);
			ptrList.setState(PullToRefreshBase.State.INIT_REFRESHING, true);
			ptrList.setOnRefreshListener(this);

			ptrGrid.setOnRefreshListener((PullToRefreshBase.OnRefreshListener2) null);
			ptrGrid.setState(PullToRefreshBase.State.INIT_REFRESHING, true);
			ptrGrid.setOnRefreshListener(this);

			new GetDataTask(1).execute();
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		new GetDataTask(1).execute();
	}
	
	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// currentPage advances only after a page with users arrives, so a failed or empty pull-up
		// asks for the same page next time.
		new GetDataTask(currentPage[currentCate]+1).execute();
	}	
	
	@Override
	public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
		// the list view counts its header as position 0
		if (p == mList) {
			// The grid has no header, so its positions need no shift.
			pos--;
		}
		UserInfo user = data_lists[currentCate].get(pos);
		Intent intent = new Intent(getActivity(), RoomActivity.class);
		intent.putExtra("extra_user", user);
		startActivity(intent);
	}

	class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return data_lists[currentCate].size();
		}

		@Override
		public Object getItem(int position) {
			// Unused by this screen: item clicks and getView read data_lists directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView,
							final ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(getActivity()).inflate(
						R.layout.yf_list_item, parent, false);
			}

			UserInfo user = data_lists[currentCate].get(position);

			AvatarView av = (AvatarView) view.findViewById(R.id.avatar);
			mVolleyImageLoader.get(user.thumbnail_avatar, ImageLoader
					.getImageListener(av, R.drawable.default_avatar,
							R.drawable.default_avatar));

			View gender = view.findViewById(R.id.gender);
			// Any value other than "F", in any case, shows the male icon.
			if (user.gender.equalsIgnoreCase("F")) {
				gender.setBackgroundResource(R.drawable.small_female);
			} else {
				gender.setBackgroundResource(R.drawable.small_male);
			}

			TextView tv = (TextView) view.findViewById(android.R.id.text1);
			tv.setText(user.username);
			tv = (TextView) view.findViewById(android.R.id.text2);

			String userinfo = Utils.getDisplayUserInfo(user);

			tv.setText(userinfo);

			tv = (TextView) view.findViewById(R.id.extra);
			// The extra line depends on the category: match score, heat, sign-up time or distance,
			// in the order of the four buttons.
			switch (currentCate) {
				case 0:
					tv.setText("匹配度: " + user.score);
					break;
				case 1:
					tv.setText("热度: " + user.hot);
					break;
				case 2:
					tv.setText(user.signup_time);
					break;
				case 3:
					tv.setText(user.distance);
					break;
			}

			return view;
		}
	}

	class GridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return data_lists[currentCate].size();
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
		public View getView(int position, View convertView, final ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(getActivity()).inflate(R.layout.yf_grid_item, parent, false);
			}

			UserInfo user = data_lists[currentCate].get(position);

			ImageView av = (ImageView) view.findViewById(R.id.avatar);
			mVolleyImageLoader.get(user.thumbnail_avatar,
					ImageLoader.getImageListener(av,
							R.drawable.default_avatar,
							R.drawable.default_avatar));

			TextView tv = (TextView) view.findViewById(R.id.extra);
			switch (currentCate) {
				case 0:
					tv.setText("匹配度: " + user.score);
					break;
				case 1:
					tv.setText("热度: " + user.hot);
					break;
				case 2:
					tv.setText(user.signup_time);
					break;
				case 3:
					tv.setText(user.distance);
					break;
			}

			tv = (TextView) view.findViewById(R.id.age);
			// Age appears only when the birthday parses. Otherwise the text is cleared, because a
			// recycled cell would still show the previous user's age.
			Date bd = Utils.parseBirthday(user.birthday);
			if (bd != null) {
				int age = Utils.getAge(bd);
				tv.setText(age + "岁");
			} else {
				tv.setText("");
			}
			
			return view;
		}
	}

	class GetDataTask extends AsyncTask<Void, Void, Void> {

		/**
		 * 0 means no response, 1 means a response with no users (empty list or parse failure), and
		 * 2 means users to merge.
		 */
		int status = 0;

		List<UserInfo> ps = null;
		int page;
		String response = null;
		/** The category this load is for, even if the user switches while it runs. */
		int cate = currentCate;
		
		public GetDataTask(int page) {
			this.page = page;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// Category and page go out as type and page; pages count from 1.
			StringBuilder sb = new StringBuilder("http://api.example/v1/");
			sb.append("user/recommend?");
			sb.append(Global.BASIC_URL_PARAM);
			sb.append("&MMUID=");
			sb.append(Global.gUid);
			sb.append("&uid=");
			sb.append(Global.gUid);
			sb.append("&type=");
			sb.append(cate);
			sb.append("&page=");
			sb.append(page);
			
			Log.d(LOG_TAG, "Get recommend:" + sb.toString());
			
			response = Utils.getUrl(sb.toString());
			
			if (!TextUtils.isEmpty(response)) {
				try {
					ps = gson.fromJson(
							response,
							new TypeToken<List<UserInfo>>() {
							}.getType());
				} catch (Exception e) {
					// A parse failure leaves ps null, so the result becomes status 1 and the user
					// sees the no-more-data message, not the network error.
					Log.e(LOG_TAG, Log.getStackTraceString(e));
				}
				status = 1;
				if (ps != null && ps.size() > 0) {
					status = 2;
				}
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (status == 0) {
				if (getActivity() != null)
					Toast.makeText(getActivity(), "获取数据失败, 请检查网络并稍后重试", 
							Toast.LENGTH_SHORT).show();
			} else if (status == 1) {
				if (getActivity() != null)
					Toast.makeText(getActivity(), "没有更多数据啦", 
							Toast.LENGTH_SHORT).show();
			} else if (status == 2) {
				// Only page 1 replaces the list and updates the file cache and saved time, so the
				// cache always holds the first page alone while later pages are appended in
				// memory.
				if (page == 1) {
					data_lists[cate].clear();
					
					Global.storeFile("cached_yf" + cate, response);
					Global.setLongPref("yf_time" + cate, System.currentTimeMillis());
				}
				data_lists[cate].addAll(ps);
				currentPage[cate] = page;  
				// The in-memory time advances on every successful page, but the saved time only on
				// page 1, so after a restart the age is measured from the last first-page load.
				lastUpdateTime[cate] = System.currentTimeMillis();
			}

			// Runs for every status, so the spinner stops after failures too. Both views are
			// refreshed although only one is visible.
			mListAdapter.notifyDataSetChanged();
			mGridAdapter.notifyDataSetChanged();
			ptrList.onRefreshComplete();
			ptrGrid.onRefreshComplete();
		}
	}

}
