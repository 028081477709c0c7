/*
 * Shows a five-page swipeable image guide and then hands off to the main screen. The activity
 * builds a ViewPager in code as its whole content view and gives it an inner adapter. The adapter
 * inflates the same guide layout for every page, then picks that page's image and button
 * background by position. Only the last page's button reacts to taps: it stores the boolean
 * preference "guide_v1", opens MainActivity and finishes this activity. Analytics events are sent
 * on create, resume and pause.
 */
package com.quatetra.mimi.start_pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.quatetra.mimi.MainActivity;
import com.quatetra.mimi.R;
import com.quatetra.mimi.utils.Global;
import com.umeng.analytics.MobclickAgent;

public class GuideActivity extends Activity {
    ViewPager mViewPager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Global.init(this);
		mViewPager = new ViewPager(this);
		setContentView(mViewPager);
		mViewPager.setAdapter(new MyAdapter());
        MobclickAgent.onEvent(this, "guide_page");
	}
	
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
	
	class MyAdapter extends PagerAdapter {
		/**
		 * Fetched on the first instantiateItem call and reused for every later page.
		 */
		LayoutInflater inflater = null;

		@Override
		public int getCount() {
			// Fixed at 5 to match switch cases 0 to 4; a larger count would produce pages that
			// keep the layout's default image and button.
			return 5;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key object, so an identity check
			// is enough.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Undoes the addView in instantiateItem when the pager drops an off-screen page.
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			if (inflater == null)
				inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// attachToRoot is false because the view is added to the container below with explicit
			// parameters; with true, inflate would return the container instead of the page.
			View view = inflater.inflate(R.layout.guide, container, false);
			ImageView img = (ImageView)view.findViewById(R.id.guide_img);
			Button btn = (Button)view.findViewById(R.id.guide_btn);
			switch (position) {
			case 0:
				img.setImageResource(R.drawable.guide1);
				btn.setBackgroundResource(R.drawable.guide_point1);
				break;
			case 1:
				img.setImageResource(R.drawable.guide2);
				btn.setBackgroundResource(R.drawable.guide_point2);
				break;
			case 2:
				img.setImageResource(R.drawable.guide3);
				btn.setBackgroundResource(R.drawable.guide_point3);
				break;
			case 3:
				img.setImageResource(R.drawable.guide4);
				btn.setBackgroundResource(R.drawable.guide_point4);
				break;
			// Only this final page gets a listener, so the dot-style buttons on pages 0 to 3 do
			// nothing when tapped.
			case 4:
				img.setImageResource(R.drawable.guide5);
				btn.setBackgroundResource(R.drawable.button_bg);
				btn.setText("快来觅觅");
				btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is written before switching screens, and finish removes the
                        // guide from the back stack so Back does not return to it.
                        Global.setBoolPref(getApplicationContext(), "guide_v1", true);
                        Intent i = new Intent(GuideActivity.this, MainActivity.class);
                        startActivity(i);
                        finish();
                    }
                });
				break;
			}
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			container.addView(view, params);
			return view;
		}
	}
}
