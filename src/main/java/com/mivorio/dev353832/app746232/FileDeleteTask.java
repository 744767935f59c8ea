/*
 * Deletes files by path on an AsyncTask worker, then tells an optional listener on the UI thread
 * whether every file is gone.
 */
package com.mivorio.dev353832.app746232;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and reports on the UI thread whether all of them are
 * gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
	{
	public interface DeleteResultListener
		{
		void onDeleteFinished(boolean success);
		}

	private final DeleteResultListener listener;

	public FileDeleteTask(DeleteResultListener listener)
		{
		this.listener = listener;
		}

	@Override
	protected Boolean doInBackground(String... paths)
		{
		boolean success = true;
		for (String path : paths)
			{
			File file = new File(path);
			// A path with no file counts as success. Only a file that exists and will not delete
			// makes the result false, and the loop still tries the remaining paths.
			if (file.exists() && !file.delete())
				success = false;
			}
		return success;
		}

	@Override
	protected void onPostExecute(Boolean success)
		{
		// A null listener is allowed; the deletion still happens.
		if (listener != null)
			listener.onDeleteFinished(success);
		}
	}
