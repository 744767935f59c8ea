/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the extras.
 * setSound picks the shared folder and creates the media store entry, pathOf reads back the file
 * path the store assigned, and copyTrack fills that path from an asset, the cache or the network.
 * A failed copy deletes the entry again. Every outcome ends in exactly one broadcast.
 */
package com.mivorio.dev353832.app746232;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Makes a track the default ringtone, notification sound or alarm (RINGTONE_TYPE, one of
 * RingtoneManager.TYPE_*). It copies the track into the shared folder for that type on the
 * external storage: an asset from the playlist folder AUDIO_FOLDER, a remote file from the audio
 * cache when it is kept there, or else from its address. It adds the copy to the media store as
 * that kind of sound and sets it as the default. It answers with the local broadcast RINGTONE_SET,
 * or ERROR for a live stream or when a step fails.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Every extra name and broadcast action starts with this prefix, e.g. PREFIX + "ERROR".
	 */
	private static final String PREFIX = "com.mivorio.dev353832.app746232.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type gives 0, which matches none of the cases in setSound and so ends in
		// ERROR.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
		boolean set = false;
		// A missing item, a missing uri or a live stream is never copied and goes straight to
		// ERROR.
		if (item != null && item.uri != null && !item.type.isLiveStream()) {
			try {
				set = setSound(item, folder, type);
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			}
		}
		Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
		// Receivers whose filter lists the default category match only when the intent carries it.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		String directory;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			directory = Environment.DIRECTORY_RINGTONES;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			break;
		case RingtoneManager.TYPE_ALARM:
			directory = Environment.DIRECTORY_ALARMS;
			break;
		default:
			return false;
		}
		// The copy keeps the last path segment of the track's address, e.g. ".../shows/ep1.mp3"
		// gives "ep1.mp3"; an address with no path segment gives null and fails.
		String fileName = Uri.parse(item.uri).getLastPathSegment();
		if (fileName == null || fileName.length() == 0) {
			return false;
		}

		// The media store names the file in the shared folder; before Android 10 it takes the path.
		// The copy goes to the entry's path: Android 10 allows that through the manifest's
		// requestLegacyExternalStorage, Android 11 on for the app's own media files.
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		} else {
			values.put(MediaStore.MediaColumns.DATA,
					new File(Environment.getExternalStoragePublicDirectory(directory), fileName).getPath());
			values.put(MediaStore.MediaColumns.MIME_TYPE,
					MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName)));
		}
		ContentResolver resolver = getContentResolver();
		// The entry is created before the copy because its assigned path is the copy's
		// destination.
		Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			return false;
		}
		try {
			copyTrack(item, folder, new File(pathOf(uri)));
		} catch (IOException e) {
			// Removes the entry so a failed copy leaves no empty sound in the store; the exception
			// is rethrown for onHandleIntent to report as ERROR.
			resolver.delete(uri, null, null);
			throw e;
		}
		// Only reached after a complete copy, so the default always points at a filled file.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}

	private String pathOf(Uri uri) throws IOException {
		// DATA is read back on every version, so it holds the path the store chose from
		// DISPLAY_NAME and RELATIVE_PATH too.
		Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		try {
			if (cursor == null || !cursor.moveToFirst()) {
				throw new IOException("No media entry " + uri);
			}
			return cursor.getString(0);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/** An asset from the playlist folder; a remote file from the cache when kept there, else from its address. */
	private void copyTrack(AudioItem item, String folder, File file) throws IOException {
		// Creates the shared folder when it is absent.
		file.getParentFile().mkdirs();
		if (item.isAsset()) {
			// A null or empty folder means the asset path is the item's uri alone; e.g. folder
			// "pods" and uri "a.mp3" open "pods/a.mp3".
			copy(getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri), file);
			return;
		}
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		// A pinned cache entry whose file is still on disk is copied instead of downloading the
		// track again.
		if (cache != null && cache.getItem(item.uri).pinned && new File(cache.getPath(item.uri)).isFile()) {
			copy(new FileInputStream(cache.getPath(item.uri)), file);
		} else {
			Downloader.download(item.uri, file, "audio/*", Collections.singletonList("text/html"), null);
		}
	}

	private static void copy(InputStream in, File file) throws IOException {
		try {
			// The output is closed first, then the input, and the input is closed even when
			// opening the output fails.
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
