/*
 * A plain serializable record of one cache entry, with package-private mutable fields that
 * AudioCacheMap changes under its own lock.
 */
package com.GARRATIX.nbayoungboyallsongs;

import java.io.Serializable;

/**
 * One audio item of the cache: its status, the path of its file, the bytes downloaded so far and
 * whether it is kept. An item is cached when it is persistent and has a path.
 */
public class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	Status status = Status.READY;
	String path = "";
	int bytes;
	boolean persistent;

	/**
	 * Stands for "no such item": a new READY item with no path, held by no map.
	 */
	static CacheItem empty() {
		// A new instance on each call, so a caller that changes it changes nothing in any map.
		return new CacheItem();
	}
}
