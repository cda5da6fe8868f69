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
 * Audio482070 joined to the app: its list, playback, track info through its own small files
 * (TrackDetailsCallback, TrackResultListener), the audio cache and its playlist manager, each once;
 * the shared classes are tested in depth on Audio482068.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio482070Test
{
	private static final String P = "com.ixmevan.suaraayamhutanringtones.";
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
		DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, Audio482070.class.getName());
		assertNotNull(app.getPackageManager().resolveActivity(launcher, 0));
		controller = Robolectric.buildActivity(Audio482070.class, launcher).setup();
		activity = controller.get();
		idle();
	}

	@After
	public void tearDown()
	{
		controller.pause().stop().destroy();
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
		assertEquals(Arrays.asList("Deep Tone", "Pulse Tone", "Bell Tone"), rowTitles());
	}

	@Test
	public void tappingARowPlaysItThroughAudioService()
	{
		row(activity, 1).performClick();
		idle();

		AudioService service = ServiceHost.get(AudioService.class);
		assertTrue(service.isPlaying());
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
	public void liveStreamTrackInfoShowsTheListenerStats() throws Exception
	{
		statusServer = StreamStatusServer.start(0, "7", "1", "15", "80", "6", "64", "Dawn Chorus");
		handOver(statusServer.getStreamUri(), "stream");

		Dialog dialog = trackInfo(0);
		String separator = System.getProperty("line.separator");
		assertEquals("On air" + separator + separator + "Dawn Chorus", text(dialog, R.id.title_text));
		assertTrue(text(dialog, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_current_listeners, 7, 6)));
		assertTrue(text(dialog, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 64)));
	}

	@Test
	public void downloadOfARemoteTrackEndsDownloaded() throws Exception
	{
		byte[] sound = new byte[20000];
		fileServer = serveSound(sound);
		String uri = "http://127.0.0.1:" + fileServer.getAddress().getPort() + "/dawn.mp3";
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
			filter.addAction(P + "Audio482070.PlaylistManager.broadcast." + name);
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

		// A list that could not be loaded makes the screen expand it, and the manager saves it.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "Audio482070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		await(() -> received.contains("PLAYLIST_SAVED"));

		Audio482070_PlaylistManager.setCurrentPlaylist(null);
		app.startService(Audio482070_PlaylistManager.createLoadIntent(app, "Audio482070_playlist.json"));
		// The screen adopts the loaded list and saves it back.
		await(() -> received.size() == 4);

		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), received);
		Playlist loaded = Audio482070_PlaylistManager.getCurrentPlaylist();
		assertEquals(ID, loaded.id);
		assertEquals(ID, loaded.folder);
		assertEquals(PlaylistStatus.SAVED, Audio482070_PlaylistManager.getStatus(app));
		assertEquals(Arrays.asList("Deep Tone", "Pulse Tone", "Bell Tone"), rowTitles());
	}

	// helpers

	private List<String> rowTitles()
	{
		RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
		List<String> titles = new ArrayList<>();

		for (int i = 0; i < list.getChildCount(); ++i)
		{
			titles.add(((TextView)list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}

		return titles;
	}

	// a one-track list, handed over the way Audio482070_PlaylistManager does
	private void handOver(String uri, String type)
	{
		Audio482070_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(ID, "Test").withTracks(new String[] { uri }, new String[] { "On air" }, new String[] { "" }, new String[] { type }).build());
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "Audio482070.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		idle();
	}

	// "track info" for a row; the main looper runs until its task has answered
	private Dialog trackInfo(int position) throws InterruptedException
	{
		select(activity, 6, position);
		await(() -> activity.trackInfoTask == null);
		idle();
		return ShadowDialog.getLatestDialog();
	}

}
