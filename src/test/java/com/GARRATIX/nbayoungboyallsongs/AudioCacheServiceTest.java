/*
 * Drives a real AudioCacheService under Robolectric. Each test gives Host the broadcast actions it
 * expects, acts on the service, and reads the replies through host.await. Items are seeded
 * directly in the service's cache, and each check covers both the broadcast extras and the map's
 * state. A temporary directory with a file inside serves as a path that cannot be deleted, so the
 * failure case can be reproduced on any machine.
 */
package com.GARRATIX.nbayoungboyallsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The cache model through AudioCacheService: deleting, the bound API and the size limit.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	@Test public void deleteRemovesCachedFileOrReportsWhyNot() throws Exception {
		Host host = new Host(Host.CACHE + "broadcast.DELETED", Host.CACHE + "broadcast.ERROR");
		AudioCacheService service = host.service(AudioCacheService.class);
		File file = File.createTempFile("song", ".mp3");
		File busy = busyDirectory();
		// Both items are marked cached, so the DELETE action and deleteCache each have a file to
		// act on.
		cache(service, "http://a/song", file);
		cache(service, "http://a/busy", busy);

		// The DELETE intent names the item by its URL in FROM_URI; the DELETED reply returns that
		// URL, plus the file's path in TO_PATH.
		host.app.startService(new Intent(Host.CACHE + "action.DELETE", null, host.app, AudioCacheService.class)
				.putExtra(Host.EXTRA + "FROM_URI", "http://a/song"));
		Intent deleted = host.await(Host.CACHE + "broadcast.DELETED");
		assertEquals("http://a/song", deleted.getStringExtra(Host.EXTRA + "FROM_URI"));
		assertEquals(file.getPath(), deleted.getStringExtra(Host.EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.isCached("http://a/song"));

		// deleteCache returns true for a known item even when deleting its busy directory fails.
		// The failure arrives as an ERROR broadcast, and the item stays cached. An unknown key
		// returns false.
		assertTrue(service.deleteCache("http://a/busy"));
		Intent error = host.await(Host.CACHE + "broadcast.ERROR");
		assertEquals(service.getString(R.string.unable_to_delete_file, busy.getPath()), error.getStringExtra(Host.EXTRA + "ERROR_MESSAGE"));
		assertTrue(service.isCached("http://a/busy"));
		assertFalse(service.deleteCache("http://a/unknown"));
	}

	@Test public void boundClientSetsItemsAndHearsOfChanges() throws Exception {
		Host host = new Host(Host.CACHE + "broadcast.STATUS_CHANGE");
		host.service(AudioCacheService.class);
		List<AudioCacheService> bound = new ArrayList<>();
		host.app.bindService(new Intent(Host.CACHE + "action.START", null, host.app, AudioCacheService.class), new ServiceConnection() {
			@SuppressWarnings("unchecked")
			@Override public void onServiceConnected(ComponentName name, IBinder binder) {
				bound.add(((LocalBinder<AudioCacheService>) binder).getService());
			}

			@Override public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// bound is read only after host.run(), by which time the connection must have been called,
		// or get(0) throws.
		host.run();
		AudioCacheService service = bound.get(0);
		List<CacheItem.Status> callbacks = new ArrayList<>();
		service.setStatusCallback((key, status) -> callbacks.add(status));

		assertFalse(service.isKnown("http://a/song"));
		// setStatus on an unknown key creates the item, so this one call both adds it and reports
		// QUEUED through the broadcast and the callback.
		service.setStatus("http://a/song", CacheItem.Status.QUEUED);
		assertEquals(CacheItem.Status.QUEUED, service.getItem("http://a/song").status);
		Intent change = host.await(Host.CACHE + "broadcast.STATUS_CHANGE");
		assertEquals("http://a/song", change.getStringExtra(Host.EXTRA + "FILE"));
		assertEquals("QUEUED", change.getStringExtra(Host.EXTRA + "STATUS"));
		assertEquals(Arrays.asList(CacheItem.Status.QUEUED), callbacks);
	}

	@Test public void pastItsSizeTheLeastRecentlyUsedItemAndFileGo() throws Exception {
		Host host = new Host(Host.CACHE + "broadcast.DELETED", Host.CACHE + "broadcast.ERROR");
		AudioCacheService service = host.service(AudioCacheService.class);
		// The cache is filled to exactly size items: busy, song, and keys 2 to size-1.
		int size = AudioCacheService.defaultCacheSize();
		File file = File.createTempFile("song", ".mp3");
		File busy = busyDirectory();
		cache(service, "http://a/busy", busy);
		cache(service, "http://a/song", file);
		for (int i = 2; i < size; i++) service.setStatus("http://a/" + i, CacheItem.Status.READY);
		// Used last, the busy item outlives the song, which was added after it.
		service.getItem("http://a/busy");
		assertTrue(file.exists());

		// Item size+1 pushes the map past its limit. Since getItem made busy the most recently
		// used, the eldest is now song, so song's file is deleted and DELETED names it.
		service.setStatus("http://a/" + size, CacheItem.Status.READY);
		assertEquals("http://a/song", host.await(Host.CACHE + "broadcast.DELETED").getStringExtra(Host.EXTRA + "FROM_URI"));
		assertFalse(file.exists());
		assertFalse(service.isKnown("http://a/song"));
		assertTrue(service.isKnown("http://a/busy"));

		// Keys size+1 to 2*size-1 add size-1 more items. They first evict keys 2 to size-1, which
		// have no path and so send nothing, and then busy, whose failed delete sends ERROR.
		for (int i = size + 1; i < 2 * size; i++) service.setStatus("http://a/" + i, CacheItem.Status.READY);
		Intent error = host.await(Host.CACHE + "broadcast.ERROR");
		assertEquals(service.getString(R.string.unable_to_delete_file, busy.getPath()), error.getStringExtra(Host.EXTRA + "ERROR_MESSAGE"));
		// The entry is gone even though its directory remains, because AudioCacheMap.add removes
		// the entry before it tries the delete.
		assertFalse(service.isKnown("http://a/busy"));
	}

	private static void cache(AudioCacheService service, String key, File file) {
		// The path is set directly on the service's map, then persistent is set through the
		// service, so isCached becomes true.
		service.cache.setPath(key, file.getPath());
		service.setPersistent(key, true);
	}

	/**
	 * A directory that holds a file can't be deleted.
	 */
	private static File busyDirectory() throws IOException {
		File busy = Files.createTempDirectory("busy").toFile();
		assertTrue(new File(busy, "file").createNewFile());
		return busy;
	}
}
