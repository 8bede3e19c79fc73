/*
 * Tracks the download and cache state of audio items in an in-memory AudioCacheMap, which is saved
 * and restored by separate saver and loader services and filled by a downloader service. Clients
 * call queueDownload, deleteCache and the getters directly, or send start-command actions. The
 * downloader, saver, loader and updater report back only through local broadcasts, which four
 * inner receivers handle; those receivers are registered in onCreate and unregistered in
 * onDestroy. Status changes reported by the current map stamp lastChangeTime and are rebroadcast.
 * A save is started when the counted downloads drop to zero and again on destroy, but only if
 * something changed. A static table keyed by cache file name lets the saver, loader and service
 * exchange maps by name.
 */
package com.GARRATIX.nbayoungboyallsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps track of cached audio files. Loads and saves the audio cache info, starts file downloads and sends local
 * broadcasts when files start downloading, have been downloaded, are deleted or fail.
 */
public class AudioCacheService extends Service implements StatusListener {

	/**
	 * Held so onCreate registers each receiver only once and onDestroy can unregister it and null
	 * the field.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	LocalBroadcastManager broadcastManager;


	/**
	 * Optional outside listener set through setStatusCallback; it is called after each status
	 * broadcast.
	 */
	private StatusListener.StatusCallback statusCallback;

	/**
	 * Name of the cache file the current map belongs to. SAVE_CACHE and LOAD_CACHE fall back to
	 * it, and downloader reports compare their AUDIO_CACHE_FILENAME against it to decide whether
	 * they belong to the current map.
	 */
	String currentFile = "";

	/**
	 * Name of the save in flight, or empty when there is none. startSaver refuses a second save
	 * under the same name until the saver reports back.
	 */
	private String pendingSaveFile;
	/**
	 * Name of the load in flight, or empty. Loader reports for any other name are ignored, except
	 * for LOADED and merge requests.
	 */
	private String pendingLoadFile;
	/**
	 * Load to start once the save in flight ends, whether it is saved, cancelled or fails; it is
	 * cleared when that load starts.
	 */
	private String queuedLoadFile = "";
	/**
	 * Time of the last status change; compared with lastSaveTime by hasPendingChanges.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Start time of the save in flight; it is copied to lastSaveTime only when that save reports
	 * SAVED.
	 */
	private long pendingSaveTime;

	/**
	 * Keys of downloads queued here or reported as DOWNLOADING. The set is null whenever it is
	 * empty, so every removal path nulls it after the last key goes.
	 */
	private Set<String> downloadingFiles;
	/**
	 * Count of foreground notifications shown for started downloads. It is lowered when a counted
	 * download ends, held at zero or above, and on reaching zero triggers saveIfChanged and
	 * stopForeground.
	 */
	private int activeDownloads;

