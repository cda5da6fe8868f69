package com.ixmevan.suaraayamhutanringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache index file (format in AudioCacheMap.write) into a new map, registers it with
 * AudioCacheService under the file name and then tells the service.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		String filename = intent.getStringExtra("com.ixmevan.suaraayamhutanringtones.extra.FILENAME");
		String result = "ERROR";
		try (InputStream in = openFileInput(filename))
		{
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			map.read(in);
			// registered before the broadcast, the receiver looks it up by name
			AudioCacheService.registerCache(filename, map);
			result = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | IllegalArgumentException e)
		{
			// unreadable file or bad name: ERROR
		}
		Intent bi = new Intent("com.ixmevan.suaraayamhutanringtones.AudioCacheLoader.broadcast." + result);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.ixmevan.suaraayamhutanringtones.extra.FILENAME", filename);
		bi.putExtra("com.ixmevan.suaraayamhutanringtones.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.ixmevan.suaraayamhutanringtones.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
	}
}
