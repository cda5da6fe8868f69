package com.ixmevan.suaraayamhutanringtones;

import android.app.PendingIntent;

/**
 * What the screens use of the bound AudioCacheService. Keys are the track uris.
 */
public interface CacheBinding
{
	void setState(String key, CacheItem.CacheState state);

	void setSize(String key, int size);

	void setSize(String key, int size, CacheItem.CacheState state);

	void setCached(String key, boolean cached);

	void setCurrentItem(String cacheFileName);

	boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent intent);

	boolean download(String key);

	void cancelDownload(String key);

	boolean delete(String key);

	CacheItem getItem(String key);

	boolean contains(String key);

	boolean isCached(String key);

	String getPath(String key);

	String getName(String key);

	String getDirectory();

	// Path of a cached file named by CacheItem.fileName.
	String getItemPath(String fileName);

	void mergeAndDelete(String cacheFileName);
}
