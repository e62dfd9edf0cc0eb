/*
 * Each touch gesture opens a vertical nested scroll on ACTION_DOWN and closes it on up, cancel or
 * pointer changes, with every nested-scrolling call delegated to a NestedScrollingChildHelper. On
 * each move, the finger's travel is offered to the parent before and after the WebView takes its
 * own share. Shifts of the view in the window that the parent reports are accumulated in
 * scrollOffset. A copy of each event is offset by that total before the WebView sees it, so its
 * coordinates account for how far the parent has moved the view.
 */
package com.mivorio.dev640835.app635264;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that implements NestedScrollingChild so that a nested scrolling
 * parent can react to its vertical scrolling.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Reused across move events: scrollOffsetBuf receives the parent's consumed distances and
     * scrollConsumed the view's shift in the window, matching the argument order of
     * dispatchNestedPreScroll.
     */
    private final int[] scrollConsumed = new int[2];
    private final int[] scrollOffsetBuf = new int[2];
    /**
     * Last pointer y in view coordinates, adjusted for window shifts, used to compute each move's
     * delta.
     */
    private int lastY;
    private NestedScrollingChildHelper scrollHelper;
    /**
     * Total vertical shift reported by the parent since ACTION_DOWN, applied to every copied
     * event.
     */
    private int scrollOffset;


    public NestedScrollWebView(Context context) {
        super(context);
        initHelper();
    }


    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHelper();
    }


    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHelper();
    }


    private void initHelper() {
        scrollHelper = new NestedScrollingChildHelper(this);
        // Must follow creation of scrollHelper, because the overridden setNestedScrollingEnabled
        // delegates to it.
        setNestedScrollingEnabled(true);
    }


    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return scrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }


    @Override

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return scrollHelper.dispatchNestedPreFling(velocityX, velocityY);
    }


    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return scrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }


    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return scrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }


    @Override
    public boolean hasNestedScrollingParent() {
        return scrollHelper.hasNestedScrollingParent();
    }


    @Override
    public boolean isNestedScrollingEnabled() {
        return scrollHelper.isNestedScrollingEnabled();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        // Copy that gets the nested-scroll offsets, leaving the original event unchanged.
        final MotionEvent vtev = MotionEvent.obtain(event);
        final int action = MotionEventCompat.getActionMasked(event);

        // Reset at each new gesture so that offsets from a previous gesture do not carry over.
        if (action == MotionEvent.ACTION_DOWN)
            scrollOffset = 0;

        final int y = (int) event.getY();
        vtev.offsetLocation(0, scrollOffset);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                startNestedScroll(SCROLL_AXIS_VERTICAL);

                // The original event, not the shifted copy, is passed on for ACTION_DOWN;
                // scrollOffset is zero at this point anyway.
                result = super.onTouchEvent(event);
                break;

            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up, e.g. lastY 300 and y 280 give 20.
                int deltaY = lastY - y;
                if (dispatchNestedPreScroll(0, deltaY, scrollOffsetBuf, scrollConsumed)) {
                    // The parent's consumed share is removed from the delta, and the copy is
                    // shifted by how far the view moved in the window.
                    deltaY -= scrollOffsetBuf[1];
                    vtev.offsetLocation(0, scrollConsumed[1]);
                    scrollOffset += scrollConsumed[1];
                }

                final int oldY = getScrollY();
                lastY = y - scrollConsumed[1];

                // The WebView's own scroll cannot go above 0, and the part it cannot take stays in
                // deltaY; e.g. oldY 10 and deltaY -30 give newScrollY 0 and a leftover of -20.
                final int newScrollY = Math.max(0, oldY + deltaY);
                deltaY -= newScrollY - oldY;

                // The leftover is offered to the parent as unconsumed distance; any resulting
                // window shift also moves lastY and the copied event.
                if (dispatchNestedScroll(0, newScrollY - deltaY, 0, deltaY, scrollConsumed)) {
                    lastY -= scrollConsumed[1];
                    vtev.offsetLocation(0, scrollConsumed[1]);
                    scrollOffset += scrollConsumed[1];
                }

                result = super.onTouchEvent(vtev);
                break;

            // Pointer changes end the nested scroll just as up and cancel do; all four pass the
            // shifted copy on.
            case MotionEvent.ACTION_POINTER_DOWN:

            case MotionEvent.ACTION_POINTER_UP:

            case MotionEvent.ACTION_UP:

            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();

                result = super.onTouchEvent(vtev);
                break;
        }
        // The copy from MotionEvent.obtain is recycled on every path, including actions that match
        // no case.
        vtev.recycle();
        return result;
    }


    @Override
    public void setNestedScrollingEnabled(boolean flag) {
        scrollHelper.setNestedScrollingEnabled(flag);
    }


    @Override
    public boolean startNestedScroll(int axes) {
        return scrollHelper.startNestedScroll(axes);
    }


    @Override
    public void stopNestedScroll() {
        scrollHelper.stopNestedScroll();
    }
}
