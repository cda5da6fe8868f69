package com.ixmevan.suaraayamhutanringtones;

import java.util.Locale;

/**
 * Kind of a track, from its entry in the *_track_types array: "asset" (a file under the playlist's
 * asset folder), "remote" (a downloadable file URL) or "stream" (a live stream URL).
 */
public enum TrackType
{
	ASSET,
	REMOTE,
	STREAM;

	// live streams get no ringtone, no cache and stats instead of tags
	public boolean isLive()
	{
		return this == STREAM;
	}

	static TrackType fromToken(String token)
	{
		return valueOf(token.trim().toUpperCase(Locale.US));
	}
}
