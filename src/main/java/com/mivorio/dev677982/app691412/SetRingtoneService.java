/*
 * Runs on the IntentService worker thread, one request at a time. A request carries the track, its
 * asset folder and the ringtone type as extras named with PREFIX. The answer is a local broadcast
 * whose action is PREFIX plus the result, and it carries the same track back. On Android 10 and
 * later the media store places the file through a relative path. Before that, the file is written
 * into public external storage and its path is then registered.
 */
package com.mivorio.dev677982.app691412;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the sounds folder of a ringtone type, adds it to the media store, makes it
 * the default sound of that type and answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Senders and receivers must use this same prefix for the extras and the answer actions.
	 */
	private static final String PREFIX = "com.mivorio.dev677982.app691412.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A request without a type sets the phone ringtone.
		final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Starts as ERROR, so any failure before the last step sends ERROR.
		String result = "ERROR";
		// An alarm type goes to the alarms folder and a notification type to the notifications
		// folder; every other type, TYPE_RINGTONE included, goes to the ringtones folder.
		final String folderName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		// Asset paths are built as in Playlist.getAssetPath: folder "x" and url "bell.mp3" give
		// "x/bell.mp3", and with no folder the url is used alone. A track that is not an asset is
		// read from its URL.
		try (InputStream in = item.isAsset() ? getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url)
				: new URL(item.url).openStream()) {
			final String name = Uri.parse(item.url).getLastPathSegment();
			final String mimeType = URLConnection.guessContentTypeFromName(name);
			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			// Each flag is true only for its own type.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			final Uri sound;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The media store places the file in the sounds folder and hands out its stream.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
				sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				try (OutputStream out = getContentResolver().openOutputStream(sound)) {
					copy(in, out);
				}
			} else {
				final File directory = Environment.getExternalStoragePublicDirectory(folderName);
				directory.mkdirs();
				final File file = new File(directory, name);
				try (OutputStream out = new FileOutputStream(file)) {
					copy(in, out);
				}
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				// The insert goes to the media store content URI that matches the file's path.
				sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			// Reached only after the copy and the insert have finished without an exception.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			result = "RINGTONE_SET";
		} catch (IOException | RuntimeException e) {
			// The error is only logged, and the answer stays ERROR.
			e.printStackTrace();
		}
		final Intent answer = new Intent(PREFIX + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		// The track is echoed back, so receivers can tell which request this answer belongs to.
		answer.putExtra(PREFIX + "AUDIO_ITEM", item);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}

	/**
	 * Reads until read returns no bytes; it does not close the streams, which the callers'
	 * try-with-resources blocks close.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		final byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
	}
}
