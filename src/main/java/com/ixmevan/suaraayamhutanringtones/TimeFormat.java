package com.ixmevan.suaraayamhutanringtones;

import java.util.Locale;

public final class TimeFormat
{
	private TimeFormat()
	{
	}

	/**
	 * Formats a time in milliseconds as m:ss. Minutes are not wrapped into hours, and anything
	 * under one second, including -1 for unknown, shows as 0:00.
	 */
	public static String format(int ms)
	{
		int seconds = Math.max(ms, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
