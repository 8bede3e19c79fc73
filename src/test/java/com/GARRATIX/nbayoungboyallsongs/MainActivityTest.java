/*
 * Starts MainActivity with an AudioCacheService instance that Host has already created and checks
 * what the activity sets up. The content's first child is a RecyclerView under
 * ColumnGridLayoutManager, a START intent goes to the cache service, and the playlist load ends as
 * NOT_FOUND because a fresh test has no playlist file. Afterwards the service is on CACHE_FILE and
 * its map is the one registered under that name.
 */
package com.GARRATIX.nbayoungboyallsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test public void startShowsGridStartsCacheOnAppFileAndLoadsPlaylist() throws Exception {
		Host host = new Host(Audioplayer_1591162417_348e3326d6_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		AudioCacheService service = host.service(AudioCacheService.class);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(((RecyclerView) content.getChildAt(0)).getLayoutManager() instanceof ColumnGridLayoutManager);
		// peek leaves START in the queue, so the await below delivers it to the service.
		assertEquals(Host.CACHE + "action.START", shadowOf(host.app).peekNextStartedService().getAction());
		// No playlist has been saved yet.
		Intent notLoaded = host.await(Audioplayer_1591162417_348e3326d6_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		assertEquals(MainActivity.PLAYLIST_FILE, notLoaded.getStringExtra(Audioplayer_1591162417_348e3326d6_PlaylistManager.EXTRA_FILENAME));
		assertEquals("NOT_FOUND", notLoaded.getStringExtra(Audioplayer_1591162417_348e3326d6_PlaylistManager.EXTRA_STATUS));
		// Holds only after the await has delivered START.
		assertEquals(MainActivity.CACHE_FILE, service.currentFile);
		assertSame(service.cache, AudioCacheService.findMap(MainActivity.CACHE_FILE));
	}
}
