/*
 * RelativeLayout that paints a drawable over the system window inset strips along its edges, using
 * the ScrimInsetsFrameLayout styleable for its attribute. fitSystemWindows keeps a copy of the
 * insets and turns drawing on, and draw then paints four edge strips over the children.
 */
package com.mivorio.dev640835.app635264;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Special layout that allows insets - in the form of a {@link Drawable} shade -
 * to be drawn around its contents.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

	private OnInsetsCallback insetsCallback;
	private Drawable scrimDrawable;
	private Rect tempBounds = new Rect();
	private Rect insets;

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a != null) {
			// The drawable comes from the first attribute of the shared styleable; if it is not
			// set, nothing is painted.
			scrimDrawable = a.getDrawable(0);
			a.recycle();

			setWillNotDraw(true);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrimDrawable != null) {
			int sc = canvas.save();
			// Offsetting by the scroll position keeps the strips at the visible edges;
			// restoreToCount drops the offset afterwards.
			canvas.translate(getScrollX(), getScrollY());

			// Top
			tempBounds.set(0, 0, width, insets.top);
			// With width 1080, height 2160 and insets top 72 and bottom 144, the full-width strips
			// cover y 0..72 and 2016..2160, while the side strips cover only y 72..2016, leaving
			// no overlap at the corners.
			scrimDrawable.setBounds(tempBounds);
			scrimDrawable.draw(canvas);

			// Bottom
			tempBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(tempBounds);
			scrimDrawable.draw(canvas);

			// Left
			tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(tempBounds);
			scrimDrawable.draw(canvas);

			// Right
			tempBounds.set(width - insets.right, insets.top, width,
					height - insets.bottom);
			scrimDrawable.setBounds(tempBounds);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(sc);

		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// The insets are copied so the caller's Rect can be reused; returning true consumes them,
		// so children do not receive them.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		ViewCompat.postInvalidateOnAnimation(this);

		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// Lets the drawable invalidate this view; the callback is cleared again on detach.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	public static interface OnInsetsCallback {
	}

	public void setOnInsetsCallback(OnInsetsCallback callback) {
		this.insetsCallback = callback;
	}
}
