/*
 * Checks what Audio482068 shows once opened through its launcher intent: the toolbar title, the
 * empty player controls, one list row per title in the screen's title array, and how shuffle and
 * repeat modes saved in shared preferences appear on the indicators and the toolbar menu. Every
 * test starts the screen through launch, which waits until the playlist manager has stored SAVED,
 * so the list is in place before any assertion.
 */
package com.ixmevan.suaraayamhutanringtones;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio482068 opened through its launcher intent, as Android opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
	/**
	 * The package manager must resolve the launcher intent, so the test fails if the screen is not
	 * declared as a launcher activity.
	 */
	private Audio482068 launch()
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, Audio482068.class.getName());
		assertNotNull(app.getPackageManager().resolveActivity(launcher, 0));
		Audio482068 activity = Robolectric.buildActivity(Audio482068.class, launcher).setup().get();
		// Advances the main looper's clock by one second, so messages posted during setup with
		// delays up to that run; awaitPlaylist then sleeps and idles up to 400 times until the
		// SAVED status appears.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ScreenDriver.awaitPlaylist(activity);
		return activity;
	}

	@Test
	public void opensWithTitleControlsAndOneRowPerTrack()
	{
		Audio482068 activity = launch();

		assertEquals(activity.getString(R.string.Audio482068_activity_title), ((Toolbar)activity.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(activity.getString(R.string.no_track), ((TextView)activity.findViewById(R.id.track_title)).getText().toString());
		// No track is selected yet, so the total time reads zero.
		assertEquals("0:00", ((TextView)activity.findViewById(R.id.time_total)).getText().toString());

		RecyclerView recycler = (RecyclerView)activity.findViewById(R.id.recycler);
		String[] titles = activity.getResources().getStringArray(R.array.Audio482068_track_titles);
		assertEquals(titles.length, recycler.getAdapter().getItemCount());
		// A child count equal to the title count requires every row to be laid out at once, and
		// the loop below reads the row titles in order from those children.
		assertEquals(titles.length, recycler.getChildCount());

		for (int i = 0; i < titles.length; ++i)
		{
			assertEquals(titles[i], ((TextView)recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
	}

	@Test
	public void shuffleAndRepeatFromPrefsShowOnIndicatorsAndMenu()
	{
		// commit writes both modes synchronously, before launch creates the screen that reads
		// them.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.ixmevan.suaraayamhutanringtones.AudioActivity", Context.MODE_PRIVATE).edit()
			.putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
		Audio482068 activity = launch();

		// "On" indicators take the colour of the play button; off ones the toolbar's secondary colour.
		ImageView play = (ImageView)activity.findViewById(R.id.play);
		ImageView shuffle = (ImageView)activity.findViewById(R.id.indicator_shuffle);
		ImageView repeat = (ImageView)activity.findViewById(R.id.indicator_repeat);
		// Equal filters mean both indicators are drawn as on; for ONE_TRACK the repeat indicator
		// must also show the single-track drawable.
		assertEquals(play.getColorFilter(), shuffle.getColorFilter());
		assertEquals(play.getColorFilter(), repeat.getColorFilter());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

		Menu menu = ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
	}
}
