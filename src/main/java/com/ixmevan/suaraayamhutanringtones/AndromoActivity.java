package com.ixmevan.suaraayamhutanringtones;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the audio screens. onCreate lets the subclass set its layout and installs the toolbar
 * before returning, so the subclass can look up its views right after super.onCreate. Toolbar
 * colours follow in onStart, after the subclass onCreate, and ads once the window is attached.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

		if (toolbar != null && isToolbarEnabled())
		{
			setSupportActionBar(toolbar);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The subclass onCreate has inflated its views by now. -1 means no swatch: the subclass
		// keeps its theme colours. The subclass binds its services after this, so the shuffle and
		// repeat icons that their connection sets keep their state.
		onToolbarSwatchReady(-1, -1);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// Ads load once the window is attached.
		getWindow().getDecorView().post(new Runnable()
		{
			@Override
			public void run()
			{
				onDelayedAdLoad();
			}
		});
	}

	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showToolbarIcons)
	{
		return true;
	}

	public void onDelayedAdLoad()
	{
	}

	protected abstract void onToolbarSwatchReady(int bgColor, int textColor);

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	/**
	 * Tells whether one of the screen's parent classes is an activity of this app.
	 */
	public static class ParentChecker
	{
		public boolean isReachable(Activity activity, String style)
		{
			if (!(activity instanceof AndromoActivity))
			{
				return false;
			}

			for (String className : ((AndromoActivity)activity).getParentClassNamesArray())
			{
				try
				{
					activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
					return true;
				}
				catch (PackageManager.NameNotFoundException e)
				{
					// Not declared; try the next one.
				}
			}

			return false;
		}
	}
}
