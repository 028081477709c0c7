/*
 * A SurfaceView whose height is 4/3 of the width it is offered, giving a 3:4 portrait shape. It
 * passes an AT_MOST width and an EXACTLY height to SurfaceView's own measuring, which sets the
 * final size.
 */
package com.quatetra.mimi.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewW3H4 extends SurfaceView{

	public SurfaceViewW3H4(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SurfaceViewW3H4(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SurfaceViewW3H4(Context context) {
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int mWidth = MeasureSpec.getSize(widthMeasureSpec);
		// Integer division truncates: width 720 gives 960, and width 100 gives 133.
		int mHeight = mWidth * 4 / 3;
		
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY);
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.AT_MOST);
		
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
