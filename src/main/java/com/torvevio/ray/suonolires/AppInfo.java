/*
 * Stateless static helpers: one reads the app's label from the package manager, the other resolves
 * the theme's accent attribute through ThemeUtils.
 */
package com.torvevio.ray.suonolires;

import android.content.Context;

/**
 * The app's name and accent colour, as the screens show them.
 */
public final class AppInfo
{
	/**
	 * Private, so the class is never instantiated.
	 */
	private AppInfo() {
	}

	/**
	 * The app's label, for texts that name the app. The text is plain, so the accent colour the
	 * screens pass does not show in it.
	 */
	public static String getDisplayName(Context context, int accentColour) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * The accent colour of the context's theme.
	 */
	public static int resolveAccentColour(Context context) {
		return ThemeUtils.resolveColor(context, R.attr.colorAccent);
	}
}
