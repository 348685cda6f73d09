/*
 * Runs each request on IntentService's worker thread, one at a time. copyTrack writes the file,
 * addToMediaStore registers it, and RingtoneManager makes its URI the default. Each step needs the
 * one before it, so any IOException stops the chain and only the error broadcast goes out.
 */
package com.torvevio.ray.suonolires;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track is copied to
 * the shared folder of that kind of sound, entered in the media store as that kind, and set as
 * the default. The result is broadcast as RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

	static final String PREFIX = "com.torvevio.ray.suonolires.SetRingtoneService.";

	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	// 1 ringtone, 2 notification sound, 4 alarm sound, as RingtoneManager.TYPE_*
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

	static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String ACTION_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra means a ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		final Intent broadcastIntent = new Intent();
		// An intent matches a filter only if the filter lists each of its categories, so receivers
		// must list CATEGORY_DEFAULT.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			File file = copyTrack(item, folder, type);
			Uri uri = addToMediaStore(file, item, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			broadcastIntent.setAction(ACTION_RINGTONE_SET);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			broadcastIntent.setAction(ACTION_ERROR);
			broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, ex.toString());
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	/**
	 * Copies the track's bytes to the shared folder of the sound type, under the track's file name.
	 * An asset track is read from the playlist's asset folder, for example folder "tracks" with uri
	 * "a.mp3" gives "tracks/a.mp3"; any other track is read from its URL.
	 */
	private File copyTrack(AudioItem item, String folder, int type) throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
		dir.mkdirs();
		File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

		InputStream in;
		if (item.isAsset()) {
			// A null or empty folder reads the asset at the uri itself, e.g. "a.mp3".
			String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
			in = getAssets().open(path);
		}
		else {
			in = new URL(item.uri).openStream();
		}
		// The nested finally blocks close out before in, and still close in when the output file
		// cannot be created.
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// read may fill less than the buffer, so only count bytes are written; -1 marks
				// the end of the stream.
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}
			finally {
				out.close();
			}
		}
		finally {
			in.close();
		}
		return file;
	}

	/**
	 * Enters the file in the media store as a sound of the given type and returns its content URI.
	 */
	private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
		String path = file.getAbsolutePath();
		String name = file.getName();
		// The extension is lowercased, so "Song.MP3" gives "mp3"; a name with no dot uses the
		// whole name as its extension. An extension MimeTypeMap does not know gives a null MIME
		// type.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
			name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		// For types 1, 2 and 4 exactly one of these flags is true; any other type sets none of
		// them, while getDirectory files it under ringtones.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

		// A row left for the same file by an earlier run is replaced, not duplicated.
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
		Uri uri = getContentResolver().insert(contentUri, values);
		// insert returns null when the provider refuses the row; turning that into an IOException
		// sends it down the error broadcast path.
		if (uri == null) {
			throw new IOException("The media store did not accept " + path);
		}
		return uri;
	}

	private static String getDirectory(int type) {
		// Notification and alarm types get their own shared folders; every other value, ringtone
		// included, goes to the ringtones folder.
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

}
