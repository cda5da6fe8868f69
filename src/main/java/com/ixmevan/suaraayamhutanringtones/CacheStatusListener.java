/*
 * Callback that receives a cache key and the new CacheState for it.
 */
package com.ixmevan.suaraayamhutanringtones;

public interface CacheStatusListener
{
	void onStatusChanged(String key, CacheItem.CacheState state);
}
