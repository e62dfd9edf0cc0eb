package com.mivorio.dev640835.app635264;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from the current theme and from the style that R.attr.toolbar_theme names, for
 * the screens' player controls.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The style or resource id that a theme attribute points at, 0 if it is not set. */
	public static int resolveThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The colour of a theme attribute such as R.attr.colorPrimary. */
	public static int getAttrColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
	}

	/** The context themed with a style, to read that style's colours. */
	public static Context resolveTheme(Context context, int styleResId) {
		return new ContextThemeWrapper(context, styleResId);
	}

	/** Primary text colour of a themed context. */
	public static int getForegroundColor(Context themed) {
		return getColor(themed, android.R.attr.textColorPrimary, 0xdfffffff);
	}

	/** Secondary text colour of a themed context, for inactive icons; defaultColor if it has none. */
	public static int getInactiveColor(Context themed, int defaultColor) {
		return getColor(themed, android.R.attr.textColorSecondary, defaultColor);
	}

	private static int getColor(Context themed, int attr, int defaultColor) {
		TypedArray a = themed.obtainStyledAttributes(new int[]{attr});
		int color = a.getColor(0, defaultColor);
		a.recycle();
		return color;
	}
}
