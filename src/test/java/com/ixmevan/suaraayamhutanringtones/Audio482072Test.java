/*
 * Robolectric tests for the Audio482072 screen that check its list, playback, track-info dialog,
 * playlist reload and download cache, each through one path. setUp clears static state left by
 * earlier tests, makes ShadowMediaPlayer report every source as 5000 ms long with no preparation
 * delay, and then launches the screen, so each test starts with it open. Tests reach the running
 * services through ServiceHost.get and wait on worker threads with the ScreenDriver helpers await
 * and idle. tearDown destroys the activity, stops the cache service, drains the main looper and
 * closes any local server a test started.
 */
package com.ixmevan.suaraayamhutanringtones;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static com.ixmevan.suaraayamhutanringtones.ScreenDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio482072 in the app: its list, playback, track info through its own callback classes and
 * the cache, each once; the shared classes are tested in depth on Audio482068.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio482072Test
{
	private Application app;
	/**
	 * Each call to launch replaces this pair with the new instance, so tearDown destroys only the
	 * latest one.
	 */
	private ActivityController<Audio482072> controller;
	private Audio482072 activity;
	/**
	 * Left null unless a test starts them; tearDown checks for null before stopping either one.
	 */
	private StreamStatusServer statusServer;
	private HttpServer fileServer;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// Static state that outlives a test: the manager's list, the cache.
		Audio482072_PlaylistManager.setCurrentPlaylist(null);
		// This runs before launch, so the screen's cache service finds no cache in memory for this
		// index name.
		AudioCacheService.registerCache("audio_cache.dat", null);
		// The host's part: the device's decoder plays every source and reads file descriptors by offset.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// Each descriptor becomes the key "fd@" plus its offset. A DataSource built here from an
		// asset's start offset therefore equals the one the screen builds when it opens the same
		// asset, and metadata added to it reaches the screen.
		DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);

		launch();
	}

	private void launch()
	{
		// Only controller and activity are reassigned; an earlier instance stays alive until the
		// test ends.
		controller = openFromLauncher(Audio482072.class);
		activity = controller.get();
	}

	@After
	public void tearDown()
	{
		// pause, stop and destroy run in the order Android uses, so the screen unbinds before its
		// services are stopped.
		controller.pause().stop().destroy();
		app.stopService(new Intent(app, AudioCacheService.class));
		// Runs the main-looper tasks queued by the unbind and the service stop before any server
		// goes away.
		idle();

		if (statusServer != null)
		{
			statusServer.stop();
		}

		if (fileServer != null)
		{
			// A delay of 0 closes the HTTP server at once without waiting for open exchanges.
			fileServer.stop(0);
		}
	}

	@Test
	public void opensWithTitleAndOneRowPerTrack()
	{
		assertEquals(activity.getString(R.string.Audio482072_activity_title), ((Toolbar)activity.findViewById(R.id.toolbar)).getTitle().toString());
		RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
		String[] titles = { "Soft Tone", "Warm Tone", "Bright Tone", "Remote Warm Tone", "Live Tones" };
		// All five rows fit on the screen, so the number of laid-out children equals the number of
		// tracks.
		assertEquals(titles.length, list.getChildCount());

		for (int i = 0; i < titles.length; ++i)
		{
			assertEquals(titles[i], ((TextView)list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
	}

	@Test
	public void tappingRowPlaysIt()
	{
		row(activity, 1).performClick();
		// Moves the main-looper clock 1100 ms past the tap; 1100 ms is 1 whole second, which the
		// screen shows as "0:01".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

		AudioService service = ServiceHost.get(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Warm Tone", service.getCurrentItem().title);
		assertEquals("Warm Tone", ((TextView)activity.findViewById(R.id.track_title)).getText().toString());
		assertEquals("0:01", ((TextView)activity.findViewById(R.id.time_current)).getText().toString());
	}

	@Test
	public void assetTrackInfoShowsItsTags() throws Exception
	{
		AssetFileDescriptor fd = activity.getAssets().openFd("Audio482072/playlist_4/bright_tone.wav");
		// Built from the same descriptor, offset and length as the screen's own read, so it maps
		// to the same "fd@" key.
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		fd.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Beeps");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");

		// Row 2 is the third track, "Bright Tone"; the description comes from the screen's
		// resources, not from the metadata added here.
		Dialog dialog = trackInfo(2);
		assertTrue(dialog.isShowing());
		assertEquals("Bright Tone", text(dialog, R.id.title_text));
		assertEquals("Tone Maker", text(dialog, R.id.artist_text));
		assertEquals("Beeps", text(dialog, R.id.album_text));
		assertEquals("2021", text(dialog, R.id.year_text));
		assertEquals("A short bright beep (660 Hz).", text(dialog, R.id.description_text));
	}

	@Test
	public void assetTrackInfoOutlivesARotationBeforeTheListComesBack() throws Exception
	{
		// A second instance opens while the first one from setUp is still alive; row 0 and its
		// title go to the shared ScreenDriver check.
		launch();
		assertAssetTrackInfoOutlivesARotation(controller, 0, "Soft Tone");
	}

	@Test
	public void liveStreamTrackInfoShowsListenerStats() throws Exception
	{
		// The assertions below reuse the first, fifth and sixth values and the show title passed
		// here.
		statusServer = StreamStatusServer.start(STREAM_PORT, "5", "1", "9", "50", "4", "96", "Night Show");

		Dialog dialog = trackInfo(4);
		String separator = System.getProperty("line.separator");
		// The screen joins the track title and the show title with two platform line separators.
		assertEquals("Live Tones" + separator + separator + "Night Show", text(dialog, R.id.title_text));
		assertTrue(text(dialog, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_current_listeners, 5, 4)));
		assertTrue(text(dialog, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 96)));
	}

	@Test
	public void listComesThroughTheManagerLoadsBackOnTheNextOpeningAndRefreshes() throws Exception
	{
		// The supplier is called for each reopening and returns the new activity so the shared
		// helper can inspect it.
		assertReopeningLoadsTheListAndRefreshExpandsIt(controller, () -> {
			launch();
			return activity;
		});
	}

	@Test
	public void downloadFromTheContextMenuEndsDownloaded() throws Exception
	{
		byte[] sound = new byte[20000];
		fileServer = serveSound(sound);
		// Index 3 of the track-file array is the fourth row, the remote track.
		String uri = activity.getResources().getStringArray(R.array.Audio482072_track_files)[3];

		select(activity, 12, 3);
		AudioCacheService cache = ServiceHost.get(AudioCacheService.class);
		// Polls until the download worker reports the item as downloaded; isCached then confirms
		// the service's own flag.
		await(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADED);
		assertTrue(cache.isCached(uri));
	}

	// helpers

	// "track info" for a row; the main looper runs until its task has answered
	private Dialog trackInfo(int position) throws InterruptedException
	{
		// Picks context-menu item 6 on the given row.
		select(activity, 6, position);
		// The task field is cleared once the lookup answers; idle then runs the posted step that
		// shows the dialog, which getLatestDialog returns.
		await(() -> activity.trackInfoTask == null);
		idle();
		return ShadowDialog.getLatestDialog();
	}

}
