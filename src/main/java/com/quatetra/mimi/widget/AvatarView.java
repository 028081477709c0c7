/*
 * Draws the avatar image and then overlays a cover bitmap stretched across the whole view,
 * choosing a white, pressed or normal cover. The cover bitmaps, paint and source rectangle are
 * static, so each is loaded once and shared by all instances. drawableStateChanged forces a redraw
 * so the cover follows the press state.
 */
package com.quatetra.mimi.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.quatetra.mimi.R;

/**
 * 为了统一头像背景（带有白色的包边），写了这个类，在有头像的地方都用这个
 */
public class AvatarView extends SquareImageView {
	public static Bitmap normalCover = null;
	public static Bitmap pressedCover = null;
	public static Paint mPaint = null;
	public static Rect coverRect = null;
	
	public static Bitmap whiteCover = null;

	Rect myRect = null;
	
	public boolean isWhiteCover=false;
	
	public AvatarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public AvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public AvatarView(Context context) {
		super(context);
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(mPaint == null)
			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		
		Bitmap cover = null;
		
		// isWhiteCover takes precedence, so a white-covered avatar keeps the same cover while
		// pressed.
		if(isWhiteCover){
				if(whiteCover == null){
					BitmapDrawable bd = (BitmapDrawable)getContext().getResources().getDrawable(R.drawable.avatar_cover_white);
					whiteCover = bd.getBitmap();
				}
				cover = whiteCover;
				
		}else{
			if(isPressed()){
				if(pressedCover == null){
					BitmapDrawable bd = (BitmapDrawable)getContext().getResources().getDrawable(R.drawable.avatar_cover_selected);
					pressedCover = bd.getBitmap();
				}
				cover = pressedCover;
			}else{
				if(normalCover == null){
					BitmapDrawable bd = (BitmapDrawable)getContext().getResources().getDrawable(R.drawable.avatar_cover_normal);
					normalCover = bd.getBitmap();
				}
				cover = normalCover;
			}
		}
		
		// The source and target rectangles are created on first draw and reused afterwards. The
		// cover is scaled from its own pixel size to the view's measured size.
		if(coverRect == null){
			coverRect = new Rect(0, 0, cover.getWidth(), cover.getHeight());
		}
		
		if(myRect == null){
			myRect = new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight());
		}
		
		canvas.drawBitmap(cover, coverRect, myRect, mPaint);
		
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	
}
