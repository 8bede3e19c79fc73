/*
 * Tests downloads end to end against a real HTTP server. Every answer carries the same 20000
 * bytes, the Content-Type is chosen by path, and /missing gets status 404. AudioCacheService takes
 * a URL through cacheFile or a DOWNLOAD intent, and Host runs whatever services that starts. The
 * tests follow the broadcasts from DOWNLOADING through STATUS_CHANGE to DOWNLOADED or ERROR, then
 * check the file on disk and the cache item. The last test switches the cache file before the
 * download runs, to show the result is recorded in the file that was current when it was asked
 * for.
 */
package com.GARRATIX.nbayoungboyallsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads through AudioCacheService, FileDownloader and AudioCacheUpdater, from a server on
 * 127.0.0.1: /song.mp3 is audio, /page is HTML and /missing answers 404.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Shared response body, filled in serve with the low byte of each index (0 to 255, then
	 * again). A shifted or cut copy fails assertArrayEquals.
	 */
	private static final byte[] AUDIO = new byte[20000];
	private HttpServer server;

	@Before public void serve() throws Exception {
		for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
		// Port 0 lets the system pick a free port; url reads it back from the server's address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The HTML and 404 answers also send the full audio body with its length, so an error
			// can only come from the status or the content type.
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, AUDIO.length);
			exchange.getResponseBody().write(AUDIO);
			exchange.close();
		});
		server.start();
	}

	@After public void stop() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Test public void downloadLandsAtItsCachePathAndTheCacheIsSaved() throws Exception {
		Host host = new Host(Host.CACHE + "broadcast.DOWNLOADING", Host.CACHE + "broadcast.STATUS_CHANGE", Host.CACHE + "broadcast.DOWNLOADED",
				Host.CACHE + "broadcast.SAVED", Host.CACHE + "broadcast.ALREADY_IN_CACHE");
		AudioCacheService service = host.service(AudioCacheService.class);
		service.switchToFile("download_cache", false);
		List<Notification> progress = new ArrayList<>();
		NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each PROGRESS broadcast takes a snapshot of the download notification at that moment,
		// since the notification is gone once downloads end.
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
			}
		}, Host.filter("com.GARRATIX.nbayoungboyallsongs.FileDownloader.broadcast.PROGRESS"));
		String song = url("/song.mp3");
		// The test later finds this intent's autoplay action among the broadcasts the app sent.
		PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);

		// A refused request starts no download, so it can't hold back the save below.
		assertFalse(service.cacheFile(""));
		host.app.startService(new Intent(Host.CACHE + "action.DOWNLOAD", null, host.app, AudioCacheService.class)
				.putExtra(Host.EXTRA + "FROM_URI", song).putExtra(Host.EXTRA + "AUTOPLAY", true).putExtra(Host.EXTRA + "AUTOPLAY_INTENT", autoplay));
		assertEquals(song, host.await(Host.CACHE + "broadcast.DOWNLOADING").getStringExtra(Host.EXTRA + "FROM_URI"));
		Intent downloaded = host.await(Host.CACHE + "broadcast.DOWNLOADED");
		// The service picks the cache path. DOWNLOADED must name the same path, and the file there
		// must hold the whole body.
		String path = service.getPath(song);
		assertEquals(path, downloaded.getStringExtra(Host.EXTRA + "TO_PATH"));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(song));
		// received keeps arrival order and await takes the first match, so three awaits yield
		// QUEUED, DOWNLOADING and DOWNLOADED in turn.
		assertEquals("QUEUED", host.await(Host.CACHE + "broadcast.STATUS_CHANGE").getStringExtra(Host.EXTRA + "STATUS"));
		assertEquals("DOWNLOADING", host.await(Host.CACHE + "broadcast.STATUS_CHANGE").getStringExtra(Host.EXTRA + "STATUS"));
		assertEquals("DOWNLOADED", host.await(Host.CACHE + "broadcast.STATUS_CHANGE").getStringExtra(Host.EXTRA + "STATUS"));
		// The first progress notification's maximum equals the Content-Length of 20000.
		assertEquals(AUDIO.length, progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		// The last download has ended: the cache is saved and the notification goes.
		assertEquals("download_cache", host.await(Host.CACHE + "broadcast.SAVED").getStringExtra(Host.EXTRA + "FILENAME"));
		assertTrue(AudioCacheLoader.read(host.app, "download_cache").isCached(song));
		assertEquals(null, shadowOf(notifications).getNotification(R.id.audio_download_notification));

		// Asking again for a cached URL returns true and answers ALREADY_IN_CACHE with the same
		// path instead of downloading.
		assertTrue(service.cacheFile(song));
		assertEquals(path, host.await(Host.CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(Host.EXTRA + "TO_PATH"));
	}

	@Test public void htmlAnswerOrHttpErrorEndsInError() throws Exception {
		Host host = new Host(Host.CACHE + "broadcast.ERROR");
		AudioCacheService service = host.service(AudioCacheService.class);
		// Each pair holds a path and the text its error message must contain.
		for (String[] answer : new String[][] {{"/page", "text/html"}, {"/missing", "404"}}) {
			String url = url(answer[0]);
			assertTrue(service.cacheFile(url));
			String message = host.await(Host.CACHE + "broadcast.ERROR").getStringExtra(Host.EXTRA + "ERROR_MESSAGE");
			assertTrue(message, message.contains(answer[1]));
			assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
			// The failed download leaves no file at the item's cache path.
			assertFalse(new File(service.getPath(url)).exists());
		}
	}

	@Test public void downloadForAFormerCacheFileIsRecordedInThatFile() throws Exception {
		Host host = new Host(Host.CACHE + "broadcast.DOWNLOADED");
		AudioCacheService service = host.service(AudioCacheService.class);
		service.switchToFile("former_cache", false);
		String song = url("/song.mp3");
		assertTrue(service.cacheFile(song));
		// The switch comes before any await, so the started download has not run yet.
		service.switchToFile("later_cache", false);

		String path = host.await(Host.CACHE + "broadcast.DOWNLOADED").getStringExtra(Host.EXTRA + "TO_PATH");
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		AudioCacheMap former = AudioCacheLoader.read(host.app, "former_cache");
		assertTrue(former.isCached(song));
		assertEquals(path, former.getPath(song));
		// The later map never learns of the URL; only the former file records it.
		assertFalse(service.isKnown(song));
	}
}
