/*
 * Tests how the cache map gets into and out of files. An AudioCacheService instance that Host runs
 * saves its map to a named file through a saver it starts, switches to a file through a loader,
 * and merges an older file into the current map before deleting that file. Each test makes a Host
 * for the broadcasts it waits on and drives the service by direct calls or by started intents.
 * Results are checked by reading files back with AudioCacheLoader.read and through the static map
 * registry, findMap and registerMap.
 */
package com.GARRATIX.nbayoungboyallsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Saving, loading and merging cache files through AudioCacheService, AudioCacheSaver and
 * AudioCacheLoader.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {

	/**
	 * Builds the SAVE_CACHE intent for AudioCacheService. With onlyIfChanged true, the third
	 * request below, made after nothing has changed, starts no saver.
	 */
	private static Intent saveCache(Context context, String cacheFileName, boolean onlyIfChanged) {
		return new Intent(Host.CACHE + "action.SAVE_CACHE", null, context, AudioCacheService.class)
				.putExtra(Host.EXTRA + "FILENAME", cacheFileName).putExtra(Host.EXTRA + "ONLY_IF_CHANGED", onlyIfChanged);
	}

	@Test public void saveCacheWritesTheFileWhenChangedAndKeepsItWholeOnFailure() throws Exception {
		Host host = new Host(Host.CACHE + "broadcast.SAVED", Host.CACHE + "broadcast.ERROR");
		AudioCacheService service = host.service(AudioCacheService.class);
		service.setStatus("http://a/song", CacheItem.Status.DOWNLOADED);

		// Calling onStartCommand directly only queues the saver; the save itself runs when await
		// delivers the started services.
		service.onStartCommand(saveCache(host.app, "saved_cache", true), 0, 1);
		Thread.sleep(2);
		// This change comes after the first request while its saver is still queued, so the second
		// request below has something left to save.
		service.setStatus("http://a/late", CacheItem.Status.QUEUED);
		assertEquals("saved_cache", host.await(Host.CACHE + "broadcast.SAVED").getStringExtra(Host.EXTRA + "FILENAME"));
		// Reads the file itself, apart from the service's map in memory.
		assertEquals(CacheItem.Status.DOWNLOADED, AudioCacheLoader.read(host.app, "saved_cache").getItem("http://a/song").status);
		// A change made after the save began is still to be saved.
		service.onStartCommand(saveCache(host.app, "saved_cache", true), 0, 2);
		// peek leaves the started saver in the queue, so the await below runs it.
		assertNotNull(shadowOf(host.app).peekNextStartedService());
		host.await(Host.CACHE + "broadcast.SAVED");
		// Nothing has changed since: no saver starts.
		service.onStartCommand(saveCache(host.app, "saved_cache", true), 0, 3);
		// Null shows that the third request, with nothing changed since the second save, started
		// nothing.
		assertNull(shadowOf(host.app).peekNextStartedService());

		service.setStatus("http://a/other", CacheItem.Status.QUEUED);
		// A directory in the way of the temporary file makes this save fail. The saved file must
		// still hold the earlier save.
		assertTrue(new File(host.app.getFilesDir(), "saved_cache.tmp").mkdirs());
		// onlyIfChanged false forces the save, and going through startService lets await deliver
		// it.
		host.app.startService(saveCache(host.app, "saved_cache", false));
		host.await(Host.CACHE + "broadcast.ERROR");
		// The earlier file has the first item but not the one added just before the failed save.
		AudioCacheMap earlier = AudioCacheLoader.read(host.app, "saved_cache");
		assertTrue(earlier.isKnown("http://a/song"));
		assertFalse(earlier.isKnown("http://a/other"));
	}

	@Test public void switchToFileLoadsItsItemsAndAMissingFileIsAnError() throws Exception {
		Host saving = new Host(Host.CACHE + "broadcast.SAVED");
		AudioCacheService saver = saving.service(AudioCacheService.class);
		saver.cache.setPath("http://a/song", "/cache/song");
		saver.setPersistent("http://a/song", true);
		// A first service writes the file that a second service will load.
		saver.saveCache("loaded_cache");
		saving.await(Host.CACHE + "broadcast.SAVED");
		// Drops the registered map for this name, so the switch below cannot find the saving
		// service's map by name.
		AudioCacheService.registerMap("loaded_cache", null);

		// The new Host has an empty service table, so this AudioCacheService is a fresh instance
		// with nothing cached.
		Host host = new Host(Host.CACHE + "broadcast.LOADED", Host.CACHE + "broadcast.ERROR");
		AudioCacheService service = host.service(AudioCacheService.class);
		service.switchToFile("loaded_cache", false);
		assertEquals("loaded_cache", host.await(Host.CACHE + "broadcast.LOADED").getStringExtra(Host.EXTRA + "FILENAME"));
		assertTrue(service.isCached("http://a/song"));
		// The path set before the save comes back through the load.
		assertEquals("/cache/song", service.getPath("http://a/song"));

		// No file has this name, so LOAD_CACHE ends in ERROR.
		host.app.startService(new Intent(Host.CACHE + "action.LOAD_CACHE", null, host.app, AudioCacheService.class)
				.putExtra(Host.EXTRA + "FILENAME", "missing_cache"));
		host.await(Host.CACHE + "broadcast.ERROR");
	}

	@Test public void mergeAndDeleteJoinsAnOlderFileIntoTheCurrentOne() throws Exception {
		Host host = new Host(Host.CACHE + "broadcast.LOADED");
		AudioCacheService service = host.service(AudioCacheService.class);
		service.switchToFile("current_cache", false);
		service.setStatus("http://a/new", CacheItem.Status.QUEUED);
		// A map made apart from any service and written straight to a file, so nothing has it
		// registered.
		AudioCacheMap older = new AudioCacheMap(8, null);
		older.setStatus("http://a/old", CacheItem.Status.DOWNLOADED);
		AudioCacheSaver.write(host.app, "older_cache", older);

		// Starts the loader directly with MERGE_AND_DELETE. The LOADED broadcast names the merged
		// file, not the current one.
		host.app.startService(new Intent(host.app, AudioCacheLoader.class)
				.putExtra(Host.EXTRA + "FILENAME", "older_cache").putExtra(Host.EXTRA + "MERGE_AND_DELETE", true));
		assertEquals("older_cache", host.await(Host.CACHE + "broadcast.LOADED").getStringExtra(Host.EXTRA + "FILENAME"));
		// The current map holds both items: the older file's item is added and the current item is
		// kept.
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("http://a/old").status);
		assertEquals(CacheItem.Status.QUEUED, service.getItem("http://a/new").status);
		// The current map is still the very object registered for current_cache, and nothing is
		// registered under the older name.
		assertSame(service.cache, AudioCacheService.findMap("current_cache"));
		assertNull(AudioCacheService.findMap("older_cache"));
		// The merge leaves a notfound_ flag for the older name in the service's preferences.
		assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_older_cache", false));
		File olderFile = host.app.getFileStreamPath("older_cache");
		// The file may still exist when LOADED arrives. Poll up to 1000 times at 5 ms, running the
		// host each turn, before asserting that it is gone.
		for (int i = 0; i < 1000 && olderFile.exists(); i++) {
			Thread.sleep(5);
			host.run();
		}
		assertFalse(olderFile.exists());
	}
}
