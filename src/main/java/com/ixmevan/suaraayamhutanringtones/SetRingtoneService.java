package com.ixmevan.suaraayamhutanringtones;

import android.app.IntentService;
import android.content.ContentResolver;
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
 * Copies a track (an asset under AUDIO_FOLDER, or a URL) to the shared Ringtones, Notifications or
 * Alarms folder, registers the copy with the media store and makes it the default sound of that
 * type. The callers have already checked the permissions, the storage and that the track is not a
 * live stream. The outcome goes out as a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra("com.ixmevan.suaraayamhutanringtones.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.ixmevan.suaraayamhutanringtones.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String action = "com.ixmevan.suaraayamhutanringtones.SetRingtoneService.ERROR";

		try
		{
			File file = copyToSharedStorage(item, folder, type);
			Uri uri = register(file, item.title, type);

			// A null uri means the media store refused the row.
			if (uri != null)
			{
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				action = "com.ixmevan.suaraayamhutanringtones.SetRingtoneService.RINGTONE_SET";
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private File copyToSharedStorage(AudioItem item, String folder, int type) throws IOException
	{
		// The copy keeps the file name of the asset or URL, so "Audio482068/playlist_0/Dawn.mp3"
		// becomes Ringtones/Dawn.mp3 (or Notifications/, Alarms/) and overwrites an earlier copy.
		String directory = Environment.DIRECTORY_RINGTONES;

		if (type == RingtoneManager.TYPE_NOTIFICATION)
		{
			directory = Environment.DIRECTORY_NOTIFICATIONS;
		}
		else if (type == RingtoneManager.TYPE_ALARM)
		{
			directory = Environment.DIRECTORY_ALARMS;
		}

		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();

		String name = Uri.parse(item.uri).getLastPathSegment();

		if (name == null)
		{
			name = item.title;
		}

		File file = new File(dir, name);
		InputStream in;

		if (item.isAsset())
		{
			in = getAssets().open((folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri);
		}
		else
		{
			in = new URL(item.uri).openStream();
		}

		try
		{
			OutputStream out = new FileOutputStream(file);

			try
			{
				byte[] buffer = new byte[8192];
				int count;

				while ((count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
				}
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}

		return file;
	}

	private Uri register(File file, String title, int type)
	{
		// An earlier row for the same path is removed first, since the media store keeps one row
		// per file.
		String path = file.getAbsolutePath();
		String name = file.getName();
		String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{ path });
		return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}
}
