/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, optionally capped by the size of
 * a chosen ancestor view. The constructor reads fixed flags, ratios and an ancestor id from styled
 * attributes. onMeasure first narrows the available width and height using that ancestor, then
 * derives the adjusted dimensions from the drawable, falling back to normal ImageView measuring
 * when no adjustment applies.
 */
package net.mivorio.dev260045.app515452;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustHeight;
	private final boolean adjustWidth;
	private final double widthRatio;
	private final double heightRatio;
	private final int targetViewId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Attribute 0 is a bitmask: bit 0 enables width adjustment and bit 1 enables height
		// adjustment.
		adjustWidth = (a.getInt(0, 0) & 1) == 1;
		adjustHeight = (a.getInt(0, 0) & 2) == 2;
			// 1 = adjust the width
			// 2 = adjust the height
			// 3 = adjust width and height (largest fit)
		targetViewId = a.getResourceId(2, -1);
		widthRatio = a.getFloat(3, 1.0f);
		heightRatio = a.getFloat(1, 1.0f);
		a.recycle();
	}
		
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
		// The ancestor is consulted only when an id is set and at least one ratio differs from
		// 1.0, so two ratios of 1.0 disable the lookup.
		if (targetViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// If we're basing the image size on another view, look for it up the hierarchy
			ViewParent parent = getParent();
			while (true) {
				// The walk stops at the first ancestor whose id matches, or at the root when
				// the parent is not a View.
				if (!(parent instanceof View)) {
					break;
				}
				View ancestor = (View) parent;
				if (ancestor.getId() == targetViewId) {
					ViewGroup.LayoutParams params = ancestor.getLayoutParams();
					if (params != null) {
						// If we found it, use it's layout parameters to determine the scale factor 
						double abasisWidth = (double) (params.width > 0 ? params.width : ancestor.getMeasuredWidth()) 
								* widthRatio - horizontalPadding;
						double abasisHeight = (double) (params.height > 0 ? params.height: ancestor.getMeasuredHeight())
								* heightRatio - verticalPadding;
						// The basis only ever shrinks the limit, and a non-positive basis is
						// ignored.
						if (abasisWidth > 0 && maxWidth > abasisWidth) {
							maxWidth = abasisWidth;
						}
						if (abasisHeight > 0 && maxHeight > abasisHeight) {
							maxHeight = abasisHeight;
						}
					}
					break;
				}
				parent = ancestor.getParent();
			};
		}
		
		Drawable d = getDrawable();
		if (d != null) {
			// Sizes are rounded to the nearest pixel
			if (adjustWidth && adjustHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					double scaleW = maxWidth / intrinsicWidth;
					double scaleH = maxHeight / intrinsicHeight;
					// Taking the smaller scale makes the image fit both limits, e.g. 200×100 into
					// 300×300 gives scales 1.5 and 3, so 1.5 yields 300×150 plus padding.
					double scale = Math.min(Math.abs(scaleW), Math.abs(scaleH));
					int width =  (int)((intrinsicWidth * scale) + 0.5) + horizontalPadding;
					int height =  (int)((intrinsicHeight * scale) + 0.5) + verticalPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
					return;
				}
			} else if (adjustWidth) {
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// Width keeps the incoming spec while height follows the ratio, e.g. maxWidth
					// 300 with a 200×100 drawable gives 150 plus vertical padding.
					int height =  (int)((maxWidth * d.getIntrinsicHeight()/intrinsicWidth) + 0.5) + verticalPadding;
					super.onMeasure(widthMeasureSpec, 
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
					return;
				}
			} else if (adjustHeight) {
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					// Mirrors the width case: height keeps its spec and width is derived from
					// maxHeight.
					int width =  (int)((maxHeight * d.getIntrinsicWidth()/intrinsicHeight) + 0.5) + horizontalPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 
						heightMeasureSpec);
					return;
				}
			}	
		}
		// Reached with no drawable, no adjust flags, or a drawable reporting a non-positive
		// intrinsic size, such as -1.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}	
}
