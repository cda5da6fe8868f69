package com.ixmevan.suaraayamhutanringtones;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info tasks, so a screen keeps whichever one runs in one field and can cancel
 * it. load runs on the worker thread and answer once on the main thread; a cancelled task never
 * answers.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void>
{
	@Override
	@SafeVarargs
	protected final Void doInBackground(P... params)
	{
		load(params[0]);
		return null;
	}

	@Override
	protected final void onPostExecute(Void result)
	{
		answer();
	}

	/**
	 * Must not throw: whatever goes wrong is kept for answer, so the caller's progress dialog
	 * always closes.
	 */
	abstract void load(P param);

	abstract void answer();

	/**
	 * Title, artist, album and year from a retriever whose data source is set, or null when the
	 * file has none of them.
	 */
	static TrackDetails readTags(MediaMetadataRetriever retriever)
	{
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

		if (title == null && artist == null && album == null && year == null)
		{
			return null;
		}

		return new TrackDetails(title, artist, album, year);
	}

	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
