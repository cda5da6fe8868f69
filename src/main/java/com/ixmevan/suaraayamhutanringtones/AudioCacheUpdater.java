package com.ixmevan.suaraayamhutanringtones;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Marks a finished download in a cache index file that is not the service's current one: KEY
 * becomes cached and DOWNLOADED with the file PATH, and the file is written back. Started with
 * startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService
{
	// not R.id.audio_download_notification: stopping this service would remove that one
	private static final int NOTIFICATION_ID = 3;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || !"com.ixmevan.suaraayamhutanringtones.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		String filename = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.KEY");
		String path = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.PATH");
		Intent bi = new Intent("com.ixmevan.suaraayamhutanringtones.AudioCacheUpdater.broadcast.ERROR");
		try
		{
			// the registered cache if there is one, else the file (a missing file starts empty)
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null)
			{
				map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				try (InputStream in = openFileInput(filename))
				{
					map.read(in);
				}
				catch (FileNotFoundException e)
				{
					// new index file
				}
			}
			map.setPath(key, path);
			map.setCached(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE))
			{
				map.write(out);
			}
			bi.setAction("com.ixmevan.suaraayamhutanringtones.AudioCacheUpdater.broadcast.SAVED");
			bi.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PATH", path);
			bi.putExtra("com.ixmevan.suaraayamhutanringtones.extra.AUTOPLAY", intent.getBooleanExtra("com.ixmevan.suaraayamhutanringtones.extra.AUTOPLAY", false));
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixmevan.suaraayamhutanringtones.extra.AUTOPLAY_INTENT");
			bi.putExtra("com.ixmevan.suaraayamhutanringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		catch (IOException | IllegalArgumentException e)
		{
			// ERROR
		}
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.ixmevan.suaraayamhutanringtones.extra.KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
	}
}
