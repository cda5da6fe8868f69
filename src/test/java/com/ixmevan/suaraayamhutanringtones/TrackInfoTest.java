package com.ixmevan.suaraayamhutanringtones;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.ScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.ixmevan.suaraayamhutanringtones.ScreenDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The context menu's "track info" on Audio482068, through the real tasks; live streams ask the
 * stand-in StreamStatusServer on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private static final String FOLDER = "Audio482068/playlist_0/";

	private ActivityController<Audio482068> controller;
	private Audio482068 activity;
	private StreamStatusServer server;

	@Before
	public void setUp()
	{
		// The host's part: the device's decoder plays every source and reads file descriptors by offset.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// Keys each file-descriptor data source by its offset only, so the source the screen
		// builds from an asset's descriptor matches the one tags registers metadata for.
		DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
		controller = Robolectric.buildActivity(Audio482068.class).setup();
		activity = controller.get();
		awaitPlaylist(activity);
	}

	@After
	public void tearDown()
	{
		if (server != null)
		{
			server.stop();
		}
	}

	// the tags the device's decoder reads from an asset
	private void tags(String file, String artist, String year) throws Exception
	{
		AssetFileDescriptor fd = activity.getAssets().openFd(FOLDER + file);
		// Built from the asset's own descriptor, offset and length, so the metadata below is found
		// for a source at this offset.
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		fd.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	// a one-track list, handed over the way Audio482068_PlaylistManager does
	private void handOver(String uri, String type, String description)
	{
		// Replaces the manager's last list with a one-track list; the broadcast then makes the
		// screen take it as if loaded, and idle runs that receiver.
		Audio482068_PlaylistManager.setLastPlaylist(new Playlist.PlaylistBuilder("Audio482068/playlist_0", "Test").withTracks(new String[] { uri }, new String[] { "On air" }, new String[] { description }, new String[] { type }).build());
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.ixmevan.suaraayamhutanringtones.Audio482068.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		idle();
	}

	// picks "track info" for a row and runs the main looper until its task has answered
	private Dialog trackInfo(int position) throws InterruptedException
	{
		// The item id carries the row position; group 6 is the track-info group, the same one
		// ScreenDriver.select uses.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(6);
		activity.onContextItemSelected(item);

		// Waits at most 1000 × 10 ms, about ten seconds; the final idle lets the result dialog
		// show. The latest dialog is returned, which is the progress dialog when no info dialog
		// followed.
		for (int i = 0; i < 1000 && activity.infoTask != null; ++i)
		{
			Thread.sleep(10);
			idle();
		}

		idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void assetTrackShowsTitleTagsAndDescription() throws Exception
	{
		tags("middle_tone.wav", "Tone Maker", "2020");
		Dialog dialog = trackInfo(1);
		assertTrue(dialog.isShowing());
		assertEquals("Middle Tone", text(dialog, R.id.title_text));
		assertEquals("Tone Maker", text(dialog, R.id.artist_text));
		// text gives null for a hidden view, so an asset without an album tag hides its album
		// line.
		assertEquals(null, text(dialog, R.id.album_text));
		assertEquals("2020", text(dialog, R.id.year_text));
		assertEquals("A short middle beep (440 Hz).", text(dialog, R.id.description_text));
	}

	@Test
	public void assetTrackInfoOutlivesARotationBeforeTheListComesBack() throws Exception
	{
		assertAssetTrackInfoOutlivesARotation(controller, 0, "Low Tone");
	}

	@Test
	public void assetTrackWithoutTagsShowsTitleAndDescription() throws Exception
	{
		Dialog dialog = trackInfo(0);
		assertTrue(dialog.isShowing());
		assertEquals("Low Tone", text(dialog, R.id.title_text));
		assertEquals(null, text(dialog, R.id.artist_text));
		assertEquals("A short low beep (220 Hz).", text(dialog, R.id.description_text));
	}

	@Test
	public void liveStreamShowsListenerStatsAndNoneOnceTheServerIsGone() throws Exception
	{
		// The assertions read 3 as current and 2 as unique listeners, 128 as the bitrate and the
		// last field as the song title.
		server = StreamStatusServer.start(STREAM_PORT, "3", "1", "10", "100", "2", "128", "Tom & Jerry");
		Dialog info = trackInfo(4);
		String separator = System.getProperty("line.separator");
		// Row title and song title are joined by a blank line made of the platform line separator.
		assertEquals("Live Tones" + separator + separator + "Tom & Jerry", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_current_listeners, 3, 2)));
		assertTrue(text(info, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 128)));

		((AlertDialog)info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// With the server gone the second fetch fails: the latest dialog is a new progress dialog
		// no longer showing, and the first dialog stays closed.
		server.stop();
		Dialog progress = trackInfo(4);
		assertNotSame(info, progress);
		assertFalse(progress.isShowing());
		assertFalse(info.isShowing());
	}

	@Test
	public void rowWithoutItsFileShowsCouldNotGetSelectedItem() throws Exception
	{
		// A one-row list whose asset does not exist, so the fetch ends with the toast and no info
		// dialog.
		handOver("missing.wav", "asset", "");
		assertFalse(trackInfo(0).isShowing());
		assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openInfoDialogKeepsTextAndScrollOverRotation() throws Exception
	{
		// Sixty lines make the description taller than the scroll view, so scrolling to 400 moves
		// it.
		String description = String.join("\n", Collections.nCopies(60, "A long description line."));
		tags("middle_tone.wav", "Tone Maker", "2020");
		handOver("middle_tone.wav", "asset", description);
		Dialog dialog = trackInfo(0);
		((ScrollView)dialog.findViewById(R.id.scrollview)).scrollTo(0, 400);
		idle();
		int scrollY = dialog.findViewById(R.id.scrollview).getScrollY();
		assertTrue(scrollY > 0);

		// The landscape change recreates the screen; the restored dialog is a new one with the
		// same text and scroll position.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		activity = controller.get();
		idle();
		Dialog restored = ShadowDialog.getLatestDialog();
		assertNotSame(dialog, restored);
		assertTrue(restored.isShowing());
		assertEquals(description, text(restored, R.id.description_text));
		assertEquals(text(dialog, R.id.title_text), text(restored, R.id.title_text));
		assertEquals(scrollY, restored.findViewById(R.id.scrollview).getScrollY());
	}

	@Test
	public void statusPageParsesTitleWithCommasAndRefusesOtherPages()
	{
		// Field one is current listeners, field five unique listeners, field six the bitrate, and
		// everything from field seven on, commas included, the title with &amp; decoded; a page
		// without this list parses to null.
		ListenerStats stats = RemoteInfoTask.parse("<HTML><BODY bgcolor=\"#fff\">4,1,9,50,3,64,Bach, Fugue &amp; more\n</BODY></HTML>");
		assertEquals(4, stats.currentListeners);
		assertEquals(3, stats.uniqueListeners);
		assertEquals(64, stats.bitrate);
		assertEquals("Bach, Fugue & more", stats.getSongTitle());
		assertEquals(null, RemoteInfoTask.parse("<html><body>Not found</body></html>"));
	}

	@Test
	public void streamWithoutHttpServerFailsWithCodeMinusThree() throws Exception
	{
		final List<String> answers = new ArrayList<>();
		// For the rtsp address onError receives the address itself with -3, and onListenerStats is
		// never called.
		new RemoteInfoTask(new RemoteInfoTask.TrackCallback()
		{
			@Override
			public void onListenerStats(ListenerStats stats)
			{
				answers.add("stats");
			}

			@Override
			public void onError(String html, int code)
			{
				answers.add(html + " " + code);
			}
		}).execute("rtsp://127.0.0.1/live");

		// Polls up to 500 × 10 ms, since the callback arrives through the main looper.
		for (int i = 0; i < 500 && answers.isEmpty(); ++i)
		{
			Thread.sleep(10);
			idle();
		}

		assertEquals(Collections.singletonList("rtsp://127.0.0.1/live -3"), answers);
	}
}
