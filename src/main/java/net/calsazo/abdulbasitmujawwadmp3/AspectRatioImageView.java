package net.calsazo.abdulbasitmujawwadmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that limits its measured size to the drawable's aspect ratio and, optionally, to a
 * fraction of a chosen ancestor's size. All settings are read once from XML and are final.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean matchHeight, matchWidth;
	private final int    parentId;
	private final double widthRatio, heightRatio;

	/*********************************************************************************************
	 * Constructor that uses no default style.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/*********************************************************************************************
	 * Constructor that is called when inflating an ImageView from XML. This is called
	 * when an ImageView is being inflated from an XML file, applying a style, or from
	 * a Java object directly.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Load the AspectRatioImageView's custom attributes
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// matchDimensions is a bit set: bit 1 matches width and bit 2 matches height, so a value of 3
		// matches both.
		this.matchWidth = (a.getInt(R.styleable.AspectRatioImageView_matchDimensions, 0) & 1) == 1;
		this.matchHeight = (a.getInt(R.styleable.AspectRatioImageView_matchDimensions, 0) & 2) == 2 ;
		// A value of -1 means no ancestor is named, which turns off the ancestor limit in
		// onMeasure.
		this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
		this.widthRatio  = a.getFloat(R.styleable.AspectRatioImageView_ratioWidth, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_ratioHeight, 1.0f);

		// Return TypedArray back to the pool for reuse by Android
		a.recycle();
	}

	/*********************************************************************************************
	 * Override the onMeasure method to scale the drawable correctly depending on results in
	 * custom XML attributes. If either of the <code>matchHeight</code> or <code>matchWidth</code>
	 * properties <b>are not</b> set to <code>true</code>, then the <code>ImageView</code> will have
	 * its width and/or height <i>squashed</i> (scaled in the un-matched dimension).<br/>
	 * <p>
	 * However if <code>matchHeight</code> and <code>matchWidth</code> are <b>both</b>
	 * <code>true</code>, then the <code>ImageView</code> will resize in <b>both</b>
	 * width and height dimensions, to best preserve the drawable aspect ratio <i>at the
	 * expense of ImageView size</i>.<br/>
	 * </p>
	 * @param widthMeasureSpec {@link android.view.View.MeasureSpec} for the width of
	 *                                 this image view
	 * @param heightMeasureSpec {@link android.view.View.MeasureSpec} for the height of this image view
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Retrieve measurement constraint modes
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		int wSize = MeasureSpec.getSize(widthMeasureSpec);
		int hSize = MeasureSpec.getSize(heightMeasureSpec);

		// Take account of padding
		int wPadding = getPaddingLeft()+getPaddingRight();
		int hPadding = getPaddingTop()+getPaddingBottom();

		// Determine maximum dimensions available
		double xDim = MeasureSpec.getSize(widthMeasureSpec) - wPadding;
		double yDim = MeasureSpec.getSize(heightMeasureSpec) - hPadding;

		// The ancestor limit applies only when an ancestor ID is set and at least one ratio is not
		// 1. Example: an ancestor 400px wide, widthRatio 0.5 and padding 20 give a width limit of
		// 180.
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View parent = (View)getParent();
			while (parent != null) {
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams params = parent.getLayoutParams();

					if (params != null) {
						// A positive layout width is a fixed pixel size. Otherwise the ancestor's
						// last measured width is used.
						double width = (params.width > 0? params.width:parent.getMeasuredWidth())*
											widthRatio - wPadding;
						double height = params.height > 0? params.height*heightRatio - hPadding
										 :
											  parent.getMeasuredHeight()*heightRatio - hPadding;

						// A limit can only shrink the available space. Limits of zero or less are
						// ignored.
						if (width > 0 && xDim > width)
							xDim = width;
						if (height > 0 && yDim > height)
							yDim = height;
					}
					// The walk stops at the first ancestor with the ID. If none matches, the
					// available space is unchanged.
					break;
				}
				parent = (View)parent.getParent();
			}
		}

		// Get the drawable object out of this ImageView to get dimensions
		Drawable drawable = getDrawable();

		if (drawable != null) { // Got a valid drawable
			// Match width and height with drawable dimensions
			if (this.matchWidth  && this.matchHeight) {
				// getIntrinsicWidth and getIntrinsicHeight return -1 for drawables with no
				// intrinsic size, so sizes of zero or less fall back to the default measure.
				double xDimDraw = drawable.getIntrinsicWidth();
				double yDimDraw = drawable.getIntrinsicHeight();

				// Prevent divide by zero errors
				if (xDimDraw <= 0 || yDimDraw <= 0)
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				else {
					double scaleX = Math.abs(xDim / xDimDraw);
					double scaleY = Math.abs(yDim / yDimDraw);
					// Example: 300x300 available and a 100x50 drawable give scales 3 and 6. The
					// smaller one, 3, yields 300x150 plus padding.
					double scale  = Math.min(scaleX, scaleY); // Prevent overflowing ImageView

					// Adding 0.5 before the int cast rounds to the nearest pixel. Both specs
					// become EXACTLY.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(scale*xDimDraw+0.5)+wPadding,
									MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
									(int)(scale*yDimDraw+0.5)+hPadding, MeasureSpec.EXACTLY));
				}
			} else if (this.matchWidth) { // Scale up/down to make ImageView match drawable width
				double xDimDraw = drawable.getIntrinsicWidth();

				// Prevent divide by zero errors
				if (xDimDraw <= 0)
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				else {
					// The width spec passes through unchanged and the height follows it. Example:
					// 300 available width and a 100x50 drawable give a height of 150 plus top and
					// bottom padding.
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(
									(int)(xDim*drawable.getIntrinsicHeight()/xDimDraw+0.5)+hPadding,
									MeasureSpec.EXACTLY));
				}
			} else if (this.matchHeight) { // Scale up/down to make ImageView match drawable height
				double yDimDraw = drawable.getIntrinsicHeight();

				// Prevent divide by zero errors
				if (yDimDraw <= 0)
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				else {
					// The height spec passes through unchanged. The width is the available height
					// times the drawable's width over its height.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int)(yDim*drawable.getIntrinsicWidth()/yDimDraw+0.5)+wPadding,
									MeasureSpec.EXACTLY), heightMeasureSpec);
				}
			} else // Neither matchHeight nor matchWidth has been set
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else // No valid drawable was found
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
