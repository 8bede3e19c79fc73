/*
 * Drives Audioplayer_1591162417_348e3326d6_PlaylistManager only through started intents that Host
 * runs, and checks both its broadcasts and the static playlist it shares with AudioService. Each
 * test starts with a fresh Host and a null playlist. Playlists are built in memory, saved with
 * Playlist.PlaylistLoader, and read back with it to check what the service wrote. The last test
 * holds a load open on a named pipe, so that the status can be read during the load and a CANCEL
 * can arrive before it ends.
 */
package com.GARRATIX.nbayoungboyallsongs;

import static com.GARRATIX.nbayoungboyallsongs.Audioplayer_1591162417_348e3326d6_PlaylistManager.BROADCAST_ERROR;
import static com.GARRATIX.nbayoungboyallsongs.Audioplayer_1591162417_348e3326d6_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED;
import static com.GARRATIX.nbayoungboyallsongs.Audioplayer_1591162417_348e3326d6_PlaylistManager.BROADCAST_PLAYLIST_LOADED;
import static com.GARRATIX.nbayoungboyallsongs.Audioplayer_1591162417_348e3326d6_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED;
import static com.GARRATIX.nbayoungboyallsongs.Audioplayer_1591162417_348e3326d6_PlaylistManager.BROADCAST_PLAYLIST_SAVED;
import static com.GARRATIX.nbayoungboyallsongs.Audioplayer_1591162417_348e3326d6_PlaylistManager.EXTRA_FILENAME;
import static com.GARRATIX.nbayoungboyallsongs.Audioplayer_1591162417_348e3326d6_PlaylistManager.EXTRA_PLAYLIST_ID;
import static com.GARRATIX.nbayoungboyallsongs.Audioplayer_1591162417_348e3326d6_PlaylistManager.EXTRA_STATUS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The PlaylistManager started with its intents: LOAD, EXPAND, SAVE and CANCEL, and the status that
 * activities read.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix for extras the manager exposes no constant for; names are made by appending.
	 */
	private static final String EXTRA = "com.GARRATIX.nbayoungboyallsongs.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	private Host host;

	@Before public void start() {
		host = new Host(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);
		// Clears the static playlist so that no test sees an earlier test's playlist.
		Audioplayer_1591162417_348e3326d6_PlaylistManager.setPlaylist(null);
	}

	private Intent intent(String action) {
		// An action name is the class's prefix, then "action.", then the verb.
		return new Intent(Audioplayer_1591162417_348e3326d6_PlaylistManager.getActionPrefix() + "action." + action, null, app,
				Audioplayer_1591162417_348e3326d6_PlaylistManager.class);
	}

	private Intent load(String filename, long maxAgeMillis) {
		// Max age in milliseconds: a file last changed longer ago than this is answered with STALE
		// instead of a playlist.
		return intent("LOAD").putExtra(EXTRA_FILENAME, filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
	}

	private Intent expand() {
		// EXPAND takes four array resource ids; the tests read the same arrays for their
		// expectations.
		return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files).putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_types);
	}

	/**
	 * Sets source and repeat, so a round trip that drops either one fails the asserts.
	 */
	private static Playlist playlistWithOneTrack() {
		Playlist playlist = new Playlist(new Playlist.PlaylistLoader(), null);
		playlist.source = "resources";
		playlist.repeat = true;
		playlist.tracks.add(new Playlist.Track("a.mp3", "A", "Track A", "audio"));
		return playlist;
	}

	@Test public void loadGivesAFreshPlaylistOrSaysWhyNot() throws Exception {
		Playlist saved = playlistWithOneTrack();
		new Playlist.PlaylistLoader(saved).save(app, "loaded_playlist");

		// One-hour limit on a file just written, so the load succeeds.
		app.startService(load("loaded_playlist", 3600000));
		assertEquals(saved.playlistId, host.await(BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
		Playlist loaded = Audioplayer_1591162417_348e3326d6_PlaylistManager.getPlaylist();
		assertEquals("resources", loaded.source);
		assertTrue(loaded.repeat);
		assertEquals("Track A", loaded.tracks.get(0).description);
		// The loaded playlist is the same object AudioService holds.
		assertSame(loaded, AudioService.playlist);

		// Moving the file back two hours puts it past the one-hour limit (7200000 > 3600000),
		// which gives STALE.
		assertTrue(app.getFileStreamPath("loaded_playlist").setLastModified(System.currentTimeMillis() - 7200000));
		app.startService(load("loaded_playlist", 3600000));
		assertEquals("STALE", host.await(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
		app.startService(load("missing_playlist", 3600000));
		assertEquals("NOT_FOUND", host.await(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
		// A lone brace cannot be read as a playlist, so this load ends as ERROR_LOADING.
		Files.write(app.getFileStreamPath("broken_playlist").toPath(), "{".getBytes());
		app.startService(load("broken_playlist", 0));
		assertEquals("ERROR_LOADING", host.await(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
		// An empty name comes back on BROADCAST_ERROR instead of NOT_LOADED, with ERROR_LOADING as
		// its status.
		app.startService(load("", 0));
		assertEquals("ERROR_LOADING", host.await(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
	}

	@Test public void expandTakesTheTracksFromTheArraysAndSaves() throws Exception {
		// No current playlist yet, so EXPAND fails as ERROR_EXPANDING.
		app.startService(expand());
		assertEquals("ERROR_EXPANDING", host.await(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));

		Playlist source = playlistWithOneTrack();
		Audioplayer_1591162417_348e3326d6_PlaylistManager.setPlaylist(source);
		// With SAVE_AFTER_EXPANDING, PLAYLIST_SAVED follows EXPANDED as a second broadcast.
		app.startService(expand().putExtra(EXTRA_FILENAME, "expanded_playlist").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		// The expanded playlist keeps the id of the playlist it came from.
		assertEquals(source.playlistId, host.await(BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
		Playlist expanded = Audioplayer_1591162417_348e3326d6_PlaylistManager.getPlaylist();
		String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
		// The tracks' titles equal playlist_titles in count and order.
		assertArrayEquals(titles, expanded.tracks.stream().map(track -> track.title).toArray());
		assertEquals(app.getResources().getStringArray(R.array.playlist_files)[1], expanded.tracks.get(1).file);
		assertEquals("resources", expanded.source);
		assertSame(expanded, AudioService.playlist);
		assertEquals("expanded_playlist", host.await(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "expanded_playlist");
		// Reads the saved file back through the loader, apart from the static playlist.
		assertEquals(titles[1], new Playlist(loader, app).tracks.get(1).title);
	}

	@Test public void saveWritesTheCurrentPlaylistOrFails() throws Exception {
		// The playlist is null from start, so SAVE fails as ERROR_SAVING.
		app.startService(intent("SAVE").putExtra(EXTRA_FILENAME, "saved_playlist"));
		assertEquals("ERROR_SAVING", host.await(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));

		Playlist playlist = playlistWithOneTrack();
		Audioplayer_1591162417_348e3326d6_PlaylistManager.setPlaylist(playlist);
		app.startService(intent("SAVE").putExtra(EXTRA_FILENAME, "saved_playlist"));
		assertEquals("saved_playlist", host.await(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "saved_playlist");
		Playlist saved = new Playlist(loader, app);
		assertEquals(playlist.playlistId, saved.playlistId);
		assertEquals("a.mp3", saved.tracks.get(0).file);
	}

	@Test public void cancelEndsARunningLoadAndTheStatusFollows() throws Exception {
		Playlist playlist = playlistWithOneTrack();
		new Playlist.PlaylistLoader(playlist).save(app, "source_playlist");
		// Reading a named pipe waits for its writer, which holds the load while it runs.
		File pipe = app.getFileStreamPath("piped_playlist");
		// Needs mkfifo on the machine running the tests; exit code 0 means the pipe exists.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		app.startService(Audioplayer_1591162417_348e3326d6_PlaylistManager.createLoadIntent(app, "piped_playlist"));
		host.run();
		// host.run returns while the load waits on the pipe, so the load runs off the main thread.
		// Poll up to 1000 times at 5 ms until isLoading turns true.
		for (int i = 0; i < 1000 && !Audioplayer_1591162417_348e3326d6_PlaylistManager.isLoading(app); i++) Thread.sleep(5);
		assertEquals(PlaylistStatus.LOADING, Audioplayer_1591162417_348e3326d6_PlaylistManager.readStatus(app));
		assertFalse(Audioplayer_1591162417_348e3326d6_PlaylistManager.isSaving(app));
		assertFalse(Audioplayer_1591162417_348e3326d6_PlaylistManager.isExpanding(app));

		// CANCEL is delivered while the load still waits on the pipe.
		app.startService(intent("CANCEL"));
		host.run();
		// Writing a valid playlist frees the blocked read. The load then ends as CANCELLED_LOADING
		// rather than LOADED, which shows it checks for the cancel after reading.
		try (FileOutputStream out = new FileOutputStream(pipe)) {
			out.write(Files.readAllBytes(app.getFileStreamPath("source_playlist").toPath()));
		}
		assertEquals("CANCELLED_LOADING", host.await(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audioplayer_1591162417_348e3326d6_PlaylistManager.readStatus(app));
		assertFalse(Audioplayer_1591162417_348e3326d6_PlaylistManager.isLoading(app));

		// An expand after the cancel ends as cancelled too.
		Audioplayer_1591162417_348e3326d6_PlaylistManager.setPlaylist(playlist);
		app.startService(expand());
		assertEquals("CANCELLED_EXPANDING", host.await(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
	}
}
