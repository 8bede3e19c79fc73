/*
 * Callbacks receive an item's key and its new status. The parameter named cacheFileName carries
 * that key, as AudioCacheMap.setStatus passes it.
 */
package com.GARRATIX.nbayoungboyallsongs;

/**
 * Implemented by AudioCacheService: a bound client registers a StatusCallback, which receives
 * every status change after its STATUS_CHANGE broadcast.
 */
public interface StatusListener {

	interface StatusCallback {
		void onStatusChanged(String cacheFileName, CacheItem.Status status);
	}

	/**
	 * A null callback removes the one registered.
	 */
	void setStatusCallback(StatusCallback callback);
}
