/*
 * A base activity that drives a fixed setup order for its subclasses. onCreate sets the title
 * feature, calls setContentView(), and turns on up navigation. onPostCreate resolves the toolbar
 * color, may tint the status bar, and passes the color to onToolbarSwatchReady. The first onStart
 * posts one call to onDelayedAdLoad, and onDestroy drops it if it has not run. Up navigation uses
 * getParentClass, which goes through isParentReachable and getParentClassNamesArray, to choose
 * between finishing alone and reopening a parent screen.
 */
package com.mivorio.dev353832.app746232;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

import java.util.Locale;

/**
 * The base of the player screens. It puts up the screen's content through {@link #setContentView()},
 * keeps the theme's action bar (title, menu, up navigation to the parent screen), hands the
 * toolbar color to the screen once its views exist, and asks the screen to load its ad once after
 * its first start.
 */
public abstract class MivorioActivity extends FragmentActivity {

	/**
	 * Tells whether a context runs under a theme of the named family, e.g. "material"; the screens
	 * reach their parent screen only then.
	 */
	public static class ParentChecker {
		/**
		 * Matches against the theme's resource entry name. A theme named "Theme.Material.Light" is
		 * lower-cased to "theme.material.light", which contains "material".
		 */
		public boolean isReachable(Context context, String themeFamily) {
			int theme = context.getApplicationInfo().theme;
			if (context instanceof Activity) {
				Activity activity = (Activity)context;
				try {
					// getThemeResource gives the activity's own theme, or the application's when
					// the activity has none.
					theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
				} catch (PackageManager.NameNotFoundException e) {
					// The application's theme stands.
				}
			}
			// A theme id of 0 means no theme, and then the answer is false.
			return theme != 0 && context.getResources().getResourceEntryName(theme).toLowerCase(Locale.US)
					.contains(themeFamily.toLowerCase(Locale.US));
		}
	}

	/**
	 * Created during construction on the main thread, so it posts to the main looper.
	 */
	private final Handler handler = new Handler();
	/**
	 * Never reset, so the ad load is scheduled once per activity instance even across stop and
	 * start.
	 */
	private boolean adLoadScheduled;
	private final Runnable delayedAdLoad = new Runnable() {
		public void run() {
			onDelayedAdLoad();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before the content is set, hence before
		// super.onCreate and setContentView().
		if (!isToolbarEnabled()) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			// Up is shown for a detail screen, or when a parent screen can be resolved.
			actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || getParentClass() != null);
		}
	}

	/**
	 * The screen's views exist now, so the screen gets the toolbar color (-1 without one) and -1 as
	 * the text color, which tells it to take that from its toolbar theme.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Without a toolbar, or when the attribute resolves to 0, the color counts as none.
		int toolbarColor = isToolbarEnabled() ? ThemeAttrs.resolveColor(this, android.R.attr.colorPrimary) : 0;
		// setStatusBarColor exists only from Lollipop on.
		if (toolbarColor != 0 && getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(toolbarColor);
		}
		// A 0 color is passed on as -1, so subclasses see only -1 for none.
		onToolbarSwatchReady(toolbarColor != 0 ? toolbarColor : -1, -1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!adLoadScheduled) {
			adLoadScheduled = true;
			// Posting rather than calling runs onDelayedAdLoad after onStart has returned, once
			// the current message is done.
			handler.post(delayedAdLoad);
		}
	}

	@Override
	protected void onDestroy() {
		// Drops the post if the activity goes away before it runs, so onDelayedAdLoad never
		// reaches a destroyed screen.
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu creation from the framework always asks for the default items as well.
		return onCreateOptionsMenu(getMenuInflater(), menu, true);
	}

	/**
	 * The screens build their own items and end here. With withDefaultItems the framework's
	 * default menu is built as well.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withDefaultItems) {
		return withDefaultItems ? super.onCreateOptionsMenu(menu) : true;
	}

	/**
	 * Up leaves a detail screen; any other screen opens its parent screen, brought to the front.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// A detail screen never opens a parent; it only finishes.
			Class<?> parent = isDetailActivity() ? null : getParentClass();
			if (parent != null) {
				Intent intent = new Intent(this, parent);
				// CLEAR_TOP with SINGLE_TOP reuses a parent already in the task and removes the
				// screens above it, instead of stacking a second copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			// Runs whether or not a parent was started, so Up always leaves this screen.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The first class named by getParentClassNamesArray that exists as another screen, or null.
	 */
	private Class<?> getParentClass() {
		// The names are read only when isParentReachable is true.
		String[] names = isParentReachable() ? getParentClassNamesArray() : null;
		if (names != null) {
			for (String name : names) {
				try {
					Class<?> parent = Class.forName(name);
					// Skips classes that are not activities and this screen's own class. For
					// ["x.Missing", "x.Main"], the first name throws and is skipped, and x.Main is
					// returned.
					if (Activity.class.isAssignableFrom(parent) && parent != getClass()) {
						return parent;
					}
				} catch (ClassNotFoundException e) {
					// Try the next name.
				}
			}
		}
		return null;
	}

	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	/**
	 * Called once, after the screen's first start, when the screen may load its ad.
	 */
	public void onDelayedAdLoad() {
	}

	/** Puts up the screen's content; called by onCreate before it returns. */
	protected abstract void setContentView();

	/** The toolbar color and its text color, -1 for none. */
	protected abstract void onToolbarSwatchReady(int colorValue, int textColorValue);

	/**
	 * Fully qualified class names, tried in order.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	/** Whether the window's status bar takes the toolbar color. */
	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();
}
