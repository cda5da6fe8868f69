package com.ixmevan.suaraayamhutanringtones;

/**
 * Cache settings. No setting changes them, so both are on.
 */
public final class CachePrefs
{
	private CachePrefs()
	{
	}

	/**
	 * Whether tracks are cached. Cached entries are kept only while this is on.
	 */
	public static boolean isCacheEnabled()
	{
		return true;
	}

	/**
	 * Whether queued tracks are downloaded.
	 */
	public static boolean isAutoDownloadEnabled()
	{
		return true;
	}
}
