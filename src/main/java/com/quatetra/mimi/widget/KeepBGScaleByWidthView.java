/*
 * Sizes a view so its background bitmap fills its width at the bitmap's aspect ratio; any other
 * background is measured the default way.
 */
package com.quatetra.mimi.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * View whose height follows its width in the aspect ratio of its bitmap background.
 */
public class KeepBGScaleByWidthView extends View {
	int mWidth;
	int mHeight;
	public KeepBGScaleByWidthView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public KeepBGScaleByWidthView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KeepBGScaleByWidthView(Context context) {
		super(context);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable bg = getBackground();
		// A colour or other non-bitmap background has no pixel size to scale by.
		if(bg == null || !(bg instanceof BitmapDrawable)){
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		final BitmapDrawable bd = (BitmapDrawable) bg;
        final Bitmap bmp = bd.getBitmap();
        
		mWidth = MeasureSpec.getSize(widthMeasureSpec);
		// Integer math truncates: width 720 with a 1080×540 bitmap gives 720*540/1080 = 360; the
		// spec's size is used whatever its mode.
		mHeight = mWidth * bmp.getHeight() / bmp.getWidth();
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY);
		// Both sizes are passed on EXACTLY, so the base measure keeps them.
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY);
        setMeasuredDimension(mWidth, mHeight);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
}
