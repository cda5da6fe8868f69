/*
 * Robolectric tests for Audio482070, opened from the launcher in setUp. They cover the list rows,
 * a tap that plays through AudioService, track-info dialogs for a tagged asset and for the live
 * stream, a download into the cache and the list's reload through the playlist manager. Static
 * state is reset before launch, so no playlist carries over from an earlier test. tearDown
 * destroys the controller, stops the cache service and stops any local server a test started.
 */
package com.ixmevan.suaraayamhutanringtones;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.ixmevan.suaraayamhutanringtones.ScreenDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Audio482070 in the app: its list, playback, track info through its own callback classes
 * (TrackDetailsCallback, TrackResultListener), the audio cache and its playlist manager, each once;
 * the shared classes are tested in depth on Audio482068.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio482070Test
{
	/**
	 * Asset folder of this screen's playlist, used to open the tagged file at the same path the
	 * screen reads.
	 */
	private static final String ID = "Audio482070/playlist_2";

	private Application app;
	private ActivityController<Audio482070> controller;
	private Audio482070 activity;
	private StreamStatusServer statusServer;
	private HttpServer fileServer;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// Static state that outlives a test: the manager's list, the cache.
		Audio482070_PlaylistManager.setCurrentPlaylist(null);
		AudioCacheService.registerCache("audio_cache.dat", null);
		// The host's part: the device's decoder plays every source and reads file descriptors by offset.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// Descriptor sources are keyed by offset alone, so the test's DataSource for an asset
		// equals the one the screen's retriever opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);

		// Every test starts on an open screen; the stream status server is started later, before
		// the info request that reads it.
		launch();
	}

	private void launch()
	{
		controller = openFromLauncher(Audio482070.class);
		activity = controller.get();
	}

	@After
	public void tearDown()
	{
		controller.pause().stop().destroy();
		// The cache service is stopped and the looper idled so that the next test starts without
		// it.
		app.stopService(new Intent(app, AudioCacheService.class));
		idle();

		if (statusServer != null)
		{
			statusServer.stop();
		}

		if (fileServer != null)
		{
			fileServer.stop(0);
		}
	}

	@Test
	public void opensWithTitleAndOneRowPerTrackInOrder()
	{
		assertEquals(activity.getString(R.string.Audio482070_activity_title), ((Toolbar)activity.findViewById(R.id.toolbar)).getTitle().toString());
		// Rows follow the playlist arrays: row 3 is the remote copy and row 4 the live stream,
		// both used by later tests.
		assertEquals(Arrays.asList("Deep Tone", "Pulse Tone", "Bell Tone", "Remote Bell Tone", "Live Tones"), rowTitles());
	}

	@Test
	public void tappingARowPlaysItThroughAudioService()
	{
		row(activity, 1).performClick();
		idle();

		AudioService service = ServiceHost.get(AudioService.class);
		assertTrue(service.isPlaying());
		// The item holds the bare file name, not ID plus the name.
		assertEquals("pulse_tone.wav", service.getCurrentItem().uri);
		assertEquals("Pulse Tone", ((TextView)activity.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void assetTrackInfoShowsTheFileTags() throws Exception
	{
		AssetFileDescriptor fd = activity.getAssets().openFd(ID + "/bell_tone.wav");
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		fd.close();
		// Only artist and year are tagged, so the album field stays null while the title comes
		// from the row, Bell Tone.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

		Dialog dialog = trackInfo(2);
		assertTrue(dialog.isShowing());
		assertEquals("Bell Tone", text(dialog, R.id.title_text));
		assertEquals("Tone Maker", text(dialog, R.id.artist_text));
		assertEquals(null, text(dialog, R.id.album_text));
		assertEquals("2019", text(dialog, R.id.year_text));
		assertEquals("A short bright ping (1320 Hz).", text(dialog, R.id.description_text));
	}

	@Test
	public void assetTrackInfoOutlivesARotationBeforeTheListComesBack() throws Exception
	{
		launch();
		assertAssetTrackInfoOutlivesARotation(controller, 0, "Deep Tone");
	}

	@Test
	public void liveStreamTrackInfoShowsTheListenerStats() throws Exception
	{
		// The stats served here are read back: 7 and 6 in the listeners line, 64 as the bitrate,
		// and Dawn Chorus after the title and a blank line.
		statusServer = StreamStatusServer.start(STREAM_PORT, "7", "1", "15", "80", "6", "64", "Dawn Chorus");

		Dialog dialog = trackInfo(4);
		String separator = System.getProperty("line.separator");
		assertEquals("Live Tones" + separator + separator + "Dawn Chorus", text(dialog, R.id.title_text));
		assertTrue(text(dialog, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_current_listeners, 7, 6)));
		assertTrue(text(dialog, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 64)));
	}

	@Test
	public void downloadOfARemoteTrackEndsDownloaded() throws Exception
	{
		byte[] sound = new byte[20000];
		// Serves 20000 zero bytes for the remote track at index 3 of the file array.
		fileServer = serveSound(sound);
		String uri = activity.getResources().getStringArray(R.array.Audio482070_track_files)[3];

		select(activity, 12, 3);
		AudioCacheService cache = ServiceHost.get(AudioCacheService.class);
		// Polls until the cache reports DOWNLOADED; isCached is then checked to agree.
		await(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADED);
		assertTrue(cache.isCached(uri));
	}

	@Test
	public void listComesThroughTheManagerLoadsBackOnTheNextOpeningAndRefreshes() throws Exception
	{
		// The supplier relaunches and rebinds controller and activity, so tearDown acts on the
		// newest screen.
		assertReopeningLoadsTheListAndRefreshExpandsIt(controller, () -> {
			launch();
			return activity;
		});
	}

	// helpers

	private List<String> rowTitles()
	{
		// Reads the titles of the rows laid out as children, in screen order.
		RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
		List<String> titles = new ArrayList<>();

		for (int i = 0; i < list.getChildCount(); ++i)
		{
			titles.add(((TextView)list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}

		return titles;
	}

	// "track info" for a row; the main looper runs until its task has answered
	private Dialog trackInfo(int position) throws InterruptedException
	{
		select(activity, 6, position);
		await(() -> activity.trackInfoTask == null);
		// Idling after the wait lets the dialog finish showing before getLatestDialog reads it.
		idle();
		return ShadowDialog.getLatestDialog();
	}

}
