package com.quatetra.mimi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MainActivityBottomLargeView extends FrameLayout {
	int mWidth;
	int mHeight;
	public MainActivityBottomLargeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MainActivityBottomLargeView(Context context) {
		super(context);
	}
	/**
	 * Height is 125/640 of width. For example, 640 gives 125 and 1080 gives 210. The size is
	 * recomputed only the first time or when the offered width grows; otherwise the parent's specs
	 * pass through unchanged.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int tw = MeasureSpec.getSize(widthMeasureSpec);
		if(mWidth == 0 || mWidth<tw){
			mWidth = tw;
			mHeight = mWidth*125/640;
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.AT_MOST);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY);
			// Writing the size into the layout params makes later parent measure passes ask for
			// this size directly.
			getLayoutParams().height = mHeight;
			getLayoutParams().width = mWidth;
			setMeasuredDimension(mWidth, mHeight);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The first two children get the same square, with side 101/125 and top offset 11/125 of
		// the height, centred on the view's own width. For example, height 125 gives side 101
		// spanning y 11 to 112. At least two children are required.
		int w = (bottom - top)*101/125;
		int y = (bottom - top)*11/125;
		View v = getChildAt(0);
		v.layout((right - left - w)/2, y, (right - left + w)/2, y+w);
		v = getChildAt(1);
		v.layout((right - left - w)/2, y, (right - left + w)/2, y+w);
	}
}
