/*
 * TextView that acts as permanently focused, so marquee scrolling does not stop; it passes focus
 * gains and window-focus gains to TextView but drops the losses.
 */
package net.mivorio.dev260045.app515452;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {



	public ScrollingTextView(Context context) {
		super(context);
	}



	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}



	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	/**
	 * Always reports focus so the marquee keeps scrolling.
	 */
	@Override
	public boolean isFocused() {
		return true;
	}


	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		// Focus loss is not forwarded, so TextView never runs its lost-focus handling.
		if (gainFocus) {
			super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		}
	}


	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Losing window focus is likewise not forwarded to TextView.
		if (hasWindowFocus) {
			super.onWindowFocusChanged(hasWindowFocus);
		}
	}

}
