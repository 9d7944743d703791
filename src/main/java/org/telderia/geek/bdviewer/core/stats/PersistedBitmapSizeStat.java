/*
 * Keeps the bitmap size statistic in SharedPreferences. The constructor reloads the cumulated
 * value and the count from two given keys. Each addFail or addSuccess then queues a task on a
 * low-priority balking service that writes both values back. Because the task key is constant, a
 * burst of updates collapses into one pending write, which reads the latest values when it runs.
 * pause and stop shut the service down, so saves are dropped until resume creates a new one.
 */
package org.telderia.geek.bdviewer.core.stats;

import android.content.SharedPreferences;

import org.telderia.geek.bdviewer.core.thread.BalkableTask;
import org.telderia.geek.bdviewer.core.thread.BalkingThreadService;
import org.telderia.geek.bdviewer.core.thread.ThreadHelper;

public final class PersistedBitmapSizeStat extends BitmapSizeStat {

	/** The preferences to persist stats */
	private final SharedPreferences preference;

	/** The cumulated property name */
	private final String cumulatedPropertyName;

	/** The count property name */
	private final String countPropertyName;

	private static final String BITMAP_STATS_PERSIST_THREAD_SERVICE_NAME = "Bitmap Stats Persist Service ";

	/** The stat persist thread service */
	private BalkingThreadService bitmapStatsPersistThreadService = null;

	public PersistedBitmapSizeStat(String uniqueName,
			SharedPreferences preference, String cumulatedPropertyName,
			String countPropertyName) {
		super();
		this.preference = preference;
		/**
		 * Persisting the stats is a low priority task
		 */
		bitmapStatsPersistThreadService = ThreadHelper
				.createLowPriorityBalkingThreadService(BITMAP_STATS_PERSIST_THREAD_SERVICE_NAME
						+ uniqueName);

		this.cumulatedPropertyName = cumulatedPropertyName;
		this.countPropertyName = countPropertyName;

		// Missing keys default to 0, so the count starts at zero and compute returns -1 until
		// values are added.
		init(preference.getLong(cumulatedPropertyName, 0),
				preference.getLong(countPropertyName, 0));
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void addFail(long value) {
		super.addFail(value);
		// Also called when addSuccess left the values unchanged; that write stores the same
		// numbers again.
		save(preference);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void addSuccess(long value) {
		super.addSuccess(value);
		save(preference);
	}

	/**
	 * Save the stat
	 */
	private void save(SharedPreferences preference) {
		/**
		 * save statistics into preferences
		 */
		if (bitmapStatsPersistThreadService != null
				&& !bitmapStatsPersistThreadService.isShutdown()) {
			// The push replaces any queued task with the same key, so at most one write waits at
			// any time.
			bitmapStatsPersistThreadService.pushTask(new BitmapStatsPersistTask());
		}
	}

	/** {@inheritDoc} */
	@Override
	public void pause() {
		super.pause();

		// Reads the field once into a local, so the null check and the shutdown act on the same
		// service.
		BalkingThreadService bitmapStatsPTS = bitmapStatsPersistThreadService;

		if (bitmapStatsPTS != null) {
			bitmapStatsPTS.shutdownNow();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void resume() {
		super.resume();

		/** Creating the thread service */
		if (bitmapStatsPersistThreadService == null
				|| bitmapStatsPersistThreadService.isShutdown()) {
			bitmapStatsPersistThreadService = ThreadHelper
					.createLowPriorityBalkingThreadService(BITMAP_STATS_PERSIST_THREAD_SERVICE_NAME);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void stop() {
		super.stop();

		if (bitmapStatsPersistThreadService != null) {
			bitmapStatsPersistThreadService.shutdownNow();
		}
	}

	private final class BitmapStatsPersistTask extends BalkableTask {

		/** {@inheritDoc} */
		@Override
		public String getKey() {
			return BITMAP_STATS_PERSIST_THREAD_SERVICE_NAME;
		}

		/** {@inheritDoc} */
		@Override
		public void run() {
			// Reads the values current when the task runs, not those current when it was queued.
			SharedPreferences.Editor editor = preference.edit();
			editor.putLong(cumulatedPropertyName, PersistedBitmapSizeStat.this
					.getCummulated());
			editor.putLong(countPropertyName, PersistedBitmapSizeStat.this
					.getCount());
			editor.apply();
		}
	}

}
