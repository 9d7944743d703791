package org.telderia.geek.bdviewer.cloud;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.app.ListActivity;
import android.view.View;

import org.telderia.geek.bdviewer.AppStart;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestFiles;
import org.telderia.geek.bdviewer.library.LibraryCollectionGridDialog;
import org.telderia.geek.bdviewer.library.db.Collection;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.Library;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.gui.LibraryList;

/**
 * The library steps of the cloud tests: adding a remote folder as a library from the home view,
 * refreshing a library from the library list, and what the database then holds.
 */
final class Libraries {

	private Libraries() {
	}

	/**
	 * From the home view's "Add remote library", picks a source: the library screen opens the
	 * library list, which opens the source's folder picker.
	 */
	static Screens<LibraryList> addRemoteLibrary(ChallengerViewer viewer, int source) {
		View button = AppStart.findText(viewer.getWindow().getDecorView(), viewer.getString(R.string.home_add_remote_library));
		assertNotNull(button);
		button.performClick();
		Screens.chooseItem(viewer.getString(source));
		Screens<LibraryCollectionGridDialog> library = Screens.next(viewer, LibraryCollectionGridDialog.class);
		return Screens.next(library.activity, LibraryList.class);
	}

	/**
	 * In the folder picker of a new library: Comics chosen, the library of the source (and path,
	 * when not null) holds Three.cbz; Four.cbz then put into Comics of the account's folder comes
	 * in with a refresh.
	 */
	static void pickComicsThenRefresh(Screens<LibraryList> list, Screens<? extends ListActivity> picker, String providerType,
			String path, File account) throws Exception {
		Screens.enter(picker.activity, "Comics");
		Screens.select(picker.activity);
		picker.returnResult();

		Library library = waitForLibrary(providerType, path);
		waitForComics(library, "Three.cbz");

		TestFiles.cbz(new File(account, "Comics"), "Four.cbz", 4);
		refresh(list.activity, library);
		waitForComics(library, "Three.cbz", "Four.cbz");
	}

	/** Refreshes a library from the library list: its row, then "Refresh". */
	static void refresh(LibraryList list, Library library) {
		assertTrue("library not listed", AppStart.waitFor(() -> position(list, library) >= 0, 30000));
		int position = position(list, library);
		list.getListView().performItemClick(list.getListAdapter().getView(position, null, list.getListView()), position,
				position);
		AppStart.idle();
		Screens.chooseItem(list.getResources().getStringArray(
				library.isActive() ? R.array.library_actions_deactivate : R.array.library_actions_activate)[1]);
	}

	private static int position(LibraryList list, Library library) {
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			if (((Library) list.getListAdapter().getItem(i)).getId() == library.getId()) {
				return i;
			}
		}
		return -1;
	}

	/** Waits until the database has a library of this provider and path (null: any path). */
	static Library waitForLibrary(String providerType, String path) {
		Library[] found = new Library[1];
		boolean added = AppStart.waitFor(() -> {
			for (Library library : db().listOfLibrary()) {
				if (library.getProviderType().name().equals(providerType) && (path == null || path.equals(library.getPath()))) {
					found[0] = library;
				}
			}
			return found[0] != null;
		}, 30000);
		StringBuilder libraries = new StringBuilder();
		for (Library library : db().listOfLibrary()) {
			libraries.append(' ').append(library.getProviderType()).append(':').append(library.getPath());
		}
		assertTrue("no library " + path + "; libraries:" + libraries, added);
		return found[0];
	}

	/** The names of the comics that a library holds. */
	static List<String> comics(Library library) {
		List<String> names = new ArrayList<>();
		LibraryDBHelper db = db();
		for (Collection collection : db.listOfCollection(library)) {
			for (Comic comic : db.listOfComic(collection)) {
				names.add(comic.getName());
			}
		}
		return names;
	}

	private static LibraryDBHelper db() {
		LibraryDBHelper db = LibraryDBHelper.getInstance();
		db.open();
		return db;
	}

	/** Waits until a library holds the named comics. */
	static void waitForComics(Library library, String... names) {
		assertTrue("comics of the library: " + comics(library), AppStart.waitFor(
				() -> comics(library).containsAll(java.util.Arrays.asList(names)), 30000));
	}
}
