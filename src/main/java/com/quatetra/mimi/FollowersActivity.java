package com.quatetra.mimi;

import android.widget.TextView;

/**
 * A user's followers (extra "tab" 1) or the people the user follows ("tab" 0), with the same rows
 * and follow buttons as the list of the current user's followers.
 */
public class FollowersActivity extends MsgWatcherActivity {

    @Override
    void setupList() {
        tuid = getIntent().getStringExtra(RoomActivity.EXTRA_USER_ID);
        type = getIntent().getIntExtra("tab", 0) == 1 ? 0 : 1;
        ((TextView) findViewById(R.id.title)).setText(type == 0 ? "粉丝" : "关注");
        cache_file = "cached_follow" + type + "_" + tuid;
    }
}
