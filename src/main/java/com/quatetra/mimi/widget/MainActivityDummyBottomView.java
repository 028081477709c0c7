/*
 * Fixes a linear layout to the full offered width and a height of 102/640 of it, writing both into
 * its layout params.
 */
package com.quatetra.mimi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MainActivityDummyBottomView extends LinearLayout{
	int mWidth;
	int mHeight;
	public MainActivityDummyBottomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MainActivityDummyBottomView(Context context) {
		super(context);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int tw = MeasureSpec.getSize(widthMeasureSpec);
		// Recomputed only on the first measure or when the offered width grows, so a narrower
		// later spec keeps the earlier size; width 1080 gives 1080*102/640 = 172.
		if(mWidth == 0 || mWidth<tw){
			mWidth = tw;
			mHeight = mWidth*102/640;
			// EXACTLY, so children laid out by weight share the whole width from the first pass on
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY);
			getLayoutParams().height = mHeight;
			getLayoutParams().width = mWidth;
			setMeasuredDimension(mWidth, mHeight);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
