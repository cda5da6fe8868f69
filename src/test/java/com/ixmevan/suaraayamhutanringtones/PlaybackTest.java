/*
 * Drives Audio482068 the way a person would, by tapping rows, pressing the transport buttons,
 * picking menu items and dragging the seek bar, and checks each result on the screen's views and
 * on the running AudioService together. Each test starts with launch, which waits for the playlist
 * before anything is tapped, and then lets time pass with ScreenDriver.run so that progress, track
 * ends and the paused clock can be observed. The media-info provider set in setUp gives every data
 * source 5000 ms, so timings such as run(5100) are measured against that length. The service is
 * reached through ServiceHost, which gives null once it has been destroyed.
 */
package com.ixmevan.suaraayamhutanringtones;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;


import static com.ixmevan.suaraayamhutanringtones.ScreenDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback on Audio482068 through AudioService; every track plays for 5 s.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	/**
	 * Kept so that later steps of a test can pause, stop, restart or destroy the same screen.
	 */
	private ActivityController<Audio482068> controller;
	private Audio482068 activity;

	@Before
	public void setUp()
	{
		// Robolectric's MediaPlayer needs media info for each data source: here every source lasts
		// 5000 ms with no preparation delay, which is why the total time reads 0:05.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
	}

	/**
	 * Builds the screen and brings it to resumed with the given intent (null for a plain launch),
	 * then waits for its playlist, because rows and controls depend on it.
	 */
	private void launch(Intent intent)
	{
		controller = Robolectric.buildActivity(Audio482068.class, intent).setup();
		activity = controller.get();
		awaitPlaylist(activity);
	}

	/**
	 * Returns the AudioService held by ServiceHost. After the service is destroyed this is null,
	 * as the download test asserts before it sends its own intent.
	 */
	private static AudioService service()
	{
		return ServiceHost.get(AudioService.class);
	}

	private View view(int id)
	{
		return activity.findViewById(id);
	}

	private String text(int id)
	{
		return ((TextView)view(id)).getText().toString();
	}

	/**
	 * findViewHolderForAdapterPosition gives null for a row that is not laid out, so only rows the
	 * list has bound can be tapped. run(0) then processes what the click posted.
	 */
	private void tapRow(int position)
	{
		((RecyclerView)view(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.performClick();
		run(0);
	}

	/**
	 * The service, the now-playing title and the play/pause pair must agree: while a track plays,
	 * pause is shown and play is gone.
	 */
	private void assertPlaying(String title)
	{
		assertTrue(service().isPlaying());
		assertEquals(title, service().getCurrentItem().title);
		assertEquals(title, text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
	}

	@Test
	public void tappingRowPlaysItAndControlsFollow()
	{
		launch(null);
		tapRow(1);
		// This is 2.1 s into the 5 s track, so the clock reads 0:02 and the seek bar is at 2000 ms
		// or more.
		run(2100);

		assertPlaying("Middle Tone");
		RecyclerView list = (RecyclerView)view(R.id.recycler);
		// The playing row is marked as activated and its status label reads Playing.
		assertTrue(list.findViewHolderForAdapterPosition(1).itemView.isActivated());
		assertEquals("Playing", ((TextView)list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.row_status)).getText().toString());
		assertEquals("0:02", text(R.id.time_current));
		assertEquals("0:05", text(R.id.time_total));
		assertTrue(((SeekBar)view(R.id.seekbar)).getProgress() >= 2000);
	}

	@Test
	public void controlButtonsAndMenuStop()
	{
		launch(null);
		// No row has been picked yet, so play starts the first row, Low Tone.
		view(R.id.play).performClick();
		run(0);
		assertPlaying("Low Tone");

		view(R.id.pause).performClick();
		run(0);
		assertTrue(service().isPaused());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// While paused, the elapsed time is expected to change its visibility within 500 ms, so
		// the test compares it before and after instead of checking a fixed state.
		int before = view(R.id.time_current).getVisibility();
		run(500);
		assertNotEquals(before, view(R.id.time_current).getVisibility());

		view(R.id.play).performClick();
		run(0);
		assertPlaying("Low Tone");
		// Resuming keeps the same track and makes the elapsed time visible again.
		assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

		view(R.id.next).performClick();
		run(0);
		assertPlaying("Middle Tone");
		view(R.id.prev).performClick();
		run(0);
		assertPlaying("Low Tone");

		view(R.id.stop).performClick();
		run(0);
		assertTrue(service().isStopped());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());

		view(R.id.play).performClick();
		run(0);
		// The stop menu item stops playback as the button does, and it also resets the clock to
		// 0:00.
		shadowOf(activity).clickMenuItem(R.id.stop);
		run(0);
		assertTrue(service().isStopped());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void seekBarSeeksAndTrackEndFollowsRepeatAll()
	{
		launch(null);
		// Repeat-all is chosen before the track starts, so the track end is handled by the
		// wrap-around.
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		tapRow(4);
		SeekBar seekBar = (SeekBar)view(R.id.seekbar);
		// Calls the listener as a user drag would (fromUser true) and seeks to 4000 ms of the 5000
		// ms track.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		run(0);
		assertEquals(4000, service().getPosition());
		assertEquals("0:04", text(R.id.time_current));

		// 4000 + 1100 ms passes the 5000 ms end of row 4, the last row, so the list wraps to its
		// start.
		run(1100);
		// ALL_TRACKS wraps from the last track to the first.
		assertPlaying("Low Tone");
	}

	@Test
	public void trackEndStopsAfterLastWithRepeatOffAndRepeatsWithOneTrack()
	{
		launch(null);
		tapRow(3);
		// Row 3 ends at 5000 ms and, with repeat off, the following row starts; 5100 ms in, that
		// row is the current one.
		run(5100);
		assertPlaying("Live Tones");
		// The last row also lasts 5000 ms, and with repeat off nothing follows it.
		run(5000);
		assertTrue(service().isStopped());

		// One click on the repeat indicator selects repeating the current track (the toast order
		// in the modes test shows this), so Low Tone starts again after its end.
		view(R.id.indicator_repeat).performClick();
		tapRow(0);
		run(5100);
		assertPlaying("Low Tone");
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndNextFollowsTheNewOrder()
	{
		launch(null);
		tapRow(1);
		// The current index and the next item are read from this reference after shuffling.
		Playlist playlist = service().getPlaylist();
		view(R.id.indicator_shuffle).performClick();
		run(0);

		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		assertEquals("Middle Tone", playlist.getCurrentItem().title);
		// Takes the item after the current one in the new order and wraps at the end: with current
		// index 4 of 5, (4 + 1) % 5 gives index 0. Next must play that item.
		String following = playlist.getItem((playlist.getCurrentIndex() + 1) % playlist.size()).title;
		view(R.id.next).performClick();
		run(0);
		assertPlaying(following);
	}

	@Test
	public void shuffleAndRepeatModesAreShownStoredAndApplied()
	{
		launch(null);
		// The repeat indicator cycles: the first click gives current-track repeat, the second
		// gives all tracks.
		view(R.id.indicator_repeat).performClick();
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		view(R.id.indicator_repeat).performClick();
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());

		// Two clicks on the shuffle indicator bring shuffle back to off.
		view(R.id.indicator_shuffle).performClick();
		view(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());

		// Both modes are kept as enum names in the screen's shared preferences under these keys.
		assertEquals("SHUFFLE", activity.getSharedPreferences("com.ixmevan.suaraayamhutanringtones.AudioActivity", 0).getString("PLAYLIST_MODE", null));
		assertEquals("OFF", activity.getSharedPreferences("com.ixmevan.suaraayamhutanringtones.AudioActivity", 0).getString("REPEAT_MODE", null));
	}

	@Test
	public void autoPlayTrackExtraPlaysThatTrack()
	{
		// AutoPlayTrack holds a row index; index 2 is High Tone.
		launch(new Intent().putExtra("AutoPlayTrack", 2));
		run(0);

		assertPlaying("High Tone");
	}

	@Test
	public void leavingAndComingBackKeepsTheControlsInStep()
	{
		launch(null);
		tapRow(2);
		// With the screen stopped, the service keeps playing in the background for these 2 s.
		controller.pause().stop();
		run(2000);
		assertTrue(service().isPlaying());

		// After the screen returns, its controls must pick up the service's state: the title, the
		// play/pause pair and the 0:02 clock, which then keeps counting.
		controller.restart().resume();
		run(0);
		assertPlaying("High Tone");
		assertEquals("0:02", text(R.id.time_current));
		run(1000);
		assertEquals("0:03", text(R.id.time_current));
	}

	@Test
	public void shareSendsNowPlayingTextAndGotoCurrentTrackToasts()
	{
		launch(null);
		tapRow(0);
		shadowOf(activity).clickMenuItem(R.id.share);
		// The share item starts an activity whose text names the current track.
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals("Listening to Low Tone", share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadAndPlayLoadsTheMissingPlaylistFirst() throws Exception
	{
		// The playlist file the manager reads, as a screen saved it.
		launch(null);
		Playlist saved = service().getPlaylist();
		// Saves the list under the file name that the manager's load intent below reads.
		new Playlist.PlaylistLoader(saved).save(activity, "Audio482068_playlist.json");
		// Destroying the screen ends the service, so the PLAY intent below must start a fresh
		// service that has no list.
		controller.pause().stop().destroy();
		run(0);
		assertNull(service());

		Context context = RuntimeEnvironment.getApplication();
		// The intent carries a track index, the id of the list it expects and a PendingIntent that
		// starts the manager's load of the saved file; with no list yet, the service has to get
		// one before it can play index 1.
		Intent play = new Intent("com.ixmevan.suaraayamhutanringtones.audio.action.PLAY", null, context, AudioService.class);
		play.putExtra("com.ixmevan.suaraayamhutanringtones.extra.TRACK_INDEX", 1);
		play.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYLIST_ID", saved.id);
		play.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, Audio482068_PlaylistManager.newLoadIntent(context, "Audio482068_playlist.json"), 0));
		// Sent through a PendingIntent, so it arrives as a service start and not as a direct call.
		PendingIntent.getService(context, 2, play, 0).send();
		run(0);
		assertNotNull(service());

		// The manager loads on its worker thread and hands the list over on the main thread.
		for (int i = 0; i < 100 && !service().isPlaying(); ++i)
		{
			// Up to 100 rounds of 20 ms, about 2 s in all; each round is followed by run(0) so
			// that the main-thread handover can happen.
			Thread.sleep(20);
			run(0);
		}

		// The loaded list is the one that was saved, and its index 1 is Middle Tone.
		assertTrue(service().getPlaylist().isSamePlaylist(saved));
		assertEquals("Middle Tone", service().getCurrentItem().title);
		assertTrue(service().isPlaying());
	}

	@Test
	public void aServiceWaitingForAMissingListPlaysFromTheListTheScreenExpands() throws Exception
	{
		// each screen's playlist manager
		assertAWaitingServicePlaysFromTheExpandedList(Audio482068.class, "Audio482068/playlist_0", "Middle Tone");
		// Each call names a screen class, the playlist id its manager expands and the title
		// expected to play.
		assertAWaitingServicePlaysFromTheExpandedList(Audio482069.class, "Audio482069/playlist_1", "Rising Tone");
		assertAWaitingServicePlaysFromTheExpandedList(Audio482070.class, "Audio482070/playlist_2", "Pulse Tone");
		assertAWaitingServicePlaysFromTheExpandedList(Audio482071.class, "Audio482071/playlist_3", "Clear Tone");
		assertAWaitingServicePlaysFromTheExpandedList(Audio482072.class, "Audio482072/playlist_4", "Warm Tone");
		assertAWaitingServicePlaysFromTheExpandedList(Audio482073.class, "Audio482073/playlist_5", "E Tone");
	}
}
