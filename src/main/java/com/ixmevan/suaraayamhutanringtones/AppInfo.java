package com.ixmevan.suaraayamhutanringtones;

import android.content.Context;

public final class AppInfo
{
	private AppInfo()
	{
	}

	/**
	 * The application's theme resource, 0 when the manifest sets none.
	 */
	public static int getThemeId(Context context)
	{
		return context.getApplicationInfo().theme;
	}

	/**
	 * The application's label from the manifest. The theme read by getThemeId does not change it.
	 */
	public static String getAppName(Context context, int themeId)
	{
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
