/*
 * Stands in for the Android host around the app's services, so tests can drive them under
 * Robolectric. The constructor clears static state left by earlier tests, sets the media and
 * temp-folder behaviour, and registers binders so bindService reaches live instances. service()
 * keeps one instance per class and rebuilds an IntentService that stopped itself with its latest
 * start id. deliver() moves Robolectric's queue of started intents into onStartCommand with rising
 * start ids, skipping bind-only intents, then runs the main looper; runUntil, run and advance add
 * polling and clock moves on top. Each simulated process needs a new Host, built before any screen
 * it starts.
 */
package com.torvevio.ray.suonolires;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run under Robolectric, done as Android does it: each service the app starts is
 * created once and handed its intents (an IntentService that has stopped itself is destroyed and made
 * anew), the bound services hand their binders to bindService, the media engine knows every data
 * source (a track of DURATION ms), java.io.tmpdir is the cache folder, and the main looper runs.
 */
final class Host {

	/**
	 * Every data source reports this length: 65000 ms, which the screens show as "1:05".
	 */
	static final int DURATION = 65000;

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One live instance per service class; only service() replaces an entry.
	 */
	private final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Compared by FilterComparison, which ignores extras, so any started intent equal in action
	 * and component to one of these is dropped by deliver().
	 */
	private final List<Intent.FilterComparison> bindOnly = new ArrayList<>();
	/**
	 * The last start id handed to each instance, checked against the id it passed to stopSelf.
	 */
	private final Map<Service, Integer> lastStartIds = new HashMap<>();
	/**
	 * One counter for all services, so start ids only grow within one Host.
	 */
	private int nextStartId = 1;

	Host() {
		// Each run is a new process: Robolectric keeps the app's static state from test to test.
		clearStatic(LocalBroadcastManager.class, "mInstance");
		clearStatic(AudioCacheService.class, "caches");
		// The playlist managers' static playlists are reset through their own setters.
		Audio487914_PlaylistManager.setCurrentPlaylist(null);
		Audio487924_PlaylistManager.setSharedPlaylist(null);
		// Android's runtime points java.io.tmpdir at the app's cache folder; the audio cache lives there.
		System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
		// Every source, whatever its path, gets the same MediaInfo: DURATION ms and no preparation
		// delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		// The screens bind the player with its START or PLAY intent and the cache with a plain one.
		bind(AudioService.class, AudioService.ACTION_PLAY);
		// Robolectric records each bindService intent as a started one too; these two are only bound.
		bindOnly.add(new Intent.FilterComparison(bind(AudioService.class, AudioService.ACTION_START)));
		// The cache service is bound with an intent that has a null action.
		bindOnly.add(new Intent.FilterComparison(bind(AudioCacheService.class, null)));
	}

	/**
	 * Sets a static field to null through reflection, private or not; a missing field or refused
	 * access fails Host construction with IllegalStateException.
	 */
	private static void clearStatic(Class<?> cls, String name) {
		try {
			Field field = cls.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Creates the service through service() and registers its onBind result for this exact intent,
	 * so a later bindService with an equal intent connects to that instance; the intent is
	 * returned so the constructor can mark it bind-only.
	 */
	private Intent bind(Class<? extends Service> cls, String action) {
		Intent intent = new Intent(action, null, app, cls);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
			service(cls).onBind(intent));
		return intent;
	}

	/**
	 * The running instance of a service, created when there is none.
	 */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		Service service = services.get(cls);
		// An instance is dropped only when it is an IntentService whose stopSelf id equals the
		// last id given to it; e.g. after starts 3 and 5, stopSelf(3) keeps it, stopSelf(5)
		// destroys it.
		if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()
				&& shadowOf(service).getStopSelfId() == lastStartIds.get(service)) {
			service.onDestroy();
			service = null;
		}
		if (service == null) {
			// create() runs onCreate only; starts come later through deliver().
			service = Robolectric.buildService(cls).create().get();
			services.put(cls, service);
		}
		return (T) service;
	}

	/**
	 * Hands every intent started so far to its service and runs what the main looper holds.
	 */
	void deliver() {
		Intent intent;
		// Each call removes the intent from the queue, so every start is handled once.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (bindOnly.contains(new Intent.FilterComparison(intent))) {
				continue;
			}
			try {
				// The target class is taken from the intent's component name.
				Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
				int startId = nextStartId++;
				// Recorded before onStartCommand so a stopSelf made during the call is compared
				// with this id.
				lastStartIds.put(service, startId);
				service.onStartCommand(intent, 0, startId);
			}
			catch (ClassNotFoundException ex) {
				throw new IllegalStateException(ex);
			}
		}
		// Runs only the main-looper tasks already due; the looper clock does not move.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the app, worker threads included, until done holds or the time is up; true when it holds.
	 */
	boolean runUntil(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		// The do-while gives at least one delivery and one check, even when millis is 0.
		do {
			deliver();
			if (done.getAsBoolean()) {
				return true;
			}
			try {
				// The pause lets worker threads make progress between passes.
				Thread.sleep(10);
			}
			catch (InterruptedException ex) {
				// The interrupt flag is restored and the loop goes on until the deadline.
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/**
	 * Runs the app for the given time, for work that has no end to wait for.
	 */
	void run(long millis) {
		// The condition never holds, so the run always lasts the full time.
		runUntil(() -> false, millis);
	}

	/**
	 * Moves the main looper's clock on, as for playback and blinking.
	 */
	void advance(long millis) {
		// Runs the tasks that come due within millis, then hands on any intents those tasks
		// started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		deliver();
	}
}
