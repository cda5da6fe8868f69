package com.ixmevan.suaraayamhutanringtones;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Audio482069 joined to the app: its list, playback, track info through its own small files
 * (TrackInfoDialogCallback, TrackInfoResultListener), the audio cache and its playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio482069Test
{
	private static final String P = "com.ixmevan.suaraayamhutanringtones.";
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
		DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	@After
	public void tearDown()
	{
		if (controller != null)
		{
			controller.pause().stop().destroy();
		}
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
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, Audio482069.class.getName());
		assertNotNull(app.getPackageManager().resolveActivity(launcher, 0));
		controller = Robolectric.buildActivity(Audio482069.class, launcher).setup();
		activity = controller.get();
		idle();
	}

	// a one-track list, handed over the way Audio482069_PlaylistManager does
	private void handOver(String uri, String type)
	{
		Audio482069_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(ID, "Test")
			.withTracks(new String[] { uri }, new String[] { "On air" }, new String[] { "Live show" }, new String[] { type }).build());
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "Audio482069.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		idle();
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
		assertEquals(Arrays.asList("Square Tone", "Rising Tone", "Double Tone"), rows);
	}

	@Test
	public void tappingARowPlaysItThroughAudioService()
	{
		launch();
		list().findViewHolderForAdapterPosition(1).itemView.performClick();
		idle();

		AudioService service = ServiceHost.get(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("rising_tone.wav", service.getCurrentItem().uri);
		assertEquals("Rising Tone", ((TextView)activity.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void assetTrackInfoShowsTheFileTags() throws Exception
	{
		launch();
		AssetFileDescriptor fd = activity.getAssets().openFd(ID + "/double_tone.wav");
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		fd.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chords");

		select(activity, 6, 2);
		await(() -> activity.infoTask == null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Double Tone", text(dialog, R.id.title_text));
		assertEquals("Tone Maker", text(dialog, R.id.artist_text));
		assertEquals("Chords", text(dialog, R.id.album_text));
		assertEquals(null, text(dialog, R.id.year_text));
		assertEquals("Two short tones played together (523 Hz and 659 Hz).", text(dialog, R.id.description_text));
	}

	@Test
	public void liveStreamTrackInfoShowsTheListenerStats() throws Exception
	{
		statusServer = StreamStatusServer.start(0, "5", "1", "12", "50", "4", "96", "Night Birds");
		launch();
		handOver(statusServer.getStreamUri(), "stream");

		select(activity, 6, 0);
		await(() -> activity.infoTask == null);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		String separator = System.getProperty("line.separator");
		assertEquals("On air" + separator + separator + "Night Birds", text(dialog, R.id.title_text));
		assertTrue(text(dialog, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_current_listeners, 5, 4)));
		assertTrue(text(dialog, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 96)));
	}

	@Test
	public void downloadOfARemoteTrackEndsDownloaded() throws Exception
	{
		byte[] sound = new byte[20000];
		fileServer = serveSound(sound);
		String uri = "http://127.0.0.1:" + fileServer.getAddress().getPort() + "/song.mp3";
		launch();
		handOver(uri, "remote");

		select(activity, 12, 0);
		AudioCacheService cache = ServiceHost.get(AudioCacheService.class);
		await(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADED);
		assertTrue(cache.isCached(uri));
	}

	@Test
	public void managerExpandsSavesAndLoadsBackTheList() throws Exception
	{
		final List<String> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
		{
			filter.addAction(P + "Audio482069.PlaylistManager.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);

		// as Audio482069.expandPlaylist
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.id = ID;
		Audio482069_PlaylistManager.setCurrentPlaylist(builder.build());
		String extra = P + "PlaylistManager.extra.";
		app.startService(new Intent(P + "Audio482069.PlaylistManager.action.EXPAND", null, app, Audio482069_PlaylistManager.class)
			.putExtra(extra + "FILES_RES_ID", R.array.Audio482069_track_files)
			.putExtra(extra + "TITLES_RES_ID", R.array.Audio482069_track_titles)
			.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio482069_track_descriptions)
			.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio482069_track_types)
			.putExtra(extra + "FILENAME", "Audio482069_playlist.json")
			.putExtra(extra + "SAVE_AFTER_EXPANDING", true));
		await(() -> received.contains("PLAYLIST_SAVED"));

		Audio482069_PlaylistManager.setCurrentPlaylist(null);
		app.startService(new Intent(P + "Audio482069.PlaylistManager.action.LOAD", null, app, Audio482069_PlaylistManager.class)
			.putExtra(extra + "FILENAME", "Audio482069_playlist.json"));
		await(() -> received.contains("PLAYLIST_LOADED"));

		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), received);
		Playlist loaded = Audio482069_PlaylistManager.getCurrentPlaylist();
		assertEquals(ID, loaded.folder);
		assertEquals(3, loaded.size());
		assertEquals("Rising Tone", loaded.getItem(1).title);
		assertEquals(PlaylistStatus.FRESH, Audio482069_PlaylistManager.getStatus(app));
	}
}
