/*
 * Tests Audio482068_PlaylistManager in two ways: through the screen's startup and refresh, and by
 * calling onHandleIntent directly with LOAD, SAVE and CANCEL intents. A receiver registered in
 * setUp records every broadcast that carries the manager's action prefix. handle clears that
 * record, runs one request on the test thread, drains the main looper and returns the broadcast
 * names in the order they came. Lists go in and out through the manager's static last-playlist
 * slot: save places a list there before SAVE, and results are read back from it after LOAD, so
 * setUp clears the slot before each test.
 */
package com.ixmevan.suaraayamhutanringtones;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio482068_PlaylistManager through the screen and sent the intents the screen sends; the
 * answers are its local broadcasts and the json file in the app's private files.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * All action and broadcast names begin with this prefix; names() strips PREFIX + "broadcast."
	 * so that only a name such as PLAYLIST_LOADED remains.
	 */
	private static final String PREFIX = "com.ixmevan.suaraayamhutanringtones.Audio482068.PlaylistManager.";
	/**
	 * Extra keys use a separate prefix, which has no screen name in it.
	 */
	private static final String EXTRA = "com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.";
	private static final String FILE = "Audio482068_playlist.json";
	/**
	 * The id the screen's arrays produce; the tests expect it in the broadcasts and as the folder
	 * of the expanded list.
	 */
	private static final String ID = "Audio482068/playlist_0";

	private Application app;
	private Audio482068_PlaylistManager manager;
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// Created but never started: the tests call onHandleIntent and onStartCommand on it
		// themselves.
		manager = Robolectric.buildService(Audio482068_PlaylistManager.class).create().get();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
		{
			filter.addAction(PREFIX + "broadcast." + name);
		}
		// An intent matches only if the filter lists every category the intent carries, so
		// CATEGORY_DEFAULT is added for broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter);
		// The slot is static, so without this a list from an earlier test in the same process
		// would still be in it.
		Audio482068_PlaylistManager.setLastPlaylist(null);
	}

	// runs one request on this thread and returns the broadcast names it sent
	private List<String> handle(Intent intent)
	{
		received.clear();
		manager.onHandleIntent(intent);
		// Local broadcasts are delivered on the main looper, so the looper is drained before the
		// names are read.
		shadowOf(Looper.getMainLooper()).idle();
		return names();
	}

	private List<String> names()
	{
		List<String> names = new ArrayList<>();
		for (Intent broadcast : received)
		{
			// For example, PREFIX + "broadcast.PLAYLIST_SAVED" becomes PLAYLIST_SAVED.
			names.add(broadcast.getAction().substring((PREFIX + "broadcast.").length()));
		}
		return names;
	}

	// the screen opened as Android opens it, once its list has come through the manager
	private Audio482068 open()
	{
		Audio482068 activity = Robolectric.buildActivity(Audio482068.class).setup().get();
		ScreenDriver.awaitPlaylist(activity);
		return activity;
	}

	private static List<String> rowTitles(Audio482068 activity)
	{
		// Titles are read from the adapter and not from views, so rows that are not laid out are
		// counted too.
		PlaylistAdapter adapter = (PlaylistAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); ++i)
		{
			titles.add(adapter.getItem(i).title);
		}
		return titles;
	}

	/**
	 * maxAge is the oldest the file may be, in milliseconds: 86400000 (one day) accepts a file
	 * saved moments before, while 10 makes a file written 20 ms earlier STALE.
	 */
	private Intent load(long maxAge)
	{
		Intent intent = new Intent(PREFIX + "action.LOAD", null, app, Audio482068_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", FILE);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	private Intent save(Playlist playlist)
	{
		// SAVE writes whatever list is in the static slot, so the list is placed there first.
		Audio482068_PlaylistManager.setLastPlaylist(playlist);
		Intent intent = new Intent(PREFIX + "action.SAVE", null, app, Audio482068_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", FILE);
		return intent;
	}

	private String status()
	{
		// Reads the STATUS extra of the last broadcast, for example NOT_FOUND or STALE.
		return received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS");
	}

	// Through the screen, whose arrays hold a remote entry

	@Test
	public void screenWithoutASavedListLoadsThenExpandsShowsAndSavesIt()
	{
		Audio482068 activity = open();

		// With no saved file, LOAD fails, then the manager expands the arrays into a list and
		// saves it, in that order.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names());
		// The second broadcast, PLAYLIST_EXPANDED, carries the playlist id.
		assertEquals(ID, received.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.Audio482068_track_titles)), rowTitles(activity));
		Playlist expanded = Audio482068_PlaylistManager.getLastPlaylist();
		assertEquals(ID, expanded.folder);
		// Row 3 of the screen's arrays is a remote entry, and the expanded list keeps that type.
		assertEquals(TrackType.REMOTE, expanded.getItem(3).type);
		assertTrue(app.getFileStreamPath(FILE).exists());
		// The screen shows a refresh item in its toolbar menu.
		assertNotNull(((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
	}

	@Test
	public void screenWithAFreshSavedListShowsItWithoutExpanding() throws Exception
	{
		// A one-track list saved just before the screen opens is fresh, so the screen loads it
		// (PLAYLIST_LOADED, then a save) and shows its single row, Saved, in place of the arrays.
		new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder(ID, "Tones").withTracks(new String[] { "low_tone.wav" }, new String[] { "Saved" },
			new String[] { "" }, new String[] { "asset" }).build()).save(app, FILE);
		Audio482068 activity = open();

		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), names());
		assertEquals(Arrays.asList("Saved"), rowTitles(activity));
	}

	@Test
	public void refreshExpandsAgainWithTheSpinnerTurningUntilTheManagerAnswers() throws Exception
	{
		Audio482068 activity = open();
		MenuItem refresh = ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		received.clear();

		// Refresh expands the item's action view (the spinner); the manager's answer collapses it
		// again.
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		ScreenDriver.await(() -> !refresh.isActionViewExpanded());
		// The first broadcast after the refresh is the new expansion.
		assertEquals("PLAYLIST_EXPANDED", names().get(0));

		// Without the base list the manager fails: ERROR_EXPANDING stops the spinner too.
		shadowOf(activity).clickMenuItem(R.id.refresh);
		Audio482068_PlaylistManager.setLastPlaylist(null);
		assertTrue(refresh.isActionViewExpanded());
		ScreenDriver.await(() -> !refresh.isActionViewExpanded());
		assertEquals("ERROR_EXPANDING", status());
	}

	// The manager alone, sent the intents the screen sends

	@Test
	public void savedListLoadsBackWithEveryField()
	{
		// Every field that the file keeps is given a value other than its default, so a lost field
		// makes the test fail.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ID, "Tones");
		builder.ownerClassName = Audio482068.class.getName();
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Playlist playlist = builder.withTracks(new String[] { "low_tone.wav", "http://127.0.0.1/a.mp3" }, new String[] { "Low", "Remote" },
			new String[] { "low beep", "a file" }, new String[] { "asset", "remote" }).build();
		playlist.getItem(1).artist = "Artist";
		playlist.getItem(1).album = "Album";
		playlist.getItem(1).year = "2001";
		// The player state and the current index are saved too; index 1 points at the remote
		// track.
		playlist.playerState = AudioService.PlaybackState.Paused;
		playlist.setCurrentIndex(1);

		assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(save(playlist)));
		// The slot is cleared between save and load, so the loaded list can only come from the
		// file.
		Audio482068_PlaylistManager.setLastPlaylist(null);
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(load(86400000L)));

		Playlist loaded = Audio482068_PlaylistManager.getLastPlaylist();
		// The status read back for the file is FRESH.
		assertEquals(PlaylistStatus.FRESH, Audio482068_PlaylistManager.readStatus(app));
		assertEquals(ID, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertTrue(loaded.matches(playlist));
		assertEquals(Arrays.asList("Tones", ID, Audio482068.class.getName(), Playlist.ExpandMode.AUTOMATIC, Playlist.ShuffleMode.SHUFFLE,
			Playlist.RepeatMode.ALL_TRACKS, AudioService.PlaybackState.Paused, 1),
			Arrays.asList(loaded.name, loaded.folder, loaded.ownerClassName, loaded.expandMode, loaded.shuffleMode,
				loaded.repeatMode, loaded.playerState, loaded.getCurrentIndex()));
		AudioItem remote = loaded.getItem(1);
		// The remote item keeps its URI, its type and all three tag fields.
		assertEquals(Arrays.asList("http://127.0.0.1/a.mp3", "Remote", "a file", TrackType.REMOTE, "Artist", "Album", "2001"),
			Arrays.asList(remote.uri, remote.title, remote.description, remote.type, remote.artist, remote.album, remote.year));
		// The asset item had no artist set, and it loads back as null.
		assertNull(loaded.getItem(0).artist);
	}

	@Test
	public void missingOrStaleFileIsNotLoaded() throws Exception
	{
		// With no file, LOAD answers NOT_LOADED and status NOT_FOUND.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), handle(load(86400000L)));
		assertEquals("NOT_FOUND", status());

		handle(save(new Playlist.PlaylistBuilder(ID, "Tones").build()));
		// After 20 ms the file is older than the 10 ms limit, so LOAD reports STALE.
		Thread.sleep(20);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), handle(load(10L)));
		assertEquals("STALE", status());
	}

	@Test
	public void cancelledLoadReportsAnError()
	{
		handle(save(new Playlist.PlaylistBuilder(ID, "Tones").build()));
		// CANCEL is given to onStartCommand with start id 1. The LOAD that follows, even with max
		// age 0, then answers ERROR with CANCELLED_LOADING rather than a load result.
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, app, Audio482068_PlaylistManager.class), 0, 1);

		assertEquals(Arrays.asList("ERROR"), handle(load(0L)));
		assertEquals("CANCELLED_LOADING", status());
	}
}
