/*
 * Stands in for the Android system in Robolectric tests. It keeps one ServiceController for each
 * service class name, delivers every intent that code passes to startService with rising start
 * ids, and records the local broadcasts of the actions it was made with. Tests call service to get
 * an instance directly and await to run everything until a chosen broadcast arrives. run drains
 * the main looper and the started-service queue in turn, so services that start one another keep
 * going until nothing is left.
 */
package com.GARRATIX.nbayoungboyallsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part in the tests: Robolectric only records the services that the code starts,
 * so this runs them, one instance a class as Android does, and collects the local broadcasts of
 * the actions it is made with.
 */
final class Host extends BroadcastReceiver {
	/**
	 * Prefixes for AudioCache action, broadcast and extra names; tests append the short name.
	 */
	static final String CACHE = "com.GARRATIX.nbayoungboyallsongs.AudioCache.";
	static final String EXTRA = "com.GARRATIX.nbayoungboyallsongs.extra.";

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts in arrival order. await removes the first match, so repeats of an action are
	 * taken oldest first.
	 */
	final List<Intent> received = new ArrayList<>();
	/**
	 * Keyed by class name, so run can find a controller from an intent's component.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Shared by all services and incremented before use, so the first intent delivered gets id 1.
	 */
	private int startId;

	Host(String... actions) {
		// The manager is a process-wide singleton: each test starts with a new one, so that no
		// receiver of an earlier test's services hears this test's broadcasts.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		LocalBroadcastManager.getInstance(app).registerReceiver(this, filter(actions));
	}

	static IntentFilter filter(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(action);
		// Intents with no category still match, because only the intent's own categories must be
		// in the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	@Override public void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	/**
	 * The running instance of the service, created if need be; a bindService to it gets its binder.
	 */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type.getName());
		if (controller == null) {
			// create runs onCreate only; onStartCommand comes later, from run.
			controller = Robolectric.buildService(type).create();
			services.put(type.getName(), controller);
			// Registers the binder, so the app's bindService calls reach this same instance.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), controller.get().onBind(new Intent(app, type)));
		}
		return (T) controller.get();
	}

	/**
	 * Delivers the started services' intents and runs the main looper until nothing is left.
	 */
	void run() {
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedService removes each intent, so it is delivered once. Intents started
		// during delivery join the queue and are handled by this same loop.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			try {
				service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			// Delivers the intent with the next start id, then idles the looper so the service's
			// posted work runs before the next intent.
			services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Runs the app until a broadcast of the action comes, and takes it; at most ten seconds.
	 */
	Intent await(String action) throws InterruptedException {
		// Polls every 5 ms for up to 10000 ms. Running the host each turn delivers what background
		// threads have posted or started meanwhile.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			run();
			for (Intent intent : received) {
				if (action.equals(intent.getAction())) {
					// Removing inside the loop works only because the method returns at once.
					received.remove(intent);
					return intent;
				}
			}
		}
		throw new AssertionError("No broadcast " + action + " in " + received);
	}
}
