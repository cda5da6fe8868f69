package com.ixmevan.suaraayamhutanringtones;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (./start SCREEN): launches a screen through its launcher intent as Android does, runs
 * the main looper for a few seconds, prints what the screen shows and writes a PNG of the window.
 * It only plays the host's part (the services through ServiceHost, the media decoder).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen
{
	@Test
	public void start() throws Exception
	{
		String screen = System.getProperty("screen", "Audio482068");
		// The device's decoder: every data source plays for 5 s.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		String activityName = null;

		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0))
		{
			if (info.activityInfo.name.endsWith("." + screen))
			{
				activityName = info.activityInfo.name;
			}
		}

		if (activityName == null)
		{
			throw new IllegalArgumentException("No launcher activity " + screen);
		}

		launcher.setClassName(app, activityName);
		Activity activity = Robolectric.buildActivity(Class.forName(activityName).asSubclass(Activity.class), launcher).setup().get();
		// A few seconds, in real time too, so that the services' worker threads (the playlist
		// manager's) answer meanwhile.
		for (int i = 0; i < 60; ++i)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}

		View window = activity.getWindow().getDecorView();
		System.out.println("== " + screen + " ==");
		print(window);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("pngDir", "target"), screen + ".png");

		try (FileOutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		System.out.println("== picture: " + png.getAbsolutePath());
	}

	private static void print(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}

		if (view instanceof TextView && ((TextView)view).getText().length() > 0)
		{
			String id = (view.getId() == View.NO_ID) ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
			System.out.println(id + ((TextView)view).getText());
		}

		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); ++i)
			{
				print(((ViewGroup)view).getChildAt(i));
			}
		}
	}
}
