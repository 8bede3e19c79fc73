/*
 * Keeps the most recently loaded or expanded playlist in one static volatile field, so any thread
 * reads the latest value; both notify methods just replace it.
 */
package com.GARRATIX.nbayoungboyallsongs;

/**
 * Stand-in for the app's audio player, which is not part of these sources: the PlaylistManager
 * tells it of each playlist loaded or expanded, and it keeps the last one as the playlist to play.
 */
public class AudioService {

	static volatile Playlist playlist;

	static void notifyLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void notifyExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
