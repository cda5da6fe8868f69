package com.ixmevan.suaraayamhutanringtones;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on the IntentService worker
 * thread, and reports DOWNLOADING, PROGRESS and then DOWNLOADED, CANCELLED or ERROR. The file is
 * written under a ".part" name and renamed when complete, so TO_PATH never holds half a file.
 */
public class FileDownloader extends IntentService
{
	private static final String EXTRA = "com.ixmevan.suaraayamhutanringtones.extra.";
	private static final String BROADCAST = "com.ixmevan.suaraayamhutanringtones.FileDownloader.broadcast.";

	/**
	 * Time of the last CANCEL per uri: a request made at or before it is cancelled, a later one
	 * for the same uri is not.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Handled here on the main thread, because queued behind the running download a cancel
		// would only arrive after it had finished.
		if (intent != null && "com.ixmevan.suaraayamhutanringtones.FileDownloader.action.CANCEL".equals(intent.getAction()))
			cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
		// CANCEL is queued as well (so the service stops after the last start) and ignored there.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String uri, long timestamp)
	{
		Long cancelTime = cancelTimes.get(uri);
		return cancelTime != null && timestamp <= cancelTime;
	}

	private void send(Intent reply, String broadcast)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(reply).setAction(BROADCAST + broadcast));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || intent.getAction() != null)
			return;
		String uri = intent.getStringExtra(EXTRA + "FROM_URI");
		String path = intent.getStringExtra(EXTRA + "TO_PATH");
		long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
		ArrayList<String> badTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
		Intent reply = new Intent();
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		reply.putExtra(EXTRA + "FROM_URI", uri);
		if (isCancelled(uri, timestamp))
		{
			send(reply, "CANCELLED");
			return;
		}
		reply.putExtra(EXTRA + "TO_PATH", path);
		send(reply, "DOWNLOADING");

		File file = new File(path);
		File part = new File(path + ".part");
		String error = null;
		boolean cancelled = false;
		// without OVERWRITE a complete file from an earlier download is kept
		if (intent.getBooleanExtra(EXTRA + "OVERWRITE", false) || !file.exists())
		{
			HttpURLConnection connection = null;
			try
			{
				connection = (HttpURLConnection)new URL(uri).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);
				if (intent.hasExtra(EXTRA + "ACCEPT_HEADER"))
					connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
				int code = connection.getResponseCode();
				String type = connection.getContentType();
				if (code / 100 != 2)
					error = "HTTP " + code + " " + connection.getResponseMessage();
				else if (type != null && badTypes != null && badTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
					error = "Unacceptable content type " + type;
				else
				{
					long total = connection.getContentLength();
					long done = 0;
					long lastProgress = 0;
					try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
					{
						byte[] buffer = new byte[8192];
						int n;
						while (!(cancelled = isCancelled(uri, timestamp)) && (n = in.read(buffer)) >= 0)
						{
							out.write(buffer, 0, n);
							done += n;
							// at most two progress reports a second
							if (SystemClock.elapsedRealtime() - lastProgress >= 500)
							{
								lastProgress = SystemClock.elapsedRealtime();
								send(new Intent(reply).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", Math.max(total, 0)), "PROGRESS");
							}
						}
					}
					if (!cancelled && !part.renameTo(file))
						error = "Unable to write " + path;
				}
			}
			catch (IOException e)
			{
				error = e.toString();
			}
			finally
			{
				if (connection != null)
					connection.disconnect();
				part.delete();
			}
		}
		if (cancelled)
			send(reply, "CANCELLED");
		else if (error != null)
			send(reply.putExtra(EXTRA + "ERROR_MESSAGE", error), "ERROR");
		else
		{
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
			reply.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			reply.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
			send(reply, "DOWNLOADED");
		}
	}
}
