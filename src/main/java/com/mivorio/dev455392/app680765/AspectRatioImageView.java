/*
 * Sizes an ImageView so its box follows the drawable's proportions, optionally capped by an
 * ancestor view's size. The constructor reads the adjust mask, anchor id and two ratios once from
 * styled attributes. onMeasure starts from the incoming spec sizes minus padding, may shrink them
 * to a fraction of the anchor ancestor, then derives one or both sides from the drawable's
 * intrinsic size before passing exact specs to ImageView.
 */
package com.mivorio.dev455392.app680765;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Resource id of the ancestor to size against; -1, the default when the attribute is absent,
	 * turns the anchor step off.
	 */
	private final int anchorViewId;
	/**
	 * Both ratios default to 1.0, and while both stay 1.0 the anchor is never looked up, even if
	 * an id is set.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectAdjust is a bit mask: 0x1 adjusts width, 0x2 adjusts height, and both set scale the
		// drawable to fit inside the available box.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 0x1) == 0x1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 0x2) == 0x2;
		anchorViewId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParent, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0F);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0F);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthMeasureSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightMeasureSize = MeasureSpec.getSize(heightMeasureSpec);
		
		final int hPadding = getPaddingLeft() + getPaddingRight();
		final int vPadding = getPaddingTop() + getPaddingBottom();
		
		// Content box the drawable may fill: a 400 px width spec with 20 px padding on each side
		// gives 360.
		double width = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double height = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
		
		if (anchorViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Walk the view hierarchy looking for an anchor.  If found, constrain our measured width/height to it.
			View anchor = null;
			ViewParent parent = getParent();
			// The walk ends at the root, whose parent is not a View, leaving anchor null and the
			// sizes unchanged.
			while (parent instanceof View) {
				View parentView = (View) parent;
				if (parentView.getId() == anchorViewId) {
					anchor = parentView;
					break;
				} else {
					parent = parentView.getParent();
				}
			}
			if (anchor != null) {
				ViewGroup.LayoutParams lp = anchor.getLayoutParams();
				if (lp != null) {
					double w2 = 0;
					// A positive layout width is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT
					// are negative, so they fall back to the anchor's last measured width.
					if (lp.width > 0) {
						w2 = lp.width;
					} else {
						w2 = anchor.getMeasuredWidth();
					}
					w2 *= widthRatio;
					w2 -= hPadding;
					
					double h2 = 0;
					if (lp.height > 0) {
						h2 = lp.height;
					} else {
						h2 = anchor.getMeasuredHeight();
					}
					h2 *= heightRatio;
					h2 -= vPadding;
					
					// The anchor can only shrink the box, and a non-positive limit is ignored: an
					// anchor of 1000 px, ratio 0.5 and 40 px padding give w2 460, so 600 becomes
					// 460 while 300 stays.
					if (w2 > 0 && width > w2) {
						width = w2;
					}

					if (h2 > 0 && height > h2) {
						height = h2;
					}
				}
			}
		}
		
		Drawable d = getDrawable();
		if (d != null) {
			if (adjustWidth && adjustHeight) {
				final double intrinsicWidth = d.getIntrinsicWidth();
				final double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					final double scaleX = Math.abs(width / intrinsicWidth);
					final double scaleY = Math.abs(height / intrinsicHeight);
					// The smaller scale keeps the whole drawable inside the box: box 300x500 with
					// a 200x100 drawable gives scaleX 1.5, scaleY 5, scale 1.5, so content is
					// 300x150 before padding is added back.
					final double scale = Math.min(scaleX, scaleY);
					width = (int) ((intrinsicWidth * scale) + 0.5);
					height = (int) ((intrinsicHeight * scale) + 0.5);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) width + hPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) height + vPadding, MeasureSpec.EXACTLY)
					);
				} else {
					// Fall back to our default measure spec
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				final double drawableWidth = d.getIntrinsicWidth();
				if (drawableWidth > 0) {
					final double drawableHeight = d.getIntrinsicHeight();
					// Height follows the drawable's aspect: width 300 with a 200x100 drawable
					// gives 150.5, truncated to 150; the incoming width spec passes on unchanged.
					height = (int) (0.5 + (width * drawableHeight) / drawableWidth);
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) height + vPadding, MeasureSpec.EXACTLY)
					);
				} else {
					// Fall back to our default measure spec
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				final double drawableHeight = d.getIntrinsicHeight();
				if (drawableHeight > 0) {
					final double drawableWidth = d.getIntrinsicWidth();
					// Mirror of the width case: height 150 with a 200x100 drawable gives width
					// 300, and the height spec passes on unchanged.
					width = (int) (0.5 + (height * drawableWidth) / drawableHeight);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) width + hPadding, MeasureSpec.EXACTLY),
							heightMeasureSpec
					);
				} else {
					// Fall back to our default measure spec
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// Fall back to our default measure spec
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		
	}

}
