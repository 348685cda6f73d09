/*
 * Static helpers that each build a one-attribute TypedArray or TypedValue from the context's theme
 * and turn it into a resource id or a colour.
 */
package com.torvevio.ray.suonolires;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeUtils
{
	private ThemeUtils() {
	}

	/**
	 * The resource id an attribute of the theme refers to, or 0 when the theme does not set it.
	 */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows references, so resourceId is that of the last resource reached.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * The colour an attribute of the theme gives (a colour or a colour resource), 0 when unset.
	 */
	public static int resolveColor(Context context, int attr) {
		TypedArray array = context.obtainStyledAttributes(new int[] {attr});
		int color = array.getColor(0, 0);
		// Recycling returns the array to a shared pool, so it is read before this call and never
		// after.
		array.recycle();
		return color;
	}

	/**
	 * The context with a theme (or theme overlay) applied over its own theme.
	 */
	public static Context wrapContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The primary text colour of the context's theme.
	 */
	public static int getTextColor(Context context) {
		TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
		int color = array.getColor(0, Color.BLACK);
		array.recycle();
		return color;
	}

	/**
	 * The active colour faded by the theme's alpha for disabled items.
	 */
	public static int getInactiveColor(Context context, int activeColor) {
		TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
		// 0.5 is used when the theme has no disabledAlpha.
		float alpha = array.getFloat(0, 0.5f);
		array.recycle();
		// The scaled alpha replaces the top byte and the RGB bits stay; e.g. 0xFF2196F3 with alpha
		// 0.5 gives round(127.5) = 128 = 0x80, so the result is 0x802196F3.
		return (Math.round(Color.alpha(activeColor) * alpha) << 24) | (activeColor & 0x00FFFFFF);
	}
}
