/*
 * Draws a score as a red pie wedge on a grey disc, covered by a white inner disc that leaves a
 * ring, with the number on top; a score of 100 fills the ring. drawScore is static so any canvas
 * can get the same badge.
 */
package com.quatetra.mimi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a score in a circle.
 */
public class ScoreCircle extends View{
	RectF ovalRect = null;
	Paint mPaint = null;
	private int score;

	public ScoreCircle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ScoreCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScoreCircle(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(mPaint==null){
			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaint.setStyle(Paint.Style.FILL);
		}
		if(ovalRect==null){
			// Built once from the size at the first draw.
			ovalRect = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
		}
		drawScore(canvas, ovalRect, mPaint, score);
	}

	public static void drawScore(Canvas canvas, RectF ovalRect, Paint mPaint, int score){
		// The radius is half the rect's width and the centre sits w from left and top, so the rect
		// is taken as square.
		float w = ovalRect.width()/2;
		float startAngle =-90;
		mPaint.setColor(Color.LTGRAY);
		canvas.drawCircle(ovalRect.left+w, ovalRect.top+w, w, mPaint);
		mPaint.setColor(Color.rgb(212,46,45));
		// Starts at 12 o'clock and sweeps 3.6 degrees per point clockwise: score 75 gives 270
		// degrees.
		canvas.drawArc(ovalRect, startAngle, 3.6f*score, true, mPaint);
		mPaint.setColor(Color.WHITE);
		canvas.drawCircle(ovalRect.left+w, ovalRect.top+w, w*0.68f, mPaint);
		mPaint.setTextSize(w*0.7f);
		Rect textBounds = new Rect();
		String text = Integer.toString(score);
		mPaint.getTextBounds(text, 0, text.length(), textBounds);
		mPaint.setColor(Color.rgb(105, 105, 105));
		canvas.drawText(text,ovalRect.left+0.9f*(w-(textBounds.width()/2f)), ovalRect.top+textBounds.height()*0.5f+w, mPaint);
	}

	public void setScore(int score){
		this.score = score;
		invalidate();
	}
}
