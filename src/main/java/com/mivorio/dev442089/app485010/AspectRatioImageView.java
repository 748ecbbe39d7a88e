/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio inside the space it is
 * offered. The constructor reads XML attributes for which dimensions to adjust, an optional
 * ancestor id and two fractions. onMeasure first shrinks the available width and height to those
 * fractions of that ancestor. It then derives exact measure specs from the drawable's intrinsic
 * size and passes them to ImageView's own measuring.
 */
package com.mivorio.dev442089.app485010;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}	// AspectRatioImageView(Context, AttributeSet)
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust attribute is a bit set: 0x01 sets adjustWidth and 0x02 sets adjustHeight, so
		// 3 turns on both and 0 keeps plain ImageView measuring.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02;
		// NO_ID means no ancestor was named, which skips the ancestor cap in onMeasure.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_ratio_parent, View.NO_ID);
		// Both fractions default to 1.0, and while both stay at 1.0 onMeasure skips the ancestor
		// search even when an ancestor id is given.
		widthRatio = (double) a.getFloat(R.styleable.AspectRatioImageView_width_ratio, 1.0f);
		heightRatio = (double) a.getFloat(R.styleable.AspectRatioImageView_height_ratio, 1.0f);
		
		a.recycle();
	}	// AspectRatioImageView(Context, AttributeSet, int)
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		// Available content space is the spec size minus padding, whatever the spec mode.
		double maxWidth = (double) MeasureSpec.getSize(widthMeasureSpec) - (double) horizontalPadding;
		double maxHeight = (double) MeasureSpec.getSize(heightMeasureSpec) - (double) verticalPadding;
		
		// limit the available size to a fraction of the ancestor whose id is parentId
		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			View parent = (View) getParent();
			while (parent != null)
			{
				if (parent.getId() == parentId)
				{
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null)
					{
						// A fixed layout width takes priority, since match_parent and wrap_content
						// are negative here. Example: layout width 400, widthRatio 0.5 and padding
						// 20 give a cap of 400 * 0.5 - 20 = 180.
						double width = (params.width > 0 ? (double) params.width : (double) parent.getMeasuredWidth());
						double thisMaxWidth = width * widthRatio - (double) horizontalPadding;
						double height;
						if (params.height > 0)
							height = ((double) params.height * heightRatio) - (double) verticalPadding;
						else
							height = ((double) parent.getMeasuredHeight() * heightRatio) - (double) verticalPadding;
						// A cap applies only when it is positive and tighter than the spec's own
						// limit, so an ancestor not yet measured (size 0) leaves both limits
						// unchanged.
						if (thisMaxWidth > 0.0 && maxWidth > thisMaxWidth)
							maxWidth = thisMaxWidth;
						if (height > 0.0 && maxHeight > height)
							maxHeight = height;
					}
					break;
				}
				parent = (View) parent.getParent();
			}
		}
		
		Drawable drawable = getDrawable();
		if (drawable != null)
		{
			if (adjustWidth && adjustHeight)
			{
				double drawableWidth = (double) drawable.getIntrinsicWidth();
				double drawableHeight = (double) drawable.getIntrinsicHeight();
				// Drawables that report no intrinsic size fall back to normal measuring.
				if (drawableWidth <= 0.0 || drawableHeight <= 0.0)
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				else
				{
					// The smaller scale makes the image fit both limits. Example: a 200x100
					// drawable in 300x300 gives min(1.5, 3.0) = 1.5, so 300x150 content plus
					// padding, both EXACTLY; + 0.5 rounds to the nearest pixel.
					double ratio = Math.min(Math.abs(maxWidth / drawableWidth), Math.abs(maxHeight / drawableHeight));
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (drawableWidth * ratio + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (drawableHeight * ratio + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				}
				
			}
			else
			{
				if (adjustWidth)
				{
					double drawableWidth = (double) drawable.getIntrinsicWidth();
					if (drawableWidth > 0.0)
					{
						double drawableHeight = (double) drawable.getIntrinsicHeight();
						// The width spec passes through, and the height follows from the available
						// width: a 200x100 drawable 300 px wide gets 100 * 300 / 200 = 150 px plus
						// vertical padding.
						super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) ((drawableHeight * maxWidth) / drawableWidth + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
					}
					else
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					if (adjustHeight)
					{
						double drawableHeight = (double) drawable.getIntrinsicHeight();
						if (drawableHeight > 0.0)
						{
							double drawableWidth = (double) drawable.getIntrinsicWidth();
							// Mirror case: a 200x100 drawable 150 px high gets 150 * 200 / 100 =
							// 300 px plus horizontal padding.
							super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((maxHeight * drawableWidth) / drawableHeight + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
						}
						else
							super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
					else
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}	// adjust w or h but not both
			}	// adjust w and h
		}	// have drawable
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}	// onMeasure(int,int)
	
}	// class AspectRatioImageView
