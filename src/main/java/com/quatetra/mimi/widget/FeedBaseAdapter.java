/*
 * Base for feed list adapters: it fills the parts shared by feed rows, namely the picture or video
 * frame and the block of replies under a post. Subclasses call showPicImage and showDialog while
 * binding rows. The type field, set to one of the two constants, picks the dimension resources
 * that size the picture and the audio reply text. Reply avatars load through a Volley ImageLoader
 * on one static request queue, while the feed picture uses the Universal Image Loader singleton.
 * Taps on the picture frame come back to onClick, which reads the PicTag stored on the frame.
 */
package com.quatetra.mimi.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.quatetra.mimi.DialogActivity;
import com.quatetra.mimi.R;
import com.quatetra.mimi.data.FeedDialog;
import com.quatetra.mimi.data.FeedItem;
import com.quatetra.mimi.data.PicTag;
import com.quatetra.mimi.utils.Global;
import com.quatetra.mimi.utils.Utils;
import com.quatetra.mimi.video.PlayVideoActivity;

import java.util.List;

public abstract class FeedBaseAdapter extends BaseAdapter implements View.OnClickListener {
	Context mContext;
	public LayoutInflater mInflater;
	public ImageLoader mVolleyImageLoader;
	
	public static final int TYPE_GC = 0;
	public static final int TYPE_ROOM = 1;
	
	/**
	 * Set before rows are bound. It selects the picture width and the maximum width of audio reply
	 * text.
	 */
	public int type = TYPE_GC;
	
	/** One Volley queue for every feed adapter, backed by the shared disc cache. */
	static RequestQueue queue;

	public FeedBaseAdapter(Context context) {
		mContext = context;
		this.mInflater = LayoutInflater.from(context);
		// Created lazily with the application context, so the static queue holds no activity.
		if (queue == null)
			queue = Volley.newRequestQueue(mContext.getApplicationContext());
		mVolleyImageLoader = new ImageLoader(queue, Global.gImageDiscCache);
		
	}
	
	/**
	 * Hides the frame when the feed has no picture dialog. Otherwise it sizes the frame to the
	 * type's width and the picture's aspect ratio, loads the image, and stores a PicTag that tells
	 * onClick whether to open the video player or the image preview.
	 */
	protected void showPicImage(FrameLayout iv_f, FeedItem feed) {
		FeedDialog pic_dialog = feed.pic_dialog;
		if (pic_dialog == null) {
			iv_f.setVisibility(View.GONE);
		} else {
			ImageView iv = (ImageView)iv_f.findViewById(R.id.pic);
			
			int width=0;
			switch (type) {
			case TYPE_GC:
				width = mContext.getResources().getDimensionPixelSize(R.dimen.feed_pic_width);
				break;
			case TYPE_ROOM:
				width = mContext.getResources().getDimensionPixelSize(R.dimen.room_pic_width);
				break;
			}
			// pic_size is read as "width,height", and decimals are truncated. For example, 600,400
			// at a 300px width gives 400*300/600 = 200px of height.
			String sizes[] = pic_dialog.pic_size.split(",");
			int dw = (int)Float.parseFloat(sizes[0]);
			int dh = (int)Float.parseFloat(sizes[1]);
			int height = dh * width / dw;
			
			// The frame must sit in a RelativeLayout; its existing params are resized in place.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)iv_f.getLayoutParams();
			lp.width=width;
			lp.height=height;
			iv_f.setLayoutParams(lp);
			iv_f.setVisibility(View.VISIBLE);
			
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(pic_dialog.pic_url, iv, Global.picImageOptions);
			
			PicTag tag = new PicTag();
			View play_btn = iv_f.findViewById(R.id.pic_play);
			// Without a video URL, a tap previews the picture itself. With one, the play overlay
			// shows and the tag carries the poster's name and the feed for the player's extras.
			if(TextUtils.isEmpty(pic_dialog.video_url)){
				tag.url = pic_dialog.pic_url;
				play_btn.setVisibility(View.GONE);
			}else{
				tag.url = pic_dialog.video_url;
				tag.hasVideo = true;
				tag.username = pic_dialog.dialog_user.username;
				tag.feed = feed;
				play_btn.setVisibility(View.VISIBLE);
			}
			iv_f.setTag(tag);
			iv_f.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the picture frame is handled; its tag was set in showPicImage.
		switch(v.getId()){
		case R.id.pic_frame:
			PicTag tag = (PicTag)v.getTag();
			Intent intent;
			if (tag.hasVideo){
				intent = new Intent(mContext, PlayVideoActivity.class);
				intent.setData(Uri.parse(tag.url));
				intent.putExtra("title", tag.username + "的视频");
				intent.putExtra("topic_id", tag.feed.topic_id);
				intent.putExtra("topic_uid", tag.feed.feed_owner.uid);
				intent.putExtra("topic_type", DialogActivity.TOPIC_TYPE_PUBLIC);
				intent.putExtra("topic_username", tag.feed.feed_owner.username);
				intent.putExtra("topic_title", (String)null);
			} else{
				intent = new Intent(mContext, ImagePreviewActivity.class);
				intent.setData(Uri.parse(tag.url));
			}
			mContext.startActivity(intent);
			break;
		}
	}
	
	protected void showDialog(LinearLayout container, List<FeedDialog> dialogs, int total_cnt) {
		// Hidden and cleared first, so a container from a reused row keeps no old views. It is
		// shown again only after at least one reply is added.
		container.setVisibility(View.GONE);
		container.removeAllViews();

		if(dialogs.size() == 0)
			return;

		Context context = container.getContext();
		
		for(int i = 0; i < dialogs.size(); i++){
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			LinearLayout rl = new LinearLayout(context);
			// Backgrounds join into one block. A lone reply uses the one-line shape; otherwise the
			// first reply is the top and each later reply gets a divider above it. The last reply
			// takes the bottom shape only when total_cnt is at most 3, because otherwise a "more"
			// row closes the block. For example, 3 shown of 5 total gives top, center, center,
			// then the more row.
			if(i == 0){
				if (dialogs.size() == 1) {
					rl.setBackgroundResource(R.drawable.dialog_1line);
				} else {
					rl.setBackgroundResource(R.drawable.dialog_top);
				}
			} else{
				this.addDialogDivider(container);
				
				if(total_cnt <= 3 && i >= dialogs.size()-1)
					rl.setBackgroundResource(R.drawable.dialog_bottom);
				else
					rl.setBackgroundResource(R.drawable.dialog_center);
			}		
			
			this.addDialog( rl, dialogs.get(i));
			
			container.addView(rl,lp);
			
		}
		
		// More replies exist than are shown, so a centred grey row with the total count ends the
		// block.
		if (total_cnt > 3) {
			this.addDialogDivider(container);
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			TextView tv = new TextView(context);
			tv.setBackgroundResource(R.drawable.dialog_more);
			tv.setText("查看全部" + total_cnt + "条回复");
			tv.setTextColor(Color.rgb(0x97, 0x97, 0x97));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
			tv.setGravity(Gravity.CENTER);
			container.addView(tv,lp);
		}
		
		container.setVisibility(View.VISIBLE);
	}
	
	void addDialogDivider( LinearLayout container ){
		View divider = new View(container.getContext());
		LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, container.getContext().getResources().getDimensionPixelSize(R.dimen.dialog_divider_height));
		divider.setBackgroundResource(R.drawable.dialog_divider);
		container.addView(divider,dlp);		
	}
	
