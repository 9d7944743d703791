package org.telderia.geek.bdviewer.provider;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.widget.ListView;

import org.telderia.geek.bdviewer.AppStart;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.library.db.Collection;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.Library;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.gui.LibraryList;

/**
 * What the library database holds for a source, and its refresh from the library manager.
 */
public final class LibraryContent {

	private LibraryContent() {
	}

	/**
	 * As a new process does: the library database that an earlier test opened (a singleton on its
	 * application) is let go, so that the app opens this test's own.
	 */
	public static void newProcess() {
		ReflectionHelpers.setStaticField(LibraryDBHelper.class, "instance", null);
	}

	/** Each collection of the source's libraries, as "name: comic, comic" with the comics sorted. */
	public static List<String> of(final Provider.Type type) {
		final LibraryDBHelper db = LibraryDBHelper.getInstance();
		db.open();
		final List<String> content = new ArrayList<String>();
		for (final Library library : db.listOfLibrary(false)) {
			if (library.getProviderType() != type) {
				continue;
			}
			for (final Collection collection : db.listOfCollection(library)) {
				final List<String> comics = new ArrayList<String>();
				for (final Comic comic : db.listOfComic(collection)) {
					comics.add(comic.getName());
				}
				Collections.sort(comics);
				content.add(collection.getName() + ": " + String.join(", ", comics));
			}
		}
		return content;
	}

	/**
	 * From a library screen: opens the library manager from the menu, taps the first library,
	 * chooses Refresh and waits until the refresh has ended.
	 */
	public static void refreshFromManager(final Activity library) {
		shadowOf(library).clickMenuItem(R.id.manage_library);
		AppStart.idle();
		final LibraryList manager = Browsing.startNext(library, LibraryList.class).get();
		final ListView list = manager.getListView();
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		AppStart.idle();
		Browsing.chooseItem(manager.getString(R.string.library_action_refresh));
		assertTrue("refresh ended", AppStart.waitFor(manager::isFinishing, Browsing.WAIT));
	}
}
