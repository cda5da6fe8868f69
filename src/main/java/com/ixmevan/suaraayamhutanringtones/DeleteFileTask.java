package com.ixmevan.suaraayamhutanringtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports on the main thread whether all of them
 * are gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteFileCallback
	{
		void onComplete(boolean success);
	}

	private final DeleteFileCallback callback;

	public DeleteFileTask(DeleteFileCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		for (String path : paths)
		{
			File file = new File(path);
			success &= file.delete() || !file.exists();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		callback.onComplete(success);
	}
}
