/*
 * Long-presses rows of Audio482068, picks a context-menu group (1 ringtone, 2 notification, 3
 * alarm, 4 share) and checks what SetRingtoneService did: which local broadcast it sent, which
 * file it copied into the public directory for that type, which row it added to the media store
 * and which default RingtoneManager now reports. setUp builds a device that allows everything: a
 * GSM phone, mounted storage, both permissions granted and an in-memory MediaStoreProvider for the
 * media authority. Each test then removes one of these (a permission, the phone or the storage) to
 * reach a refusal. Remote tracks come from a local HttpServer started in serve and stopped in
 * tearDown. awaitResult polls because the service answers from a worker thread.
 */
package com.ixmevan.suaraayamhutanringtones;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.ixmevan.suaraayamhutanringtones.ScreenDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A long press on a row of Audio482068 sets its sound as ringtone, notification or alarm
 * sound through SetRingtoneService, or shares its text. The test plays the host: the person who
 * answers the permission prompts, the phone radio, the storage and the device's media store.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
	private static final String P = "com.ixmevan.suaraayamhutanringtones.";
	/**
	 * The asset behind row 0, Low Tone; every copy of that row must equal these bytes.
	 */
	private static final String ASSET = "Audio482068/playlist_0/low_tone.wav";

	private Application app;
	private Audio482068 activity;
	/**
	 * Holds the actions of SetRingtoneService broadcasts in the order they arrive; awaitResult
	 * takes them from the front.
	 */
	private final List<String> results = new ArrayList<>();
	private HttpServer server;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// Static state that outlives a test: the manager's list.
		Audio482068_PlaylistManager.setLastPlaylist(null);
		// Every data source lasts 5000 ms, so the screen's player can prepare each row.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// The device's media store answers for its authority with and without the user id.
		MediaStoreProvider store = new MediaStoreProvider();
		ShadowContentResolver.registerProviderInternal("media", store);
		// Both authorities use the same instance, so a row inserted through one can be found
		// through the other.
		ShadowContentResolver.registerProviderInternal("0@media", store);
		// A phone with mounted storage, whose owner has already allowed both permissions.
		shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		allowWriteSettings(true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		IntentFilter filter = new IntentFilter(P + "SetRingtoneService.RINGTONE_SET");
		filter.addAction(P + "SetRingtoneService.ERROR");
		// The service's broadcasts match only if the filter lists every category they carry.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				results.add(intent.getAction());
			}
		}, filter);
	}

	@After
	public void tearDown()
	{
		// Only tests that called serve have a server to stop.
		if (server != null)
		{
			server.stop(0);
		}
	}

	// Each type becomes the default with the copied file

	@Test
	public void ringtoneBecomesTheDefault() throws Exception
	{
		launch();
		// Group 1 (ringtone) on row 0.
		select(activity, 1, 0);
		assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
	}

	@Test
	public void notificationSoundBecomesTheDefault() throws Exception
	{
		launch();
		select(activity, 2, 0);
		assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
	}

	@Test
	public void alarmSoundBecomesTheDefault() throws Exception
	{
		launch();
		select(activity, 3, 0);
		assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
	}

	// Permissions asked for and granted, or refused

	@Test
	public void bothPermissionsAskedForThenGranted() throws Exception
	{
		// With both permissions off, the write-settings prompt comes first and the storage prompt
		// second.
		allowWriteSettings(false);
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		launch();
		select(activity, 3, 0);

		// The person agrees, turns on "modify system settings" and comes back.
		confirm(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// The settings screen is opened for this app's package only.
		assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
		// The switch is turned on before the result is delivered, so it is already on when the
		// screen handles the result.
		allowWriteSettings(true);
		shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);

		// Then the storage permission prompt, which the person allows.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
		// Granting storage is the last step, after which the service runs and the alarm default is
		// set.
		answer(request, true);

		assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
	}

	@Test
	public void writeSettingsRefusedChangesNothing() throws Exception
	{
		// Only write-settings is off; storage is still granted.
		allowWriteSettings(false);
		launch();
		select(activity, 2, 0);

		confirm(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		// The person leaves the setting off and comes back.
		shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);

		assertNothingChanged(RingtoneManager.TYPE_NOTIFICATION);
		// The refusal comes at the first step, so the storage prompt is never reached.
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void writeSettingsPromptDeclinedChangesNothing() throws Exception
	{
		allowWriteSettings(false);
		launch();
		select(activity, 1, 0);

		confirm(DialogInterface.BUTTON_NEGATIVE);

		// Declining the explanation dialog means no settings screen is opened.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertNothingChanged(RingtoneManager.TYPE_RINGTONE);
	}

	@Test
	public void storageRefusedAfterRationaleChangesNothing() throws Exception
	{
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Makes the screen show its explanation dialog before it asks for storage.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		launch();
		select(activity, 1, 0);

		// The rationale comes first; after it the person refuses the prompt.
		confirm(DialogInterface.BUTTON_POSITIVE);
		answer(shadowOf(activity).getLastRequestedPermission(), false);

		assertNothingChanged(RingtoneManager.TYPE_RINGTONE);
	}

	// Refusals of startRingtoneService, each with its toast

	@Test
	public void noExternalStorageToastsAndChangesNothing() throws Exception
	{
		// With storage removed, the screen refuses before starting the service and shows a toast
		// that names the type.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		launch();
		select(activity, 3, 0);

		assertEquals("Unable to set the alarm sound: no external storage is available.", ShadowToast.getTextOfLatestToast());
		assertNothingChanged(RingtoneManager.TYPE_ALARM);
	}

	@Test
	public void liveStreamToastsAndChangesNothing() throws Exception
	{
		launch();
		// Row 4 is the live stream, and group 2 is the notification sound.
		select(activity, 2, 4);

		assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());
		assertNothingChanged(RingtoneManager.TYPE_NOTIFICATION);
	}

	@Test
	public void ringtoneWithoutTelephonyIsNotOfferedAndToasts() throws Exception
	{
		shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		launch();
		ContextMenuBuilder menu = contextMenu(activity, 0);
		// With no phone, the ringtone group is left out of the context menu while the notification
		// group stays.
		assertNull(find(menu, 1));
		assertNotNull(find(menu, 2));

		// A selection that still arrives for group 1 is refused.
		activity.onContextItemSelected(menu.add(1, 0, 0, "ringtone"));

		// The screen checks the phone again when the item is chosen, not only when it builds the
		// menu.
		assertEquals("This device has no phone, so a ringtone cannot be set.", ShadowToast.getTextOfLatestToast());
		assertNothingChanged(RingtoneManager.TYPE_RINGTONE);
	}

	// The service's own paths: a URL is downloaded, a failed copy reports ERROR, a second set replaces the row

	@Test
	public void remoteFileIsDownloadedAndSet() throws Exception
	{
		// The bytes are never played, only compared byte for byte with the copy.
		byte[] sound = "ID3 not really an mp3".getBytes("UTF-8");
		String url = serve("/sounds/bell.mp3", sound);
		launch();
		// Puts in a one-track list whose row 0 is the served URL, so the selection acts on that
		// row.
		adopt(new Playlist.PlaylistBuilder("Audio482068/playlist_0", "Audio482068")
			.withTracks(new String[]{ url }, new String[]{ "Bell" }, new String[]{ "" }, new String[]{ "remote" })
			.build());
		select(activity, 1, 0);

		assertEquals(P + "SetRingtoneService.RINGTONE_SET", awaitResult());
		// The copy takes its file name from the last path segment of the URL.
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "bell.mp3");
		assertEquals(copy.getPath(), column(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE), MediaStore.MediaColumns.DATA));
		assertArrayEquals(sound, Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void failedDownloadSendsErrorAndChangesNothing() throws Exception
	{
		// The server answers 404 for every path except /sounds/bell.mp3, so the renamed URL fails
		// to download.
		String url = serve("/sounds/bell.mp3", new byte[0]);
		launch();
		adopt(new Playlist.PlaylistBuilder("Audio482068/playlist_0", "Audio482068")
			.withTracks(new String[]{ url.replace("bell", "gone") }, new String[]{ "Gone" }, new String[]{ "" }, new String[]{ "remote" })
			.build());
		select(activity, 2, 0);

		assertEquals(P + "SetRingtoneService.ERROR", awaitResult());
		// After the ERROR broadcast the notification default is still unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void settingTheSameSoundAgainReplacesItsMediaRow() throws Exception
	{
		launch();
		select(activity, 1, 0);
		assertEquals(P + "SetRingtoneService.RINGTONE_SET", awaitResult());
		Uri first = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);

		select(activity, 1, 0);

		assertEquals(P + "SetRingtoneService.RINGTONE_SET", awaitResult());
		Uri second = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		// The second set of the same file is expected to delete the earlier row by its path and
		// insert a new one, because the store refuses a second row with the same path; ids are
		// never reused, so the URIs differ.
		assertFalse(first.equals(second));
		// The earlier row is gone, so its DATA reads as null.
		assertNull(column(first, MediaStore.MediaColumns.DATA));
		assertNotNull(column(second, MediaStore.MediaColumns.DATA));
	}

	// Share

	@Test
	public void shareSendsTitleDetailsAndAddress() throws Exception
	{
		launch();
		// Nothing is fetched from this URL; it only appears in the shared text.
		Playlist playlist = new Playlist.PlaylistBuilder("Audio482068/playlist_0", "Audio482068")
			.withTracks(new String[]{ "http://127.0.0.1:9/dawn.mp3" }, new String[]{ "Dawn" }, new String[]{ "" }, new String[]{ "remote" })
			.build();
		playlist.getItem(0).artist = "A";
		playlist.getItem(0).year = "2001";
		adopt(playlist);
		select(activity, 4, 0);

		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		// Artist and year go in parentheses after the title, followed by the URL; the album is
		// unset and does not appear.
		assertEquals("Listening to Dawn (A, 2001) http://127.0.0.1:9/dawn.mp3", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareOfAnAssetLeavesOutItsFileName() throws Exception
	{
		launch();
		select(activity, 4, 0);

		// For an asset track the text holds only the title, with no path.
		assertEquals("Listening to Low Tone", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	// helpers

	private void launch()
	{
		// Opens the screen and waits for its playlist before a row can be long-pressed.
		activity = Robolectric.buildActivity(Audio482068.class).setup().get();
		awaitPlaylist(activity);
	}

	/** The list as the playlist manager hands it over: its static slot and PLAYLIST_LOADED. */
	private void adopt(Playlist playlist)
	{
		// The list goes into the manager's static slot, where the screen takes it from when the
		// broadcast arrives.
		Audio482068_PlaylistManager.setLastPlaylist(playlist);
		Intent loaded = new Intent(P + "Audio482068.PlaylistManager.broadcast.PLAYLIST_LOADED");
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).sendBroadcast(loaded);
		// Drains the main looper so the screen holds the new list before the next step.
		idle();
	}

	private void confirm(int button)
	{
		// Takes the latest dialog, which must still be showing, and presses one of its buttons.
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		idle();
	}

	private void answer(ShadowActivity.PermissionsRequest request, boolean grant)
	{
		if (grant)
		{
			// A granted permission is recorded before the result is delivered, so any later
			// permission check already finds it.
			shadowOf(app).grantPermissions(request.requestedPermissions);
		}

		int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		// Delivers one result for the single permission that was requested.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{ result });
		idle();
	}

	/** The "modify system settings" switch of this app. */
	private void allowWriteSettings(boolean allowed)
	{
		AppOpsManager appOps = (AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE);
		// MODE_ERRORED stands for the switch being off.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
			allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private void assertDefault(int type, String directory, String flag) throws Exception
	{
		assertEquals(P + "SetRingtoneService.RINGTONE_SET", awaitResult());
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		File copy = new File(Environment.getExternalStoragePublicDirectory(directory), "low_tone.wav");
		// The default points to a media row whose DATA is the copy in the type's public directory.
		assertEquals(copy.getPath(), column(uri, MediaStore.MediaColumns.DATA));
		// The flag column for the type reads 1.
		assertEquals("1", column(uri, flag));
		// The copy has the same bytes as the asset.
		assertArrayEquals(readAll(app.getAssets().open(ASSET)), Files.readAllBytes(copy.toPath()));
	}

	private void assertNothingChanged(int type)
	{
		// Drains the looper first so that pending work has run, then checks that no service is
		// running, no broadcast arrived and the default is still unset.
		idle();
		assertNull(ServiceHost.get(SetRingtoneService.class));
		assertTrue(results.isEmpty());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
	}

	/** Runs the main looper until SetRingtoneService, on its worker thread, has answered. */
	private String awaitResult() throws InterruptedException
	{
		// Waits up to 200 times 25 ms, about 5 s, and returns null if no broadcast arrives in that
		// time.
		for (int i = 0; i < 200 && results.isEmpty(); i++)
		{
			Thread.sleep(25);
			idle();
		}

		return results.isEmpty() ? null : results.remove(0);
	}

	private String column(Uri uri, String column)
	{
		Cursor cursor = app.getContentResolver().query(uri, new String[]{ column }, null, null, null);

		try
		{
			// Gives null when the store has no row for the URI, as happens after a row is
			// replaced.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
		finally
		{
			cursor.close();
		}
	}

	private String serve(String path, byte[] body) throws IOException
	{
		// Port 0 lets the system choose a free port, which getAddress then reads back for the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals(path);
			// A length of -1 means the response has no body, which is what the 404 sends.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);

			// Closing the body stream completes the exchange.
			try (OutputStream out = exchange.getResponseBody())
			{
				if (found)
				{
					out.write(body);
				}
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;

		// Reads the stream to its end in 8 KB chunks, then closes it.
		while ((count = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, count);
		}

		in.close();
		return out.toByteArray();
	}

	/**
	 * The device's media store, as far as the test needs it: one row per file path (a second insert
	 * of a path fails as it does on a device), delete by "_data=?", query and MIME type by row id.
	 */
	public static class MediaStoreProvider extends ContentProvider
	{
		/**
		 * Rows are keyed by the id placed in their URI. Ids start at 1 and are never given out
		 * again after a delete.
		 */
		private final Map<Long, ContentValues> rows = new HashMap<>();
		private long nextId = 1;

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public synchronized Uri insert(Uri uri, ContentValues values)
		{
			for (ContentValues row : rows.values())
			{
				if (row.getAsString(MediaStore.MediaColumns.DATA).equals(values.getAsString(MediaStore.MediaColumns.DATA)))
				{
					// A path that is already stored gives null, the result of a failed insert.
					return null;
				}
			}

			long id = nextId++;
			// Stores a copy, so later changes to the caller's values do not reach the stored row.
			rows.put(id, new ContentValues(values));
			return ContentUris.withAppendedId(uri, id);
		}

		@Override
		public synchronized int delete(Uri uri, String selection, String[] selectionArgs)
		{
			// Only the selection by path is supported; any other selection fails the test.
			assertEquals(MediaStore.MediaColumns.DATA + "=?", selection);
			int count = 0;

			// Loops over a copy of the keys so rows can be removed during the loop.
			for (Long id : new ArrayList<>(rows.keySet()))
			{
				if (rows.get(id).getAsString(MediaStore.MediaColumns.DATA).equals(selectionArgs[0]))
				{
					rows.remove(id);
					count++;
				}
			}

			return count;
		}

		@Override
		public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			MatrixCursor cursor = new MatrixCursor(projection);
			// The row is chosen by the id at the end of the URI; an unknown id gives an empty
			// cursor.
			ContentValues row = rows.get(ContentUris.parseId(uri));

			if (row != null)
			{
				Object[] values = new Object[projection.length];

				for (int i = 0; i < projection.length; i++)
				{
					// SQLite keeps a boolean as 1 or 0.
					Object value = row.get(projection[i]);
					// For example, IS_ALARM stored as true reads back through getString as "1",
					// which assertDefault expects.
					values[i] = (value instanceof Boolean) ? (((Boolean)value) ? 1 : 0) : value;
				}

				cursor.addRow(values);
			}

			return cursor;
		}

		@Override
		public synchronized String getType(Uri uri)
		{
			ContentValues row = rows.get(ContentUris.parseId(uri));
			// The MIME type of the row, or null for an unknown id.
			return (row == null) ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			// Every update is accepted and changes nothing.
			return 0;
		}
	}
}
