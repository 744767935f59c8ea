/*
 * Static helpers that read from a context's theme. Color attributes go through getColor, which
 * reads one attribute with obtainStyledAttributes and recycles the array. Theme references resolve
 * through resolveAttribute. getThemeContext wraps a context in another theme, so the toolbar and
 * accent helpers can read from it.
 */
package com.mivorio.dev353832.app746232;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and theme references from a context's theme.
 */
public final class ThemeAttrs {

	private ThemeAttrs() {
	}

	/** The color the attribute holds (the default color of a color list), 0 when it holds none. */
	public static int resolveColor(Context context, int attr) {
		return getColor(context, attr, 0);
	}

	/** The theme or style the attribute refers to, 0 when it refers to none. */
	public static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows references to their final value, so an attribute pointing to a
		// style yields that style's id; a false return means the theme lacks the attribute.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** The context under the given theme laid over the context's own. */
	public static Context getThemeContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The theme's primary text color, which the toolbar's text and icons take. */
	public static int getToolbarTextColor(Context themeContext) {
		return resolveColor(themeContext, android.R.attr.textColorPrimary);
	}

	/** The theme's accent color, or fallback when the theme has none. */
	public static int getAccentColor(Context themeContext, int fallback) {
		return getColor(themeContext, android.R.attr.colorAccent, fallback);
	}

	private static int getColor(Context context, int attr, int fallback) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		try {
			// The fallback is returned when the attribute is unset or holds no color.
			return values.getColor(0, fallback);
		} finally {
			// The TypedArray goes back to the pool even when getColor throws.
			values.recycle();
		}
	}
}
