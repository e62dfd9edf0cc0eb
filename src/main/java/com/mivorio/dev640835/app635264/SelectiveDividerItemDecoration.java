package com.mivorio.dev640835.app635264;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
	* Divider {@link android.support.v7.widget.RecyclerView.ItemDecoration} that conditionally draws divider.
	* Either a default controls all dividers or a {@link DividerFilter} view holder controls its own.
	*/
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
	private Drawable	divider;
	private int				orientation;
	private int dividerSpacing;
	private int edgeSpacing;
	private boolean defaultVisible;
	private boolean hasHeader;

	public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
		TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
		divider = a.getDrawable(0);
		a.recycle();

		if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
			throw new IllegalArgumentException("invalid orientation");
		}
		this.orientation = orientation;
		hasHeader = true;
		dividerSpacing = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		edgeSpacing = dividerSpacing;
	}

	/**
	 * A DividerFilter holder decides for itself; any other holder uses defaultVisible.
	 */
	private boolean shouldDrawDivider(View view, RecyclerView parent) {
		boolean drawDivider;
		RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
		if (holder instanceof DividerFilter) {
			drawDivider = ((DividerFilter) holder).isDividerEnabled();
		} else {
			drawDivider = defaultVisible;
		}

		return drawDivider;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// hasHeader is always true here, so index 1 gets the leading edge space and index 0 never
		// gets a divider. The else-if means a two-item list gets only the leading space. Example
		// with 16 px spacing and a 1 px divider, vertical: index 1 with a divider gets top 16 + 16
		// + 1 = 33; the last item gets top 17 and bottom 16.
		int index = parent.getChildLayoutPosition(view);

		int itemCount = parent.getAdapter().getItemCount();

		// Handle spacing around edges
		int startEdge = 0;
		int endEdge = 0;
		if (index == (hasHeader ? 1 : 0)) {
			// Add space after the header or before the first item if there is no header
			startEdge = edgeSpacing;
		} else if (index == parent.getAdapter().getItemCount() - 1) {
			// Add space after last item
			endEdge = edgeSpacing;
		}

		if (index > 0 && shouldDrawDivider(view, parent)) {
			startEdge += dividerSpacing;

			if (orientation == LinearLayoutManager.VERTICAL) {
				// Room for the divider above the item
				outRect.set(0, divider.getIntrinsicHeight(), 0, 0);

				// Divider above the item plus edge spacing
				outRect.set(0, startEdge + divider.getIntrinsicHeight(), 0, endEdge);
			} else {
				// Room for the divider before the item
				outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);

				// Divider before the item plus edge spacing
				outRect.set(startEdge + divider.getIntrinsicWidth(), 0, endEdge, 0);
			}
		} else {
			if (orientation == LinearLayoutManager.VERTICAL) {
				// Edge is above 1st item and below last
				outRect.set(0, startEdge, 0, endEdge);
			} else {
				// Edge is before 1st item and after last
				outRect.set(startEdge, 0, endEdge, 0);
			}
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		if (orientation == LinearLayoutManager.VERTICAL) {
			final int left = parent.getPaddingLeft();
			final int right = parent.getWidth() - parent.getPaddingRight();
			final int childCount = parent.getChildCount();
			final int height = divider.getIntrinsicHeight();

			// Starts at 1, so the first attached child never gets a divider drawn, whatever its
			// adapter position.
			for (int i = 1; i < childCount; i++) {
				final View child = parent.getChildAt(i);

				boolean drawDivider = shouldDrawDivider(child, parent);
				if (drawDivider) {
					final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					// Adding 0.5 before truncating rounds a non-negative translation to the
					// nearest pixel, so the divider follows an item while it animates.
					final int translation = (int) (child.getTranslationY() + 0.5f);
					// The divider is drawn in the space getItemOffsets reserved above the item's
					// top margin.
					final int top = child.getTop() - params.topMargin - height + translation;

					divider.setBounds(left, top, right, top + height);
					divider.draw(c);
				}
			}
		} else {
			final int top = parent.getPaddingTop();
			final int bottom = parent.getHeight() - parent.getPaddingBottom();
			final int childCount = parent.getChildCount();
			final int width = divider.getIntrinsicWidth();

			for (int i = 1; i < childCount; i++) {
				final View child = parent.getChildAt(i);

				boolean drawDivider = shouldDrawDivider(child, parent);
				if (drawDivider) {
					final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					final int translation = (int) (child.getTranslationX() + 0.5f);
					final int start = child.getLeft() - params.leftMargin - width + translation;

					divider.setBounds(start, top, start + width, bottom);
					divider.draw(c);
				}
			}
		}
	}

	/**
		* Interface that provides ability to have choose which dividers are drawn
		*/
	public static interface DividerFilter {

		/**
		* Indicates whether a divider should be drawn before this item.
		*
		* @return if true then divider shown before this item
		*/
		boolean isDividerEnabled();
	}
}
