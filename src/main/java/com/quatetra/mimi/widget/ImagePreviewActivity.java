/*
 * Shows one image full screen with pinch zoom over a dimmed window, loading it from the URI passed
 * as the launching intent's data. The image loader fetches it into the zoom view and shows a
 * placeholder drawable while loading, for an empty URI and on failure. A single tap on the image
 * closes the activity, as does a click reaching onClick from a view with id title_back. Page start
 * and end are reported to Global and MobclickAgent on resume and pause.
 */
package com.quatetra.mimi.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quatetra.mimi.R;
import com.quatetra.mimi.utils.Global;
import com.umeng.analytics.MobclickAgent;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class ImagePreviewActivity extends Activity implements View.OnClickListener, ImageViewTouch.OnImageViewTouchSingleTapListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_preview);

		ImageViewTouch iv = ((ImageViewTouch)findViewById(R.id.image));
		// The attributes object is changed in place; addFlags on the next line pushes the
		// attributes to the window, which applies this dim level too.
		getWindow().getAttributes().dimAmount = 0.75f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		Intent intent = getIntent();
		String url = intent.getDataString();

		DisplayImageOptions picImageOptions = new DisplayImageOptions.Builder()
		  .cacheInMemory(false)
		  .cacheOnDisc(true)
		  .bitmapConfig(Bitmap.Config.RGB_565)
		  .showImageOnLoading(R.drawable.pic_load)
		  .showImageForEmptyUri(R.drawable.pic_load)
		  .showImageOnFail(R.drawable.pic_load)
		  .imageScaleType(ImageScaleType.EXACTLY)
		  .build();


		ImageLoader.getInstance().displayImage(url, iv, picImageOptions);
		iv.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
		iv.setSingleTapListener(this);
	}

	@Override
	public void onResume(){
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


	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.title_back:
			finish();
			break;
		default:
			break;
		}
		
	}

	@Override
	public void onSingleTapConfirmed() {
		finish();
	}
}
