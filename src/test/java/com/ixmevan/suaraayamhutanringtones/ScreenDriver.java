package com.ixmevan.suaraayamhutanringtones;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the screen tests do as a person and the host would: run the main looper, long-press a row
 * and pick a context-menu entry, read the track-info dialog, reopen a screen, serve a sound
 * on 127.0.0.1.
 */
final class ScreenDriver
{
	// the ports of the remote host and of the live stream in the screens' lists (README)
	static final int REMOTE_HOST_PORT = 8000;
	static final int STREAM_PORT = 8001;

	private ScreenDriver()
	{
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void run(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	// runs the main looper until the worker threads have brought the condition about
	static void await(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 400 && !condition.getAsBoolean(); ++i)
		{
			Thread.sleep(25);
			idle();
		}

		assertTrue(condition.getAsBoolean());
	}

	// opens the screen through its launcher intent, as Android does, and waits for its list
	static <T extends Activity> ActivityController<T> openFromLauncher(Class<T> screen)
	{
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, screen.getName());
		assertNotNull(app.getPackageManager().resolveActivity(launcher, 0));
		ActivityController<T> controller = Robolectric.buildActivity(screen, launcher).setup();
		awaitPlaylist(controller.get());
		return controller;
	}

	// A screen's list comes from its playlist manager's worker thread: runs the main looper until the
	// manager has expanded or loaded it and the screen has taken it and saved it back
	static void awaitPlaylist(Activity activity)
	{
		try
		{
			awaitManagerStatus(activity.getClass(), PlaylistStatus.SAVED);
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}

		idle();
	}

	// runs the main looper until the screen's playlist manager has stored the status
	static void awaitManagerStatus(Class<? extends Activity> screen, PlaylistStatus status) throws InterruptedException
	{
		SharedPreferences manager = RuntimeEnvironment.getApplication().getSharedPreferences(screen.getName() + ".PlaylistManager", Context.MODE_PRIVATE);
		await(() -> status.name().equals(manager.getString("STATUS", null)));
	}

	// The screen's list came through its playlist manager, which saved it as json: closing the screen
	// and opening it again (reopen) loads the list back, and refresh expands it again while the
	// spinner turns.
	static void assertReopeningLoadsTheListAndRefreshExpandsIt(ActivityController<? extends Activity> first, Supplier<Activity> reopen) throws InterruptedException
	{
		Activity activity = first.get();
		assertTrue(activity.getFileStreamPath(activity.getClass().getSimpleName() + "_playlist.json").exists());
		first.pause().stop().destroy();
		idle();

		List<String> answers = new ArrayList<>();
		String prefix = activity.getClass().getName() + ".PlaylistManager.broadcast.";
		IntentFilter filter = new IntentFilter();

		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" })
		{
			filter.addAction(prefix + name);
		}

		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				answers.add(intent.getAction().substring(prefix.length()));
			}
		}, filter);

		activity = reopen.get();
		await(() -> !answers.isEmpty());
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), answers);

		MenuItem refresh = ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		await(() -> !refresh.isActionViewExpanded());
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_EXPANDED"), answers);
	}

	// Turning the device while an asset row's track info is being fetched: the screen comes back
	// with the progress dialog before its list has come through the manager, and shows the track
	// info once it has.
	static void assertAssetTrackInfoOutlivesARotation(ActivityController<? extends Activity> controller, int position, String title) throws InterruptedException
	{
		// the fetch waits behind this on AsyncTask's serial executor until the screen has turned
		CountDownLatch turned = new CountDownLatch(1);
		AsyncTask.execute(() -> {
			try
			{
				turned.await();
			}
			catch (InterruptedException e)
			{
			}
		});
		select(controller.get(), 6, position);
		controller.recreate();
		turned.countDown();

		await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(title, text(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	// Download and play of a track whose list the playback service does not hold, and whose list file
	// is missing: the service has the screen's manager load the list, the screen opened then has it
	// expanded, and the service plays the track (index 1) from the expanded list.
	static void assertAWaitingServicePlaysFromTheExpandedList(Class<? extends Activity> screen, String playlistId, String title) throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		Intent load = new Intent(screen.getName() + ".PlaylistManager.action.LOAD", null, app, Class.forName(screen.getName() + "_PlaylistManager"));
		load.putExtra("com.ixmevan.suaraayamhutanringtones.PlaylistManager.extra.FILENAME", screen.getSimpleName() + "_playlist.json");
		Intent play = new Intent("com.ixmevan.suaraayamhutanringtones.audio.action.PLAY", null, app, AudioService.class);
		play.putExtra("com.ixmevan.suaraayamhutanringtones.extra.TRACK_INDEX", 1);
		play.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYLIST_ID", playlistId);
		play.putExtra("com.ixmevan.suaraayamhutanringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
		app.startService(play);
		awaitManagerStatus(screen, PlaylistStatus.NOT_FOUND);

		openFromLauncher(screen);
		AudioService service = ServiceHost.get(AudioService.class);
		await(() -> service.isPlaying() && title.equals(service.getCurrentItem().title));
	}

	static View row(Activity activity, int position)
	{
		// scrolled into view first, as a person would
		RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
		list.scrollToPosition(position);
		idle();
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	// the row's context menu, as a long press builds it
	static ContextMenuBuilder contextMenu(Activity activity, int position)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(activity, position).createContextMenu(menu);
		return menu;
	}

	static MenuItem find(ContextMenuBuilder menu, int group)
	{
		for (int i = 0; i < menu.size(); ++i)
		{
			if (menu.getItem(i).getGroupId() == group)
			{
				return menu.getItem(i);
			}
		}

		return null;
	}

	// picks the row's context-menu entry of the given group
	static void select(Activity activity, int group, int position)
	{
		MenuItem item = find(contextMenu(activity, position), group);
		assertNotNull("menu entry of group " + group, item);
		activity.onContextItemSelected(item);
		idle();
	}

	// a dialog's text, null when its view is hidden
	static String text(Dialog dialog, int id)
	{
		TextView view = (TextView)dialog.findViewById(id);
		return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
	}

	// answers every path with the sound, as the remote host of the screens' remote rows
	static HttpServer serveSound(byte[] sound) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", REMOTE_HOST_PORT), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, sound.length);

			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(sound);
			}
		});
		server.start();
		return server;
	}
}
