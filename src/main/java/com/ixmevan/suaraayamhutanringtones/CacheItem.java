package com.ixmevan.suaraayamhutanringtones;

/**
 * One entry of an audio cache index. fileName is the name of the cached file inside the cache
 * directory, "" while none was chosen.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem();

	public boolean cached;
	public String fileName = "";
	public CacheState state = CacheState.NONE;
	// Stored for the track; "restart" resets it to 0.
	public int size;

	/**
	 * The entry of a key the cache does not hold. Shared, so it must not be changed.
	 */
	public static CacheItem empty()
	{
		return EMPTY;
	}

	CacheItem copy()
	{
		CacheItem item = new CacheItem();
		item.cached = cached;
		item.fileName = fileName;
		item.state = state;
		item.size = size;
		return item;
	}
}
