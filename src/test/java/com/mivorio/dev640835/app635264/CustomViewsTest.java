/*
 * Builds each custom view or layout directly from an attribute set made in the test, applies one
 * measure, layout, draw, touch or state change, and checks the result against numbers derived from
 * the inputs. Every test uses the started StartActivity in context as its Context, and that
 * activity's window hosts the view that needs one. Native graphics mode makes drawing land in real
 * bitmap pixels, which the scrim test reads back.
 */
package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {
	/**
	 * JUnit makes a new instance per test, so each test gets its own freshly set-up activity.
	 */
	private final Activity context = Robolectric.buildActivity(StartActivity.class).setup().get();

	/**
	 * Builds a set holding just one attribute, with the value written as the text a layout file
	 * would hold, such as a flag name or a colour.
	 */
	private AttributeSet attrs(int attr, String value) {
		return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
	}

	@Test
	public void aspectRatioImageViewTakesItsHeightFromTheWidth() {
		AspectRatioImageView view = new AspectRatioImageView(context, attrs(R.attr.fixedDimensions, "width"));
		view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// The drawable is 100 by 50, a 2:1 ratio, so the exact 300-pixel width gives a height of
		// 300 * 50 / 100 = 150.
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void aspectRatioImageViewFixedBothWaysTakesTheWidthInAWindowWhenHeightIsUnspecified() {
		AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet().addAttribute(R.attr.fixedDimensions, "width|height").addAttribute(R.attr.relativeTo, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
		view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
		// The view is attached to the activity's window 300 pixels wide. Measured there with an
		// unspecified height, it must still give the same 300-by-150 result as the width-only
		// case, despite the relativeTo and widthRatio attributes.
		context.addContentView(view, new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void scrimInsetsLayoutsDrawTheScrimOverTheInsetsOnly() throws Exception {
		for (Class<?> cls : new Class<?>[]{ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class}) {
			// Each class must offer a (Context, AttributeSet) constructor; insetForeground sets
			// the scrim colour, the same ARGB value as Color.GREEN.
			ViewGroup layout = (ViewGroup) cls.getConstructor(android.content.Context.class, AttributeSet.class).newInstance(context, attrs(R.attr.insetForeground, "#ff00ff00"));
			layout.layout(0, 0, 100, 100);
			// getDeclaredMethod finds only a method the class declares itself, so each of the
			// three classes must declare fitSystemWindows; the rect gives a 10-pixel top inset and
			// no other inset.
			cls.getDeclaredMethod("fitSystemWindows", Rect.class).invoke(layout, new Rect(0, 10, 0, 0));
			Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
			layout.draw(new Canvas(bitmap));
			// Row 5 lies inside the 10-pixel top inset and row 50 below it; the simple class name
			// is the assertion message, so a failure names the layout.
			assertEquals(cls.getSimpleName(), Color.GREEN, bitmap.getPixel(50, 5));
			assertEquals(cls.getSimpleName(), Color.TRANSPARENT, bitmap.getPixel(50, 50));
		}
	}

	@Test
	public void slidingPanelIsGoneOnceItsAnimationEnds() {
		SlidingPanel panel = new SlidingPanel(context, attrs(android.R.attr.animationDuration, "200"));
		// The end callback is called directly with a null animation instead of running the 200 ms
		// animation, so the listener must not need its argument.
		panel.hideListener.onAnimationEnd(null);
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void scrollingTextViewCountsAsFocusedWithoutFocus() {
		assertTrue(new ScrollingTextView(context).isFocused());
	}

	@Test
	public void tintableImageViewFollowsItsTintListsStates() {
		TintableImageView view = new TintableImageView(context, attrs(R.attr.tint, "@android:color/primary_text_light"));
		ColorStateList tint = context.getResources().getColorStateList(android.R.color.primary_text_light, null);
		view.setEnabled(false);
		// A negated state id in the array marks that state as absent, so this picks the tint
		// list's colour for a disabled view; the filter must apply that colour with SRC_IN.
		assertEquals(new PorterDuffColorFilter(tint.getColorForState(new int[]{-android.R.attr.state_enabled}, 0), PorterDuff.Mode.SRC_IN), view.getColorFilter());
	}

	@Test
	public void maxTextureSizeLinearLayoutDrawsOnce() {
		MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(context, null);
		layout.layout(0, 0, 10, 10);
		// The flag is clear before the first draw and set after it, so the layout draws once and
		// then asks to be skipped.
		assertFalse(layout.willNotDraw());
		layout.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		assertTrue(layout.willNotDraw());
	}

	@Test
	public void nestedScrollWebViewScrollsItsParentWhileTouched() {
		NestedScrollView parent = new NestedScrollView(context);
		NestedScrollWebView webView = new NestedScrollWebView(context);
		parent.addView(webView);
		long now = SystemClock.uptimeMillis();
		// Down and up share the same time and point and differ only in action, so the nested
		// scroll must start on down and end on up.
		webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(webView.hasNestedScrollingParent());
		webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		assertFalse(webView.hasNestedScrollingParent());
	}

	@Test
	public void selectiveDividerItemDecorationLeavesOutTheDividerWhereTheItemSays() {
		RecyclerView list = new RecyclerView(context);
		list.setLayoutManager(new LinearLayoutManager(context));
		// Three rows whose view type is 1 only at position 1; onCreateViewHolder turns that type
		// into a Row with its divider flag on.
		list.setAdapter(new RecyclerView.Adapter<Row>() {
			@Override
			public Row onCreateViewHolder(ViewGroup parent, int viewType) {
				return new Row(new View(context), viewType == 1);
			}

			@Override
			public void onBindViewHolder(Row holder, int position) {
			}

			@Override
			public int getItemViewType(int position) {
				return position == 1 ? 1 : 0;
			}

			@Override
			public int getItemCount() {
				return 3;
			}
		});
		// Measuring and laying out at 100 by 300 creates the child views that getChildAt returns
		// below.
		list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 100, 300);
		// The RecyclerView.State argument is null in both calls below, so getItemOffsets must work
		// from the view and its holder alone.
		SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL);
		int padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);

		Rect withDivider = new Rect(), without = new Rect();
		// Child 1 holds the row whose flag is on, and child 2 a row whose flag is off.
		decoration.getItemOffsets(withDivider, list.getChildAt(1), list, null);
		decoration.getItemOffsets(without, list.getChildAt(2), list, null);
		// With the divider, the top offset must exceed twice the padding; without it, only a
		// bottom offset of one padding remains.
		assertTrue(withDivider.top > 2 * padding);
		assertEquals(new Rect(0, 0, 0, padding), without);
	}

	/**
	 * Answers the decoration's per-item question from the flag fixed at creation.
	 */
	static class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerFilter {
		private final boolean divider;

		Row(View view, boolean divider) {
			super(view);
			this.divider = divider;
		}

		@Override
		public boolean isDividerEnabled() {
			return divider;
		}
	}
}
