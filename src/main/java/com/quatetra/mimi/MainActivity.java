/*
 * Either redirects to another start screen, based on saved preferences, or builds four tabs. Each
 * tab's fragment is created the first time it is chosen and is afterwards only hidden or shown. A
 * local broadcast receiver, registered in onCreate and removed in onDestroy, swaps the messages
 * tab icon and refreshes the own room. A "new_message" extra, on the launch intent or a later one,
 * opens the messages tab.
 */
package com.quatetra.mimi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.baidu.android.pushservice.PushManager;
import com.quatetra.mimi.start_pages.GuideActivity;
import com.quatetra.mimi.start_pages.LoginActivity;
import com.quatetra.mimi.start_pages.RegInfoActivity;
import com.quatetra.mimi.utils.Global;

/**
 * The launcher. It sends a first start to the guide, a user with no saved login to the login
 * screen and an unfinished registration back to it; everyone else gets the four main tabs: feed,
 * matching, messages and the user's own room.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {
	public static final String BAIDU_API_KEY = "YOUR_BAIDU_API_KEY";

	View[] tabs = new View[4];
	Fragment[] fragments = new Fragment[4];
	/**
	 * -1 means no tab has been shown yet. onNewIntent and switchTab both test it before touching
	 * fragments[currentTab].
	 */
	int currentTab = -1;

	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if ("update_my_room".equals(intent.getAction())) {
				if (fragments[3] != null)
					((RoomFragment) fragments[3]).refreshWholePage();
			} else {
				// Any action other than update_my_room is one of the two tab actions in the
				// filter; only tab.has_msg selects the marked icon.
				tabs[2].setBackgroundResource("tab.has_msg".equals(intent.getAction()) ? R.drawable.tab_msg2 : R.drawable.tab_msg);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Global.init(this);
		Class<?> next = null;
		// The guide check comes first, so a user who has never seen it goes there even with a
		// saved login. login_status 0 or an empty uid means login, 1 means registration is
		// unfinished, and any other value falls through to the tabs.
		if (!Global.getBoolPref("guide_v1", false))
			next = GuideActivity.class;
		else if (TextUtils.isEmpty(Global.gUid) || Global.getIntPref("login_status", 0) == 0)
			next = LoginActivity.class;
		else if (Global.getIntPref("login_status", 0) == 1)
			next = RegInfoActivity.class;
		if (next != null) {
			startActivity(new Intent(this, next));
			// finish and return keep this screen off the back stack and skip the tab setup and
			// receiver registration below.
			finish();
			return;
		}

		setContentView(R.layout.activity_main);
		tabs[0] = findViewById(R.id.tab_gc);
		tabs[1] = findViewById(R.id.tab_yf);
		tabs[2] = findViewById(R.id.tab_msg);
		tabs[3] = findViewById(R.id.tab_me);
		for (View v : tabs)
			v.setOnClickListener(this);
		findViewById(R.id.main_add).setOnClickListener(this);

		IntentFilter filter = new IntentFilter("tab.has_msg");
		filter.addAction("tab.no_msg");
		filter.addAction("update_my_room");
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

		PushManager.startWork(getApplicationContext(), 0, BAIDU_API_KEY);
		switchTab(getIntent().getBooleanExtra("new_message", false) ? 2 : 0);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// currentTab is only zero or more once onCreate has reached switchTab; an instance that
		// redirected and finished never set up its tabs.
		if (intent.getBooleanExtra("new_message", false) && currentTab >= 0)
			switchTab(2);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
	}

	void switchTab(int index) {
		FragmentManager fm = getSupportFragmentManager();
		// Clears any fragments pushed onto the back stack from inside a tab, so every switch
		// starts from the tabs' base state.
		fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		FragmentTransaction ft = fm.beginTransaction();
		if (currentTab >= 0)
			ft.hide(fragments[currentTab]);
		if (fragments[index] == null) {
			switch (index) {
			case 0:
				fragments[0] = new GuangchangFragment();
				break;
			case 1:
				fragments[1] = new Yuanfen2Fragment();
				break;
			case 2:
				fragments[2] = new MessageFragment();
				break;
			case 3:
				RoomFragment room = RoomFragment.newInstance(Global.gUser);
				room.isMine = true;
				fragments[3] = room;
				break;
			}
			// Each fragment is added only once, the first time its tab is chosen. Later switches
			// only show and hide it, so its views and state survive.
			ft.add(R.id.realtabcontent, fragments[index]);
		} else {
			ft.show(fragments[index]);
		}
		ft.commit();
		// Runs the commit now, so that a newly added room fragment already has its views when
		// backButton and bottom_buttons are read below.
		fm.executePendingTransactions();
		if (index == 3) {
			// the own room is a tab: no way back out of it and no buttons meant for other users
			RoomFragment room = (RoomFragment) fragments[3];
			room.backButton.setVisibility(View.GONE);
			room.bottom_buttons.setVisibility(View.GONE);
		}
		currentTab = index;
		for (int i = 0; i < tabs.length; i++)
			tabs[i].setSelected(i == index);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_gc:
			switchTab(0);
			break;
		case R.id.tab_yf:
			switchTab(1);
			break;
		case R.id.tab_msg:
			switchTab(2);
			break;
		case R.id.tab_me:
			switchTab(3);
			break;
		case R.id.main_add:
			startActivity(new Intent(this, MoodActivity.class));
			break;
		}
	}
}
