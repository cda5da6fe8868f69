// A stand-in for the ad service; shows nothing.
package com.ixmevan.suaraayamhutanringtones;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper
{
	private AdHelper()
	{
	}

	/**
	 * The container may be null.
	 */
	public static void loadContentAd(Activity activity, LinearLayout container)
	{
	}

	public static void refresh()
	{
	}
}
