/*
 * Builds a two-column RecyclerView in code, then starts and binds AudioCacheService, and starts
 * the playlist load with Audioplayer_1591162417_348e3326d6_PlaylistManager.createLoadIntent.
 * Because the service is started as well as bound, it keeps running after unbindService in
 * onDestroy.
 */
package com.GARRATIX.nbayoungboyallsongs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;

/**
 * The launcher: shows the grid, starts AudioCacheService on the app's cache file and starts the
 * playlist load.
 */
public class MainActivity extends Activity {
	static final String CACHE_FILE = "audio_cache";
	static final String PLAYLIST_FILE = "playlist";

	private final ServiceConnection connection = new ServiceConnection() {
		// Called on the main thread each time the binding connects, including after the service
		// restarts, so the service is switched to CACHE_FILE again on every connection.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			((LocalBinder<AudioCacheService>) binder).getService().switchToFile(CACHE_FILE, false);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RecyclerView grid = new RecyclerView(this);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		setContentView(grid);
		Intent service = new Intent("com.GARRATIX.nbayoungboyallsongs.AudioCache.action.START", null, this, AudioCacheService.class);
		// Started before it is bound, with the same START intent, so the service's life does not
		// depend on this activity's binding.
		startService(service);
		bindService(service, connection, Context.BIND_AUTO_CREATE);
		startService(Audioplayer_1591162417_348e3326d6_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		// Pairs with the bindService in onCreate; the service keeps running because it was also
		// started.
		unbindService(connection);
		super.onDestroy();
	}
}