	private NotificationManager notificationManager;
	/**
	 * Built lazily once and reused, so later calls change only the text and the progress bar.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Given to every map this service creates or adopts. It turns the map's delete result into a
	 * DELETED broadcast, or an ERROR broadcast whose message names the path.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDeleted(String cacheFileName, String path, boolean success) {
			if (success)
				broadcastDeleted(cacheFileName, path);
			else broadcastErrorMessage(cacheFileName, getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * Created by the field initializer before onCreate runs; onCreate replaces it only if it is
	 * null or the shared EMPTY map.
	 */
	AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);

	/**
	 * Sends a broadcast via the local broadcast manager when the status of an audio item (identified by its cacheFileName) changes.
	 *
	 * @param cacheFileName Audio item being tracked.
	 * @param status        Status of the audio file (see CacheItem.Status enum).
	 */
	private StatusListener.StatusCallback statusListener = new StatusListener.StatusCallback() {
		@Override
		public void onStatusChanged(String cacheFileName, CacheItem.Status status) {
			// hasPendingChanges compares this stamp with lastSaveTime, so any change made after a
			// save began marks the cache as unsaved.
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.GARRATIX.nbayoungboyallsongs.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory("android.intent.category.DEFAULT");
			// The status travels as the enum constant's name string, and the item key travels
			// under FILE.
			intent.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.STATUS", status.name());
			intent.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.FILE", cacheFileName);
			broadcastManager.sendBroadcast(intent);
			// The outside listener runs after the local broadcast has been sent, on the same call.
			if (statusCallback != null) statusCallback.onStatusChanged(cacheFileName, status);
		}
	};


	// Registration methods
	@Override
	public void onCreate() {
		// Sets things up in this order: managers, notification channel, current map with listener,
		// then the four receivers. Workers report only through local broadcasts, so the receivers
		// must be registered before any worker starts.
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26. The id "audio_cache" must match the one
		// used in getNotificationBuilder. The channel is low importance, secret on the lock
		// screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// EMPTY is a shared sentinel map; replacing it here keeps this service's listener and
		// delete callback off it.
		if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
		// From here on, status changes in the map reach statusListener and become STATUS_CHANGE
		// broadcasts.
		cache.statusListener = statusListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.GARRATIX.nbayoungboyallsongs.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.GARRATIX.nbayoungboyallsongs.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.GARRATIX.nbayoungboyallsongs.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.GARRATIX.nbayoungboyallsongs.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.GARRATIX.nbayoungboyallsongs.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.GARRATIX.nbayoungboyallsongs.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.GARRATIX.nbayoungboyallsongs.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.GARRATIX.nbayoungboyallsongs.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, filter);
			// No save is in flight when the receiver is first registered.
			pendingSaveFile = "";
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.GARRATIX.nbayoungboyallsongs.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.GARRATIX.nbayoungboyallsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.GARRATIX.nbayoungboyallsongs.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.GARRATIX.nbayoungboyallsongs.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, filter);
			pendingLoadFile = "";
		}

		// Catches reports for downloads that finished while their cache file was not the current
		// one; those downloads are forwarded to AudioCacheUpdater from FileDownloaderReceiver.
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.GARRATIX.nbayoungboyallsongs.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.GARRATIX.nbayoungboyallsongs.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.GARRATIX.nbayoungboyallsongs.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Each call counts one more active download. startForeground always uses the same id, so two
	 * queued downloads raise the count to 2 but leave one notification on screen.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Writes the current map under currentFile only when changes are pending; startSaver ignores
	 * an empty currentFile.
	 */
	private void saveIfChanged() {
		if (hasPendingChanges()) {
			startSaver(currentFile, cache);
		}
	}

	/**
	 * Saves without checking for pending changes; the duplicate-name guard in startSaver still
	 * applies.
	 */
	final void saveCache(String cacheFileName) {
		startSaver(cacheFileName, cache);
	}

	private void startSaver(String cacheFileName, AudioCacheMap map) {
		// The save is skipped for an empty name, a null map, or a name already being saved. Two
		// SAVE_CACHE requests for "a" before SAVED arrive start one save. A save for "b" still
		// starts and replaces pendingSaveFile, so the later result for "a" is then ignored.
		if (cacheFileName != null && cacheFileName.length() > 0 && map != null && !cacheFileName.equals(pendingSaveFile)) {
			Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			// Only the name goes in the intent. The map reaches the saver through the static table
			// under that name.
			AudioCacheService.registerMap(cacheFileName, map);
			intent.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.FILENAME", cacheFileName);
			pendingSaveFile = cacheFileName;
			pendingSaveTime = System.currentTimeMillis();
			// The compat helper starts it as a foreground service on API 26 and later, and calls
			// startService below that.
			ContextCompat.startForegroundService(AudioCacheService.this, intent);
		}
	}

	final void startLoader(String cacheFileName) {
		// Same guard as startSaver, without a map. The result comes back to
		// AudioCacheLoaderReceiver, which clears pendingLoadFile.
		if (cacheFileName != null && cacheFileName.length() > 0 && !cacheFileName.equals(pendingLoadFile)) {
			Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			intent.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.FILENAME", cacheFileName);
			pendingLoadFile = cacheFileName;
			startService(intent);
			// Clearing stops the saver receiver from starting this load a second time after the
			// save ends.
			if (cacheFileName.equals(queuedLoadFile)) queuedLoadFile = "";
		}
	}

	/**
	 * Static, so it outlives service instances. It is created on the first registerMap call; until
	 * then findMap returns null.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Registers the map under the name, or removes the entry when the map is null; an empty or
	 * null name does nothing.
	 */
	static public void registerMap(String cacheFileName, AudioCacheMap map) {
		if (cacheFileName == null || cacheFileName.length() == 0) return;
		if (caches == null) caches = new ConcurrentHashMap<>();
		if (map != null) {
			caches.put(cacheFileName, map);
		} else {
			caches.remove(cacheFileName);
		}
	}

	static public AudioCacheMap findMap(String cacheFileName) {
		if (cacheFileName == null || cacheFileName.length() == 0 || caches == null) return null;
		return caches.get(cacheFileName);
	}

	/**
	 * Makes the map registered under cacheFileName current. If none is registered, a fresh empty
	 * map is created, registered and filled by a load. Otherwise the existing map takes this
	 * service's callbacks and, when propagate is set, first takes in the entries of the map that
	 * was current.
	 */
	final void switchToFile(String cacheFileName, boolean propagate) {
		boolean needLoad = false;
		AudioCacheMap map = AudioCacheService.findMap(cacheFileName);
		if (map == null) {
			needLoad = true;
			cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
			cache.statusListener = statusListener;
			AudioCacheService.registerMap(cacheFileName, cache);
		} else {
			map.deleteCallback = deleteCallback;
			map.statusListener = statusListener;
			// Merging is skipped when the registered map already is the current one, so a map is
			// never merged into itself.
			if (propagate && cache != null && map != cache) map.mergeFrom(cache);
			cache = map;
		}
		// Set before startLoader, so the LOADED report for this name matches currentFile in
		// AudioCacheLoaderReceiver.
		currentFile = cacheFileName;
		if (needLoad) {
			startLoader(cacheFileName);
		}
	}

	private boolean hasPendingChanges() {
		// lastChangeTime is stamped on every status change, and lastSaveTime is the start of the
		// last save reported done. This stays true from the first change after a save began
		// until a save begun after it completes.
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Set semantics mean a DOWNLOADING report for a key queued here adds no second entry.
	 */
	private void markDownloading(String cacheFileName) {
		if (downloadingFiles == null) downloadingFiles = new ArraySet<String>();
		downloadingFiles.add(cacheFileName);
	}

	// GETTERS
	public final String getCacheDirectory() {
		// Each getter below answers with an empty string, CacheItem.empty() or false when cache is
		// null, which it is after onDestroy.
		return (cache != null) ? cache.getDirectory() : "";
	}

	public final CacheItem getItem(String cacheFileName) {
		return (cache != null) ? cache.getItem(cacheFileName) : CacheItem.empty();
	}

	public final boolean isKnown(String cacheFileName) {
		return (cache != null) ? cache.isKnown(cacheFileName) : false;
	}

	public final boolean isCached(String cacheFileName) {
		return (cache != null) ? cache.isCached(cacheFileName) : false;
	}

	final boolean isDownloading(String cacheFileName) {
		// True only while the key is in the set; receivers remove it when its download finishes,
		// is cancelled or fails.
		return (downloadingFiles != null && cacheFileName != null && downloadingFiles.contains(cacheFileName));
	}

	// SETTERS
	public final boolean cacheFile(String cacheFileName) {
		// Queues a download without overwrite or autoplay; the result has the same meaning as
		// queueDownload's.
		return queueDownload(cacheFileName, false, false, null);
	}

	/**
	 * Uses the application context and the "audio_cache" channel. Callers share one builder, so a
	 * progress bar set by a PROGRESS report stays on it until a later setProgress replaces it.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(),
					"audio_cache"
			)
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}

	/**
	 * Returns true when the item is already downloading, already on disk, or a download was
	 * started. Returns false when there is no map, the name is empty, or the device is offline.
	 */
	public final boolean queueDownload(String cacheFileName, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isDownloading(cacheFileName)) return true;
		if (cache != null && cacheFileName != null && cacheFileName.length() > 0) {
			// A cached entry counts only if its file still exists; a missing file falls through to
			// a new download under a newly generated path.
			if (!overwrite && cache.isCached(cacheFileName)) {
				String path = cache.getPath(cacheFileName);
				if (new File(path).exists()) {
					// The item is set to READY and ALREADY_IN_CACHE is broadcast instead of
					// starting a download.
					cache.setStatus(cacheFileName, CacheItem.Status.READY);
					broadcastAlreadyInCache(cacheFileName, path);
					return true;
				}
			}
			// When offline, nothing changes and the method returns false.
			if (ConnectivityUtil.isConnected()) {
				cache.setStatus(cacheFileName, CacheItem.Status.QUEUED);
				File dir = new File(cache.getDirectory());
				dir.mkdirs();
				// The path is generated and stored in the map before the downloader starts, so
				// getPath and the downloader's TO_PATH agree.
				String downloadFilePath = cache.generatePath(cacheFileName);
				cache.setPath(cacheFileName, downloadFilePath);
				Intent downloader = new Intent(AudioCacheService.this, FileDownloader.class);
				downloader.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.FROM_URI", cacheFileName);
				downloader.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.TO_PATH", cache.getPath(cacheFileName));
				downloader.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.ACCEPT_HEADER", "audio/*");
				downloader.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.AUTOPLAY", autoplay);
				// The cache file that is current at queue time rides along. FileDownloaderReceiver
				// uses it to tell whether a report still belongs to the current map after a
				// switchToFile.
				downloader.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.AUDIO_CACHE_FILENAME", currentFile);
				downloader.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					downloader.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				downloader.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.OVERWRITE", false);
				// Only download audio files
				ArrayList<String> refuse = new ArrayList<String>();
				// A server answer of text/html, such as an error page, is refused instead of being
				// saved as audio.
				refuse.add("text/html");
				downloader.putStringArrayListExtra("com.GARRATIX.nbayoungboyallsongs.extra.UNACCEPTABLE_MIME_TYPES", refuse);
				// Only a download that is started counts as active, so an answer from the cache or a
				// refusal leaves the count as it is.
				showForegroundNotification(
					getNotificationBuilder()
						.setContentText("")
						.build()
				);
				// The notification goes up and the count rises before the downloader starts; the
				// key is marked only after startService returns.
				startService(downloader);
				markDownloading(cacheFileName);
				return true;
			}
		}
		return false;
	}

	public final boolean deleteCache(String cacheFileName) {
		// Needs a map, a non-empty name, a connection and a cached entry; otherwise it returns
		// false and nothing changes.
		if (cache != null && cacheFileName != null && cacheFileName.length() > 0 && ConnectivityUtil.isConnected() && cache.isCached(cacheFileName)) {
			final String path = cache.getPath(cacheFileName);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					// The file is deleted off the calling thread. On success the item loses
					// persistence, returns to READY and DELETED is broadcast; on failure an ERROR
					// message names the path.
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
						@Override
						public void onFinished(boolean success) {
							if (success) {
								cache.setPersistent(cacheFileName, false);
								cache.setStatus(cacheFileName, CacheItem.Status.READY);
								broadcastDeleted(cacheFileName, path);
							} else {
								broadcastErrorMessage(cacheFileName, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					task.execute(path);
				} else {
					// The file is already gone, so the map is reset without a DELETED broadcast.
					cache.setPersistent(cacheFileName, false);
					cache.setStatus(cacheFileName, CacheItem.Status.READY);
				}
			}
			// True means the request was taken, not that a file was removed. An empty stored path
			// also returns true without any change.
			return true;
		}
		return false;
	}

	public final boolean isPersistent(String cacheFileName) {
		return cache != null ? cache.isPersistent(cacheFileName) : false;
	}

	public final void setPersistent(String cacheFileName, boolean persistent) {
		// Like the setters below, this does nothing when the map is null after onDestroy.
		if (cache != null) cache.setPersistent(cacheFileName, persistent);
	}

	public final void setStatus(String cacheFileName, CacheItem.Status status) {
		if (cache != null) cache.setStatus(cacheFileName, status);
	}

	public final void setProgress(String cacheFileName, int bytes) {
		if (cache != null) cache.setProgress(cacheFileName, bytes);
	}

	public final void setProgressStatus(String cacheFileName, int bytes, CacheItem.Status status) {
		if (cache != null) cache.setProgressStatus(cacheFileName, bytes, status);
	}

	@Override
	public void setStatusCallback(StatusListener.StatusCallback callback) {
		// Only one outside listener is kept; setting another replaces it, and null turns it off.
		statusCallback = callback;
	}

	public final String getPath(String cacheFileName) {
		return cache != null ? cache.getPath(cacheFileName) : "";
	}

	public final String getFileName(String path) {
		// Passes through to the map; returns an empty string when there is no map.
		return cache != null ? cache.getFileName(path) : "";
	}

	@Override
	public void onDestroy() {
		// Receivers go first, so worker reports that arrive later are dropped. Then a last save
		// runs if anything changed. Finally the map's callbacks are detached: the map can stay in
		// the static table, and it must no longer call into this service.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			pendingLoadFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run before cache is nulled, because saveIfChanged saves the current map under
		// currentFile.
		saveIfChanged();
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteCallback = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Gives in-process clients this service instance; a new binder is made on each bind.
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again later.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action string; an unknown action does nothing.
		String action = intent.getAction();
		// START only makes sure the service is created; onCreate has already done the setup.
		if (action.equals("com.GARRATIX.nbayoungboyallsongs.AudioCache.action.START")) {
		} else if (action.equals("com.GARRATIX.nbayoungboyallsongs.AudioCache.action.SAVE_CACHE")) {
			String cacheFileName = intent.getStringExtra("com.GARRATIX.nbayoungboyallsongs.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentFile, so a bare SAVE_CACHE saves
			// the current map.
			if ((cacheFileName == null || cacheFileName.length() == 0) && currentFile != null && currentFile.length() > 0) cacheFileName = currentFile;
			boolean only_if_changed = intent.getBooleanExtra("com.GARRATIX.nbayoungboyallsongs.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set and no pending changes, no save starts.
			if (only_if_changed && !hasPendingChanges()) {
			} else {
				saveCache(cacheFileName);
			}
		} else if (action.equals("com.GARRATIX.nbayoungboyallsongs.AudioCache.action.LOAD_CACHE")) {
			String cacheFileName = intent.getStringExtra("com.GARRATIX.nbayoungboyallsongs.extra.FILENAME");
			if ((cacheFileName == null || cacheFileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
				cacheFileName = currentFile;
			}
			startLoader(cacheFileName);
		} else if (action.equals("com.GARRATIX.nbayoungboyallsongs.AudioCache.action.SET_ITEM")) {
			// Nothing is done for this action
		} else if (action.equals("com.GARRATIX.nbayoungboyallsongs.AudioCache.action.DOWNLOAD")) {
			String from_uri = intent.getStringExtra("com.GARRATIX.nbayoungboyallsongs.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.GARRATIX.nbayoungboyallsongs.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.GARRATIX.nbayoungboyallsongs.extra.AUTOPLAY", false);
			PendingIntent autoplay_intent = intent.getParcelableExtra("com.GARRATIX.nbayoungboyallsongs.extra.AUTOPLAY_INTENT");
			// The extras map one to one onto queueDownload's parameters; the result is not
			// reported back.
			queueDownload(from_uri, overwrite, autoplay, autoplay_intent);
		} else if (action.equals("com.GARRATIX.nbayoungboyallsongs.AudioCache.action.DELETE")) {
			String from_uri = intent.getStringExtra("com.GARRATIX.nbayoungboyallsongs.extra.FROM_URI");
			deleteCache(from_uri);
		}
		// After the process is killed, the service is not restarted until another start command
		// arrives.
		return START_NOT_STICKY;
	}

	/* Broadcast receivers */
	// Receiver for any actions sent directly by AudioCacheUpdater.
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// For SAVED, fires the autoplay intent if one was asked for and broadcasts DOWNLOADED.
			// If the key is still tracked, it also drops the key and lowers the active count.
			// CANCELLED and ERROR only do that bookkeeping and send no broadcast.
			String action = intent.getAction();
			if ("com.GARRATIX.nbayoungboyallsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.GARRATIX.nbayoungboyallsongs.extra.KEY");
				if (key == null || key.length() == 0) {
				} else {
					String path = intent.getStringExtra("com.GARRATIX.nbayoungboyallsongs.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.GARRATIX.nbayoungboyallsongs.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent action_intent = intent.getParcelableExtra("com.GARRATIX.nbayoungboyallsongs.extra.AUTOPLAY_INTENT");
						if (action_intent != null) {
							try {
								// A cancelled PendingIntent is ignored, and the rest of the
								// handling continues.
								action_intent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					if (isDownloading(key)) {
						if (downloadingFiles != null) {
							downloadingFiles.remove(key);
							if (downloadingFiles.isEmpty()) downloadingFiles = null;
						}
						broadcastDownloaded(key, path);
						// Paired with the increment in showForegroundNotification. Clamping at
						// zero keeps an extra report from leaving the count negative.
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// The save starts before foreground state ends, while the last
							// download's status change is still unsaved.
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.GARRATIX.nbayoungboyallsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.GARRATIX.nbayoungboyallsongs.extra.KEY");
				if (key == null || key.length() == 0) return;
				if (isDownloading(key)) {
					if (downloadingFiles != null) {
						downloadingFiles.remove(key);
						if (downloadingFiles.isEmpty()) downloadingFiles = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.GARRATIX.nbayoungboyallsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.GARRATIX.nbayoungboyallsongs.extra.KEY");
				if (key == null || key.length() == 0) return;
				if (isDownloading(key)) {
					if (downloadingFiles != null) {
						downloadingFiles.remove(key);
						if (downloadingFiles.isEmpty()) downloadingFiles = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/** Receiver for any actions sent directly by AudioCacheLoader. */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED with MERGE_AND_DELETE folds another stored cache into the current one. Plain
			// LOADED installs the loaded map only if it is still for currentFile. CANCELLED,
			// FILE_NOT_FOUND and ERROR count only for the load in flight.
			String action = intent.getAction();
			if ("com.GARRATIX.nbayoungboyallsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String cacheFileName = intent.getStringExtra("com.GARRATIX.nbayoungboyallsongs.extra.FILENAME");
				if (cacheFileName == null || cacheFileName.length() == 0) {
					// Should not happen
				} else {
					boolean merge_and_delete = intent.getBooleanExtra("com.GARRATIX.nbayoungboyallsongs.extra.MERGE_AND_DELETE", false);
					if (merge_and_delete) {
						// Merge the current cache into the loaded one, make it current, then forget the loaded file and delete it.
						if (cacheFileName != null && cacheFileName.length() > 0 && !cacheFileName.equals(currentFile)) {
							// Example: currentFile "a", loaded "b". The entries of a's map merge
							// into b's map. That map becomes current and is registered under "a".
							// The stored file "b" is deleted, its table entry is removed, and it
							// is marked not found in preferences.
							AudioCacheMap map = findMap(cacheFileName);
							// If the loader left no map under this name, nothing is merged,
							// deleted or broadcast.
							if (map != null) {
								map.deleteCallback = deleteCallback;
								map.statusListener = statusListener;
								if (map != cache && cache != null) map.mergeFrom(cache);
								cache = map;
								registerMap(currentFile, cache);
								// Resolves the name inside the app's private files directory,
								// where the stored cache lives.
								File delete_file = getFileStreamPath(cacheFileName);
								String path = delete_file.getAbsolutePath();
								if (delete_file.exists()) {
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										@Override
										public void onFinished(boolean success) {
											// The result is not used
										}
									});
									task.execute(path);
								}
								markNotFound(AudioCacheService.this, cacheFileName);
								if (cacheFileName != null && cacheFileName.length() > 0 && caches != null) caches.remove(cacheFileName);
								// The merged map counts as changed, so the next saveIfChanged
								// writes it under currentFile.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(cacheFileName);
							}
						}
					} else if (cacheFileName.equals(currentFile)) {
						// This adopts the map the loader registered under this name. If none
						// exists, switchToFile makes an empty one, and its startLoader call is
						// refused because pendingLoadFile still holds this name.
						switchToFile(cacheFileName, true);
						if (cacheFileName != null && cacheFileName.equals(queuedLoadFile)) queuedLoadFile = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(cacheFileName);
						pendingLoadFile = "";
					}
				}
			} else if ("com.GARRATIX.nbayoungboyallsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String cacheFileName = intent.getStringExtra("com.GARRATIX.nbayoungboyallsongs.extra.FILENAME");
				if (cacheFileName != null && cacheFileName.equals(pendingLoadFile)) {
					broadcastCancelled(cacheFileName);
					pendingLoadFile = "";
				}
			} else if ("com.GARRATIX.nbayoungboyallsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String cacheFileName = intent.getStringExtra("com.GARRATIX.nbayoungboyallsongs.extra.FILENAME");
				boolean merge_and_delete = intent.getBooleanExtra("com.GARRATIX.nbayoungboyallsongs.extra.MERGE_AND_DELETE", false);
				if (merge_and_delete) {
					// For a merge request, only the not-found mark is recorded; no error is
					// broadcast.
					markNotFound(AudioCacheService.this, cacheFileName);
				} else {
					if (cacheFileName != null && cacheFileName.equals(pendingLoadFile)) {
						broadcastError();
						pendingLoadFile = "";
					}
				}
			} else if ("com.GARRATIX.nbayoungboyallsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String cacheFileName = intent.getStringExtra("com.GARRATIX.nbayoungboyallsongs.extra.FILENAME");
				boolean merge_and_delete = intent.getBooleanExtra("com.GARRATIX.nbayoungboyallsongs.extra.MERGE_AND_DELETE", false);
				// Errors on a merge request are ignored; the current cache is unchanged.
				if (merge_and_delete) {
				} else {
					if (cacheFileName != null && cacheFileName.equals(pendingLoadFile)) {
						broadcastError();
						pendingLoadFile = "";
					}
				}
			}
		}
	}

	/** Receiver for any actions sent directly by FileDownloader */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every action reads AUDIO_CACHE_FILENAME. file_is_current is true only when the
			// download was queued while the same cache file was current. Reports for other files
			// are still handled when the current map knows the key. cache is used without a null
			// check, which holds because onDestroy unregisters this receiver before nulling cache.
			String action = intent.getAction();
			String file = intent.getStringExtra("com.GARRATIX.nbayoungboyallsongs.extra.AUDIO_CACHE_FILENAME");
			boolean file_is_current = file != null && file.equals(currentFile);
			if ("com.GARRATIX.nbayoungboyallsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from_uri = intent.getStringExtra("com.GARRATIX.nbayoungboyallsongs.extra.FROM_URI");
				if (from_uri == null || from_uri.length() == 0) return;
				if (!file_is_current && !cache.isKnown(from_uri)) return;
				String path = intent.getStringExtra("com.GARRATIX.nbayoungboyallsongs.extra.TO_PATH");
				cache.setStatus(from_uri, CacheItem.Status.DOWNLOADING);
				// Downloads started elsewhere, for example from a prior instance, are tracked from
				// this report on.
				markDownloading(from_uri);
				Intent downloading = new Intent();
				downloading.setAction("com.GARRATIX.nbayoungboyallsongs.AudioCache.broadcast.DOWNLOADING");
				downloading.addCategory("android.intent.category.DEFAULT");
				downloading.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.FROM_URI", from_uri);
				downloading.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.TO_PATH", path);
				// The report is passed on under this service's own DOWNLOADING action with the key
				// and target path.
				broadcastManager.sendBroadcast(downloading);
			}
			if ("com.GARRATIX.nbayoungboyallsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String from_uri = intent.getStringExtra("com.GARRATIX.nbayoungboyallsongs.extra.FROM_URI");
				if (from_uri == null || from_uri.length() == 0) return;
				if (file_is_current || cache.isKnown(from_uri)) {
					String path = intent.getStringExtra("com.GARRATIX.nbayoungboyallsongs.extra.TO_PATH");
					// A finished download is kept as persistent before its status becomes
					// DOWNLOADED.
					cache.setPersistent(from_uri, true);
					cache.setStatus(from_uri, CacheItem.Status.DOWNLOADED);
					final boolean autoplay = intent.getBooleanExtra("com.GARRATIX.nbayoungboyallsongs.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent action_intent = intent.getParcelableExtra("com.GARRATIX.nbayoungboyallsongs.extra.AUTOPLAY_INTENT");
						if (action_intent != null) {
							try {
								action_intent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Decides whether this report ends a counted download. Current-file downloads
					// always do; others only if their key is still tracked. Example: queued under
					// "a", current now "b", key known to b's map and in downloadingFiles, so the
					// count drops.
					boolean downloaded_for_current_file = file_is_current;
					// Must be read before the key is removed just below.
					if (!file_is_current) downloaded_for_current_file = isDownloading(from_uri);
					if (downloadingFiles != null) {
						downloadingFiles.remove(from_uri);
						if (downloadingFiles.isEmpty()) downloadingFiles = null;
					}
					broadcastDownloaded(from_uri, path);
					if (downloaded_for_current_file) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// Runs even after the branch above, so a key known to the current map but queued
				// for another file is updated in both places.
				if (!file_is_current) {
					// The download belongs to another cache file, so let AudioCacheUpdater record it there.
					String path = intent.getStringExtra("com.GARRATIX.nbayoungboyallsongs.extra.TO_PATH");
					if (file == null || file.isEmpty() || from_uri == null || from_uri.isEmpty() || path == null || path.isEmpty()) {
						return;
					}
					Intent updater_intent = new Intent("com.GARRATIX.nbayoungboyallsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
					// All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied
					// first, then the file, key and path are set. AudioCacheUpdaterReceiver reads
					// these same keys from SAVED reports.
					if (intent != null) updater_intent.putExtras(intent.getExtras());
					updater_intent.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.AUDIO_CACHE_FILENAME", file);
					updater_intent.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.KEY", from_uri);
					updater_intent.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.PATH", path);
					ContextCompat.startForegroundService(AudioCacheService.this, updater_intent);
				}
			}
			if ("com.GARRATIX.nbayoungboyallsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from_uri = intent.getStringExtra("com.GARRATIX.nbayoungboyallsongs.extra.FROM_URI");
				if (from_uri == null || from_uri.length() == 0) return;
				if (!file_is_current && !cache.isKnown(from_uri)) return;
				// Missing extras default to 0.
				long progress_bytes = intent.getLongExtra("com.GARRATIX.nbayoungboyallsongs.extra.PROGRESS_BYTES", 0);
				long total_bytes = intent.getLongExtra("com.GARRATIX.nbayoungboyallsongs.extra.TOTAL_BYTES", 0);
				String path = intent.getStringExtra("com.GARRATIX.nbayoungboyallsongs.extra.TO_PATH");
				// Only the file name, not the full path, is shown in the notification.
				String filename = path != null ? baseName(path) : "";
				Notification notification = getNotificationBuilder()
					.setContentText(filename)
					.setProgress((int)total_bytes, (int)progress_bytes, false)	// max: total bytes; progress: bytes downloaded so far
					.build();
				// Reuses the foreground notification's id, so the bar updates that notification in
				// place.
				notificationManager.notify(R.id.audio_download_notification, notification);
			}
			if ("com.GARRATIX.nbayoungboyallsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from_uri = intent.getStringExtra("com.GARRATIX.nbayoungboyallsongs.extra.FROM_URI");
				if (from_uri == null || from_uri.length() == 0) return;
				if (!file_is_current && !cache.isKnown(from_uri)) return;
				// The status is always set. The count drops only for a counted download, with the
				// same rule as for DOWNLOADED.
				cache.setStatus(from_uri, CacheItem.Status.CANCELLED);
				if (file_is_current || isDownloading(from_uri)) {
					if (downloadingFiles != null) {
						downloadingFiles.remove(from_uri);
						if (downloadingFiles.isEmpty()) downloadingFiles = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			if ("com.GARRATIX.nbayoungboyallsongs.FileDownloader.broadcast.ERROR".equals(action)) {
				String from_uri = intent.getStringExtra("com.GARRATIX.nbayoungboyallsongs.extra.FROM_URI");
				if (from_uri == null || from_uri.length() == 0) return;
				if (!file_is_current && !cache.isKnown(from_uri)) return;
				cache.setStatus(from_uri, CacheItem.Status.ERROR);
				// When the downloader sends error text, that text goes out as ERROR_MESSAGE in place
				// of the generic error broadcast.
				String message = intent.getStringExtra("com.GARRATIX.nbayoungboyallsongs.extra.ERROR_MESSAGE");
				// Either way, exactly one ERROR broadcast goes out; only the message extra
				// differs.
				if (message != null && message.length() > 0) {
					Intent error_intent = new Intent();
					error_intent.setAction("com.GARRATIX.nbayoungboyallsongs.AudioCache.broadcast.ERROR");
					error_intent.addCategory("android.intent.category.DEFAULT");
					error_intent.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.ERROR_MESSAGE", message);
					broadcastManager.sendBroadcast(error_intent);
				} else {
					broadcastError();
				}
				if (file_is_current || isDownloading(from_uri)) {
					if (downloadingFiles != null) {
						downloadingFiles.remove(from_uri);
						if (downloadingFiles.isEmpty()) downloadingFiles = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/** Receiver for any actions sent directly by AudioCacheSaver */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each result counts only for the save in flight, so a result for a replaced save is
			// ignored. Any of the three outcomes clears pendingSaveFile and then starts a queued
			// load.
			String action = intent.getAction();
			if ("com.GARRATIX.nbayoungboyallsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String cacheFileName = intent.getStringExtra("com.GARRATIX.nbayoungboyallsongs.extra.FILENAME");
				// Only the result of the pending save counts. lastSaveTime takes the time the save
				// began, so a change made while the saver was writing is still pending.
				if (cacheFileName != null && cacheFileName.equals(pendingSaveFile)) {
					lastSaveTime = pendingSaveTime;
					Intent saved_intent = new Intent();
					saved_intent.setAction("com.GARRATIX.nbayoungboyallsongs.AudioCache.broadcast.SAVED");
					saved_intent.addCategory("android.intent.category.DEFAULT");
					saved_intent.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.FILENAME", cacheFileName);
					broadcastManager.sendBroadcast(saved_intent);
					pendingSaveFile = "";
					if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
						// The queued load starts only after the save in flight has ended.
						startLoader(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			} else if ("com.GARRATIX.nbayoungboyallsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String cacheFileName = intent.getStringExtra("com.GARRATIX.nbayoungboyallsongs.extra.FILENAME");
				if (cacheFileName != null && cacheFileName.equals(pendingSaveFile)) {
					broadcastCancelled(cacheFileName);
					// Cleared so a later save under the same name is accepted by startSaver.
					pendingSaveFile = "";
					if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
						startLoader(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			} else if ("com.GARRATIX.nbayoungboyallsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String cacheFileName = intent.getStringExtra("com.GARRATIX.nbayoungboyallsongs.extra.FILENAME");
				if (cacheFileName != null && cacheFileName.equals(pendingSaveFile)) {
					broadcastError();
					pendingSaveFile = "";
					if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
						startLoader(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			}
		}
	}

	// Broadcasts that a download has finished.
	final void broadcastDownloaded(String from_uri, String path) {
		// Every AudioCache broadcast goes through LocalBroadcastManager with the DEFAULT category,
		// so it stays within this process.
		Intent intent = new Intent();
		intent.setAction("com.GARRATIX.nbayoungboyallsongs.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.FROM_URI", from_uri);
		intent.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent by queueDownload instead of DOWNLOADED when the file is already on disk.
	 */
	private void broadcastAlreadyInCache(String from_uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.GARRATIX.nbayoungboyallsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.FROM_URI", from_uri);
		intent.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String cacheFileName) {
		Intent intent = new Intent();
		intent.setAction("com.GARRATIX.nbayoungboyallsongs.AudioCache.broadcast.LOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.FILENAME", cacheFileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used for both cancelled saves and cancelled loads; listeners can tell them apart only by the
	 * file name.
	 */
	final void broadcastCancelled(String cacheFileName) {
		Intent intent = new Intent();
		intent.setAction("com.GARRATIX.nbayoungboyallsongs.AudioCache.broadcast.CANCELLED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.FILENAME", cacheFileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent by deleteCache and by the map's delete callback, with the key and removed path.
	 */
	final void broadcastDeleted(String from_uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.GARRATIX.nbayoungboyallsongs.AudioCache.broadcast.DELETED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.FROM_URI", from_uri);
		intent.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}
    /**
     * A generic error with an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.GARRATIX.nbayoungboyallsongs.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An error for one item, carrying message text that listeners can show.
     */
    final void broadcastErrorMessage(String cacheFileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.GARRATIX.nbayoungboyallsongs.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.GARRATIX.nbayoungboyallsongs.extra.FILE", cacheFileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Prefix for preference keys; the name "b" is stored as "notfound_b".
     */
    private static final String NOT_FOUND = "notfound_";
    /**
     * Writes the not-found flag into the private "AudioCacheService" preferences; apply writes it
     * in the background. A null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String cacheFileName) {
		if (cacheFileName != null && cacheFileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putBoolean(NOT_FOUND + cacheFileName, true);
					edit.apply();
				}
			}
		}
	}

	/**
	 * Passed as the first constructor argument to every map this service creates.
	 */
	static int defaultCacheSize() { return 1024; }

	/**
	 * Tries '/' first and '\' only when there is no '/'. Examples: "/a/b.mp3" gives "b.mp3",
	 * "C:\m\s.mp3" gives "s.mp3", and a name with neither separator comes back unchanged.
	 */
	static String baseName(String pathname) {
		if (pathname == null) return "";
		int index = pathname.lastIndexOf('/');
		if (index >= 0) return pathname.substring(index + 1);
		index = pathname.lastIndexOf('\\');
		if (index >= 0) return pathname.substring(index + 1);
		return pathname;
	}
}
