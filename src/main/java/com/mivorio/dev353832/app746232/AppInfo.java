/*
 * Looks up the application's display label, through its string resource when the manifest gives
 * one and otherwise through the package manager's label loader.
 */
package com.mivorio.dev353832.app746232;

import android.content.Context;

/**
 * The application's name, as its manifest labels it.
 */
public final class AppInfo {

	/**
	 * No instances; both methods are static.
	 */
	private AppInfo() {
	}

	/** The string resource of the application's label, 0 when the label is not a resource. */
	public static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The name held by appNameResId, or the application's label when appNameResId is 0. */
	public static String getAppName(Context context, int appNameResId) {
		if (appNameResId != 0) {
			return context.getString(appNameResId);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
