package com.syvatec.laguindiajos;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that maintains the aspect ratio of its image.
 * Its size can additionally be limited by a ratio of the size of a given parent view.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean adjustHeight;
	private final boolean adjustWidth;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Get custom attributes
		final TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// adjust flags (1 = adjust height, 2 = adjust width)
		final int adjusts = attrArray.getInt(R.styleable.AspectRatioImageView_adjust, 0);
		// Bit 1 turns on height adjustment and bit 2 width adjustment, so the value 3 turns on
		// both and 0 turns on neither.
		this.adjustHeight = (adjusts & 1) == 1;
		this.adjustWidth = (adjusts & 2) == 2;

		this.parentId = attrArray.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		this.widthRatio = attrArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = attrArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		attrArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

		// Compute the padded bounds
		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();
		double widthSize = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double heightSize = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// maxWidth and maxHeight from items in parents
		// go up the view hierarchy and set maxX and maxY if parent is found
		double maxWidth = 0;
		double maxHeight = 0;
		// The parent walk is skipped when no parent id is set or both ratios are 1.0, so the
		// parent limit only applies with a ratio other than 1.0.
		if((parentId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			View _v = (View)getParent();
			while (_v != null) {
				if(_v.getId() == parentId){
					ViewGroup.LayoutParams _lp = _v.getLayoutParams(); //get LayoutParams of parent
					if((_lp != null)){
						//set width if width already specified in LayoutParams
						if(_lp.width > 0){
							// A fixed size in the parent's LayoutParams wins over its measured
							// size, which may not be known yet on the first pass; e.g. 400 * 0.5 -
							// 20 padding gives 180.
							maxWidth = _lp.width*widthRatio - paddingWidth;
						} else {
							maxWidth = _v.getMeasuredWidth()*widthRatio - paddingWidth;
						}
						//set height if height already specified in LayoutParams
						if(_lp.height > 0){
							maxHeight = _lp.height*heightRatio - paddingHeight;
						} else {
							maxHeight = _v.getMeasuredHeight()*heightRatio - paddingHeight;
						}
						// A limit of zero or less counts as no limit, so the spec size stays in
						// effect.
						if((maxHeight > 0) && (heightSize > maxHeight)) heightSize = maxHeight;
						if((maxWidth > 0) && (widthSize > maxWidth)) widthSize = maxWidth;
					}
					// Only the nearest ancestor with a matching id is used, even when its
					// LayoutParams are null.
					break;
				}
				_v = (View)_v.getParent();
			}
		}
		final Drawable d = getDrawable();
		if (d != null){
			// return width and height based on aspect ratio of Drawable
			if (this.adjustHeight && this.adjustWidth){
				final double dw = d.getIntrinsicWidth();
				final double dh = d.getIntrinsicHeight();
				if ((dw > 0) && (dh > 0)){
					// ratio to scale to can exceed neither widthSize nor heightSize so choose minimum as scaleFactor
					// scaledWidth = ratioW * dw; scaledHeight = ratioH *dh
					final double scaleFactor = Math.min(Math.abs(widthSize/dw), Math.abs(heightSize/dh));
					// Adding 0.5 before the int cast rounds to the nearest pixel rather than
					// truncating.
					final int nMeasuredWidth = (int)(dw * scaleFactor + 0.5f);
					final int nMeasuredHeight = (int)(scaleFactor * dh + 0.5f);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(nMeasuredWidth + paddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(nMeasuredHeight + paddingHeight, MeasureSpec.EXACTLY));
					return;
				}
			}

			else if (adjustHeight){
				// get the width from parent itself i.e. given as measuredWidth and calculate the height using the adjustment the aspect ratio
				// of the inner Drawable
				final double dw = d.getIntrinsicWidth();
				if (dw > 0){
					// The width spec is passed on unchanged, so only the height is forced; e.g.
					// widthSize 300 and a 200x100 drawable give a height of 150 plus padding.
					final int nMeasuredHeight = (int)(widthSize * d.getIntrinsicHeight() / dw + 0.5f);
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(nMeasuredHeight + paddingHeight, MeasureSpec.EXACTLY));
					return;
				}
			}

			else if (adjustWidth){
				// get the height from parent itself i.e. given as measuredHeight and calculate the width using the adjustment the aspect ratio
				// of the inner Drawable
				final double dh = d.getIntrinsicHeight();
				if (dh > 0){
					// The height spec is passed on unchanged and only the width is derived from
					// the drawable's ratio.
					final int nMeasuredWidth = (int)(d.getIntrinsicWidth() * heightSize / dh + 0.5f);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(nMeasuredWidth + paddingWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);//original height spec
					return;
				}
			}
		}
		// This is the fallback when there is no drawable, no adjust flag is set, or the intrinsic
		// size is unknown (zero or less).
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
