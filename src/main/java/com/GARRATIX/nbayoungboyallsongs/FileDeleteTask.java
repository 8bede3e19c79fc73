/*
 * A one-shot AsyncTask: it is executed with a path, and the result of File.delete is passed to the
 * optional callback.
 */
package com.GARRATIX.nbayoungboyallsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path it is executed with off the main thread and reports the outcome on the main
 * thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface FileDeleteCallback {
		void onFinished(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Needs at least one path, and only paths[0] is deleted. A missing file or a non-empty
		// directory gives false.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// AsyncTask does not call this for a cancelled task; a null callback is allowed.
		if (callback != null) callback.onFinished(success);
	}
}
