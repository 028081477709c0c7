/*
 * A ViewPager sized 3 wide by 4 tall: its height is width*4/3 of the offered width, so width 1080
 * gives 1440. That EXACTLY height and an AT_MOST width go to ViewPager's own measuring, which also
 * measures the pages.
 */
package com.quatetra.mimi.video;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class ViewPagerW3H4 extends ViewPager{
	
	public ViewPagerW3H4(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewPagerW3H4(Context context) {
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int mWidth = MeasureSpec.getSize(widthMeasureSpec);
		// A width spec of size 0 gives a height of 0.
		int mHeight = mWidth * 4 / 3;
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY);
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.AT_MOST);
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
