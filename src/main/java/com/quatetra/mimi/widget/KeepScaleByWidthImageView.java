/*
 * Measures an image view so its bitmap content spans the offered width and the height follows the
 * bitmap's aspect ratio; for other content the incoming specs pass through unchanged.
 */
package com.quatetra.mimi.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose height follows its width in the aspect ratio of its bitmap.
 */
public class KeepScaleByWidthImageView extends ImageView {
	int mWidth = 0;
	int mHeight = 0;
	public KeepScaleByWidthImageView(Context context) {
		super(context);
	}
	public KeepScaleByWidthImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public KeepScaleByWidthImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable bg = getDrawable();
		if (bg != null && bg instanceof BitmapDrawable) {
			final BitmapDrawable bd = (BitmapDrawable) bg;
			final Bitmap bmp = bd.getBitmap();

			mWidth = MeasureSpec.getSize(widthMeasureSpec);
			// Offered width 600 and a 400×300 bitmap give 600*300/400 = 450; the division
			// truncates.
			mHeight = mWidth * bmp.getHeight() / bmp.getWidth();
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY);
			setMeasuredDimension(mWidth, mHeight);
		}
		// Reached in both cases; with a bitmap the EXACTLY specs make the base measure keep the
		// computed size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
