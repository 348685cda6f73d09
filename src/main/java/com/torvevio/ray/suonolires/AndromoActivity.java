/*
 * Fixes the order in which each screen starts up. onCreate asks the subclass for its layout first,
 * then installs the layout's toolbar. onPostCreate runs after the subclass's own onCreate, so the
 * colours it passes reach views that already exist. onStart reports a view on every start, while
 * onResume posts the ad load to the main-thread handler only once per instance, and onDestroy
 * withdraws that post if it has not yet run. ThemeChecker stands apart and shares no state with
 * the activity.
 */
package com.torvevio.ray.suonolires;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Locale;

/**
 * Base of the app's screens. It sets the screen's layout and its toolbar, passes the theme colours
 * to the screen once its views exist, reports each view of the screen to analytics and asks the
 * screen once to load its ads after it starts.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Bound to the main looper, so onDelayedAdLoad runs on the UI thread, after the onResume that
	 * posted it has returned.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Never reset, so resuming the same instance after a pause posts nothing; a recreated activity
	 * is a new instance and posts again.
	 */
	private boolean delayedAdLoadPosted;

	/**
	 * Kept in a field so that onDestroy can remove exactly this callback from the handler.
	 */
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean isDetailActivity();

	/**
	 * When true, the toolbar shows the up button.
	 */
	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	/**
	 * When true, the toolbar @id/toolbar of the layout becomes the action bar.
	 */
	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Sets the screen's layout; called from onCreate before anything else of the screen.
	 */
	protected abstract void setContentView();

	/**
	 * Gets the theme's primary colour and the text colour of the toolbar theme (-1 when the theme
	 * has no toolbar theme), once the screen has built its views.
	 */
	protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before the findViewById below, which only finds views of the layout set here.
		setContentView();

		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			// A layout without @id/toolbar leaves the action bar as the theme provides it, and no
			// up button is set.
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null && isParentReachable()) {
					actionBar.setDisplayHomeAsUpEnabled(true);
				}
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The screen's onCreate has run by now, so the views it inflates can take the colours.
		int textColor = -1;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			// The text colour is read through a context wrapped in the toolbar theme, so it comes
			// from that theme rather than the screen's own.
			textColor = ThemeUtils.getTextColor(ThemeUtils.wrapContext(this, toolbarTheme));
		}
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), textColor);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Sent on every start, so coming back to the screen from another app counts as another
		// view.
		Analytics.trackEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The ads are loaded once, after the screen has first come up.
		if (!delayedAdLoadPosted) {
			delayedAdLoadPosted = true;
			handler.post(delayedAdLoad);
		}
	}

	@Override
	protected void onDestroy() {
		// Drops the posted ad load if the screen is destroyed before the main looper ran it, so
		// onDelayedAdLoad does not run on a destroyed screen.
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/**
	 * Called once after the screen has started; screens load their ads here.
	 */
	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int titleId) {
		// Falls back to the activity title when getSupportActionBar returns null, for example when
		// the toolbar is disabled.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		}
		else {
			setTitle(titleId);
		}
	}

	/**
	 * Ends a screen's onCreateOptionsMenu after it has inflated its menu with inflater; the menu
	 * is shown when showMenu is true.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
		// super runs first for its own menu handling; showMenu can then only turn the result to
		// false, never to true.
		return super.onCreateOptionsMenu(menu) && showMenu;
	}

	/**
	 * Tells whether a screen runs under a theme whose name contains a given word.
	 */
	public static class ThemeChecker
	{
		/**
		 * True when the name of the context's theme (the activity's, else the application's)
		 * contains name, ignoring case.
		 */
		public boolean hasTheme(Context context, String name) {
			// Starts from the application theme; a resource id of 0 means no theme was declared,
			// and the method answers false.
			int themeId = context.getApplicationInfo().theme;
			if (context instanceof Activity) {
				try {
					// An activity's own manifest theme overrides the application's;
					// getThemeResource gives the application theme when the activity declares
					// none.
					themeId = context.getPackageManager()
						.getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
				}
				catch (PackageManager.NameNotFoundException e) {
					// not a declared activity: the application's theme stands
				}
			}
			if (themeId == 0) {
				return false;
			}
			// getResourceEntryName gives the bare name without package or type; for example, with
			// a theme named AppTheme.Dark, hasTheme(context, "dark") is true.
			String themeName = context.getResources().getResourceEntryName(themeId);
			return themeName.toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US));
		}
	}
}
