/*
 * Keeps per-URL cache state behind one monitor: readers and setters lock the map, and any setter
 * on an unknown key creates a fresh item through item(), which may evict older items. Eviction
 * follows access order, so getItem, isCached and the setters all count as use. Status changes go
 * to statusListener outside the lock, and file deletions during eviction go to deleteCallback.
 * Both fields are transient, so they are null after deserialization until they are set again.
 */
package com.GARRATIX.nbayoungboyallsongs;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one audio cache, keyed by the URL of their audio, in order of use. Past its size the
 * least recently used item is dropped and its file deleted. AudioCacheSaver and AudioCacheLoader
 * write and read a map whole; the callbacks are not written.
 */
public class AudioCacheMap implements Serializable {
	private static final long serialVersionUID = 1L;

	public interface DeleteCallback {
		void onDeleted(String cacheFileName, String path, boolean success);
	}

	/**
	 * With size 0, every item added is evicted at once: after put there is one entry, and 1 > 0.
	 * EMPTY therefore keeps no entries, though add still returns the new item to its caller.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	transient StatusListener.StatusCallback statusListener;
	transient DeleteCallback deleteCallback;

	private final int size;
	/**
	 * Plain Java, as the map is made before the service has a Context: Android points
	 * java.io.tmpdir at the app's cache folder.
	 */
	private final String directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	/**
	 * The third argument true orders entries by access, not insertion. Both get and put move a key
	 * to the end, so the iterator in add starts from the least recently used entry.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int size, DeleteCallback deleteCallback) {
		this.size = size;
		this.deleteCallback = deleteCallback;
	}

	public String getDirectory() {
		return directory;
	}

	/**
	 * The item itself, or CacheItem.empty() for an unknown key.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean isKnown(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		// An item that was only given a path, or was only marked persistent, does not count as
		// cached.
		return item != null && item.persistent && item.path.length() > 0;
	}

	public synchronized boolean isPersistent(String key) {
		return getItem(key).persistent;
	}

	public synchronized String getPath(String key) {
		return getItem(key).path;
	}

	public synchronized void setPath(String key, String path) {
		item(key).path = path != null ? path : "";
	}

	public synchronized void setPersistent(String key, boolean persistent) {
		item(key).persistent = persistent;
	}

	public synchronized void setProgress(String key, int bytes) {
		item(key).bytes = bytes;
	}

	/**
	 * Not atomic as a whole: each call takes the lock separately, so another thread can see the
	 * new byte count alongside the old status.
	 */
	public void setProgressStatus(String key, int bytes, CacheItem.Status status) {
		setProgress(key, bytes);
		setStatus(key, status);
	}

	/**
	 * Every status set is reported to statusListener.
	 */
	public void setStatus(String key, CacheItem.Status status) {
		synchronized (this) {
			item(key).status = status;
		}
		// The listener is read once into a local and called after the lock is released, so a
		// callback that blocks or calls back into the map is not run while holding the monitor.
		StatusListener.StatusCallback listener = statusListener;
		if (listener != null) listener.onStatusChanged(key, status);
	}

	/**
	 * A new path under getDirectory() that no file and no item holds yet.
	 */
	public synchronized String generatePath(String key) {
		String path;
		do {
			path = new File(directory, UUID.randomUUID().toString()).getPath();
		} while (new File(path).exists() || getFileName(path).length() > 0);
		return path;
	}

	/**
	 * The key of the item stored at path, or "" when no item is.
	 */
	public synchronized String getFileName(String path) {
		// Iterating entrySet does not count as access, so the scan leaves the eviction order
		// unchanged.
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (entry.getValue().path.equals(path)) return entry.getKey();
		}
		return "";
	}

	/**
	 * Takes in the other map's items that this one lacks.
	 */
	public void mergeFrom(AudioCacheMap other) {
		// The other map is copied under its own lock, and that lock is released before this map's
		// lock is taken. Two maps merging into each other therefore never hold both monitors at
		// once.
		LinkedHashMap<String, CacheItem> others;
		synchronized (other) {
			others = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
				// The CacheItem objects are shared, not copied, so both maps then hold the same
				// instances. Each add may also evict this map's oldest items.
				if (!items.containsKey(entry.getKey())) add(entry.getKey(), entry.getValue());
			}
		}
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		// Callers already hold the monitor. A missing key gets a READY item with an empty path,
		// added through add so that the size limit applies.
		return item != null ? item : add(key, new CacheItem());
	}

	private CacheItem add(String key, CacheItem item) {
		items.put(key, item);
		Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
		// Example: size 3 holding a, b, c in access order. Putting d makes four entries, so a is
		// removed, and if its path names an existing file that file is deleted. Removing through
		// the iterator avoids ConcurrentModificationException. Items without a path are dropped
		// silently.
		while (items.size() > size && eldest.hasNext()) {
			Map.Entry<String, CacheItem> entry = eldest.next();
			eldest.remove();
			String path = entry.getValue().path;
			File file = new File(path);
			if (path.length() > 0 && file.exists()) {
				boolean success = file.delete();
				// The callback runs under the map's lock and only for items that had a file on
				// disk. The entry is already gone from the map whether or not the delete
				// succeeded.
				if (deleteCallback != null) deleteCallback.onDeleted(entry.getKey(), path, success);
			}
		}
		return item;
	}
}
