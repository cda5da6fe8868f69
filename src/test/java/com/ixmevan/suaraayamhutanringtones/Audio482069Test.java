/*
 * Robolectric tests that open Audio482069 from the launcher and drive it as a user would. They
 * cover the list rows, a tap that starts AudioService, track-info dialogs for a tagged asset and
 * for the live stream, a download into the cache and the list's round trip through the playlist
 * manager. Each test launches the screen itself, so a test that needs a local server starts it
 * first. tearDown destroys whichever controller was opened, stops the cache service and stops any
 * local server. Playback and tag reading go through the Robolectric shadows configured in setUp.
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
 * Audio482069 in the app: its list, playback, track info through its own callback classes
 * (TrackInfoDialogCallback, TrackInfoResultListener), the audio cache and its playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio482069Test
{
	/**
	 * Asset folder of this screen's playlist; a track file opens as ID + "/" + name.
	 */
	private static final String ID = "Audio482069/playlist_1";

	private Application app;
	private ActivityController<Audio482069> controller;
	private Audio482069 activity;
	private StreamStatusServer statusServer;
	private HttpServer fileServer;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// The host's part: the device's decoder plays every source and reads file descriptors by offset.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// Keys a descriptor source by its start offset alone. The DataSource a test builds from
		// openFd then equals the one the screen's retriever opens on the same asset, even through
		// another FileDescriptor object.
		DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	@After
	public void tearDown()
	{
		// Null when a test failed before launching, since launching is left to each test.
		if (controller != null)
		{
			controller.pause().stop().destroy();
		}
		// The cache service outlives the activity, so it is stopped here and the looper is idled
		// so that its teardown runs.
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

	private void launch()
	{
		controller = openFromLauncher(Audio482069.class);
		activity = controller.get();
	}

	private RecyclerView list()
	{
		return (RecyclerView)activity.findViewById(R.id.recycler);
	}

	@Test
	public void opensWithTitleAndOneRowPerTrackInOrder()
	{
		launch();
		assertEquals(activity.getString(R.string.Audio482069_activity_title), ((Toolbar)activity.findViewById(R.id.toolbar)).getTitle().toString());
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list().getChildCount(); i++)
		{
			rows.add(((TextView)list().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		assertEquals(Arrays.asList("Square Tone", "Rising Tone", "Double Tone", "Remote Rising Tone", "Live Tones"), rows);
	}

	@Test
	public void tappingARowPlaysItThroughAudioService()
	{
		launch();
		// Position 1 is Rising Tone in the row order asserted above.
		list().findViewHolderForAdapterPosition(1).itemView.performClick();
		idle();

		AudioService service = ServiceHost.get(AudioService.class);
		assertTrue(service.isPlaying());
		// The item keeps the bare file name as listed, not the asset path under ID.
		assertEquals("rising_tone.wav", service.getCurrentItem().uri);
		assertEquals("Rising Tone", ((TextView)activity.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void assetTrackInfoShowsTheFileTags() throws Exception
	{
		launch();
		// Tags are registered for this asset's descriptor range, so only Double Tone at row 2
		// reports artist and album.
		AssetFileDescriptor fd = activity.getAssets().openFd(ID + "/double_tone.wav");
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		fd.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chords");

		select(activity, 6, 2);
		// The task field empties once the answer has come back; after that the latest dialog is
		// the track-info one.
		await(() -> activity.infoTask == null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Double Tone", text(dialog, R.id.title_text));
		assertEquals("Tone Maker", text(dialog, R.id.artist_text));
		assertEquals("Chords", text(dialog, R.id.album_text));
		// No year tag was registered, so that field stays null.
		assertEquals(null, text(dialog, R.id.year_text));
		assertEquals("Two short tones played together (523 Hz and 659 Hz).", text(dialog, R.id.description_text));
	}

	@Test
	public void assetTrackInfoOutlivesARotationBeforeTheListComesBack() throws Exception
	{
		launch();
		assertAssetTrackInfoOutlivesARotation(controller, 0, "Square Tone");
	}

	@Test
	public void liveStreamTrackInfoShowsTheListenerStats() throws Exception
	{
		// The stats served here reappear below: 5 and 4 in the listeners line, 96 as the bitrate,
		// and Night Birds after the track title.
		statusServer = StreamStatusServer.start(STREAM_PORT, "5", "1", "12", "50", "4", "96", "Night Birds");
		launch();

		select(activity, 6, 4);
		await(() -> activity.infoTask == null);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The title text is the list title, then a blank line, then the stream's current song.
		String separator = System.getProperty("line.separator");
		assertEquals("Live Tones" + separator + separator + "Night Birds", text(dialog, R.id.title_text));
		assertTrue(text(dialog, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_current_listeners, 5, 4)));
		assertTrue(text(dialog, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 96)));
	}

	@Test
	public void downloadOfARemoteTrackEndsDownloaded() throws Exception
	{
		byte[] sound = new byte[20000];
		// The download reads 20000 zero bytes from this local server.
		fileServer = serveSound(sound);
		launch();
		String uri = activity.getResources().getStringArray(R.array.Audio482069_track_files)[3];

		select(activity, 12, 3);
		AudioCacheService cache = ServiceHost.get(AudioCacheService.class);
		// Polls until the cache marks the item DOWNLOADED; isCached must then agree.
		await(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADED);
		assertTrue(cache.isCached(uri));
	}

	@Test
	public void listComesThroughTheManagerLoadsBackOnTheNextOpeningAndRefreshes() throws Exception
	{
		// The first opening has the manager expand the arrays and save the list.
		launch();
		// The supplier opens a new instance and stores its controller and activity, so tearDown
		// acts on the newest screen.
		assertReopeningLoadsTheListAndRefreshExpandsIt(controller, () -> {
			launch();
			return activity;
		});
	}
}
