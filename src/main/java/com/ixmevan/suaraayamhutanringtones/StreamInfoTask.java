package com.ixmevan.suaraayamhutanringtones;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URL.
 */
public class StreamInfoTask extends TrackInfoTask<String>
{
	private final DialogCallback callback;
	private TrackDetails details;

	public StreamInfoTask(DialogCallback callback)
	{
		this.callback = callback;
	}

	@Override
	void load(String uri)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try
		{
			// Only the variant with headers takes a URL; the plain one wants a file path.
			retriever.setDataSource(uri, new HashMap<String, String>());
			details = readTags(retriever);
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}
		finally
		{
			release(retriever);
		}
	}

	@Override
	void answer()
	{
		callback.onTrackDetails(details);
	}
}
