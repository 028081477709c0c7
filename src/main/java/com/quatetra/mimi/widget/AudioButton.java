/*
 * Shows a chat audio clip as a bubble, with a duration label on the left and a status icon on the
 * right, and hands the clip to the shared AudioPlayer when tapped. A clip is bound either by URL
 * or by raw bytes through one of the setData overloads. play passes this button to AudioPlayer,
 * and the icon follows whatever status codes are then passed to setStatus.
 */
package com.quatetra.mimi.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quatetra.mimi.R;
import com.quatetra.mimi.utils.AudioPlayer;
import com.quatetra.mimi.utils.Global;

public class AudioButton extends FrameLayout implements View.OnClickListener{
	TextView tv;
	View sv;
	String url;
	byte[] data;
	int status;
	public int time = 0;

	/**
	 * Called from every constructor. A background set in XML is kept; the left bubble is only a
	 * fallback when none was given.
	 */
	protected void init(Context context){
		if(getBackground() == null)
			setBackgroundResource(R.drawable.left_bubble);

		tv = new TextView(context);
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);

		flp.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.dialog_audio_left_padding);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);

		addView(tv, flp);

		sv = new View(context);
		// Square status icon pinned to the right edge. setStatus later swaps its background
		// drawable.
		final  int size=getContext().getResources().getDimensionPixelSize(R.dimen.dialog_audio_statusview_size);
		FrameLayout.LayoutParams flp1=new FrameLayout.LayoutParams(size,size);
		flp1.gravity=Gravity.RIGHT|Gravity.CENTER_VERTICAL;
		flp1.rightMargin=context.getResources().getDimensionPixelSize(R.dimen.dialog_audio_right_padding);
		addView(sv, flp1);
		sv.setBackgroundResource(R.drawable.audio_play);

		setClickable(true);
		setOnClickListener(this);
	}

	public AudioButton(Context context) {
		super(context);
		init(context);
	}

	public AudioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AudioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}


	/**
	 * Binds a remote clip and clears any byte data, so onClick plays the URL. The label shows
	 * seconds below a minute and minutes'seconds otherwise: 45 gives 45" and 75 gives 1'15". The
	 * icon is restored from the player's current status for this URL, so a reused button still
	 * shows a load or playback in progress.
	 */
	public void setData(String url, int time) {
		this.url = url;
		this.data = null;
		this.time = time;

		String text = null;
		if(time < 60)
			text = time + "\"";
		else
			text = Integer.toString(time / 60) + "'" + Integer.toString(time % 60) + "\"";
		tv.setText(text);

		status = AudioPlayer.getInstance().getStatus(url);
		setStatus(status);
	}

	/**
	 * Binds in-memory audio and clears the URL. There is no status lookup for bytes, so the icon
	 * starts at IDLE.
	 */
	public void setData(byte[] audio,int time) {
		this.url = null;
		this.data = audio;
		this.time = time;

		String text = null;
		if(time < 60)
			text = time + "\"";
		else
			text = Integer.toString(time / 60) + "'" + Integer.toString(time % 60) + "\"";

		tv.setText(text);
		setStatus(AudioPlayer.IDLE);
	}


	@Override
	public void onClick(View v) {
		Global.onEvent(getContext(), "clk_play_audio");
		// A bound URL takes precedence over bytes. With neither bound, the tap is only reported
		// through Global.onEvent.
		if(url != null)
			AudioPlayer.getInstance().play(this, url);
		else if(data != null)
			AudioPlayer.getInstance().play(this, data);
	}


	/**
	 * Codes are AudioPlayer's; any other than loading, playing or failed shows the play icon.
	 */
	public void setStatus(int s) {
		status = s;
		if(sv != null) {
			Drawable dr = sv.getBackground();
			AnimationDrawable ad;
			// Stop the outgoing drawable first so a replaced animation does not keep running.
			if(dr instanceof AnimationDrawable) {
				ad = (AnimationDrawable)dr;
				ad.stop();
			}
			switch(status){
			case AudioPlayer.LOADING:
				sv.setBackgroundResource(R.drawable.audio_loading);
				break;
			case AudioPlayer.PLAYING:
				sv.setBackgroundResource(R.drawable.audio_playing);
				break;
			case AudioPlayer.FAILED:
				sv.setBackgroundResource(R.drawable.audio_failed);
				break;
			default:
				sv.setBackgroundResource(R.drawable.audio_play);
				break;
			}

			// The background is read again because setBackgroundResource replaced it; if the new
			// icon is an AnimationDrawable it is started here.
			dr = sv.getBackground();
			if(dr instanceof AnimationDrawable) {
				ad = (AnimationDrawable)dr;
				ad.start();
			}
		}
	}


}
