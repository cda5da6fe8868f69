/*
 * Robolectric tests for the Audio482073 screen that check its rows, playback, track-info dialog,
 * download cache, alarm sound and playlist manager. Unlike setUp in the other screen tests, this
 * setUp does not launch; each test calls launch itself, sometimes after preparing a server or the
 * device state first. A LocalBroadcastManager receiver registered in setUp records the last
 * segment of each ringtone-set action in received, which the alarm test waits on. Running services
 * are reached through ServiceHost, and worker results are waited for with the ScreenDriver helpers
 * await, idle and awaitPlaylist.
 */
package com.ixmevan.suaraayamhutanringtones;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.ixmevan.suaraayamhutanringtones.ScreenDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio482073 in the app: its rows, playback, its track-info
 * helper classes, the cache, a set sound and its playlist manager. Outside hosts are stand-ins on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio482073Test
{
	/**
	 * The package prefix that the app's broadcast actions start with.
	 */
	private static final String P = "com.ixmevan.suaraayamhutanringtones.";
	/**
	 * The screen's asset folder; track files are read from it by name.
	 */
	private static final String ID = "Audio482073/playlist_5";

	private Application app;
	private ActivityController<Audio482073> controller;
	private Audio482073 activity;
	/**
	 * Written on the main looper by the receiver and read by tests through await.
	 */
	private final List<String> received = new ArrayList<>();
	private StreamStatusServer streamServer;
	private HttpServer fileServer;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// Static state that outlives a test: the manager's list, the cache.
		Audio482073_PlaylistManager.setLoadedPlaylist(null);
		AudioCacheService.registerCache("audio_cache.dat", null);
		// The host's part: the device's decoder plays every source and reads file descriptors by offset.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);

		// Adding CATEGORY_DEFAULT lets the set-ringtone broadcast match even if it carries that
		// category, since every category on an intent must appear in the filter.
		IntentFilter filter = new IntentFilter(P + "SetRingtoneService.RINGTONE_SET");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Keeps only the text after the last dot, so "…SetRingtoneService.RINGTONE_SET" is
				// stored as "RINGTONE_SET".
				received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
	}

	@After
	public void tearDown()
	{
		// controller stays null until a test calls launch, so tearDown checks for null first.
		if (controller != null)
		{
			controller.pause().stop().destroy();
		}
		app.stopService(new Intent(app, AudioCacheService.class));
		idle();
		if (streamServer != null)
		{
			streamServer.stop();
		}
		if (fileServer != null)
		{
			fileServer.stop(0);
		}
	}

	@Test
	public void opensFromTheLauncherWithOneRowPerTrackInOrder()
	{
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, Audio482073.class.getName());
		// The launcher intent must resolve through the manifest before the screen is started with
		// it.
		assertNotNull(app.getPackageManager().resolveActivity(launcher, 0));
		launch(launcher);

		assertEquals("Audio482073", ((Toolbar)activity.findViewById(R.id.toolbar)).getTitle().toString());
		RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			rows.add(((TextView)list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		assertEquals(Arrays.asList("C Tone", "E Tone", "G Tone", "Remote E Tone", "Live Tones"), rows);
	}

	@Test
	public void tappingARowPlaysItThroughAudioService()
	{
		launch(null);
		((RecyclerView)activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(2).itemView.performClick();
		idle();

		AudioService service = ServiceHost.get(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("G Tone", service.getCurrentItem().title);
		assertEquals("G Tone", ((TextView)activity.findViewById(R.id.track_title)).getText().toString());
		// The pause control is visible only while the service is playing.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception
	{
		launch(null);
		// The same asset the screen reads for row 1; its DataSource key matches through the offset
		// transform set in setUp.
		AssetFileDescriptor fd = app.getAssets().openFd(ID + "/e_tone.wav");
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		fd.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Triad");

		Dialog info = trackInfo(1);
		assertTrue(info.isShowing());
		// No year was added, so the year view is hidden and texts returns null for it.
		assertEquals(Arrays.asList("E Tone", "Tone Maker", "Triad", null, "A one-second E beep (330 Hz)."),
			texts(info, R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text));
	}

	@Test
	public void assetTrackInfoOutlivesARotationBeforeTheListComesBack() throws Exception
	{
		launch(null);
		assertAssetTrackInfoOutlivesARotation(controller, 0, "C Tone");
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatsAndOnlyTheTitleOnceTheServerIsGone() throws Exception
	{
		// The status server starts before launch so it is already listening when the dialog's
		// lookup runs.
		streamServer = StreamStatusServer.start(STREAM_PORT, "5", "1", "12", "200", "4", "96", "Morning Show");
		launch(null);

		Dialog info = trackInfo(4);
		String separator = System.getProperty("line.separator");
		assertEquals("Live Tones" + separator + separator + "Morning Show", texts(info, R.id.title_text).get(0));
		assertTrue(texts(info, R.id.shoutcast_text).get(0).contains(activity.getString(R.string.metadata_current_listeners, 5, 4)));

		((AlertDialog)info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		streamServer.stop();
		streamServer = null;
		info = trackInfo(4);
		assertTrue(info.isShowing());
		// With no status server answering, the title shows alone and the stats view is hidden.
		assertEquals(Arrays.asList("Live Tones", null), texts(info, R.id.title_text, R.id.shoutcast_text));
	}

	@Test
	public void downloadOfARemoteTrackEndsDownloaded() throws Exception
	{
		byte[] sound = new byte[20000];
		fileServer = serveSound(sound);
		launch(null);
		String uri = activity.getResources().getStringArray(R.array.Audio482073_track_files)[3];

		select(activity, 12, 3);
		AudioCacheService cache = ServiceHost.get(AudioCacheService.class);
		await(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADED);
		// The file on disk must hold exactly the 20000 bytes the server sent.
		assertEquals(sound.length, new File(cache.getItemPath(cache.getItem(uri).fileName)).length());
		// Once the track is downloaded, item 19 appears in the context menu of row 3.
		assertNotNull(find(contextMenu(activity, 3), 19));
	}

	@Test
	public void alarmSoundIsCopiedFromTheScreensAssetFolder() throws Exception
	{
		// The host: a device with storage and its media store, whose owner allowed both permissions.
		RingtoneTest.MediaStoreProvider store = new RingtoneTest.MediaStoreProvider();
		// The same provider is registered under both authority names, so the media store's writes
		// reach it under either one.
		ShadowContentResolver.registerProviderInternal("media", store);
		ShadowContentResolver.registerProviderInternal("0@media", store);
		shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Write-settings is granted as an app op, while storage is granted as a normal permission
		// below.
		shadowOf((AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		launch(null);

		// Context-menu item 3 on row 2, "G Tone".
		select(activity, 3, 2);
		await(() -> received.contains("RINGTONE_SET"));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		// The copy must land in the public alarms folder under the asset's file name, with the
		// byte count asserted here.
		assertEquals(8044, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "g_tone.wav").length());
	}

	@Test
	public void listComesThroughTheManagerLoadsBackOnTheNextOpeningAndRefreshes() throws Exception
	{
		// The first opening has the manager expand the arrays and save the list.
		launch(null);
		assertReopeningLoadsTheListAndRefreshExpandsIt(controller, () -> {
			launch(null);
			return activity;
		});
	}

	// helpers

	private void launch(Intent intent)
	{
		// setup runs create, start and resume; a null intent builds the activity with a default
		// one.
		controller = Robolectric.buildActivity(Audio482073.class, intent).setup();
		activity = controller.get();
		// Returns once the screen has its playlist, so the rows exist before a test picks one.
		awaitPlaylist(activity);
	}

	/** Picks "track info" for a row and runs the main looper until its task has answered. */
	private Dialog trackInfo(int position) throws InterruptedException
	{
		select(activity, 6, position);
		await(() -> activity.trackInfoTask == null);
		idle();
		return ShadowDialog.getLatestDialog();
	}

	/** The texts of the dialog's views, null for a hidden one. */
	private static List<String> texts(Dialog dialog, int... ids)
	{
		List<String> texts = new ArrayList<>();
		for (int id : ids)
		{
			TextView view = (TextView)dialog.findViewById(id);
			// A view that is not VISIBLE gives null rather than its text, so hidden and empty
			// fields can be told apart.
			texts.add((view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null);
		}
		return texts;
	}
}
