/*
 * Frame layout that paints a scrim drawable over the areas covered by system windows. The insets
 * arrive through fitSystemWindows, which stores a copy, turns drawing on when a scrim exists and
 * schedules a redraw. After the children are drawn, draw paints the top, bottom, left and right
 * inset strips with that scrim. The scrim comes from the layout's styled attributes, and its
 * callback is attached only while the view is in a window.
 */
package net.mivorio.dev260045.app515452;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

	private InsetsCallback insetsCallback;
	private Drawable scrim;
	private Rect insets;
	/**
	 * Reused on every draw so that no Rect is allocated per frame.
	 */
	private Rect tempBounds = new Rect();


	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}


	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs, defStyleAttr);
	}



	private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
				defStyleAttr, 0);
		if (attributes == null) {
			return;
		}

		// Index 0 of the styleable holds the scrim drawable; it stays null if the attribute is
		// unset, and then nothing is painted.
		scrim = attributes.getDrawable(0);
		attributes.recycle();

		// Drawing stays off until fitSystemWindows supplies insets.
		setWillNotDraw(true);
	}



	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrim != null) {
			int sc = canvas.save();
			// Offsets the scroll position so the strips stay pinned to the view's visible edges
			// while its content scrolls.
			canvas.translate(getScrollX(), getScrollY());

			// draw the top, bottom, left and right insets separately
			tempBounds.set(0, 0, width, insets.top);
			scrim.setBounds(tempBounds);
			scrim.draw(canvas);

			tempBounds.set(0, height - insets.bottom, width, height);
			scrim.setBounds(tempBounds);
			scrim.draw(canvas);

			tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrim.setBounds(tempBounds);
			scrim.draw(canvas);

			tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrim.setBounds(tempBounds);
			scrim.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}



	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Keeps its own copy of the rectangle; returning true consumes the insets so children do
		// not apply them again.
		this.insets = new Rect(insets);
		setWillNotDraw(scrim == null);
		ViewCompat.postInvalidateOnAnimation(this);
		return true; // consume insets
	}



	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrim != null) {
			// Registering the view as the callback lets the drawable request redraws, and clearing
			// it on detach drops the drawable's reference to the view.
			scrim.setCallback(this);
		}
	}



	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrim != null) {
			scrim.setCallback(null);
		}
	}



	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}


	public interface InsetsCallback {
	}
}
