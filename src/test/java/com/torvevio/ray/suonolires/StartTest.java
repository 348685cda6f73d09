/*
 * Opens Audio487914 and checks its title, rows and idle player bar, then that the list is a
 * DetachingRecyclerView whose adapter is gone after destroy; a second test reads Glide's decode
 * format.
 */
package com.torvevio.ray.suonolires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

/**
 * Each launcher screen opens with its title, its rows and the player bar; Glide
 * takes GlideConfiguration from the manifest; the list drops its adapter when the screen goes.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void screensOpenWithTitleRowsAndPlayerBar() {
		Host host = new Host();
		ActivityController<Audio487914> controller = Robolectric.buildActivity(Audio487914.class).setup();
		Audio487914 activity = controller.get();
		final RecyclerView list = activity.findViewById(R.id.recycler);
		// The list must hold exactly three rows; with nothing playing, the bar shows No track and
		// Play, with Pause gone.
		assertTrue(host.runUntil(() -> list.getChildCount() == 3, 5000));
		assertEquals("Relaxing Sounds", activity.getSupportActionBar().getTitle());
		assertEquals("Ocean Waves", ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
		assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

		assertTrue(list instanceof DetachingRecyclerView);
		controller.pause().stop().destroy();
		assertNull(list.getAdapter());
	}

	@Test
	public void glideUsesTheConfiguredDecodeFormat() throws Exception {
		Glide glide = Glide.get(new Host().app);
		// getDecodeFormat is reached by reflection; the assertion fails unless the manifest's
		// GlideConfiguration set PREFER_ARGB_8888.
		Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		getDecodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
	}
}
