/*
 * Models a playlist as plain mutable fields plus a track list, with two helpers. PlaylistLoader
 * reads or writes one JSON object with the keys playlistId, storage, source, folder, order, repeat
 * and tracks. PlaylistExpander collects tracks from parallel arrays, and build copies them into a
 * new Playlist. Both helpers hold a volatile state that another thread can read or set to
 * CANCELLED. Their methods move only RUNNING on to DONE, so a cancel set meanwhile is kept.
 */
package com.GARRATIX.nbayoungboyallsongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as JSON in the app's private files;
 * PlaylistExpander builds one from track lists.
 */
public class Playlist {
	String playlistId;
	String storage;
	String source;
	String folder;
	String order;
	boolean repeat;
	final List<Track> tracks = new ArrayList<>();

	public static class Track {
		final String file, title, description, type;

		Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	/**
	 * Made from what the loader read; a loader that read nothing gives an empty playlist with a
	 * fresh id.
	 */
	Playlist(PlaylistLoader loader, Context context) {
		JSONObject json = loader.json;
		// A missing playlistId gets a random UUID, other missing strings become empty, and a
		// missing repeat becomes false. The Context is not used.
		playlistId = json.optString("playlistId", UUID.randomUUID().toString());
		storage = json.optString("storage");
		source = json.optString("source");
		folder = json.optString("folder");
		order = json.optString("order");
		repeat = json.optBoolean("repeat");
		JSONArray array = json.optJSONArray("tracks");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject track = array.optJSONObject(i);
			tracks.add(new Track(track.optString("file"), track.optString("title"), track.optString("description"), track.optString("type")));
		}
	}

	public static class PlaylistLoader {
		enum LoaderState { PENDING, RUNNING, DONE, CANCELLED, ERROR }

		/**
		 * Volatile so that a CANCELLED set from another thread is seen here. load and save never
		 * set CANCELLED themselves.
		 */
		volatile LoaderState state = LoaderState.PENDING;
		/**
		 * The modification time of the file loaded.
		 */
		long lastModified;
		private JSONObject json = new JSONObject();
		private Playlist playlist;

		PlaylistLoader() {
		}

		/**
		 * A loader that saves the playlist.
		 */
		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * True when the load was cancelled before its end.
		 */
		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		void load(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try (InputStream in = context.openFileInput(filename)) {
				// Read only after openFileInput succeeded, so for a missing file
				// FileNotFoundException is thrown first and lastModified keeps its old value.
				lastModified = context.getFileStreamPath(filename).lastModified();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, count);
				}
				// The whole file is buffered and decoded as UTF-8 before parsing. Text that is not
				// one JSON object throws JSONException, which is rethrown as IOException.
				json = new JSONObject(bytes.toString("UTF-8"));
				// A load cancelled meanwhile stays CANCELLED.
				if (state == LoaderState.RUNNING) state = LoaderState.DONE;
			} catch (JSONException e) {
				throw new IOException("Unreadable playlist " + filename, e);
			} finally {
				// Any exception leaves RUNNING in place until here, where it becomes ERROR; DONE,
				// or a CANCELLED set meanwhile, is kept.
				if (state == LoaderState.RUNNING) state = LoaderState.ERROR;
			}
		}

		void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONArray tracks = new JSONArray();
				for (Track track : playlist.tracks) {
					// JSONObject.put with a null value removes the key, so a null title is not
					// written and reads back as an empty string.
					tracks.put(new JSONObject().put("file", track.file).put("title", track.title).put("description", track.description).put("type", track.type));
				}
				out.write(new JSONObject().put("playlistId", playlist.playlistId).put("storage", playlist.storage).put("source", playlist.source)
						.put("folder", playlist.folder).put("order", playlist.order).put("repeat", playlist.repeat).put("tracks", tracks)
						.toString().getBytes(StandardCharsets.UTF_8));
				// Set only after the write returns, so a throw from toString or write leaves
				// RUNNING for the finally block to turn into ERROR.
				state = LoaderState.DONE;
			} catch (JSONException e) {
				throw new IOException("Unwritable playlist " + filename, e);
			} finally {
				if (state == LoaderState.RUNNING) state = LoaderState.ERROR;
			}
		}
	}

	public static class PlaylistExpander {
		enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

		volatile ExpanderState state = ExpanderState.PENDING;
		final String playlistId;
		final String storage;
		String source;
		String folder;
		String order;
		boolean repeat;
		private final List<Track> tracks = new ArrayList<>();

		PlaylistExpander(String playlistId, String storage) {
			this.playlistId = playlistId;
			this.storage = storage;
		}

		void cancel() {
			state = ExpanderState.CANCELLED;
		}

		/**
		 * True when the expansion was cancelled before its end.
		 */
		boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		/**
		 * One track for each file, with the title, description and type of the same index.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = ExpanderState.RUNNING;
			// State is checked before each track, so a cancel from another thread stops the loop
			// and keeps the tracks added so far. Calling expand again appends more tracks.
			for (int i = 0; i < files.length && state != ExpanderState.CANCELLED; i++) {
				tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(types, i)));
			}
			if (state == ExpanderState.RUNNING) state = ExpanderState.DONE;
			return this;
		}

		private static String at(String[] values, int index) {
			// Shorter arrays are padded with empty strings: 3 files with 1 title give the titles
			// t0, "" and "". Every array must be non-null.
			return index < values.length ? values[index] : "";
		}

		Playlist build() {
			// A fresh loader holds an empty JSONObject, so the constructor yields no tracks and a
			// random id, which the next line overwrites. The constructor does not use the null
			// Context.
			Playlist playlist = new Playlist(new PlaylistLoader(), null);
			playlist.playlistId = playlistId;
			playlist.storage = storage;
			playlist.source = source;
			playlist.folder = folder;
			playlist.order = order;
			playlist.repeat = repeat;
			// The Track objects are shared between the expander and the playlist; only the list is
			// new.
			playlist.tracks.addAll(tracks);
			return playlist;
		}
	}
}