	/**
	 * Builds one horizontal reply row. It holds a white-covered avatar, loaded by Volley with the
	 * default avatar as both placeholder and error image, then the username and text, then an
	 * AudioButton for audio replies.
	 */
	void addDialog( LinearLayout rl, FeedDialog dialog ){

		Context context = rl.getContext();
		Resources resources = context.getResources();

		AvatarView avatar = new AvatarView(context);
		avatar.isWhiteCover=true;

		int avatar_width = resources.getDimensionPixelSize(R.dimen.dialog_avatar_width);
		// The divider height is reused as the spacing unit for the margins below; a 1px unit gives
		// a 6px top and a 4px left margin.
		int a_dip = resources.getDimensionPixelSize(R.dimen.dialog_divider_height);

		rl.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(avatar_width,avatar_width);
		mVolleyImageLoader.get(dialog.dialog_user.thumbnail_avatar, ImageLoader.getImageListener(avatar,R.drawable.default_avatar,R.drawable.default_avatar));
		rl.addView(avatar,rlp);


		TextView tv = new TextView(context);
		String text = dialog.text;

		// type 3: picture
		if(dialog.type == 3)
			text = "[图片]";

		// type 2: text with emoji
		if(dialog.type == 2) {
			// Emoji codes in the text become image spans; the builder keeps those spans while
			// prefixing the username.
			SpannableString str = Utils.addEmojiSpan(mContext, text);
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			ssb.append(dialog.dialog_user.username);
			ssb.append(" : ");
			ssb.append(str);
			tv.setText(ssb);
		} else
			tv.setText(dialog.dialog_user.username + " : " + text);
		tv.setTextColor(Color.BLACK);
		
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);

		LinearLayout.LayoutParams rlp1;
		// Emoji text fills the row width and other text wraps its content. Audio text is also
		// capped so the AudioButton added after it keeps room in the row.
		if(dialog.type == 2)
			rlp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		else{
			rlp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// type 1: audio
			if(dialog.type == 1){
				if(type == TYPE_GC)
					tv.setMaxWidth(resources.getDimensionPixelSize(R.dimen.dialog_text_maxwidth));
				else if(type == TYPE_ROOM)
					tv.setMaxWidth(resources.getDimensionPixelSize(R.dimen.room_dialog_text_maxwidth));
			}
		}

		rlp1.topMargin = 6 * a_dip;
		rlp1.leftMargin = 4 * a_dip;
		rl.addView(tv,rlp1);
		if(dialog.type == 1){
			AudioButton btn = new AudioButton(context);
			LinearLayout.LayoutParams rlp2 = new LinearLayout.LayoutParams(resources.getDimensionPixelSize(R.dimen.dialog_audio_width), resources.getDimensionPixelSize(R.dimen.dialog_audio_height));
			rlp2.leftMargin = 4 * a_dip;
			rl.addView(btn, rlp2);

			btn.setData(dialog.audio_url, dialog.time);
		}
	} 


}
