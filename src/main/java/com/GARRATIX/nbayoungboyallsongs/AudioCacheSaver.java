/*
 * Persists a registered cache map by Java serialization on a worker thread, under a foreground
 * notification that onCreate shows. The map comes from AudioCacheService.findMap, not from the
 * intent, so it must be registered before the saver starts; an unregistered name ends as ERROR.
 * Its static write and showNotification are also used by AudioCacheUpdater.
 */
package com.GARRATIX.nbayoungboyallsongs;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerMap) whole into the app's
 * private file of that name, and broadcasts SAVED, ERROR or CANCELLED with FILENAME. It is started
 * as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	private volatile boolean cancelled = false;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override public void onCreate() {
		super.onCreate();
		showNotification(this);
	}

	@Override public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent) {
		String cacheFileName = intent.getStringExtra("com.GARRATIX.nbayoungboyallsongs.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.findMap(cacheFileName);
		// ERROR is the default and covers both a missing map and a failed write; only a completed
		// write changes it to SAVED.
		String result = "ERROR";
		if (cancelled) {
			result = "CANCELLED";
		} else if (map != null) {
			try {
				write(this, cacheFileName, map);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.GARRATIX.nbayoungboyallsongs.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.FILENAME", cacheFileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Writes into a temporary file first, so a failed write leaves the earlier file whole.
	 */
	static void write(Context context, String cacheFileName, AudioCacheMap map) throws IOException {
		String temporary = cacheFileName + ".tmp";
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(temporary, Context.MODE_PRIVATE))) {
			// Holding the map's monitor during serialization stops its synchronized setters from
			// changing items mid-write, since they take this same lock.
			synchronized (map) {
				out.writeObject(map);
			}
		}
		// If the rename fails, the caller gets an IOException instead of a reported success.
		if (!context.getFileStreamPath(temporary).renameTo(context.getFileStreamPath(cacheFileName))) {
			throw new IOException("Unable to replace " + cacheFileName);
		}
	}

	/**
	 * The notification under which the saver and AudioCacheUpdater run in the foreground, on the
	 * channel that AudioCacheService creates.
	 */
	static void showNotification(Service service) {
		// Id 1 is used by both the saver and AudioCacheUpdater, so they share one notification.
		// Calling this from onCreate puts the service in the foreground before any intent is
		// handled.
		service.startForeground(1, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build());
	}
}
