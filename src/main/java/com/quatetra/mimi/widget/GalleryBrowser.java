/*
 * Full-screen swipeable viewer for the image URLs passed in the launching intent. It starts at a
 * given index and shows the page as n / total in the header, and each page is a zoomable
 * ImageViewTouch filled by the Universal Image Loader. When image ids are passed too, a delete
 * button appears: it removes the current image on the server in a background task and, on success,
 * rebuilds the arrays, adapter and header from the remaining images. onPageSelected keeps pos in
 * step with the pager, and the delete path relies on it.
 */
package com.quatetra.mimi.widget;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quatetra.mimi.R;
import com.quatetra.mimi.utils.Global;
import com.quatetra.mimi.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class GalleryBrowser extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

	/**
	 * The URL array is required. The id array runs parallel to it, and only its presence shows the
	 * delete button. The start index defaults to 0.
	 */
	public static final String EXTRA_URLS = "image_urls";
	public static final String EXTRA_IDS = "image_ids";
	public static final String EXTRA_POS = "pos";
	
	MyAdapter mAdapter;
	ViewPager pager;
	TextView header;
	int pos;
	
	ImageLoader imgLoader = null;
	DisplayImageOptions picImageOptions;
	
	String[] image_urls;
	int[] image_ids;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery_browser);
		
		image_urls = getIntent().getStringArrayExtra(EXTRA_URLS);
		image_ids = getIntent().getIntArrayExtra(EXTRA_IDS);
		pos = getIntent().getIntExtra(EXTRA_POS, 0);
		
		imgLoader = ImageLoader.getInstance();
		mAdapter = new MyAdapter();
		
		header = (TextView) findViewById(R.id.title);

		pager = (ViewPager) findViewById(R.id.pager);
		
		// Called directly so the header and pos match the start index before any page event
		// arrives.
		onPageSelected(pos);
		
		View v = findViewById(R.id.title_back);
		v.setOnClickListener(this);
		
		v = findViewById(R.id.title_delete);
		v.setOnClickListener(this);
		v.setVisibility(image_ids == null ? View.GONE : View.VISIBLE);

		// Images are cached on disc only and decoded as RGB_565, which uses half the memory per
		// pixel of ARGB_8888. One placeholder covers loading, an empty URI and failure.
		picImageOptions = new DisplayImageOptions.Builder().cacheInMemory(false)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).showImageOnLoading(R.drawable.pic_load)
				.showImageForEmptyUri(R.drawable.pic_load)
				.showImageOnFail(R.drawable.pic_load).imageScaleType(ImageScaleType.EXACTLY).build();
		
		pager.setOnPageChangeListener(this);
		pager.setAdapter(mAdapter);
		pager.setCurrentItem(pos);
		
		header.setText(Integer.toString(pos + 1) + " / " + image_urls.length);

	}

    @Override
    public void onResume() {
        super.onResume();
        Global.onPageStart(this.getClass().getSimpleName(),0);
        MobclickAgent.onResume(this);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        Global.onPageEnd(this.getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }
	

	class MyAdapter extends PagerAdapter
	{
		@Override
		public int getCount() {
			// Reads the field at call time, so the adapter built after a delete sees the shortened
			// array.
			return image_urls.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj)
		{
			return view == obj;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			
			// Each page gets a new view and destroyItem removes it, so page views are not reused.
			ImageViewTouch iv = new ImageViewTouch(GalleryBrowser.this, null);
			imgLoader.displayImage(image_urls[position], iv, picImageOptions);
			iv.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);			
			container.addView(iv);
			
			return iv;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int index) {

		header.setText(Integer.toString(index + 1) + " / " + image_urls.length);
		
		pos = index;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.title_delete:
			// Index 0 is refused with a toast. Any other position sends its id to the server.
			if (pos == 0)
				Toast.makeText(this, "不能删除当前使用的头像", Toast.LENGTH_LONG).show();
			else 
				new DeletePhoto(image_ids[pos]).execute();
			break;
		}
	}
	
	//删除
	class DeletePhoto extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Shown in onPreExecute and dismissed in onPostExecute, both on the UI thread.
		 */
		ProgressDialogFragment dialog = null;
		
		int id;
		
		String res;
		
		
		public DeletePhoto(int id) {
			this.id = id;
					
				}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread. The response body is kept in res and checked for a success
			// marker once the task returns.
			res = Utils.getUrl("http://api.example/v1/room/pics/delete?"+Global.BASIC_URL_PARAM+"&uid="+Global.gUid+"&idx="+this.id);

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialogFragment.newInstance("正在删除照片");
			dialog.show(GalleryBrowser.this.getSupportFragmentManager(), "dialog");
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			
			// The result is set before the response is checked, so the caller gets OK whenever a
			// delete was attempted.
			setResult(RESULT_OK);
			
			if (res != null && res.contains("request success"))
			{
				// Copies every entry except pos into arrays one shorter, shifting later entries
				// down by one. Deleting index 1 of [a,b,c] gives [a,c].
				String image_urls2[] = new String[image_urls.length - 1];
				int image_ids2[] = new int[image_urls2.length];
				for(int i = 0; i < image_urls.length; i++){
					if(i == pos)
						continue;
					else if(i < pos){
						image_urls2[i] = image_urls[i];
						image_ids2[i] = image_ids[i];
					}else{
						image_urls2[i-1] = image_urls[i];
						image_ids2[i-1] = image_ids[i];
					}
				}
				
				image_ids = image_ids2;
				image_urls = image_urls2;
				// Deleting the last image moves pos back by one: removing index 2 of 3 leaves pos
				// at 1.
				if(pos >= image_urls.length)
					pos = image_urls.length-1;
				
				// A new adapter makes the pager drop its current pages and rebuild them from the
				// shortened arrays.
				mAdapter = new MyAdapter();
				pager.setAdapter(mAdapter);
				pager.setCurrentItem(pos);
				header.setText(Integer.toString(pos + 1) + " / " + image_urls.length);
				Toast.makeText(GalleryBrowser.this, "删除成功", Toast.LENGTH_SHORT).show();
			}
		}

	}
	
	
	
}
