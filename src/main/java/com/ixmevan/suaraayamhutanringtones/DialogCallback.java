package com.ixmevan.suaraayamhutanringtones;

/**
 * Answer of AssetInfoTask and StreamInfoTask, on the main thread. details is null when the file
 * has no tags or could not be read.
 */
public interface DialogCallback
{
	void onTrackDetails(TrackDetails details);
}
