/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a saved file,
 * expanding the current playlist from string-array resources, and saving it. Each job records its
 * progress through setStatus, which writes a PlaylistStatus both to a field and to private shared
 * preferences that readStatus and the is* helpers read from other components. Results go out as
 * local broadcasts. The loaded and expanded broadcasts also store the result in the static
 * playlist, which later EXPAND and SAVE jobs take as input, so a LOAD or EXPAND must succeed
 * first. Cancellation arrives on the main thread in onStartCommand and reaches the worker through
 * the volatile cancelled flag and the shared loader and expander objects.
 */
package com.GARRATIX.nbayoungboyallsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles Playlist-related actions in a service on a separate handler thread. See the IntentService
 * documentation for more details. The current status is stored in the shared preferences so that
 * Activities can read it.
 * <p/>
 * Action LOAD:
 * This action is triggered by an intent and it loads a saved playlist. The location of the
 * playlist file is given as the string extra FILENAME.
 * <p/>
 * Action CANCEL:
 * This action is triggered by an intent and it cancels EXPAND and LOAD actions.
 * <p/>
 * Action EXPAND:
 * This action is triggered by an intent. It expands the current playlist with the tracks given
 * as string array resources and optionally saves the result.
 * This service stores the last created playlist for as long as the service is alive.
 * <p/>
 * Action SAVE:
 * This action is triggered by an intent and it saves the current playlist.
 */
public class Audioplayer_1591162417_348e3326d6_PlaylistManager extends IntentService {

	// Action names for the triggering intents
	private static final String ACTION_LOAD
			= "com.GARRATIX.nbayoungboyallsongs.Audioplayer_1591162417_348e3326d6.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL
			= "com.GARRATIX.nbayoungboyallsongs.Audioplayer_1591162417_348e3326d6.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND
			= "com.GARRATIX.nbayoungboyallsongs.Audioplayer_1591162417_348e3326d6.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE
			= "com.GARRATIX.nbayoungboyallsongs.Audioplayer_1591162417_348e3326d6.PlaylistManager.action.SAVE";

	// Extras for the triggering intents
	public static final String EXTRA_FILENAME
			= "com.GARRATIX.nbayoungboyallsongs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID
			= "com.GARRATIX.nbayoungboyallsongs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID
			= "com.GARRATIX.nbayoungboyallsongs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID
			= "com.GARRATIX.nbayoungboyallsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID
			= "com.GARRATIX.nbayoungboyallsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS
			= "com.GARRATIX.nbayoungboyallsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING
			= "com.GARRATIX.nbayoungboyallsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcasted values
	public static final String EXTRA_PLAYLIST_ID
			= "com.GARRATIX.nbayoungboyallsongs.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS
			= "com.GARRATIX.nbayoungboyallsongs.PlaylistManager.extra.STATUS";

	// Broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED
			= "com.GARRATIX.nbayoungboyallsongs.Audioplayer_1591162417_348e3326d6.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED
			= "com.GARRATIX.nbayoungboyallsongs.Audioplayer_1591162417_348e3326d6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED
			= "com.GARRATIX.nbayoungboyallsongs.Audioplayer_1591162417_348e3326d6.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED
			= "com.GARRATIX.nbayoungboyallsongs.Audioplayer_1591162417_348e3326d6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR
			= "com.GARRATIX.nbayoungboyallsongs.Audioplayer_1591162417_348e3326d6.PlaylistManager.broadcast.ERROR";

	// Indicates that an ongoing task has been cancelled
	private volatile boolean cancelled = false;

	/**
	 * Set in onCreate. Every broadcast helper below sends through it, so they can only run after
	 * the service has been created.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Current playlist
	 */
	private static Playlist playlist;

	// Status of the playlist, for communication
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Package-private. Inside this class it is called only by broadcastPlaylistLoaded and
	 * broadcastPlaylistExpanded, just before they send, so receivers that call getPlaylist see the
	 * new playlist.
	 */
	static void setPlaylist(Playlist addPlaylist) {
		playlist = addPlaylist;
	}

	/**
	 * Returns the shared static playlist. An EXPAND job reads it as its source and a SAVE job
	 * writes it; it is null until a LOAD or EXPAND has succeeded.
	 */
	static Playlist getPlaylist() {
		return playlist;
	}

