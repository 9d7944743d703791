package org.telderia.geek.bdviewer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.rules.ExternalResource;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * Test isolation for the tests that run the whole app. All tests share one process, and the app
 * keeps process-wide state (ActionRepository, ImageCache, LibraryDBHelper, AsyncTask's serial
 * queue), which on a device belongs to one viewer at a time. Before a test, the work left in the
 * serial queue is let run out; after it, the activities it started are taken through pause, stop
 * and destroy, as Android does when leaving them, and their queued work runs out too.
 */
public final class Quiet extends ExternalResource {

	private static final long MAX_WAIT = 10000;

	private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

	/** An activity of this test, to be left at its end. */
	public static <T extends Activity> ActivityController<T> track(ActivityController<T> controller) {
		synchronized (started) {
			started.add(controller);
		}
		return controller;
	}

	/** An activity that is not to be left at the test's end, as it no longer answers. */
	public static void forget(Activity activity) {
		synchronized (started) {
			started.removeIf(controller -> controller.get() == activity);
		}
	}

	@Override
	protected void before() {
		drain();
	}

	@Override
	protected void after() {
		List<ActivityController<? extends Activity>> controllers;
		synchronized (started) {
			controllers = new ArrayList<>(started);
			started.clear();
		}
		for (ActivityController<? extends Activity> controller : controllers) {
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already left, or never started
			}
		}
		drain();
	}

	/** Waits until what AsyncTask queued so far has run, running the main looper meanwhile. */
	private static void drain() {
		FutureTask<Void> marker = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(marker);
		long end = System.currentTimeMillis() + MAX_WAIT;
		while (!marker.isDone() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		ShadowLooper.idleMainLooper();
	}
}
