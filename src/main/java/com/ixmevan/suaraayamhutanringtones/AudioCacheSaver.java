package com.ixmevan.suaraayamhutanringtones;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache registered under FILENAME to the private file of that name. Started with
 * startForegroundService, so it goes to the foreground at once; the notification goes when the
 * service stops.
 */
public class AudioCacheSaver extends IntentService
{
	// not R.id.audio_download_notification: stopping this service would remove that one
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(NOTIFICATION_ID, foregroundNotification(this));
	}

	/** Also shown by AudioCacheUpdater while it runs in the foreground. */
	static Notification foregroundNotification(Context context)
	{
		// channel "audio_cache" is made by AudioCacheService, which starts these services
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.build();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		String filename = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "ERROR";
		if (map != null)
		{
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE))
			{
				map.write(out);
				result = "SAVED";
			}
			catch (IOException | IllegalArgumentException e)
			{
				// ERROR
			}
		}
		Intent bi = new Intent("com.ixmevan.suaraayamhutanringtones.AudioCacheSaver.broadcast." + result);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
	}
}