	/*
		Objects for loading and expanding the playlist
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * Volatile like playlistLoader because the main thread (onStartCommand, onDestroy) cancels it
	 * while the worker thread runs expand().
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audioplayer_1591162417_348e3326d6_PlaylistManager() {
		super("Audioplayer_1591162417_348e3326d6_PlaylistManager");
	}

	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {
		// The loader is left alone while status is SAVING, because savePlaylist reuses
		// playlistLoader to write the file. Otherwise a pending or running load is marked
		// CANCELLED so the worker stops.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING || playlistLoader.state
				== Playlist.PlaylistLoader.LoaderState.RUNNING)) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || playlistExpander.state
				== Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued. A CANCEL therefore takes effect at once
	 * instead of waiting behind the job the worker is running.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which again cancels any loader or expander that is
				// still pending or running.
				stopSelf();
			}

		}
		// Every intent, CANCEL included, is still passed to IntentService, which queues it for
		// onHandleIntent. There a CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles various intents. As an IntentService only one action will be handled at a time and all
	 * handling is done on a separate handler thread.
	 *
	 * @param intent Intent containing the parameters for the action, or null. If the intent action
	 *               is not known, the parameters are ignored.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		// This local variable shadows the static field. The static playlist changes only through
		// setPlaylist in the broadcast helpers.
		Playlist playlist = null;

		if (intent != null) {
			final String action = intent.getAction();
			String filename;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 hours. A value of 0 or less disables the age check, as
				// createLoadIntent does.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename ends the job with ERROR_LOADING and an error
				// broadcast that has no filename extra.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The flags are checked after loading, so a cancel that arrived during load()
				// turns the result into CANCELLED_LOADING even if a playlist was built.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A null result carries the status loadPlaylist left, for example NOT_FOUND or
				// STALE, in the NOT_LOADED broadcast.
				if (playlist == null) {
					broadcastPlaylistNotLoaded(filename);
				} else {
					broadcastPlaylistLoaded(playlist, filename);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfter = false;
				// The source is the current shared playlist from an earlier LOAD or EXPAND.
				// Without one the job ends at once with ERROR_EXPANDING.
				Playlist saved = getPlaylist();
				final String sourcePlaylistId;
				if (saved != null) {
					sourcePlaylistId = saved.playlistId;
				} else {
					// Source playlist not found, return with error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. In that case savePlaylist later reports
				// ERROR_SAVING instead of writing anything.
				if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					saveAfter = true;
				}

				final Resources r;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, saved.playlistId);
					playlist = null;
					return;
				} else if (saved == null || (r = getResources()) == null) {
					playlist = null;
				} else {

					// The expander keeps the source id and storage. The four fields set after it
					// carry the source's playback settings into the expanded playlist.
					playlistExpander = new Playlist.PlaylistExpander(saved.playlistId, saved.storage);

					final String[] files, titles, descriptions, types;
					files = r.getStringArray(filesResID);
					titles = r.getStringArray(titlesResID);
					descriptions = r.getStringArray(descResID);
					types = r.getStringArray(typesResID);
					playlistExpander.source = saved.source;
					playlistExpander.folder = saved.folder;
					playlistExpander.order = saved.order;
					playlistExpander.repeat = saved.repeat;
					// The four arrays are read from resources by the ids in the extras and passed
					// to expand() in the order files, titles, descriptions, types.
					playlist = playlistExpander.expand(files, titles, descriptions, types).build();
				}

				// This catches a cancel made from the main thread while expand() was running. The
				// partial result is dropped and the source id is reported.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before local receivers hear of it.
					// broadcastPlaylistExpanded also makes the result the shared current playlist.
					AudioService.notifyExpanded(playlist);
					broadcastPlaylistExpanded(playlist);
					if (saveAfter) {
						// The save runs after the EXPANDED broadcast, so its SAVING and then SAVED
						// or ERROR_SAVING status replaces EXPANDED.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever shared playlist exists now. If none does, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getPlaylist(), filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Already handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a Playlist only for a file that loaded and is fresh enough; in every other case it
	 * returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		try {
			// The time is taken before load(), so the time spent loading does not count toward the
			// file's age.
			long currentTime = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (playlistLoader.isCancelled() || playlistLoader.state == Playlist.PlaylistLoader.LoaderState.ERROR) {
				playlist = null;
			} else {
				long age = currentTime - playlistLoader.lastModified;

				// Example with the default maxAgeMillis of 86,400,000: a file modified two days
				// ago gives an age of 172,800,000, which is STALE, so null is returned. A negative
				// age, meaning a modification time in the future, is also STALE.
				if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = new Playlist(playlistLoader, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.notifyLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first. A
			// missing file gives NOT_FOUND and prints no stack trace.
			playlist = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			playlist = null;
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// Replaces the shared loader. While this runs, status is SAVING, which makes onDestroy
		// leave it uncancelled.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}



	/**
	 * Keeps the in-memory field used by broadcasts in step with the preference that other
	 * components read.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatusPref(newStatus);
	}

	private static final String STATUS_PREF_NAME = "com.GARRATIX.nbayoungboyallsongs.Audioplayer_1591162417_348e3326d6.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";

	private void putStatusPref(PlaylistStatus value) {
		SharedPreferences pref = getSharedPreferences(STATUS_PREF_NAME, ContextWrapper.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if (pref != null && (editor = pref.edit()) != null) {
			editor.putString(STATUS_PREF_KEY, value.name());
			// commit() writes synchronously, so readStatus sees the new value as soon as setStatus
			// returns.
			editor.commit();
		}
	}

	/**
	 * Returns UNKNOWN when no status has been written. valueOf would throw for a name that is not
	 * a PlaylistStatus constant, and in this class only putStatusPref writes this key.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = contextWrapper.getSharedPreferences(STATUS_PREF_NAME, ContextWrapper.MODE_PRIVATE);
		if (pref != null && pref.contains(STATUS_PREF_KEY)) {
			status = PlaylistStatus.valueOf(
					pref.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name())
			);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here. isSaving below also counts it, so an expansion reads
		// as both.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Creates an intent for loading the given playlist file without a maximum age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component targets this service. The action selects the LOAD branch of
		// onHandleIntent.
		Intent i = new Intent(ACTION_LOAD, /*Uri=*/null, context, Audioplayer_1591162417_348e3326d6_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell NOT_FOUND, STALE and other outcomes apart.
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is stored before sending, so a receiver that calls getPlaylist gets
			// this one.
			setPlaylist(playlist);
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			setPlaylist(playlist);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastError(String filename, String sourcePlaylistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status most recently set, which each caller sets just before this call.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (sourcePlaylistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	public static String getActionPrefix() {
		// Cuts the trailing "action.LOAD" off ACTION_LOAD. This leaves the shared prefix ending in
		// "PlaylistManager.", which every action and broadcast name in this class starts with.
		return ACTION_LOAD.substring(0, (ACTION_LOAD.length() - "action.LOAD".length()));
	}
}
