/*
 * Loads a serialized cache map on the IntentService worker thread, one intent at a time, and
 * passes it to AudioCacheService.registerMap under the file's name unless the service is being
 * destroyed. The outcome becomes the suffix of the broadcast action, so receivers tell the cases
 * apart by action rather than by an extra. The MERGE_AND_DELETE flag is never read here; it is
 * only passed on to receivers.
 */
package com.GARRATIX.nbayoungboyallsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap, registers it under that name
 * (AudioCacheService.registerMap) and broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED, each
 * with FILENAME and the MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {

	/**
	 * Set by onDestroy on the main thread and read on the worker thread, hence volatile. A read
	 * that has already finished when the flag flips is reported as CANCELLED, and its map is not
	 * registered.
	 */
	private volatile boolean cancelled = false;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent) {
		String cacheFileName = intent.getStringExtra("com.GARRATIX.nbayoungboyallsongs.extra.FILENAME");
		String result;
		try {
			AudioCacheMap map = read(this, cacheFileName);
			if (cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheService.registerMap(cacheFileName, map);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.GARRATIX.nbayoungboyallsongs.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.FILENAME", cacheFileName);
		broadcast.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.GARRATIX.nbayoungboyallsongs.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Reads a map that AudioCacheSaver wrote. A missing file throws FileNotFoundException.
	 */
	static AudioCacheMap read(Context context, String cacheFileName) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(cacheFileName))) {
			return (AudioCacheMap) in.readObject();
		}
	}
}
