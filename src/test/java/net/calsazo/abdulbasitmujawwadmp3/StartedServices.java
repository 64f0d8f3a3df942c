/*
 * Gives tests one call that drains both the main looper and the shadow application's queue of
 * started-service intents, and it loops because running either one can refill the other. Instances
 * live in a map keyed by class name that persists across calls. A test therefore hands in its own
 * instance with add() before the first delivery, and can fetch any instance with get(). pump()
 * wraps deliver() in a polling loop for work done off the main thread, and fails the test after 15
 * seconds.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs for the tests what Android would run: the main looper's work, and each service started
 * meanwhile handed its intent through onStartCommand. A service added here gets the intents for
 * its class; any other is created at its first start and kept.
 */
final class StartedServices {
	private final Application app;
	private final Map<String, Service> services = new HashMap<>();
	/** Class names of the services handed an intent, in order. */
	final List<String> started = new ArrayList<>();
	/**
	 * Only ever incremented before use, so start ids run 1, 2, 3 across all services and all
	 * deliver() calls on this object.
	 */
	private int startId;

	StartedServices(Application app) {
		this.app = app;
	}

	<T extends Service> T add(T service) {
		services.put(service.getClass().getName(), service);
		return service;
	}

	<T extends Service> T get(Class<T> type) {
		return type.cast(services.get(type.getName()));
	}

	/** Runs the main looper and hands on the started services' intents until none is left. */
	@SuppressWarnings("unchecked")
	void deliver() {
		while (true) {
			// Idling first lets posted work start services before the queue is read; each pass
			// repeats this because onStartCommand may post more.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null)
				return;
			String name = intent.getComponent().getClassName();
			started.add(name);
			Service service = services.get(name);
			if (service == null) {
				try {
					service = add(Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent)
							.create().get());
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
			service.onStartCommand(intent, 0, ++startId);
		}
	}

	void pump(BooleanSupplier done) {
		pump("the condition", done);
	}

	/** Delivers until done holds; the managers and the downloader work on threads of their own. */
	void pump(String what, BooleanSupplier done) {
		// The deadline is checked only after a delivery and a test of done, so done is always
		// evaluated at least once and a success found past the deadline still returns.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			deliver();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
