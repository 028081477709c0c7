/*
 * Plays the video whose URI comes as the intent data in a VideoView with a MediaController, and
 * shows EXTRA_TITLE in the title bar. When the intent carries a positive "topic_id", a topic
 * button appears that opens DialogActivity with all of this intent's extras. Page start and end
 * and resume and pause are reported to analytics, and the video pauses when the activity pauses.
 */
package com.quatetra.mimi.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.quatetra.mimi.DialogActivity;
import com.quatetra.mimi.R;
import com.quatetra.mimi.utils.Global;
import com.umeng.analytics.MobclickAgent;

public class PlayVideoActivity extends Activity implements View.OnClickListener {
	
	public static final String EXTRA_TITLE = "title";
	
	VideoView mVideoView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_video);
		String title = getIntent().getStringExtra(EXTRA_TITLE);
		TextView tv = (TextView)findViewById(R.id.title);
		tv.setText(title);
		findViewById(R.id.title_back).setOnClickListener(this);
		
		// A missing topic_id reads as 0, which keeps the topic button hidden.
		if (getIntent().getLongExtra("topic_id", 0) > 0) {
			View v = findViewById(R.id.title_topic);
			v.setVisibility(View.VISIBLE);
			v.setOnClickListener(this);
		}
		
		mVideoView = (VideoView)findViewById(R.id.videoview);
		MediaController mc = new MediaController(this);
		mVideoView.setMediaController(mc);
		mVideoView.setVideoURI(getIntent().getData());
		mVideoView.start();

		Global.onEvent(this, "clk_play_vedio");
	}
	
	@Override
	public void onResume(){
		super.onResume();
		Global.onPageStart(this.getClass().getSimpleName(), 0);
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		Global.onPageEnd(this.getClass().getSimpleName());
		MobclickAgent.onPause(this);
		// onResume does not call start again, so playback stays paused after returning.
		mVideoView.pause();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.title_back:
			finish();
			break;
		case R.id.title_topic:
			Intent intent = new Intent(this, DialogActivity.class);
			// The extras cannot be null here, because the button only appears when topic_id was
			// present.
			intent.putExtras(getIntent().getExtras());
			startActivity(intent);
			break;
		}
	}
}
