/*
 * LinearLayout that reads an animation duration from a styled attribute, loads the fade animation,
 * and keeps a listener that hides the panel once an animation ends. SavedState carries a
 * visibility value through a Parcel.
 */
package com.mivorio.dev640835.app635264;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Panel that animates view change
 */
public class SlidingPanel extends LinearLayout {

	/**
	 * The Parcel constructor reads visibility right after the base state, in the same order
	 * writeToParcel writes it; changing one needs the same change in the other.
	 */
	static class SavedState extends View.BaseSavedState {
			int visibility;

			SavedState(Parcel source) {
				super(source);
				visibility = source.readInt();
			}

			@Override
			public void writeToParcel(Parcel dest, int flags) {
				super.writeToParcel(dest, flags);
				dest.writeInt(visibility);
			}

			public static final Parcelable.Creator<SavedState> CREATOR
					= new Parcelable.Creator<SavedState>() {
				public SavedState createFromParcel(Parcel in) {
					return new SavedState(in);
				}

				public SavedState[] newArray(int size) {
					return new SavedState[size];
				}
			};
	}

	private	int	animationDuration = 300;		// default animation duration
	private boolean isHidden = false;			// initially not hidden
	private	Animation	fadeAnimation = null;

	public	SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		int defStyleAttr = 0;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, defStyleAttr, 0);
		// Falls back to 300 when the attribute is absent, matching the field's initializer.
		animationDuration = a.getInt(0, 300);	// default animation duration
		a.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	Animation.AnimationListener hideListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// GONE is set only when the animation finishes, so the panel stays on screen while it
			// runs and only then stops taking layout space.
			setVisibility(GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	};
}
