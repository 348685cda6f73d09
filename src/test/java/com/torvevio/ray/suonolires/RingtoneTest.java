/*
 * Drives the context menu of Audio487924 to set a track as notification or alarm sound, with
 * MediaStoreProvider registered under MediaStore.AUTHORITY. setUp mounts storage, turns
 * write-settings off and collects SetRingtoneService's RINGTONE_SET and ERROR broadcasts in
 * results. select remembers how many results there were, and assertSet waits for exactly one more,
 * then reads the chosen default back through RingtoneManager, the provider and the shared folder.
 * Context-menu group 2 sets the notification sound and group 3 the alarm, with the track position
 * as item id.
 */
package com.torvevio.ray.suonolires;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A track of Audio487924 set as notification or alarm sound through the context menu,
 * the write-settings and storage permission steps, and the refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

	private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

	private Host host;
	private Audio487924 activity;
	/**
	 * Every RINGTONE_SET or ERROR intent, in arrival order; tests count them to see whether
	 * anything was set.
	 */
	private final List<Intent> results = new ArrayList<>();
	// The number of results before the last context-menu selection.
	private int before;

	@Before
	public void setUp() {
		host = new Host();
		// The device's side: mounted storage, a media store, and write-settings off until the user allows it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		allowWriteSettings(false);
		IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
		filter.addAction(SetRingtoneService.ACTION_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent);
			}
		}, filter);
		activity = Robolectric.buildActivity(Audio487924.class).setup().get();
		final RecyclerView list = activity.findViewById(R.id.recycler);
		// Waits until at least the first three rows exist, since tests select positions up to 2.
		assertTrue(host.runUntil(() -> list.getChildCount() >= 3, 10000));
	}

	@Test
	public void setsNotificationAndAlarmSoundToTheAssetsBytes() throws Exception {
		// Both permissions are in place, so each selection sets at once: position 0, the Studio
		// Jingle asset, first as notification sound and then as alarm.
		allowWriteSettings(true);
		shadowOf(host.app).grantPermissions(STORAGE);
		select(2, 0);
		assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
		select(3, 0);
		assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
		// Exactly one broadcast per selection, two in all.
		assertEquals(2, results.size());
	}

	@Test
	public void writeSettingsConfirmComesFirstAndTheActionResumes() throws Exception {
		shadowOf(host.app).grantPermissions(STORAGE);
		// Without write-settings, the selection shows a confirm dialog instead of setting
		// anything.
		select(2, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.write_settings_permission_request), message(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.deliver();
		// The positive button opened the system write-settings screen for this package with
		// request code 50.
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
		assertEquals(Uri.parse("package:com.torvevio.ray.suonolires"), settings.intent.getData());
		assertEquals(50, settings.requestCode);
		// Nothing is set while the settings screen is open.
		host.run(300);
		assertEquals(0, results.size());

		// The result comes only after the app op is allowed, and the pending notification action
		// then runs.
		allowWriteSettings(true);
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
	}

	@Test
	public void storagePermissionIsAskedAndItsResultResumes() throws Exception {
		allowWriteSettings(true);
		// Write-settings is allowed but storage is not granted, so the selection requests the
		// permission with code 3 and sets nothing yet.
		select(3, 0);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(3, request.requestCode);
		assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
		host.run(300);
		assertEquals(0, results.size());

		// A refusal sets nothing.
		answerStorage(PackageManager.PERMISSION_DENIED);
		host.run(300);
		assertEquals(0, results.size());

		// With the rationale shown first, its OK asks again, and the grant sets the alarm (type 4).
		shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		select(3, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.file_save_permission_request), message(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.deliver();
		shadowOf(host.app).grantPermissions(STORAGE);
		answerStorage(PackageManager.PERMISSION_GRANTED);
		assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
	}

	@Test
	public void liveStreamAndMissingStorageAreRefusedWithTheirToasts() {
		allowWriteSettings(true);
		shadowOf(host.app).grantPermissions(STORAGE);
		// Position 2 is the live stream, which group 2 refuses with a toast.
		select(2, 2);
		assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
		// With storage removed, the alarm request for the asset is refused too, and neither
		// refusal sends a broadcast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		select(3, 0);
		assertEquals("Unable to set the alarm sound: external storage is not available", ShadowToast.getTextOfLatestToast());
		host.run(300);
		assertEquals(0, results.size());
	}

	@Test
	public void ringtoneEntryIsOfferedOnlyWithTelephony() {
		// Track 0's menu offers the ringtone entry only while telephony reports a phone type;
		// PHONE_TYPE_NONE drops that entry alone.
		assertEquals("[Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share]", titles());
		TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertEquals("[Track info, Set as notification sound, Set as alarm sound, Share]", titles());
	}

	@Test
	public void unreadableItemEndsInError() {
		// The service is started directly with an asset the folder lacks, so opening it fails.
		Intent intent = new Intent(host.app, SetRingtoneService.class)
			.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET))
			.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio487924/playlist_1")
			.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		host.app.startService(intent);
		assertTrue(host.runUntil(() -> results.size() == 1, 10000));
		assertEquals(SetRingtoneService.ACTION_ERROR, results.get(0).getAction());
		// The error message is the exception's text, naming the folder and the file joined with a
		// slash.
		assertEquals("java.io.FileNotFoundException: Audio487924/playlist_1/missing.wav",
			results.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
		// No default notification sound has been written.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
	}

	private void allowWriteSettings(boolean allowed) {
		AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
			allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
	}

	/**
	 * Answers the system's permission screen the way Android does, through the activity result.
	 */
	private void answerStorage(int result) {
		// Takes the pending request intent, so each call needs a request made before it; the reply
		// carries the permission name and its result at matching indexes.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
			.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {STORAGE})
			.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
	}

	private void select(int group, int position) {
		// Stored so assertSet can tell the result this selection causes from earlier ones.
		before = results.size();
		// The item id is the track position and the group picks the action: 2 for notification, 3
		// for alarm.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		host.deliver();
	}

	/**
	 * Waits for the RINGTONE_SET of the last selection and checks the default of the type is a
	 * media-store entry of that kind whose file, in the type's shared folder, holds the asset's bytes.
	 */
	private void assertSet(int type, String directory) throws Exception {
		// Exactly one new result is required; none, or a second one, fails the wait.
		assertTrue(host.runUntil(() -> results.size() == before + 1, 10000));
		assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, results.get(before).getAction());
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
		// The flag column follows the type, so a notification entry must have IS_NOTIFICATION set
		// to 1.
		String flag = type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM
			: MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
		String path;
		try (Cursor cursor = host.app.getContentResolver().query(uri,
				new String[] {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, flag}, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			path = cursor.getString(0);
			assertEquals("Studio Jingle", cursor.getString(1));
			// The 1 comes from MediaStoreProvider.query, which turns a stored true into 1.
			assertEquals(1, cursor.getInt(2));
		}
		// The file keeps the asset's name in the type's public folder, for example
		// Notifications/studio_jingle.wav for a notification sound.
		File file = new File(Environment.getExternalStoragePublicDirectory(directory), "studio_jingle.wav");
		assertEquals(file.getAbsolutePath(), path);
		try (InputStream in = host.app.getAssets().open("Audio487924/playlist_1/studio_jingle.wav")) {
			// The copy must match the asset byte for byte.
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
		}
	}

	private String titles() {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// Builds track 0's menu through the activity's own method, so the entries follow the
		// current telephony state.
		activity.onCreateTrackContextMenu(menu, 0);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		return titles.toString();
	}

	private static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * The device's media store, as far as the service and RingtoneManager use it: rows kept in
	 * memory, deleted by their file path, read and typed by their item URI.
	 */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Rows are looked up by id minus one; deleted rows stay in place as null, so later ids
		 * keep their index.
		 */
		private final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(new ContentValues(values));
			// The id is the new size, so the first insert returns id 1, and query and getType read
			// rows.get(0) for it.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			int count = 0;
			for (int i = 0; i < rows.size(); i++) {
				// Only selection args[0] is used, compared with each row's DATA; the selection
				// text is ignored, so callers must pass the file path first.
				if (rows.get(i) != null && args[0].equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA))) {
					rows.set(i, null);
					count++;
				}
			}
			return count;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				Object value = row.get(projection[i]);
				// Booleans become 1 or 0 because the cursor's getInt cannot parse a Boolean's text
				// as a number.
				values[i] = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value;
			}
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(values);
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			throw new UnsupportedOperationException();
		}
	}
}
