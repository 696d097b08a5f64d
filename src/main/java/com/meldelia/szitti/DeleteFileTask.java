/*
 * Runs a single File.delete on an AsyncTask worker and hands the outcome back on the UI thread
 * through an optional callback.
 */
package com.meldelia.szitti;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports whether it was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDeleted(boolean succeeded);
	}

	private final DeleteCallback callback;

	public DeleteFileTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// A missing, null or empty path counts as a failed delete rather than throwing.
		if (paths == null || paths.length == 0 || paths[0] == null || paths[0].length() == 0) {
			return false;
		}
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (callback != null) {
			// A null result is reported as false.
			callback.onDeleted(result != null && result);
		}
	}
}
