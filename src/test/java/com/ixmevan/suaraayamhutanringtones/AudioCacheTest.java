/*
 * Robolectric tests for AudioCacheService as driven from the Audio482068 screen's row context menu
 * and from direct start intents. A local HttpServer answers every request in one of three ways
 * chosen by the answer field: the full sound, the sound trickled out, or an HTML page. Each
 * request is counted, so tests can prove whether a file was fetched again. Every cache broadcast
 * is collected in broadcasts, and tests wait with await on cache state, files on disk, the
 * download notification or those broadcasts. tearDown stops both services explicitly, because a
 * started service outlives the screen's unbind.
 */
package com.ixmevan.suaraayamhutanringtones;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static com.ixmevan.suaraayamhutanringtones.ScreenDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService downloads, keeps and deletes the remote tracks of Audio482068, driven
 * from the row's context menu, against an HTTP server on 127.0.0.1. Services run through
 * ServiceHost; the downloader, saver and loader on their own worker threads.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	private static final String P = "com.ixmevan.suaraayamhutanringtones.";
	private static final String INDEX = "audio_cache.dat";

	/**
	 * Filled with 7 in setUp, so a byte-for-byte compare cannot pass on an empty or zeroed file.
	 */
	private final byte[] sound = new byte[100000];
	/**
	 * Atomic because the server's handler runs on pool threads while tests read the count on the
	 * main thread.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	// how the remote host answers: the sound, the sound slowly, or an HTML page
	private volatile String answer = "sound";
	/**
	 * Filled by LocalBroadcastManager on the main looper, in the order the broadcasts were sent.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			broadcasts.add(intent);
		}
	};
	private Application app;
	private HttpServer server;
	private ActivityController<Audio482068> controller;

	@Before
	public void setUp() throws IOException
	{
		app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// A new process: no cache in memory.
		AudioCacheService.registerCache(INDEX, null);
		Arrays.fill(sound, (byte)7);

		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{ "STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "ERROR" })
		{
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", REMOTE_HOST_PORT), 0);
		// A cached pool lets a slow answer run without blocking other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			// The ERROR test checks that the service's message names this "text/html" type.
			exchange.getResponseHeaders().set("Content-Type", answer.equals("page") ? "text/html; charset=utf-8" : "audio/mpeg");

			try (OutputStream out = exchange.getResponseBody())
			{
				if (answer.equals("slow"))
				{
					// 1 KB every 20 ms, 20 s in all
					exchange.sendResponseHeaders(200, 1000 * 1024);
					for (int i = 0; i < 1000; i++)
					{
						out.write(sound, 0, 1024);
						out.flush();
						Thread.sleep(20);
					}
				}
				else
				{
					exchange.sendResponseHeaders(200, sound.length);
					out.write(sound);
				}
			}
			catch (IOException | InterruptedException e)
			{
				// the client went away
			}
		});
		server.start();
	}

	@After
	public void tearDown()
	{
		if (controller != null)
		{
			controller.pause().stop().destroy();
		}
		// Services started without a bind stay until stopped; their receivers would hear later tests.
		app.stopService(new Intent(app, AudioCacheService.class));
		app.stopService(new Intent(app, AudioService.class));
		// Unregistered so this instance's list no longer receives broadcasts once the test is
		// over.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		idle();
		// A delay of 0 drops any slow transfer still running instead of waiting for it.
		server.stop(0);
	}

	// Download, play, cancel and delete

	@Test
	public void downloadStoresTheFileAndTheIndexIsLoadedBack() throws Exception
	{
		String uri = launchWith("sound");
		// Context-menu item 12 on row 3, the remote track.
		select(controller.get(), 12, 3);
		await(() -> state(uri) == CacheItem.CacheState.DOWNLOADED);

		CacheItem item = cache().getItem(uri);
		assertTrue(item.cached);
		assertArrayEquals(sound, Files.readAllBytes(new File(cache().getItemPath(item.fileName)).toPath()));
		// containsAll rather than equality, so other status broadcasts for the same uri do not
		// fail the test.
		assertTrue(statesOf(uri).containsAll(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED")));
		// Waits for the index to be saved; without this, the reload below could start before the
		// index file exists.
		await(() -> received("SAVED") != null);

		// The screen goes, the service with it, and the process with the cache in memory.
		controller.pause().stop().destroy();
		idle();
		// With the screen destroyed, ServiceHost no longer has a cache service, so cache() returns
		// null.
		assertNull(cache());
		AudioCacheService.registerCache(INDEX, null);
		launch();
		await(() -> cache().isCached(uri));
		// The reloaded item must point at the same file name that the download wrote.
		assertEquals(item.fileName, cache().getItem(uri).fileName);
		assertEquals(CacheItem.CacheState.DOWNLOADED, state(uri));
	}

	@Test
	public void downloadAndPlayPlaysTheCachedFile() throws Exception
	{
		String uri = launchWith("sound");
		// Context-menu item 11 on row 3; playback starts once the file is cached.
		select(controller.get(), 11, 3);
		await(() -> ServiceHost.get(AudioService.class).isPlaying());

		assertTrue(cache().isCached(uri));
		assertEquals(uri, ServiceHost.get(AudioService.class).getCurrentItem().uri);
		assertFalse(ServiceHost.get(AudioService.class).isStreaming());
		// A single request shows that the file was fetched once and that playback then read the
		// local copy, as the false isStreaming above confirms.
		assertEquals(1, requests.get());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception
	{
		String uri = launchWith("slow");
		select(controller.get(), 12, 3);
		// Waits until bytes are flowing before picking item 13, so the cancel hits a running
		// transfer.
		await(() -> state(uri) == CacheItem.CacheState.DOWNLOADING);
		String path = cache().getPath(uri);

		select(controller.get(), 13, 3);
		await(() -> state(uri) == CacheItem.CacheState.CANCELLED);
		assertFalse(new File(path).exists());
		// Neither the final file nor its ".part" file may remain after a cancel.
		assertFalse(new File(path + ".part").exists());
		assertFalse(cache().isCached(uri));
	}

	@Test
	public void deleteRemovesTheFileAndTheCachedFlag() throws Exception
	{
		String uri = launchWith("sound");
		select(controller.get(), 12, 3);
		await(() -> state(uri) == CacheItem.CacheState.DOWNLOADED);
		String path = cache().getPath(uri);

		select(controller.get(), 19, 3);
		await(() -> received("DELETED") != null);
		assertFalse(new File(path).exists());
		assertFalse(cache().isCached(uri));
		// The DELETED broadcast carries the uri under FROM_URI, whereas status and error
		// broadcasts use FILE.
		assertEquals(uri, received("DELETED").getStringExtra(P + "extra.FROM_URI"));
		assertNull(find(contextMenu(controller.get(), 3), 19));
	}

	@Test
	public void htmlAnswerEndsInErrorAndRemovesTheNotification() throws Exception
	{
		String uri = launchWith("page");
		select(controller.get(), 12, 3);
		// The notification must exist as soon as the download is queued, before the error arrives.
		assertNotNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
		await(() -> state(uri) == CacheItem.CacheState.ERROR);

		Intent error = received("ERROR");
		assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		await(() -> shadowOf(notifications()).getNotification(R.id.audio_download_notification) == null);
		assertFalse(new File(cache().getPath(uri)).exists());
	}

	@Test
	public void downloadAndDeleteStartIntentsWorkWithoutABind() throws Exception
	{
		String uri = url("/a.mp3");
		// A start intent with only an action and FROM_URI; no screen is bound, so the service
		// creates its own cache.
		app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri));
		// cache() stays null until the service has been created, so the null check must come
		// first.
		await(() -> cache() != null && cache().isCached(uri));
		File file = new File(cache().getPath(uri));
		assertTrue(file.exists());

		app.startService(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri));
		await(() -> !cache().isCached(uri));
		assertFalse(file.exists());
	}

	@Test
	public void pauseResumeRestartAndStopFromTheContextMenu()
	{
		launch();
		// Item 14 on row 0 starts playback; row 1 then has no item 16.
		select(controller.get(), 14, 0);
		AudioService audio = ServiceHost.get(AudioService.class);
		assertTrue(audio.isPlaying());
		assertNull(find(contextMenu(controller.get(), 1), 16));

		// Moves the clock forward 2000 ms; after item 18 the position is back under 100 ms.
		run(2000);
		select(controller.get(), 18, 0);
		assertTrue(audio.getPosition() < 100);
		select(controller.get(), 16, 0);
		assertTrue(audio.isPaused());
		select(controller.get(), 15, 0);
		assertTrue(audio.isPlaying());
		select(controller.get(), 17, 0);
		assertTrue(audio.isStopped());
	}

	// Rules and error paths

	@Test
	public void itemsCachedBeforeTheFirstBindAreKept() throws Exception
	{
		String uri = url("/a.mp3");
		app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri));
		await(() -> cache() != null && cache().isCached(uri));

		// The screen binds and names the index file.
		launch();
		// The loader finds no index file yet.
		await(() -> received("ERROR") != null);
		assertTrue(cache().isCached(uri));
		// The same item is found both through the service and through the cache registered under
		// INDEX.
		assertTrue(AudioCacheService.getCache(INDEX).isCached(uri));
	}

	@Test
	public void downloadOfACachedFileEndsTheForegroundAndOverwriteFetchesAgain() throws Exception
	{
		String uri = launchWith("sound");
		select(controller.get(), 12, 3);
		await(() -> state(uri) == CacheItem.CacheState.DOWNLOADED);
		// A second pick of item 12 on a track that is already downloaded must send
		// ALREADY_IN_CACHE, make no new request and remove the notification.
		select(controller.get(), 12, 3);

		assertNotNull(received("ALREADY_IN_CACHE"));
		await(() -> shadowOf(notifications()).getNotification(R.id.audio_download_notification) == null);
		assertEquals(1, requests.get());

		// Called directly with true as the second argument, it fetches again, which the count of 2
		// requests below shows.
		cache().download(uri, true, false, null);
		await(() -> requests.get() == 2 && state(uri) == CacheItem.CacheState.DOWNLOADED);
		await(() -> shadowOf(notifications()).getNotification(R.id.audio_download_notification) == null);
	}

	@Test
	public void stoppedServerEndsInError() throws Exception
	{
		String uri = launchWith("sound");
		// The server is stopped before the pick, so the download's connection fails and ends in
		// ERROR.
		server.stop(0);
		select(controller.get(), 12, 3);
		await(() -> state(uri) == CacheItem.CacheState.ERROR);
		await(() -> shadowOf(notifications()).getNotification(R.id.audio_download_notification) == null);
	}

	// helpers

	private String url(String path)
	{
		// Uses the port the server actually bound, taken from the server itself.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void launch()
	{
		controller = Robolectric.buildActivity(Audio482068.class).setup();
		awaitPlaylist(controller.get());
	}

	/** Launches the screen with the remote host answering as given; returns the uri of its remote row. */
	private String launchWith(String answer)
	{
		this.answer = answer;
		launch();
		// Index 3 of the track-file array is the row that the tests pick from the menu.
		return app.getResources().getStringArray(R.array.Audio482068_track_files)[3];
	}

	private static AudioCacheService cache()
	{
		return ServiceHost.get(AudioCacheService.class);
	}

	private static CacheItem.CacheState state(String uri)
	{
		// Throws if the cache has no item for the uri, so tests poll it only after the item has
		// been queued.
		return cache().getItem(uri).state;
	}

	private NotificationManager notifications()
	{
		return (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private Intent received(String action)
	{
		// Returns the most recent matching broadcast, or null if none has arrived yet.
		Intent last = null;
		for (Intent intent : broadcasts)
		{
			if ((P + "AudioCache.broadcast." + action).equals(intent.getAction()))
			{
				last = intent;
			}
		}
		return last;
	}

	private List<String> statesOf(String uri)
	{
		List<String> states = new ArrayList<>();
		for (Intent intent : broadcasts)
		{
			// Only broadcasts for this uri that carry a STATUS extra count; their status texts are
			// returned in the order received.
			if (uri.equals(intent.getStringExtra(P + "extra.FILE")) && intent.hasExtra(P + "extra.STATUS"))
			{
				states.add(intent.getStringExtra(P + "extra.STATUS"));
			}
		}
		return states;
	}
}
