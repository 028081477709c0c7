package com.quatetra.mimi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Tells its listener when the soft keyboard appears. The window must resize for the keyboard
 * (adjustResize): a shrink of more than a quarter of the height is taken as the keyboard.
 */
public class CheckKeyboardFrameLayout extends FrameLayout {

	public interface OnKeyboardShownListener {
		void onKeyboardShown();
	}

	OnKeyboardShownListener listener;

	public CheckKeyboardFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(OnKeyboardShownListener l) {
		listener = l;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (listener != null && oldh > 0 && oldh - h > oldh / 4)
			listener.onKeyboardShown();
	}
}
