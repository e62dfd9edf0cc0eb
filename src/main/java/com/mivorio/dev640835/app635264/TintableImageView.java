/*
 * ImageView that tints its image with a color filter drawn from a ColorStateList, taken from a
 * styled attribute or passed to setTint, and applies it again when the drawable state changes.
 */
package com.mivorio.dev640835.app635264;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

	private ColorStateList tintList;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readTintAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		readTintAttributes(context, attrs, defStyleAttr);
	}

	private void applyTint() {
		if (tintList != null) {
			// The color is picked for the current drawable state; if no state matches it is 0,
			// which under SRC_IN makes the image fully transparent.
			int fillColor = tintList.getColorForState(getDrawableState(), 0);
			setColorFilter(fillColor, tintMode);
		}
	}

	private void readTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		try {
			if (context != null) {
				TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs,
						R.styleable.TintableImageView, defStyleAttr, 0);

				// A resource id is resolved through AppCompatResources so that selector resources
				// work; otherwise the attribute is read as an inline color list.
				int tintAttr = a.getResourceId(0, 0);
				if (tintAttr != 0) {
					tintList = AppCompatResources.getColorStateList(context, tintAttr);
				} else {
					tintList = a.getColorStateList(0);
				}

				a.recycle();
				applyTint();
			}
		} catch (Resources.NotFoundException nfe) {
			// Do nothing
		}
	}

	public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode) {
		this.tintList = tintList;
		this.tintMode = tintMode;

		if (tintList != null) {
			int fillColor = tintList.getColorForState(getDrawableState(), 0);
			super.setColorFilter(fillColor, tintMode);
			invalidate();
		} else {
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Only stateful lists change color with states such as pressed, so others keep the filter
		// that was already set.
		if (tintList != null && tintList.isStateful()) {
			applyTint();
		}
	}
}
