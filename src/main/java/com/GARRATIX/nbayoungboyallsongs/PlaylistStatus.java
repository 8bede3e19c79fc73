/*
 * Lists the statuses in stage groups for loading, expanding and saving, with UNKNOWN belonging to
 * no stage.
 */
package com.GARRATIX.nbayoungboyallsongs;

/**
 * The status of the PlaylistManager, kept in its shared preferences for activities.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
