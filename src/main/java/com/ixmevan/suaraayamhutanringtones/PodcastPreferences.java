package com.ixmevan.suaraayamhutanringtones;

import android.content.Context;

public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	/**
	 * STREAM is the only player type.
	 */
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
