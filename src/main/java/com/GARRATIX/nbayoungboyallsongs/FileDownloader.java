/*
 * Streams one HTTP response to disk per intent on the worker thread, checking the target, status
 * code and content type before writing anything. Every stage is reported through a local broadcast
 * built by reply, with the stage name as the action suffix. The onDestroy flag stops the copy loop
 * between reads, and cleanup of the partial file runs on every failing path.
 */
package com.GARRATIX.nbayoungboyallsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP or HTTPS into TO_PATH, one download at a time, and broadcasts
 * DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR (with ERROR_MESSAGE) or CANCELLED. Every broadcast
 * carries the extras it was started with. A refused or failed download leaves no file at TO_PATH.
 */
public class FileDownloader extends IntentService {

	private volatile boolean cancelled = false;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent) {
		String toPath = intent.getStringExtra("com.GARRATIX.nbayoungboyallsongs.extra.TO_PATH");
		File file = new File(toPath);
		// The download goes into a partial file, which replaces TO_PATH only once it is complete.
		File part = new File(toPath + ".part");
		send(reply(intent, "DOWNLOADING"));
		try {
			// Checked before any network use. An existing file without OVERWRITE ends as ERROR,
			// and the catch deletes only the .part file, so the existing TO_PATH is left
			// untouched.
			if (file.exists() && !intent.getBooleanExtra("com.GARRATIX.nbayoungboyallsongs.extra.OVERWRITE", false)) {
				throw new IOException("File exists: " + toPath);
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra("com.GARRATIX.nbayoungboyallsongs.extra.FROM_URI")).openConnection();
			try {
				String accept = intent.getStringExtra("com.GARRATIX.nbayoungboyallsongs.extra.ACCEPT_HEADER");
				if (accept != null) connection.setRequestProperty("Accept", accept);
				int code = connection.getResponseCode();
				// Only 2xx counts: a 304 or a 404, for example, ends as ERROR with the code and
				// message in ERROR_MESSAGE. getResponseCode returns -1 for a reply that is not
				// valid HTTP, which also fails here.
				if (code < 200 || code > 299) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
				String type = connection.getContentType();
				ArrayList<String> refused = intent.getStringArrayListExtra("com.GARRATIX.nbayoungboyallsongs.extra.UNACCEPTABLE_MIME_TYPES");
				// Only the media type before any parameters is compared, lowercased: "Text/HTML;
				// charset=utf-8" becomes "text/html". The refused list must therefore hold
				// lowercase types.
				if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
					throw new IOException("Unacceptable content type: " + type);
				}
				// This is -1 when the server sends no length, and TOTAL_BYTES then carries -1.
				long total = connection.getContentLengthLong();
				long bytes = 0;
				long lastProgress = 0;
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
					byte[] buffer = new byte[8192];
					// cancelled is checked before each read, so a cancel takes effect after at
					// most one more buffer. The loop then ends as if the stream had ended, and the
					// check after the try tells the two cases apart.
					for (int count; !cancelled && (count = in.read(buffer)) != -1; ) {
						out.write(buffer, 0, count);
						bytes += count;
						// Progress goes out at most four times a second.
						if (System.currentTimeMillis() - lastProgress >= 250) {
							// lastProgress starts at 0, so the first buffer always sends PROGRESS.
							// A last PROGRESS with the full count is not guaranteed; DOWNLOADED
							// follows instead.
							lastProgress = System.currentTimeMillis();
							send(reply(intent, "PROGRESS")
									.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.PROGRESS_BYTES", bytes)
									.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.TOTAL_BYTES", total));
						}
					}
				}
			} finally {
				// Runs on every path out of the try, including a throw from the copy, so the
				// connection is released before the result is decided.
				connection.disconnect();
			}
			if (cancelled) {
				part.delete();
				send(reply(intent, "CANCELLED"));
			} else if (part.renameTo(file)) {
				send(reply(intent, "DOWNLOADED"));
			} else {
				// A failed rename becomes an IOException, so the catch removes the .part file and
				// reports ERROR.
				throw new IOException("Unable to write " + toPath);
			}
		} catch (IOException | ClassCastException e) {
			// A URL that is not HTTP or HTTPS gives no HttpURLConnection.
			part.delete();
			send(reply(intent, "ERROR").putExtra("com.GARRATIX.nbayoungboyallsongs.extra.ERROR_MESSAGE", e.toString()));
		}
	}

	/**
	 * A broadcast of the given name that carries back the extras of the intent.
	 */
	private static Intent reply(Intent intent, String name) {
		// The request's extras are copied onto every broadcast, so receivers match a reply to its
		// request by FROM_URI or TO_PATH.
		Intent broadcast = new Intent("com.GARRATIX.nbayoungboyallsongs.FileDownloader.broadcast." + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		return broadcast.putExtras(intent);
	}

	private void send(Intent broadcast) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
