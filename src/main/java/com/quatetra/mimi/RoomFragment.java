/*
 * Shows one user's room: a header with cover, avatar, follow counts and three tabs (feeds, profile
 * details, match details), bottom action buttons and a share panel. onViewCreated works out the
 * user from the arguments and loads a per-user JSON cache (RoomCache), so the page draws at once,
 * and then fetchData decides whether GetDataTask must reload. GetDataTask fetches feeds and, for
 * page 1, the user profile on a background thread, then redraws through updateInfo and rewrites
 * the cache. The follow, block, unlike and message tasks call server endpoints, change mUser on
 * success, save the cache and redraw. Activity results are recorded in onActivityResult and acted
 * on in onResume.
 */
package com.quatetra.mimi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.utils.Utility;
import com.quatetra.mimi.data.FeedDialog;
import com.quatetra.mimi.data.FeedItem;
import com.quatetra.mimi.data.Match;
import com.quatetra.mimi.data.Path;
import com.quatetra.mimi.data.PicInfo;
import com.quatetra.mimi.data.RoomCache;
import com.quatetra.mimi.data.UserInfo;
import com.quatetra.mimi.utils.Global;
import com.quatetra.mimi.utils.Utils;
import com.quatetra.mimi.widget.AvatarView;
import com.quatetra.mimi.widget.FeedBaseAdapter;
import com.quatetra.mimi.widget.GalleryBrowser;
import com.quatetra.mimi.widget.ProgressDialogFragment;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomFragment extends Fragment implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {
	
	public static final String LOG_TAG = "MIMI_ROOM";
	
	/**
	 * Row view types for RoomAdapter; the values 0 to 3 must stay below getViewTypeCount, which
	 * returns 4.
	 */
	protected static final int TAB_TYPE_HEADER = 0;
	protected static final int TAB_TYPE_FOOTER1 = 1;
	protected static final int TAB_TYPE_FOOTER2 = 2;
	protected static final int TAB_TYPE_FEED = 3;

	/**
	 * Argument keys for newInstance; EXTRA_USER_ID is also reused as the user-id extra sent to
	 * FollowersActivity.
	 */
	public static final String EXTRA_USER_ID = "extra_user_id";
	public static final String EXTRA_USER_NAME = "extra_user_name";
	public static final String EXTRA_USER = "extra_user";
	
	/**
	 * View ids set in code on the generated photo thumbnails, so onClick can tell them apart from
	 * layout ids.
	 */
	public static final int ID_ADD_PIC = 0x1000;
	public static final int ID_PIC = 0x1001;
	/**
	 * Request codes for startActivityForResult; onActivityResult records their results for
	 * onResume, except REQUEST_REPORT, which it handles at once.
	 */
	public static final int REQUEST_TAKE_PHOTO_FOR_AVATAR = 3031;
	public static final int REQUEST_SHOW_PHOTO = 0x4000;
	public static final int REQUEST_REPORT = 3071;
	
	public Gson gson;
	/**
	 * Last feed page that loaded successfully; a pull-up asks for currentPage + 1.
	 */
	public int currentPage;
	/**
	 * -1 means no tab is selected, so the next selectTab call always applies, whatever index it
	 * gets.
	 */
	public int currentTab = -1;
	/**
	 * Cache file name, "room_" plus the room owner's uid; set only after a non-empty uid is known.
	 */
	public String cache_file;
	
	protected RoomAdapter mAdapter = null;

	public PullToRefreshListView ptrList;
	public ListView mList;
	/**
	 * Header tab views; the array index is the tab number used by selectTab and currentTab.
	 */
	public View[] tabs = new View[3];
	/**
	 * Static, so every instance shares it; built lazily the first time a cover image is shown.
	 */
	static DisplayImageOptions roomImageOptions = null;
	public ImageLoader mImageLoader;
	/**
	 * Volley loader used for the avatar and the match-path avatars, backed by
	 * Global.gImageDiscCache and by the queue that onDestroy stops.
	 */
	com.android.volley.toolbox.ImageLoader mVolleyImageLoader;
	RequestQueue queue;
	
	public View settingBtn;
	public View backButton;
	public View shareBtn;
	public View headerView;
	/**
	 * The footer rows are inflated lazily by RoomAdapter and reused; they stay null until their
	 * tab is first shown, and updateInfo refills them only when they are non-null.
	 */
	public View footerView1;
	public View footerView2;
	public View headerBg;
	public ImageView avatarView;
	public ImageView headerImageView;
	TextView followed_cnt_view;
	TextView following_cnt_view;
	public Button btn_chat;
	public Button btn_warn;
	public Button btn_watch;
	public TextView title;
	public View bottom_buttons;
	public UserInfo mUser;
	public View genderView;
	public TextView roomName;
	public TextView roomUserInfo;
	/**
	 * Switches the page to owner mode: an add-picture tile, the edit button, photo ids passed to
	 * the gallery, and no match tab.
	 */
	public boolean isMine = false;
	/**
	 * Cached room state (user, feeds, updateTime) that is loaded from and saved to cache_file.
	 */
	public RoomCache roomData = null;
	View share_panel;
	public Button btn_msg;
	
	/**
	 * Passes the whole user; onViewCreated uses it directly unless a cached copy replaces it.
	 */
	static RoomFragment newInstance(UserInfo user) {
		RoomFragment f = new RoomFragment();
		Bundle b = new Bundle();
		b.putSerializable(EXTRA_USER, user);
        f.setArguments(b);
        return f;
	}
	
	/**
	 * Passes only id and name; onViewCreated builds a minimal UserInfo from them, which the cache
	 * or the server then fills in.
	 */
	static RoomFragment newInstance(String userId, String username) {
		RoomFragment f = new RoomFragment();
		Bundle b = new Bundle();
		b.putString(EXTRA_USER_ID, userId);
		b.putString(EXTRA_USER_NAME, username);
        f.setArguments(b);
        return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageLoader = ImageLoader.getInstance();
		currentTab = -1;
		mAdapter = new RoomAdapter();
		currentPage = 1;
		gson = new Gson();
		queue = Volley.newRequestQueue(getActivity());
		mVolleyImageLoader = new com.android.volley.toolbox.ImageLoader(queue, Global.gImageDiscCache);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the queue's dispatchers, so image requests made for this fragment no longer run
		// after it is destroyed.
		queue.stop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Global.onPageStart(getClass().getSimpleName(), 3);
		if (requestCode != 0) {
			switch(requestCode) {
			// 3024 is the request code that the add-picture tile passes to
			// Utils.takeOrChoosePhoto.
			case 3024:
				File f = Utils.getPhotoFromResult(getActivity(), activityResult);
				uploadPhoto(f);
				// Clearing both fields keeps the same photo from being uploaded again on the next
				// resume.
				activityResult = null;
				requestCode = 0;
				break;
			// Reached only when the gallery returned RESULT_OK, because onActivityResult records
			// no other result.
			case REQUEST_SHOW_PHOTO:
				refreshWholePage();
				requestCode = 0;
				break;
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Global.onPageEnd(getClass().getSimpleName());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_room, container, false);
		ptrList = (PullToRefreshListView) view.findViewById(R.id.list);
		mList = ptrList.getRefreshableView();
		headerView = inflater.inflate(R.layout.room_header, mList, false);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		headerView.setLayoutParams(lp);
		
		return view;
	}
	
	/**
	 * Wires every click listener, resolves the user, loads the cache, restores the tab and then
	 * attaches the adapter and starts loading. The steps below depend on this order.
	 */
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		backButton = view.findViewById(R.id.title_back);
		backButton.setOnClickListener(this);
		settingBtn = view.findViewById(R.id.setting);
		settingBtn.setOnClickListener(this);
		shareBtn = view.findViewById(R.id.share);
		shareBtn.setOnClickListener(this);
		share_panel = view.findViewById(R.id.share_panel);
		
		headerBg = headerView.findViewById(R.id.header_bg);
		title = (TextView) view.findViewById(R.id.title);
		headerImageView = (ImageView) headerView.findViewById(R.id.header_image);
		headerImageView.setVisibility(View.INVISIBLE);
		bottom_buttons = view.findViewById(R.id.bottom_buttons);
		
		avatarView = (ImageView) headerView.findViewById(R.id.room_avatar);
		
		followed_cnt_view = (TextView) headerView.findViewById(R.id.followed_cnt);
		following_cnt_view = (TextView) headerView.findViewById(R.id.following_cnt);
		View v = headerView.findViewById(R.id.followed_panel);
		v.setOnClickListener(this);
		headerView.findViewById(R.id.following_panel).setOnClickListener(this);
		
		mList.setSelector(new ColorDrawable(Color.TRANSPARENT));  // No pressed highlight on list items
		tabs[0] = headerView.findViewById(R.id.rm_tab1);
		tabs[1] = headerView.findViewById(R.id.rm_tab2);
		tabs[2] = headerView.findViewById(R.id.rm_tab3);
		// All three tabs send their clicks to onClick, which maps each id to selectTab.
		for(int i = 0; i < 3; i++)
			tabs[i].setOnClickListener(this);
		btn_chat = (Button) view.findViewById(R.id.rm_chat);
		btn_watch = (Button) view.findViewById(R.id.rm_watch);
		btn_msg = (Button) view.findViewById(R.id.rm_msg);
		btn_warn = (Button) view.findViewById(R.id.rm_more);
		
		btn_chat.setOnClickListener(this);
		btn_watch.setOnClickListener(this);
		btn_msg.setOnClickListener(this);
		btn_warn.setOnClickListener(this);
		mList.setDividerHeight(0);
		
		view.findViewById(R.id.share_wx).setOnClickListener(this);
		view.findViewById(R.id.share_pyq).setOnClickListener(this);
		view.findViewById(R.id.share_weibo).setOnClickListener(this);
		view.findViewById(R.id.share_qq).setOnClickListener(this);
		view.findViewById(R.id.share_qzone).setOnClickListener(this);
		view.findViewById(R.id.share_cancel).setOnClickListener(this);
		
		roomName = (TextView) headerView.findViewById(R.id.room_name);
		roomUserInfo = (TextView) headerView.findViewById(R.id.room_userinfo);
		
		genderView = headerView.findViewById(R.id.gender);
		
		// The user is resolved in order: a user already held by the fragment, then the serialized
		// EXTRA_USER, then a minimal one built from id and name. Without arguments, setup stops
		// before the list gets an adapter.
		Bundle args = getArguments();
		if (mUser == null && args != null) {
			mUser = (UserInfo) args.getSerializable(EXTRA_USER);
		}
		if (mUser == null) {
			if (args == null) {
				return;
			} else {
				mUser = new UserInfo();
				mUser.uid = args.getString(EXTRA_USER_ID);
				mUser.username = args.getString(EXTRA_USER_NAME);
			}
		}
		
		// Without a uid there is no cache key and nothing to query, so the page is left unbound.
		if (TextUtils.isEmpty(mUser.uid)) {
			return;
		}
		
		cache_file = "room_" + mUser.uid;
		
		// The cache is read only once per instance. A cached user replaces the argument user, so
		// the header shows the last fetched profile before the network answers.
		if (roomData == null) {
			String s = Global.getFile(cache_file);
			if (!TextUtils.isEmpty(s)) {
				roomData = gson.fromJson(s, RoomCache.class);
			}
			if (roomData == null) {
				roomData = new RoomCache();
			} else {
				if (roomData.user != null) {
					mUser = roomData.user;
				}
			}
		}
		// selectTab ignores an index equal to currentTab, so currentTab is reset to -1 to force
		// it. A tab kept in the field from an earlier view is restored; otherwise tab 0 is used.
		updateInfo();
		int tab = currentTab;
		currentTab = -1;
		if (tab < 0) tab = 0;
		selectTab(tab);
		
		ptrList.setAdapter(mAdapter);
		ptrList.setOnRefreshListener(this);
		
		// fetchData reads roomData, so it must run after the cache load above.
		fetchData();

		ptrList.setOnItemClickListener(mAdapter);
	}
	
	/**
	 * Adds a square thumbnail whose margins are all one sixteenth of its width; for example, 160
	 * px gives 10 px on each side. Clicks go to onClick, which dispatches on the id the caller
	 * sets.
	 */
	ImageView addPicToContainer(LinearLayout container, int pic_width) {
		ImageView iv = new ImageView(getActivity());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pic_width, pic_width);
		lp.leftMargin = pic_width/16;
		lp.rightMargin = lp.leftMargin;
		lp.topMargin = lp.leftMargin;
		lp.bottomMargin = lp.leftMargin;
		container.addView(iv, lp);
		iv.setOnClickListener(this);
		return iv;
	}
	
	/**
	 * Rebuilds the profile footer. removeAllViews first, so repeated calls do not duplicate
	 * thumbnails. Each ID_PIC thumbnail is tagged with its index in mUser.photos, which onClick
	 * passes to the gallery as the start position; the add tile, when present, takes no index.
	 */
	View getFooterView1(View view) {
		int pic_width = getResources().getDimensionPixelSize(R.dimen.room_pics_size);
		LinearLayout container = (LinearLayout) view.findViewById(R.id.pics_container);
		container.removeAllViews();
		if (isMine) {
			ImageView iv = addPicToContainer(container, pic_width);
			iv.setImageResource(R.drawable.room_add_pic);
			iv.setId(ID_ADD_PIC);
		}
		View edit_btn = view.findViewById(R.id.edit_info);
		edit_btn.setVisibility(isMine ? View.VISIBLE : View.GONE);
		edit_btn.setOnClickListener(this);
		
		int pos = 0;
		if (mUser.photos != null)
			for(PicInfo p : mUser.photos) {
				ImageView iv = addPicToContainer(container, pic_width);
				iv.setId(ID_PIC);
				iv.setTag(Integer.valueOf(pos));
				pos ++;
				mImageLoader.displayImage(p.thumbnail_pic_url, iv, Global.picImageOptions);
			}

		Button jobfieldBtn = (Button) view.findViewById(R.id.jobfield_btn);
		// Empty text fields show "-". A height of 0 also shows "-", and for example 170 shows
		// "170cm".
		jobfieldBtn.setText(TextUtils.isEmpty(mUser.industry) ? "-" : mUser.industry);
		Button wishBtn = (Button) view.findViewById(R.id.wish_btn);
		wishBtn.setText(Global.getWish(getActivity(), mUser.wish));
		Button heightBtn = (Button) view.findViewById(R.id.height_btn);
		heightBtn.setText(mUser.height == 0 ? "-" : mUser.height + "cm");
		Button astroBtn = (Button) view.findViewById(R.id.astro_btn);
		astroBtn.setText(TextUtils.isEmpty(mUser.astro) ? "-" : mUser.astro);
		Button marriageBtn = (Button) view.findViewById(R.id.marriage_btn);
		marriageBtn.setText(Global.getMarriage(mUser.marriage));
		Button xinggeBtn = (Button) view.findViewById(R.id.xingge_btn);
		xinggeBtn.setText(TextUtils.isEmpty(mUser.personality) ? "-" : mUser.personality);
		
		Button sign_btn = (Button) view.findViewById(R.id.sign_btn);
		sign_btn.setText(TextUtils.isEmpty(mUser.headline) ? "-" : mUser.headline);
		
		Button edu_btn = (Button) view.findViewById(R.id.edu_btn);
		edu_btn.setText(Global.getEducation(getActivity(), mUser.education));
		
		Button money_btn = (Button) view.findViewById(R.id.money_btn);
		money_btn.setText(Global.getRevenue(getActivity(), mUser.revenue));
		
		return view;
	}
	
	/**
	 * Inflates one match row with the given background and fills it from the Match; the score gets
	 * the 分 suffix, so 85 shows as "85分".
	 */
	void addMatchToContainer(LinearLayout container, Match m, int bg_resource) {
		Context context = getActivity();
		LayoutInflater inflater = LayoutInflater.from(context);
		View cell = inflater.inflate(R.layout.match_cell, container, false);
		View bg = cell.findViewById(R.id.bg);
		bg.setBackgroundResource(bg_resource);
		container.addView(cell);
		
		TextView tv = (TextView) cell.findViewById(R.id.title);
		tv.setText(m.title);
		TextView tv1 = (TextView) cell.findViewById(R.id.left);
		tv1.setText(m.left);		
		TextView tv2 = (TextView) cell.findViewById(R.id.right);
		tv2.setText(m.right);		
		TextView tv3 = (TextView) cell.findViewById(R.id.desc);
		tv3.setText(m.desc);	
		TextView tv4 = (TextView) cell.findViewById(R.id.score);
		tv4.setText(m.score + "分");
	}
	
	/**
	 * Fills the match footer from mUser.match_info, and is called again on every getView and
	 * updateInfo, so each call rebuilds the match rows.
	 */
	View getFooterView2(View view) {
		// a refresh may bring the user back without match info
		if (mUser.match_info == null || mUser.match_info.recommend == null)
			return view;
		TextView tv = (TextView) view.findViewById(R.id.rec_label2);
		tv.setText(Integer.toString(mUser.match_info.recommend.score));
		TextView tv1 = (TextView) view.findViewById(R.id.rec_label3);
		tv1.setText(mUser.match_info.recommend.type);
		TextView tv2 = (TextView) view.findViewById(R.id.rec_label4);
		tv2.setText(mUser.match_info.recommend.desc);
		
		LinearLayout match_container = (LinearLayout) view.findViewById(R.id.match_container);
		int res;
		// Rows get top, center and bottom backgrounds so they form one grouped block; with three
		// matches they get top, center, bottom, and with one match it gets the top background.
		if (mUser.match_info.matches != null && mUser.match_info.matches.size() > 0) {
			match_container.removeAllViews();
			for(int i=0;i<mUser.match_info.matches.size();i++){
				res = R.drawable.info_bg;
				if (mUser.match_info.matches.size() > 0) {
					if (i == 0)
						res = R.drawable.info_top_bg;
					else if (i == mUser.match_info.matches.size()-1)
						res = R.drawable.info_bottom_bg;
					else
						res = R.drawable.info_center_bg;
				}
				addMatchToContainer(match_container, mUser.match_info.matches.get(i), res);
			}
		} else {
			match_container.setVisibility(View.GONE);
		}

		View relView = view.findViewById(R.id.match_rel);
		if (mUser.match_info != null && mUser.match_info.path != null && mUser.match_info.path.size() != 0) {
			relView.setVisibility(View.VISIBLE);
			AvatarView[] avatars = {
					(AvatarView) view.findViewById(R.id.rel1),
					(AvatarView) view.findViewById(R.id.rel2),
					(AvatarView) view.findViewById(R.id.rel3),
					(AvatarView) view.findViewById(R.id.rel4),
					(AvatarView) view.findViewById(R.id.rel5)
			};
			View[] lines = {
					view.findViewById(R.id.rel_line1),
					view.findViewById(R.id.rel_line2),
					view.findViewById(R.id.rel_line3),
					view.findViewById(R.id.rel_line4)
			};
			int i;
			for(i=0;i<mUser.match_info.path.size();i++) {
				Path p = mUser.match_info.path.get(i);
				avatars[i].setVisibility(View.VISIBLE);
				mVolleyImageLoader.get(p.avatar, 
						com.android.volley.toolbox.ImageLoader.getImageListener(avatars[i], R.drawable.default_avatar, R.drawable.default_avatar));
			}
			for(i=mUser.match_info.path.size();i<5;i++) {
				avatars[i].setVisibility(View.GONE);
			}
			for(i=0;i<4;i++) {
				if (i < mUser.match_info.path.size()-1)
					lines[i].setVisibility(View.VISIBLE);
				else
					lines[i].setVisibility(View.GONE);
			}
		} else {
			relView.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * Pushes mUser into the header, the watch button and the tab bar, and refills any footer that
	 * already exists; it is called after every change to mUser.
	 */
	void updateInfo() {
		// following_status means the viewer follows this user and followed_status means the
		// reverse; the label reads mutual, following, or follow.
		btn_watch.setCompoundDrawablesWithIntrinsicBounds(0, mUser.following_status ? R.drawable.rm_watch_pressed : R.drawable.rm_watch, 0, 0);
		String text;
		if (mUser.following_status) {
			if (mUser.followed_status) {
				text = "相互关注";
			} else {
				text = "已关注";
			}
		} else {
			text = "加关注";
		}
		btn_watch.setText(text);
		
		title.setText(mUser.username + "的房间");
		roomName.setText(mUser.username);
		// Only a gender of "F" (in any case) gets the female icon; anything else, null included,
		// gets the male one.
		if (mUser.gender != null && mUser.gender.equalsIgnoreCase("F"))
			genderView.setBackgroundResource(R.drawable.small_female);
		else
			genderView.setBackgroundResource(R.drawable.small_male);
		
		followed_cnt_view.setText(Integer.toString(mUser.followed_count));
		following_cnt_view.setText(Integer.toString(mUser.following_count));
		StringBuilder user_info = new StringBuilder();
		// Builds "<age>岁  province city"; the age part is left out when the birthday cannot be
		// parsed.
		Date bd = Utils.parseBirthday(mUser.birthday);
		if (bd != null) {
			int age = Utils.getAge(bd);
			user_info.append(age);
			user_info.append("岁 ");
		}
		user_info.append(" ");
		user_info.append(mUser.province);
		user_info.append(" ");
		user_info.append(mUser.city);
		
		// The match tab is shown only when the gender is known and differs from the logged-in
		// user's, the room is not the viewer's own, and a recommendation with a non-zero score
		// exists; in every other case it is hidden.
		if (! (mUser.gender != null && !mUser.gender.equals(Global.gUser.gender) &&
				!isMine && mUser.match_info != null && mUser.match_info.recommend != null && mUser.match_info.recommend.score != 0)) {
			tabs[2].setVisibility(View.GONE);
		} else {
			tabs[2].setVisibility(View.VISIBLE);
		}
		
		roomUserInfo.setText(user_info.toString());
		
		if (!TextUtils.isEmpty(mUser.room_cover)) {
			// The cover is cached on disk but not in memory and decoded as RGB_565, which uses two
			// bytes per pixel instead of four.
			if (roomImageOptions == null) {
				roomImageOptions = new DisplayImageOptions.Builder()
					.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(false)
					.build();
			}
			mImageLoader.displayImage(mUser.room_cover, headerImageView, roomImageOptions);
		}
		
		if (!TextUtils.isEmpty(mUser.thumbnail_avatar)) {
			try {
				// Volley may call onResponse at once with a null bitmap before the real one
				// arrives, so the default avatar is shown until then. The getActivity checks skip
				// drawing once the fragment is detached, since getResources would need a host.
				mVolleyImageLoader.get(mUser.thumbnail_avatar, new com.android.volley.toolbox.ImageLoader.ImageListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (getActivity() != null)
							setRoundImage(((BitmapDrawable)getResources().getDrawable(R.drawable.default_avatar)).getBitmap());
					}
					@Override
					public void onResponse(com.android.volley.toolbox.ImageLoader.ImageContainer response, boolean isImmediate) {
						if (getActivity() != null) {
							Bitmap bmp = response.getBitmap();
							if (bmp == null)
								bmp = ((BitmapDrawable)getResources().getDrawable(R.drawable.default_avatar)).getBitmap();
							setRoundImage(bmp);
						}
					}
					public void setRoundImage(Bitmap bmp) {
						bmp = Utils.getRoundedCornerBitmap(bmp);
						avatarView.setImageBitmap(bmp);
					}
				});
			} catch (Exception e) {}
		}
		
		if (footerView1 != null)
			getFooterView1(footerView1);
		if (footerView2 != null)
			getFooterView2(footerView2);
	}
	
	/**
	 * Serializes all of roomData (user, feeds, updateTime) into cache_file; it is called after
	 * each successful change so the next visit starts from it.
	 */
	void saveCacheData() {
		String data = gson.toJson(roomData);
		Global.storeFile(cache_file, data);
	}
	
	/**
	 * Tab 0 can page in both directions; tabs 1 and 2 hold a single footer row and only allow
	 * pull-to-reload. notifyDataSetChanged is needed because getCount and getView both branch on
	 * currentTab.
	 */
	protected void selectTab(int index) {
		if (currentTab != index) {
			currentTab = index;
			for(int i=0; i<3; i++){
				tabs[i].setSelected(i==index);
			}
			switch (currentTab) {
			case 0:
				ptrList.setMode(PullToRefreshBase.Mode.BOTH);
				break;
			case 1:
			case 2:
				ptrList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				break;
			}
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Dispatches every click by view id. Global.onEvent records a named event before most actions.
	 */
	@Override public void onClick(View v) {
		switch(v.getId()) {
		case ID_ADD_PIC:
			Global.onEvent(getActivity(), "clk_edit_pic");
			Utils.takeOrChoosePhoto(this, 3024);
			break;
		case ID_PIC:
			Global.onEvent(getActivity(), "clk_others_room_pic");
			Intent intent = new Intent(getActivity(), GalleryBrowser.class);
			// The gallery gets the full-size URLs of all photos and starts at the tapped
			// thumbnail's index; in owner mode it also gets the photo ids. An OK result leads
			// onResume to reload the page.
			String[] images = new String[mUser.photos.size()];
			int i = 0;
			for(i=0;i<images.length;i++) {
				images[i] = mUser.photos.get(i).pic_url;
			}
			intent.putExtra("image_urls", images);
			intent.putExtra("pos", ((Integer)v.getTag()).intValue());
			if (isMine) {
				int[] ids = new int[mUser.photos.size()];
				for(i=0;i<ids.length;i++) {
					ids[i] = mUser.photos.get(i).id;
				}
				intent.putExtra("image_ids", ids);
			}
			startActivityForResult(intent, REQUEST_SHOW_PHOTO);
			break;
		case R.id.edit_info:
			startActivity(new Intent(getActivity(), ProfileActivity.class));
			break;
		case R.id.title_back:
			getActivity().finish();
			break;
		case R.id.setting:
			Global.onEvent(getActivity(), "clk_set");
			startActivity(new Intent(getActivity(), SettingActivity.class));
			break;
		case R.id.share:
			Global.onEvent(getActivity(), "clk_share");
			share_panel.setVisibility(View.VISIBLE);
			break;
		case R.id.rm_chat:
			Global.onEvent(getActivity(), "clk_auto_chat");
			Intent intent1 = new Intent(getActivity(), SmartTopicActivity.class);
			intent1.putExtra(EXTRA_USER, mUser);
			startActivity(intent1);
			break;
		// FollowTask picks follow or unfollow from following_status when it runs.
		case R.id.rm_watch:
			new FollowTask().execute();
			break;
		case R.id.rm_msg:
			Global.onEvent(getActivity(), "clk_room_private");
			// A known private topic id (> 0) opens the chat directly; otherwise PrepareMsgTask
			// asks the server for one first.
			if (mUser.private_tid > 0)
				DialogActivity.launchDialogActivity(getActivity(), mUser.private_tid, mUser.uid, mUser.username, DialogActivity.TOPIC_TYPE_PRIVATE, null);
			else
				new PrepareMsgTask().execute();
			break;
		case R.id.rm_more:
			showMoreDialog();
			break;
		case R.id.share_wx:
			Global.onEvent(getActivity(), "clk_share_wx");
			shareToWX(SendMessageToWX.Req.WXSceneSession);
			share_panel.setVisibility(View.GONE);
			break;
		case R.id.share_pyq:
			Global.onEvent(getActivity(), "clk_share_wx_friends");
			shareToWX(SendMessageToWX.Req.WXSceneTimeline);
			share_panel.setVisibility(View.GONE);
			break;
		case R.id.share_weibo:
			Global.onEvent(getActivity(), "clk_share_wb");
			shareToWeibo();
			share_panel.setVisibility(View.GONE);
			break;
		case R.id.share_qq:
			Global.onEvent(getActivity(), "clk_share_qq");
			shareToQQ(false);
			share_panel.setVisibility(View.GONE);
			break;
		case R.id.share_qzone:
			Global.onEvent(getActivity(), "clk_share_qzone");
			shareToQQ(true);
			share_panel.setVisibility(View.GONE);
			break;
		case R.id.share_cancel:
			share_panel.setVisibility(View.GONE);
			break;
		case R.id.rm_tab1:
			selectTab(0);
			break;
		case R.id.rm_tab2:
			Global.onEvent(getActivity(), "clk_others_room_infor");
			selectTab(1);
			break;
		case R.id.rm_tab3:
			Global.onEvent(getActivity(), "clk_others_room_luck");
			selectTab(2);
			break;
		case R.id.followed_panel:
			Intent intent2 = new Intent(getActivity(), FollowersActivity.class);
			intent2.putExtra(EXTRA_USER_ID, mUser.uid);
			intent2.putExtra("tab", 1);
			startActivity(intent2);
			break;
		case R.id.following_panel:
			Intent intent3 = new Intent(getActivity(), FollowersActivity.class);
			intent3.putExtra(EXTRA_USER_ID, mUser.uid);
			intent3.putExtra("tab", 0);
			startActivity(intent3);
			break;
		}
	}
	
	/**
	 * Relation 3 marks a blocked user. The labels differ, but the indices map the same way: 0
	 * starts UnlikeTask, 1 starts BlockTask (which blocks or unblocks by relation), and 2 opens
	 * ReportActivity, whose OK result sets relation 3 in onActivityResult.
	 */
	void showMoreDialog() {
		String[] items;
		if (mUser.relation == 3)
			items = new String[] {"没感觉", "取消拉黑", "举报"};
		else
			items = new String[] {"没感觉", "拉黑", "拉黑并举报"};
		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
		ab.setTitle("更多操作");
		ab.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case 0:
					new UnlikeTask().execute();
					break;
				case 1:
					new BlockTask().execute();
					break;
				case 2:
					Global.onEvent(getActivity(), "clk_report");
					Intent intent = new Intent(getActivity(), ReportActivity.class);
					intent.putExtra(EXTRA_USER, mUser);
					startActivityForResult(intent, REQUEST_REPORT);
					break;
				}
			}
		});
		ab.setNegativeButton(android.R.string.cancel, null);
		ab.show();
	}

	/**
	 * Builds a webpage share: the link from getShareUrl, the avatar bitmap as thumbnail, and the
	 * current time as transaction id. scene selects the chat session or the timeline.
	 */
	void shareToWX(int scene){
	    WXWebpageObject webObj = new WXWebpageObject();
	    webObj.webpageUrl = getShareUrl();
	    WXMediaMessage msg = new WXMediaMessage();
	    msg.mediaObject = webObj;
	    Bitmap bmp = getShareImage();
	    msg.setThumbImage(bmp);
	    msg.title = "觅觅，陌生人恋爱交友";
	    msg.description = getShareText();
	    SendMessageToWX.Req req = new SendMessageToWX.Req();
	    req.transaction = String.valueOf(System.currentTimeMillis());
	    req.message = msg;
	    req.scene = scene;
	    Global.wxapi.sendReq(req);
	}
	
	/**
	 * Reuses whatever bitmap the avatar view holds; it returns null while the view has no
	 * drawable.
	 */
	Bitmap getShareImage() {
		BitmapDrawable bd = (BitmapDrawable) avatarView.getDrawable();
	    return bd != null ? bd.getBitmap() : null;
	}
	
	String getShareText() {
		return "这是\"" + mUser.username + "\"的觅觅个人房间，推荐你也来看看。觅觅是一款约会交友社区，通过视频、语音、照片等方式来寻觅让您心动的人。";
	}
	
	// Share link carries salted MD5 prefixes of the room owner's and the sharer's uids
	String getShareUrl() {
		MessageDigest algorithm = null;
		try {
			algorithm = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
		}
		// Each uid is joined to the same salt suffix, MD5-hashed and hex-encoded, and the first 16
		// hex characters are used: the room owner's in "u" and the sharer's in "f".
		String newString = mUser.uid + "/YOUR_SHARE_SALT";
		algorithm.update(newString.getBytes());
		String md5 = Utils.toHexString(algorithm.digest());
		String url = "http://app.example/r?u=" + md5.substring(0, 16);		
		algorithm.reset();
		algorithm.update((Global.gUid + "/YOUR_SHARE_SALT").getBytes());
		md5 = Utils.toHexString(algorithm.digest());
		url += "&f=" + md5.substring(0, 16);
		Log.e(LOG_TAG, "u:"+ mUser.uid + " f:" + Global.gUid + " url:" + url);
	    return url;
	}
	
	/**
	 * Needs the host to be RoomActivity, because it reads that activity's mWeiboShareAPI. Nothing
	 * is sent when checkEnvironment fails; otherwise the app is registered before sending the
	 * webpage message.
	 */
	void shareToWeibo() {
		IWeiboShareAPI mWeiboShareAPI = ((RoomActivity)getActivity()).mWeiboShareAPI;
		if (mWeiboShareAPI.checkEnvironment(true)) {
			mWeiboShareAPI.registerApp(); 
			WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
			Bitmap bmp = getShareImage();
			WebpageObject webObj = new WebpageObject();
			webObj.identify = Utility.generateGUID();
			webObj.title = "觅觅，陌生人恋爱交友";
			webObj.description = getShareText();
			webObj.setThumbImage(bmp);
			webObj.actionUrl = getShareUrl();
			weiboMessage.mediaObject = webObj;
			SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
			request.transaction = String.valueOf(System.currentTimeMillis());  
			request.multiMessage = weiboMessage;
			mWeiboShareAPI.sendRequest(request);
		}
	}

	void shareToQQ(boolean qzone) {
		// A Tencent instance is created on every share. Unlike the other targets, the image is
		// passed as the avatar URL, not as a bitmap.
		Tencent mTencent = Tencent.createInstance("YOUR_TENCENT_APP_ID", getActivity());
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", "觅觅，陌生人恋爱交友");
		params.putString("summary", getShareText());
		params.putString("targetUrl", getShareUrl());
		params.putString("imageUrl", mUser.avatar);
		params.putString("appName",  "觅觅YOUR_TENCENT_APP_ID");
		IUiListener iuil = new IUiListener() {
			@Override public void onError(UiError uierror) {}
			@Override public void onCancel() {}
			@Override public void onComplete(Object obj) {}
		};
		// cflag 1 is sent for the Qzone button and 2 for the QQ button; the listener ignores every
		// outcome.
		if (qzone)
			params.putInt("cflag", 1);
		else {
			params.putInt("cflag", 2);
		}
		mTencent.shareToQQ(getActivity(), params, iuil);
	}
	
	/**
	 * Calls unblock when relation is 3 and block otherwise, showing a progress dialog in the child
	 * fragment manager. On success it flips relation between 3 and 0 locally, then saves and
	 * redraws.
	 */
	class BlockTask extends AsyncTask<Void, Void, Void> {
		ProgressDialogFragment dialog = null;
		String res = null;
		@Override
		protected Void doInBackground(Void... params) {
			StringBuilder sb = new StringBuilder("http://app.example/v1/");
			if (mUser.relation == 3)
				sb.append("user/unblock?");
			else {
				Global.onEvent(getActivity(), "clk_blacklist");
				sb.append("user/block?");
			}
			sb.append(Global.BASIC_URL_PARAM);
			sb.append("&tuid=");
			sb.append(mUser.uid);
			sb.append("&uid=");
			sb.append(Global.gUid);
			res = Utils.getUrl(sb.toString());
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialogFragment.newInstance("正在更新");
			dialog.show(getChildFragmentManager(), "dialog");
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// Success is judged by substrings of the response; a null or other response leaves the
			// state as it was, without a message.
			if (res == null || !(res.contains("request success") || res.contains("private_tid"))) {
				return;
			}
			if (mUser.relation == 3) {
				mUser.relation = 0;
				Toast.makeText(getActivity(), "成功解除拉黑", Toast.LENGTH_SHORT).show();
			} else {
				mUser.relation = 3;
				Toast.makeText(getActivity(), "成功拉黑", Toast.LENGTH_SHORT).show();
			}
			saveCacheData();
			updateInfo();
		}
	}
	
	/**
	 * Tells the server not to recommend this user again. On success relation is raised to 2 only
	 * when lower, so a blocked user (3) stays blocked.
	 */
	class UnlikeTask extends AsyncTask<Void, Void, Void> {
		ProgressDialogFragment dialog = null;
		String res = null;
		@Override
		protected Void doInBackground(Void... params) {
			Global.onEvent(getActivity(), "clk_unlike");
			StringBuilder sb = new StringBuilder("http://app.example/v1/");
			sb.append("user/unlike?");
			sb.append(Global.BASIC_URL_PARAM);
			sb.append("&tuid=");
			sb.append(mUser.uid);
			sb.append("&uid=");
			sb.append(Global.gUid);
			res = Utils.getUrl(sb.toString());
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialogFragment.newInstance("正在更新");
			dialog.show(getChildFragmentManager(), "dialog");
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if (res == null || !(res.contains("request success") || res.contains("private_tid"))) {
				return;
			}
				Toast.makeText(getActivity(), "标记成功, 今后将不再推荐", Toast.LENGTH_SHORT).show();
			if (mUser.relation < 2)
				mUser.relation = 2;
			saveCacheData();
			updateInfo();
		}
	}
	
	/**
	 * Follows or unfollows based on the current status, and flips following_status only after the
	 * server reports success, so updateInfo then shows the new label.
	 */
	class FollowTask extends AsyncTask<Void, Void, Void> {
		ProgressDialogFragment dialog = null;
		String res = null;
		@Override
		protected Void doInBackground(Void... params) {
			StringBuilder sb = new StringBuilder("http://app.example/v1/");
			if (mUser.following_status) {
				Global.onEvent(getActivity(), "clk_unfollow");
				sb.append("follow/undo?");
			} else {
				Global.onEvent(getActivity(), "clk_follow");
				sb.append("follow/do?");
			}
			sb.append(Global.BASIC_URL_PARAM);
			sb.append("&tuid=");
			sb.append(mUser.uid);
			sb.append("&uid=");
			sb.append(Global.gUid);
			res = Utils.getUrl(sb.toString());
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialogFragment.newInstance("正在更新");
			dialog.show(getChildFragmentManager(), "dialog");
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if (res == null || !(res.contains("request success") || res.contains("private_tid"))) {
				return;
			}
			mUser.following_status = !mUser.following_status;
			saveCacheData();
			updateInfo();
		}
	}

	/**
	 * Asks the server for a private topic with this user. A positive code or a missing topic_id
	 * shows a hint to follow each other first; otherwise the id is cached in mUser, so later taps
	 * open the chat directly.
	 */
	class PrepareMsgTask extends AsyncTask<Void, Void, Void> {
		ProgressDialogFragment dialog = null;
		String res = null;
		@Override
		protected Void doInBackground(Void... params) {
			res = Utils.getUrl("http://app.example/v1/topic/private?" + Global.BASIC_URL_PARAM + "&tuid=" + mUser.uid + "&uid=" + Global.gUid);
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialogFragment.newInstance("创建对话中");
			dialog.show(getChildFragmentManager(), "dialog");
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if (res == null) {
				return;
			} else {
				int code = 0;
				long topic_id = 0;
				JSONObject json;
				try {
					json = new JSONObject(res);
					code = json.optInt("code", 0);
					topic_id = json.optLong("topic_id", 0);
				} catch (JSONException e) {
					return; // an unreadable answer, as with no answer
				}
				if (code > 0 || topic_id == 0) {
					Toast.makeText(getActivity(), "还未互相关注, 先搭讪一个吧!", Toast.LENGTH_LONG).show();
				} else {
					mUser.private_tid = topic_id;
					saveCacheData();
					DialogActivity.launchDialogActivity(getActivity(), topic_id, mUser.uid, mUser.username, DialogActivity.TOPIC_TYPE_PRIVATE, null);
				}
			}
		}
	}
	
	/**
	 * Only RESULT_OK results are recorded, with code and data, for onResume. A report result is
	 * handled at once by marking the user blocked, and its code is cleared so onResume does
	 * nothing.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		this.requestCode = 0;
		if (resultCode == Activity.RESULT_OK) {
			this.requestCode = requestCode;
			switch(requestCode) {
			case 3024:
			case REQUEST_TAKE_PHOTO_FOR_AVATAR:
				activityResult = data;
				break;
			case REQUEST_REPORT:
				mUser.relation = 3;
				saveCacheData();
				updateInfo();
				this.requestCode = 0;
			}
		}
	}
	
	/**
	 * Pending result data and request code, set by onActivityResult and cleared by onResume once
	 * handled.
	 */
	Intent activityResult = null;
	public int requestCode = 0;

	void fetchData() {
		boolean needRefresh = false;
		// a room not loaded yet, or loaded more than 20 minutes ago
		if (roomData.feeds == null || roomData.updateTime + 1200000L < System.currentTimeMillis()) {
			needRefresh = true;
		}
		if (needRefresh) {
			refreshWholePage();
		} else {
			// A fresh cache only needs a redraw from roomData.
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The listener is detached while the refreshing state is forced, so that state does not call
	 * onPullDownToRefresh and start a second GetDataTask beside the one below.
	 */
	void refreshWholePage() {
		if (ptrList != null) {
			ptrList.setOnRefreshListener((PullToRefreshBase.OnRefreshListener2<ListView>) null);
			ptrList.setState(PullToRefreshBase.State.INIT_REFRESHING, true);
			ptrList.setOnRefreshListener(this);
		}
		new GetDataTask(1).execute();
	}
	
	/**
	 * Reads only the bounds first, then decodes with inSampleSize = width / 800 + 1: widths 1600,
	 * 800 and 799 give 3, 2 and 1. The decoder may round this down to a power of two. A file that
	 * does not decode is skipped.
	 */
	void uploadPhoto(File f) {
		if (f == null || !f.exists())
			return;
		BitmapFactory.Options options= new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(f.getAbsolutePath(), options);
		int width = options.outWidth;
		
		BitmapFactory.Options options1= new BitmapFactory.Options();
		options1.inSampleSize = width / 800 + 1;
		Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath(), options1);
		if (b == null) // not an image
			return;

		byte[] result = Utils.compressBitmap2(b);
		// Only the compressed bytes are needed from here on, so the bitmap's memory is released at
		// once.
		b.recycle();
		new UploadPhoto(result).execute();
	}
	
	/**
	 * Posts the image bytes under the name "<uid>.jpg". The response is not checked; the page is
	 * always reloaded afterwards so a new photo shows up.
	 */
	class UploadPhoto extends AsyncTask<Void, Void, Void> {
		ProgressDialogFragment dialog = null;
		byte[] data = null;
		public UploadPhoto(byte[] data) {
			this.data = data;
		}
		@Override
		protected Void doInBackground(Void... params) {
			StringBuilder sb = new StringBuilder("http://app.example/v1/");
			sb.append("upload/photo?");
			sb.append(Global.BASIC_URL_PARAM);
			sb.append("&uid=");
			sb.append(Global.gUid);
			Utils.doPostFile(sb.toString(), data, Global.gUid + ".jpg");
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialogFragment.newInstance("正在上传照片");
			dialog.show(getChildFragmentManager(), "dialog");
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			refreshWholePage();
			dialog.dismiss();
		}
	}
		
	/**
	 * Loads one feed page and, for page 1, the user profile too. status 0 means an empty or failed
	 * response, 1 means the response could not be parsed into a list, and 2 means parsed feeds are
	 * in tmpArray.
	 */
	class GetDataTask extends AsyncTask<Void, Void, Void> {
		public GetDataTask(int page) {
			this.page = page;
		}
		int page;
		int status;
		ArrayList<FeedItem> tmpArray;
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (status == 0) {
				if (getActivity() != null)
					Toast.makeText(getActivity(), "获取数据失败, 请检查网络并稍后重试", Toast.LENGTH_SHORT).show();
			} else if (status == 1) {
				if (getActivity() != null)
					Toast.makeText(getActivity(), "没有更多数据啦", Toast.LENGTH_SHORT).show();
			} else if (status == 2) {
				// Only a parsed response replaces the feeds and advances currentPage, so after a
				// failure the next pull-up asks for the same page again.
				roomData.feeds = tmpArray;
				currentPage = page;
				mAdapter.notifyDataSetChanged();
			}
			// For page 1, updateTime counts from any non-empty response; this is what fetchData's
			// 20-minute check compares. The page is redrawn with the profile from getUserInfo, and
			// the cache is saved even after a failure.
			if (page == 1) {
				if (status != 0)
					roomData.updateTime = System.currentTimeMillis();
				updateInfo();
				saveCacheData();
			}
			// Ends the refresh indicator in every outcome.
			ptrList.onRefreshComplete();
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params) {
			// Both calls run on the background thread and only write fields; the UI is touched
			// only in onPostExecute.
			getFeeds();
			if (page == 1) {
				getUserInfo();
			}
			return null;
		}
		
		/**
		 * Page 1 replaces the list, and later pages append only items the list does not already
		 * contain (by FeedItem.equals). For example, [A, B] plus page [B, C] gives [A, B, C].
		 * Parse errors are logged and give status 1.
		 */
		void getFeeds() {
			tmpArray = new ArrayList<FeedItem>();
			if (roomData.feeds != null) tmpArray.addAll(roomData.feeds);
			String url = "http://app.example/v1/topic/room_v3?" + Global.BASIC_URL_PARAM +
					"&ruid=" + mUser.uid + "&uid=" + Global.gUid + "&page=" + page;
			String response = Utils.getUrl(url);
			if (TextUtils.isEmpty(response)) return;
			List<FeedItem> ps = null;
			try {
				ps = gson.fromJson(response, new TypeToken<List<FeedItem>>(){}.getType());
			} catch(Exception e) {
				Log.e(LOG_TAG, Log.getStackTraceString(e));
			}
			status = 1;
			if (ps != null) {
				status = 2;
				if (page == 1)
					tmpArray = new ArrayList<FeedItem>(ps);
				else {
					for(FeedItem f : ps) {
						if (!tmpArray.contains(f))
							tmpArray.add(f);
					}
				}
			}
			return;
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		new GetDataTask(1).execute();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		new GetDataTask(currentPage + 1).execute();
	}
	
	/**
	 * Runs on GetDataTask's background thread. A parsed user with a null username is ignored; any
	 * exception, for example from an empty response, is logged, and the previous mUser is kept.
	 */
	void getUserInfo() {
		StringBuilder sb = new StringBuilder("http://app.example/v1/");
		sb.append("user/get?");
		sb.append(Global.BASIC_URL_PARAM);
		sb.append("&uid=");
		sb.append(Global.gUid);
		sb.append("&tuid=");
		sb.append(mUser.uid);
		String url = sb.toString();
		Log.d(LOG_TAG, "Get user:" + sb.toString());
		String response = Utils.getUrl(url);
		try {
			UserInfo u = gson.fromJson(response, UserInfo.class);
			if (u.username != null) {
				mUser = u;
				roomData.user = mUser;
				// The avatar is put first in photos as a PicInfo with id 0, so the thumbnails and
				// gallery start with it and photo indices shift by one.
				ArrayList<PicInfo> pics = new ArrayList<PicInfo>();
				PicInfo avatar = new PicInfo();
				avatar.thumbnail_pic_url = mUser.thumbnail_avatar;
				avatar.pic_url = mUser.avatar;
				avatar.id = 0;
				pics.add(avatar);
				if (u.photos != null)
					pics.addAll(u.photos);
				u.photos = pics;
				// When the room is the viewer's own, the global user is replaced and saved to the
				// file named by the uid.
				if (u.uid.equals(Global.gUid)) {
					Global.gUser = u;
					String data = gson.toJson(Global.gUser);
					Global.storeFile(Global.gUid, data);
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Row 0 is always the shared header. The remaining rows depend on currentTab: one row per feed
	 * on tab 0, or a single footer row on tabs 1 and 2.
	 */
	class RoomAdapter extends FeedBaseAdapter implements AdapterView.OnItemClickListener {
		public RoomAdapter() {
			super(getActivity());
			type = TYPE_ROOM;
		}
		
		@Override
		public int getItemViewType(int position) {
			// The header and both footers are single shared views rather than recycled ones;
			// separate types keep the ListView from passing them as convertView to feed rows.
			if (position == 0)
				return TAB_TYPE_HEADER;
			switch(currentTab) {
			case 0: return TAB_TYPE_FEED;
			case 1: return TAB_TYPE_FOOTER1;
			case 2: return TAB_TYPE_FOOTER2;
			}
			return super.getItemViewType(position);
		}
		
		@Override
		public int getViewTypeCount() {
			return 4;
		}

		@Override
		public int getCount() {
			// For example, tab 0 with 5 feeds gives 6 rows, and tabs 1 and 2 give 2. Since the
			// count is always at least 1, the first call also makes the cover visible, which
			// onViewCreated had hidden.
			int count = 1; // Header
			switch(currentTab) {
			case 0:
				if (roomData != null && roomData.feeds != null)
					count += roomData.feeds.size();
				break;
			case 1:
				count ++;
				break;
			case 2:
				count ++;
				break;
			}
			if (count > 0) {
				headerImageView.setVisibility(View.VISIBLE);
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Feed rows are shifted by one for the header; every other position has no item.
			if (currentTab == 0 && position > 0)
				return roomData.feeds.get(position-1);
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (position == 0)
				view = headerView;
			else {
				switch(currentTab) {
				case 1:
					// The profile footer is filled only when first inflated, and later changes
					// reach it through updateInfo; the match footer is refilled on every getView.
					if (footerView1 == null) {
						footerView1 = mInflater.inflate(R.layout.room_info_footer, parent, false);
						getFooterView1(footerView1);
					}
					view = footerView1;
					break;
				case 2:
					if (footerView2 == null) {
						footerView2 = mInflater.inflate(R.layout.room_match_footer, parent, false);
					}
					getFooterView2(footerView2);
					view = footerView2;
					break;
				default:
					view = convertView;
					if (view == null)
						view = mInflater.inflate(R.layout.room_feed_item, parent, false);
					FeedItem feed = roomData.feeds.get(position-1);
					TextView tv = (TextView) view.findViewById(R.id.text);
					// A feed is the owner's own topic when topic_uid is empty or equals
					// initiator_uid. Otherwise the row reads "回答了<name>的问题", and the original
					// question is put first among the dialog entries.
					boolean isOwnTopic = TextUtils.isEmpty(feed.topic_uid) || feed.topic_uid.equals(feed.initiator_uid);
					String topic;
					if (isOwnTopic)
						topic = feed.topic;
					else
						topic = "回答了" + feed.initiator.username + "的问题";
					tv.setText(topic);
					
					FrameLayout iv_f = (FrameLayout) view.findViewById(R.id.pic_frame);
					// Feeds with no owner are credited to the room user before showPicImage uses
					// them.
					if (feed.feed_owner == null) feed.feed_owner = mUser;
					showPicImage(iv_f, feed);
					
					TextView tv1 = (TextView) view.findViewById(R.id.read_cnt);
					tv1.setText(feed.read_count + "次围观");
					
					ArrayList<FeedDialog> dialogs = new ArrayList<FeedDialog>();
					// The total of text, audio and picture counts is passed to showDialog along
					// with the entries.
					int total_cnt = feed.text_cnt + feed.audio_cnt + feed.pic_cnt;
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
				}
			}

			return view;
		}
		
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			// getItem returns null for rows that are not feeds, so clicks on the header or footers
			// do nothing; a feed opens as a public topic.
			Object o = getItem(position-1);
			if (o != null && o instanceof FeedItem) {
				FeedItem f = (FeedItem) o;
				DialogActivity.launchDialogActivity(getActivity(), f.topic_id, mUser.uid, mUser.username, DialogActivity.TOPIC_TYPE_PUBLIC, null);
			}
		}
	}
}
