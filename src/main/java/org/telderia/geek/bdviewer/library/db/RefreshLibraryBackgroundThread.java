/*
 * Rebuilds one library's database entries from its storage provider on a background thread. run
 * takes a lock shared by every instance, so refreshes run one at a time, then calls updateLibrary.
 * updateLibrary stamps the library's refresh date, clears the provider's folder cache, inserts
 * each collection followed by each of its comics, and finally asks the helper to clean the
 * library. An interrupt is checked before and after each insert; once it is set, the remaining
 * work and the clean-up are skipped, and onCancel runs at the end of run.
 */
package org.telderia.geek.bdviewer.library.db;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.List;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.thread.CustomThread;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.gui.option.CoverGeneration;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderFactory;

/**
 * Thread use to update the database.
 * 
 */
public final class RefreshLibraryBackgroundThread extends CustomThread {

	// ===========================================================
	// Constants
	// ===========================================================
	private static final String COVER_FOLDER = "cover";

	/**
	 * Static, so a refresh started while another holds the lock waits until the first finishes,
	 * even when it targets a different library.
	 */
	private static final Object lock = new Object();

	// ===========================================================
	// Fields
	// ===========================================================
	private final LibraryDBHelper dbHelper;

	private final Context context;

	private final long selectedLibraryId;

	private final Runnable onCancel;

	/**
	 * Pause in milliseconds after each comic insert; zero or below means no pause.
	 */
	private final long delayBetweenComicUpdate;

	// ===========================================================
	// Constructors
	// ===========================================================
	public RefreshLibraryBackgroundThread(final long theSelectedLibraryId, final LibraryDBHelper theDbHelper, final Context theContext, final long timeBetweenComicUpdate,
			final Runnable theOnCancel) {
		super("Refresh Library Background Thread");
		selectedLibraryId = theSelectedLibraryId;
		dbHelper = theDbHelper;
		context = theContext;
		delayBetweenComicUpdate = timeBetweenComicUpdate;
		onCancel = theOnCancel;
	}

	public RefreshLibraryBackgroundThread(final long theSelectedLibraryId, final LibraryDBHelper theDbHelper, final Context theContext, final Runnable theOnCancel) {
		// Delegates with a delay of zero, so comics are inserted back to back.
		this(theSelectedLibraryId, theDbHelper, theContext, 0, theOnCancel);
	}

	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public void run() {
		synchronized (lock) {
			if (!Thread.currentThread().isInterrupted()) {
				this.updateLibrary();
			}

			// Checked again after the update so that onCancel runs both for an interrupt raised
			// during the refresh and for one raised before it started; onCancel still runs inside
			// the lock.
			if (Thread.currentThread().isInterrupted()) {
				onCancel.run();
			}
		}
	}

	private void updateLibrary() {
		long currentTime = System.currentTimeMillis();
		final SharedPreferences prefs = Preference.getPreference(context);
		final File cacheFolder = AbstractChallengerImageView.getCacheFolder(context, prefs);
		final File correctedCacheFolder = new File(cacheFolder, COVER_FOLDER);
		CoverGeneration coverGenerationMode;
		try {
			// A stored name that is not a CoverGeneration constant makes valueOf throw, and the
			// default mode is used instead.
			coverGenerationMode = CoverGeneration.valueOf(prefs.getString(ChallengerViewer.PROPERTY_LIBRARY_COVER_GENERATION_MODE, CoverGeneration.DEFAULT.name()));
		} catch (final Exception e) {
			coverGenerationMode = CoverGeneration.DEFAULT;
		}
		final Library library = dbHelper.findLibrary(selectedLibraryId);
		// The refresh date is one millisecond after the start time, the same value passed to
		// getComics below, while cleanLibrary receives the start time itself.
		library.setRefreshDate(currentTime + 1);
		dbHelper.insertLibrary(library);
		final Provider provider = ProviderFactory.getProvider(library.getProviderType());
		provider.clearFolderCache();
		final List<Collection> collections = LibraryProviderHelper.getCollections(library, null, context);
		if (collections.size() > 0) {
			for (final Collection coll : collections) {
				if (Thread.currentThread().isInterrupted()) {
					break;
				}
				dbHelper.insertCollection(coll, provider, context, correctedCacheFolder, coverGenerationMode, null);
				if (Thread.currentThread().isInterrupted()) {
					break;
				}
				// A break here leaves only this comic loop; the check at the top of the collection
				// loop then stops the outer loop.
				for (final Comic comic : LibraryProviderHelper.getComics(library, coll, null, context, currentTime + 1, correctedCacheFolder, coverGenerationMode, null)) {
					if (Thread.currentThread().isInterrupted()) {
						break;
					}
					dbHelper.insertComic(comic, provider, context, correctedCacheFolder, coverGenerationMode, null);
					if (delayBetweenComicUpdate > 0) {
						try {
							Thread.sleep(delayBetweenComicUpdate);
						} catch (final InterruptedException e) {
							// Catching InterruptedException clears the flag, so it is set again
							// here for the loop checks to see it.
							Thread.currentThread().interrupt();
						}
					}
				}
			}
			// Clean-up runs only when every collection was processed; an empty collection list
			// also skips it.
			if (!Thread.currentThread().isInterrupted()) {
				dbHelper.cleanLibrary(selectedLibraryId, currentTime);
			}
		}
	}
}
