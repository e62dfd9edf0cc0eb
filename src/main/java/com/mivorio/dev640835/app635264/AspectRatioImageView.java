/*
 * An ImageView that sizes itself to keep its drawable's intrinsic aspect ratio. The constructor
 * reads styled attributes: a flag value choosing whether width, height or both are fixed, an
 * optional ancestor view id, and width and height ratios. onMeasure first takes the space offered
 * by the parent minus padding and may shrink it to a scaled size of that ancestor. It then
 * rewrites one or both measure specs as EXACTLY sizes derived from the drawable before it hands
 * them to ImageView.
 */
package com.mivorio.dev640835.app635264;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean fixWidth, fixHeight;
	private final int relativeToId;
	private final double widthRatio, heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Attribute 0 is a bit set: bit 1 fixes width and bit 2 fixes height, so a value of 3 sets
		// both.
		fixWidth = ((a.getInt(0, 0) & 1) == 1);
		fixHeight = ((a.getInt(0, 0) & 2) == 2);
		// -1 means no ancestor id was given, and onMeasure then skips the ancestor search.
		relativeToId = a.getResourceId(1, -1);
		widthRatio = a.getFloat(2, 1f);
		heightRatio = a.getFloat(3, 1f);
        a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
		// The ancestor cap is applied only when an id is set and at least one ratio differs from
		// 1; with both ratios at 1 the ancestor is never looked up.
		if (relativeToId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View parent = getParent() instanceof View ? (View)getParent() : null;
			while (parent != null) {
				if (parent.getId() == relativeToId) {
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						double parentWidth, parentHeight;
						// A positive layout width is used as given. MATCH_PARENT and WRAP_CONTENT
						// are negative constants, so they fall back to the measured width, which
						// can still be 0 before the ancestor has been measured.
						if (params.width > 0) {
							parentWidth = params.width * widthRatio - hPadding;
						}
						else {
							parentWidth = parent.getMeasuredWidth() * widthRatio - hPadding;
						}
						if (params.height > 0) {
							parentHeight = params.height * heightRatio - vPadding;
						}
						else {
							parentHeight = parent.getMeasuredHeight() * heightRatio - vPadding;
						}
						// A non-positive scaled size is ignored, and the cap only ever shrinks the
						// space. Example: maxHeight 400 with the ancestor giving 250 leaves 250.
						if (parentHeight > 0 && maxHeight > parentHeight) {
							maxHeight = parentHeight;
						}
						if (parentWidth > 0 && maxWidth > parentWidth) {
							maxWidth = parentWidth;
						}
					}
					// The search stops at the first ancestor with the id, even when that ancestor
					// has no layout params.
					break;
				}
				parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
			}
		}
		Drawable drawable = getDrawable(); 
		// With no drawable there is no intrinsic size to match, so default measuring is used.
		if (drawable == null) {
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
	    if (fixWidth && fixHeight) {
		    double imgWidth = drawable.getIntrinsicWidth();
		    double imgHeight = drawable.getIntrinsicHeight();
		    if (imgWidth > 0 && imgHeight > 0) {
			    // One scale factor keeps both sides in proportion. Example: space 300x200 and
			    // image 100x100 give r = min(3, 2) = 2, so the view is 200x200 plus padding. With
			    // an UNSPECIFIED height, only the width limits r.
			    double r = heightMode == MeasureSpec.UNSPECIFIED ? Math.abs(maxWidth / imgWidth) : Math.min(Math.abs(maxWidth / imgWidth), Math.abs(maxHeight / imgHeight)); 
			    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)((imgWidth * r) + 0.5) + hPadding, MeasureSpec.EXACTLY);
			    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)((imgHeight * r) + 0.5) + vPadding, MeasureSpec.EXACTLY);
		    }
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    } 
	    else if (fixWidth) {
		    double imgW = drawable.getIntrinsicWidth();
		    double imgH = drawable.getIntrinsicHeight();
		    if (imgW > 0) {
			    // The width spec is kept and the height follows the image ratio. Example: maxWidth
			    // 300 and image 150x100 give 300*100/150 = 200, plus vertical padding.
			    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(((maxWidth * imgH) / imgW) + 0.5) + vPadding, MeasureSpec.EXACTLY);
		    }
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    } 
	    else if (fixHeight) {
            double imgW = drawable.getIntrinsicWidth();
            double imgH = drawable.getIntrinsicHeight();
            if (imgH > 0) {
                // The mirror case: maxHeight 200 and image 150x100 give 200*150/100 = 300 for the
                // width, plus horizontal padding.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(((maxHeight * imgW) / imgH) + 0.5) + hPadding, MeasureSpec.EXACTLY);
            }
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    } 
	    else {
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }
	}
}
