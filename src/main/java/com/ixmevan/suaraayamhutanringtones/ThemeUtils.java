package com.ixmevan.suaraayamhutanringtones;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Colours of the music controls, taken from the toolbar theme.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * The resource an attribute of the context's theme points at, such as the toolbar theme, or 0
	 * when the theme does not set it.
	 */
	public static int resolveResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();

		if (context.getTheme().resolveAttribute(attr, value, true))
		{
			return value.resourceId;
		}

		return 0;
	}

	/**
	 * The context's theme with themeRes applied on top, as a view themed with it would see it.
	 */
	public static Resources.Theme getTheme(Context context, int themeRes)
	{
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(themeRes, true);
		return theme;
	}

	/**
	 * The theme's primary text colour, white when it has none.
	 */
	public static int getPrimaryTextColor(Resources.Theme theme)
	{
		return getColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
	}

	public static int getSecondaryTextColor(Resources.Theme theme, int fallback)
	{
		return getColor(theme, android.R.attr.textColorSecondary, fallback);
	}

	/**
	 * The colour of an attribute of the context's theme, 0 when it has none.
	 */
	public static int resolveColor(Context context, int attr)
	{
		return getColor(context.getTheme(), attr, 0);
	}

	/**
	 * The toolbar colour (colorPrimary) under themeRes, 0 when there is none.
	 */
	public static int getThemeColor(Context context, int themeRes)
	{
		return getColor(getTheme(context, themeRes), R.attr.colorPrimary, 0);
	}

	/**
	 * Black or white, whichever reads better on the given colour.
	 */
	public static int toContrastColor(int color)
	{
		return (ColorUtils.calculateLuminance(color) > 0.5) ? Color.BLACK : Color.WHITE;
	}

	/**
	 * Half of each colour.
	 */
	public static int blendColors(int color1, int color2)
	{
		return ColorUtils.blendARGB(color1, color2, 0.5f);
	}

	private static int getColor(Resources.Theme theme, int attr, int fallback)
	{
		TypedArray values = theme.obtainStyledAttributes(new int[] { attr });

		try
		{
			return values.getColor(0, fallback);
		}
		finally
		{
			values.recycle();
		}
	}
}
