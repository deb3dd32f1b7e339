package com.mivorio.dev677982.app691412;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells its callback whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDeleted(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = true;
		for (String path : paths) {
			// &= rather than &&, so every path is tried even after one fails. An empty list
			// reports true.
			result &= new File(path).delete();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Runs on the main thread.
		callback.onDeleted(result);
	}
}
