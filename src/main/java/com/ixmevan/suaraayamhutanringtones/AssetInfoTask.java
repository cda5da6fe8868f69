package com.ixmevan.suaraayamhutanringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track through its file descriptor, then closes the descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
	private final DialogCallback callback;
	private TrackDetails details;

	public AssetInfoTask(DialogCallback callback)
	{
		this.callback = callback;
	}

	@Override
	void load(AssetFileDescriptor fd)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try
		{
			// The asset is a slice of the package file, so offset and length must go along.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			details = readTags(retriever);
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}
		finally
		{
			release(retriever);

			try
			{
				fd.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	void answer()
	{
		callback.onTrackDetails(details);
	}
}
