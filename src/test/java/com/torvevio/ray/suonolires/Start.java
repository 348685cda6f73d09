/*
 * Prints, for each activity in this package that answers the launcher intent, its action-bar
 * title, every row's title and description, and the player bar's track title and times, then
 * destroys it before the next one.
 */
package com.torvevio.ray.suonolires;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: opens each launcher activity of the manifest as the host would and prints what its
 * screen shows. It asserts nothing; run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setPackage(host.app.getPackageName());
		// queryIntentActivities reads the manifest, so a new launcher activity is covered with no
		// change here.
		for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
			Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller =
				Robolectric.buildActivity(cls, new Intent(launcher).setClass(host.app, cls)).setup();
			AppCompatActivity activity = (AppCompatActivity) controller.get();
			final RecyclerView list = activity.findViewById(R.id.recycler);
			// The wait's result is ignored: a list still empty after 10 seconds prints only its
			// title and player bar.
			host.runUntil(() -> list.getChildCount() > 0, 10000);
			System.out.println("== " + activity.getSupportActionBar().getTitle());
			for (int i = 0; i < list.getChildCount(); i++) {
				System.out.println("  " + text(list.getChildAt(i), R.id.row_title) + "  " + text(list.getChildAt(i), R.id.row_description));
			}
			System.out.println("  [" + text(activity.getWindow().getDecorView(), R.id.track_title) + "  "
				+ text(activity.getWindow().getDecorView(), R.id.time_current) + " / "
				+ text(activity.getWindow().getDecorView(), R.id.time_total) + "]");
			controller.pause().stop().destroy();
		}
	}

	private static String text(View parent, int id) {
		View view = parent.findViewById(id);
		// Missing, non-text or not visible views print as an empty string.
		return view instanceof TextView && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
	}
}
