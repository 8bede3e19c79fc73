/*
 * Applies one finished download to a cache map that may not be loaded, then writes that map back
 * with AudioCacheSaver.write. The live map from AudioCacheService is preferred, so the map in
 * memory and the file agree. Only when none is registered is the file read, changed and saved, and
 * that map is never registered. The broadcast starts as ERROR, and its action is replaced on
 * success or cancellation.
 */
package com.GARRATIX.nbayoungboyallsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download that belongs to a cache file other than the current one (action
 * SET_DOWNLOADED): in that file's map, KEY is downloaded and persistent at PATH. The map is the one
 * registered under AUDIO_CACHE_FILENAME, else the one read from the file, and the file is saved
 * again. Broadcasts SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR or CANCELLED with
 * KEY. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	private volatile boolean cancelled = false;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override public void onCreate() {
		super.onCreate();
		AudioCacheSaver.showNotification(this);
	}

	@Override public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent) {
		// Any other action returns without sending a broadcast.
		if (!"com.GARRATIX.nbayoungboyallsongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
		String cacheFileName = intent.getStringExtra("com.GARRATIX.nbayoungboyallsongs.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.GARRATIX.nbayoungboyallsongs.extra.KEY");
		String path = intent.getStringExtra("com.GARRATIX.nbayoungboyallsongs.extra.PATH");
		// Every exception below leaves this ERROR action in place.
		Intent broadcast = new Intent("com.GARRATIX.nbayoungboyallsongs.AudioCacheUpdater.broadcast.ERROR");
		try {
			AudioCacheMap map = AudioCacheService.findMap(cacheFileName);
			// A missing file throws FileNotFoundException, which is an IOException, so it ends as
			// ERROR.
			if (map == null) map = AudioCacheLoader.read(this, cacheFileName);
			if (cancelled) {
				broadcast.setAction("com.GARRATIX.nbayoungboyallsongs.AudioCacheUpdater.broadcast.CANCELLED");
			} else {
				// Path and persistent are set before the status, so when DOWNLOADED is reported,
				// isCached is already true for the key. A map read from a file has no listener, so
				// nothing is reported for it.
				map.setPath(key, path);
				map.setPersistent(key, true);
				map.setStatus(key, CacheItem.Status.DOWNLOADED);
				AudioCacheSaver.write(this, cacheFileName, map);
				broadcast.setAction("com.GARRATIX.nbayoungboyallsongs.AudioCacheUpdater.broadcast.SAVED");
			}
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			// The file can't be read or written.
			e.printStackTrace();
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back as they came.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
