package com.ixmevan.suaraayamhutanringtones;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the screen tests do as a person and the host would: run the main looper, long-press a row
 * and pick a context-menu entry, read the track-info dialog, serve a sound on 127.0.0.1.
 */
final class ScreenDriver
{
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

	// Audio482068's list comes from its playlist manager's worker thread: runs the main looper until
	// the manager has expanded and saved it and the screen has taken it
	static void awaitPlaylist(Activity activity)
	{
		try
		{
			await(() -> Audio482068_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED);
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}

		idle();
	}

	static View row(Activity activity, int position)
	{
		return ((RecyclerView)activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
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

	// answers every path with the sound, on 127.0.0.1
	static HttpServer serveSound(byte[] sound) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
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
