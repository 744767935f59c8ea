/*
 * Stand-in for the ad service, which is not part of this build. It shows no ad: the ad container
 * stays empty and the screens run as they would without an ad.
 */
package com.mivorio.dev353832.app746232;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

	private AdHelper() {
	}

	/** Would load a content ad into container; shows none. */
	public static void loadContentAd(Activity activity, LinearLayout container) {
	}

	/** Would refresh the ads shown; there are none. */
	public static void refresh() {
	}
}
