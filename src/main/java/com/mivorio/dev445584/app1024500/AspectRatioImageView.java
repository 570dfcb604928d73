/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio. The constructor reads the
 * layout attributes once into final fields, and onMeasure uses them on every pass. First it can
 * cap the available space at the size of a named ancestor scaled by two ratios. Then it derives
 * the height from the width, the width from the height, or both, and passes exact specs to
 * ImageView.onMeasure.
 */
package com.mivorio.dev445584.app1024500;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	/**
	 * Id of an ancestor whose size, scaled by widthRatio and heightRatio, caps the available
	 * space; View.NO_ID turns the cap off.
	 */
	private final int    referenceViewId;
	/**
	 * Both ratios default to 1, and the ancestor cap is applied only when at least one of them
	 * differs from 1.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// aspectMode is a bit set. 0x01 derives height from width and 0x02 derives width from height.
		// Both bits set fits the image inside the available box. The default 0 leaves plain
		// ImageView measuring.
		this.heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x01) == 0x01;
		this.widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x02) == 0x02;

		this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

		// The values are already copied into final fields, so the TypedArray can be returned to
		// the pool here.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int hpadding = getPaddingLeft() + getPaddingRight();
		int vpadding = getPaddingTop() + getPaddingBottom();

		// Can go negative when the padding is larger than the spec size, for example when the spec
		// size is 0.
		double availWidth = MeasureSpec.getSize(widthMeasureSpec) - hpadding;
		double availHeight = MeasureSpec.getSize(heightMeasureSpec) - vpadding;

		// only adjust size if aspect ratio adjustment
		// and reference view size adjustments are requested
		if (referenceViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Traverse up the parent hierarchy to the view with the reference id
			// and limit the available size to its size scaled by the ratios.
			View parent = (View) getParent();
			// Walks up to the first ancestor with a matching id; the walk ends when a parent is
			// not a View, which is the case at the root of the hierarchy.
			while (parent != null) {
				if (parent.getId() == referenceViewId) {
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					if (lp != null) {
						// A positive layout width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative constants, so the last measured width is used
						// instead. Example: lp.width 400, widthRatio 0.5, hpadding 20 gives 180.
						double parentWidth = lp.width > 0 ? lp.width * widthRatio - hpadding : parent.getMeasuredWidth() * widthRatio - hpadding;
						double parentHeight = lp.height > 0 ? lp.height * heightRatio - vpadding : parent.getMeasuredHeight() * heightRatio - vpadding;
						// The cap only shrinks the space and never enlarges it; a result of zero
						// or less is ignored.
						if (parentWidth > 0 && availWidth > parentWidth) {
							availWidth = parentWidth;
						}
						if (parentHeight > 0 && availHeight > parentHeight) {
							availHeight = parentHeight;
						}
					}
					break;
				}
				parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null;
			}
		}

		Drawable mDrawable = getDrawable();
		if (mDrawable != null) {
			if (heightFromWidth && widthFromHeight) {
				double intrinsicWidth = mDrawable.getIntrinsicWidth();
				double intrinsicHeight = mDrawable.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// Fits the image inside the box. Example: a 300x300 space and a 200x100 image
					// give wRatio 1.5 and hRatio 3, so the ratio is 1.5 and the size is 300x150
					// plus padding.
					double wRatio = Math.abs(availWidth / intrinsicWidth);
					double hRatio = Math.abs(availHeight / intrinsicHeight);
					// set the tightest dimension to fill it to max size
					double ratio = Math.min(hRatio, wRatio);
					// Adding 0.5 before the int cast rounds the positive result to the nearest
					// pixel.
					widthSize = (int) (0.5 + (intrinsicWidth * ratio));
					heightSize = (int) (0.5 + (intrinsicHeight * ratio));
				}
				else {
					// Drawables without an intrinsic size report -1, so plain ImageView measuring
					// is used.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

				super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize + hpadding, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(heightSize + vpadding, MeasureSpec.EXACTLY));
			}
			else if (heightFromWidth) {
				double imageWidth = mDrawable.getIntrinsicWidth();
				if (imageWidth > 0) {
					// Example: availWidth 300 and a 200x100 image give a height of 150 plus
					// vpadding; the width spec passes through unchanged.
					heightSize = (int) (0.5 + availWidth * mDrawable.getIntrinsicHeight() / imageWidth) + vpadding;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				return;
			}
			else if (widthFromHeight) {
				double imageHeight = mDrawable.getIntrinsicHeight();
				if (imageHeight > 0) {
					// Mirror of the height case: the height spec is kept and the width is made
					// exact.
					widthSize = (int) (0.5 + availHeight * mDrawable.getIntrinsicWidth() / imageHeight) + hpadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				return;
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
