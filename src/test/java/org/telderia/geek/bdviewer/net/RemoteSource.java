package org.telderia.geek.bdviewer.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.telderia.geek.bdviewer.AppStart;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestFiles;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.library.db.Collection;
import org.telderia.geek.bdviewer.library.db.Comic;
import org.telderia.geek.bdviewer.library.db.Library;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.ProviderEntryDialog;

/**
 * What a person does with a network source: types a connection form, browses the folders of the
 * source's ProviderEntryDialog, chooses an entry, and the screen that asked gets the answer.
 */
public final class RemoteSource {

	private static final long WAIT_MILLIS = 30000;

	private RemoteSource() {
	}

	/** A screen started for a result, running, with the request that started it. */
	public static final class Started {

		public final ShadowActivity.IntentForResult request;

		public final ActivityController<? extends Activity> controller;

		Started(ShadowActivity.IntentForResult request, ActivityController<? extends Activity> controller) {
			this.request = request;
			this.controller = controller;
		}

		public Activity get() {
			return controller.get();
		}
	}

	/**
	 * The comics a server serves: "Space Opera" with "issue 1.cbz" (3 pages) and "issue 2.cbz",
	 * and "Westerns" with "ride.cbz".
	 */
	public static File makeComics(File root) throws IOException {
		File opera = new File(root, "Space Opera");
		File westerns = new File(root, "Westerns");
		opera.mkdirs();
		westerns.mkdirs();
		TestFiles.cbz(opera, "issue 1.cbz", 3);
		TestFiles.cbz(opera, "issue 2.cbz", 2);
		TestFiles.cbz(westerns, "ride.cbz", 1);
		return root;
	}

	/** The newest dialog on screen. */
	public static Dialog shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue("no dialog shown", dialog != null && dialog.isShowing());
		return dialog;
	}

	/** Types the text into a field of the dialog. */
	public static void type(Dialog dialog, int field, String text) {
		((TextView) dialog.findViewById(field)).setText(text);
	}

	/** Presses a button of the dialog. */
	public static void press(Dialog dialog, int button) {
		dialog.findViewById(button).performClick();
		AppStart.idle();
	}

	/** Taps the item of a list dialog that shows this text. */
	public static void choose(AlertDialog dialog, String item) {
		ListAdapter items = dialog.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (item.equals(String.valueOf(items.getItem(i)))) {
				shadowOf(dialog).clickOnItem(i);
				AppStart.idle();
				return;
			}
		}
		throw new AssertionError("no item " + item);
	}

	/** Runs the screen that the activity started for a result last, as Android would. */
	public static Started next(Activity parent) {
		AppStart.idle();
		ShadowActivity.IntentForResult request = shadowOf(parent).getNextStartedActivityForResult();
		assertTrue("nothing started by " + parent, request != null);
		Class<? extends Activity> screen;
		try {
			screen = Class.forName(request.intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		Started started = new Started(request, Robolectric.buildActivity(screen, request.intent).setup());
		AppStart.idle();
		return started;
	}

	/** Hands the answer of the started screen back to the screen that started it. */
	public static void handBack(Activity parent, Started started) {
		ShadowActivity screen = shadowOf(started.get());
		shadowOf(parent).receiveResult(started.request.intent, screen.getResultCode(), screen.getResultIntent());
		AppStart.idle();
	}

	/** True while a progress dialog of the app shows. */
	public static boolean busy() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog && dialog.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/** The names that the rows of a browser show. */
	public static List<String> rows(ListActivity browser) {
		List<String> names = new ArrayList<>();
		ListAdapter adapter = browser.getListAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			names.add(String.valueOf(((Map<?, ?>) adapter.getItem(i)).get(ProviderEntryDialog.ITEM_KEY)));
		}
		return names;
	}

	/** Waits until the browser is done and its rows show the names. */
	public static void waitForRows(Activity browser, String... names) {
		ListActivity list = (ListActivity) browser;
		boolean shown = AppStart.waitFor(() -> !busy() && rows(list).containsAll(List.of(names)), WAIT_MILLIS);
		assertTrue("rows " + rows(list) + " lack " + List.of(names), shown);
	}

	/** Taps the row that shows the name. */
	public static void tap(Activity browser, String name) {
		ListActivity list = (ListActivity) browser;
		int position = rows(list).indexOf(name);
		assertTrue("no row " + name + " in " + rows(list), position >= 0);
		ListView view = list.getListView();
		ListAdapter adapter = list.getListAdapter();
		view.performItemClick(adapter.getView(position, null, view), position, adapter.getItemId(position));
		AppStart.idle();
	}

	/** Opens the folder of that row, and waits until its rows show the names. */
	public static void open(Activity browser, String folder, String... names) {
		tap(browser, folder);
		TextView location = browser.findViewById(R.id.path);
		AppStart.waitFor(() -> !busy() && location.getText().toString().endsWith(": " + folder), WAIT_MILLIS);
		waitForRows(browser, names);
	}

	/** Presses the browser's select button once it is enabled, and waits until the browser ends. */
	public static void select(Activity browser) {
		TextView select = browser.findViewById(R.id.fdButtonSelect);
		assertTrue("nothing to select", AppStart.waitFor(() -> !busy() && select.isEnabled(), WAIT_MILLIS));
		select.performClick();
		AppStart.idle();
		assertTrue(browser.isFinishing());
	}

	/** Waits for a toast of the app that matches the pattern, and returns the last toast. */
	public static String waitForError(String pattern) {
		AppStart.waitFor(() -> {
			String toast = ShadowToast.getTextOfLatestToast();
			return toast != null && toast.matches(pattern);
		}, WAIT_MILLIS);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * From the home view's "Add remote library" chooser, the item with this text, to the
	 * LibraryList that the library screen opens for it, which then shows the source's form.
	 * Returns the library screen and the LibraryList.
	 */
	public static Started[] addRemoteLibrary(ChallengerViewer viewer, int item) {
		String add = viewer.getString(R.string.home_add_remote_library);
		assertTrue(AppStart.describeScreen(viewer),
				AppStart.waitFor(() -> AppStart.findText(viewer.getWindow().getDecorView(), add) != null, 10000));
		AppStart.findText(viewer.getWindow().getDecorView(), add).performClick();
		AppStart.idle();
		choose((AlertDialog) shownDialog(), viewer.getString(item));
		Started library = next(viewer);
		return new Started[] { library, next(library.get()) };
	}

	/** Waits until the screen ends, as LibraryList does once a library is added or refreshed. */
	public static void waitForEnd(Activity screen) {
		assertTrue(screen + " still runs, last toast: " + ShadowToast.getTextOfLatestToast(),
				AppStart.waitFor(screen::isFinishing, 60000));
	}

	/**
	 * Refreshes the first library from the library screen: its menu's "manage libraries" opens
	 * LibraryList, a tap on the library shows its actions, then "Refresh".
	 */
	public static void refreshFirstLibrary(Started library) {
		shadowOf(library.get()).clickMenuItem(R.id.manage_library);
		Started list = next(library.get());
		assertTrue(AppStart.waitFor(() -> rowCount(list.get()) > 0, WAIT_MILLIS));
		ListView view = ((ListActivity) list.get()).getListView();
		view.performItemClick(null, 0, 0);
		AppStart.idle();
		choose((AlertDialog) shownDialog(), list.get().getString(R.string.library_action_refresh));
		waitForEnd(list.get());
		handBack(library.get(), list);
	}

	private static int rowCount(Activity list) {
		ListAdapter adapter = ((ListActivity) list).getListAdapter();
		return adapter == null ? 0 : adapter.getCount();
	}

	/** The only library of the database, with its collections and their comics, by name. */
	public static String onlyLibrary(Context context, Provider.Type type) {
		LibraryDBHelper db = new LibraryDBHelper(context);
		List<Library> libraries = db.listOfLibrary(false);
		assertEquals(1, libraries.size());
		assertEquals(type, libraries.get(0).getProviderType());
		Map<String, Set<String>> content = new TreeMap<>();
		for (Collection collection : db.listOfCollection(libraries.get(0))) {
			Set<String> comics = new TreeSet<>();
			for (Comic comic : db.listOfComic(collection)) {
				comics.add(comic.getName());
			}
			content.put(collection.getName(), comics);
		}
		db.close();
		return content.toString();
	}

	/** The file under the app's cache folder (the one the preferences name). */
	public static File cachedCopy(Activity activity, String path) {
		String root = Preference.getPreference(activity).getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, null);
		File copy = new File(root, path);
		assertTrue("no " + copy, copy.isFile());
		return copy;
	}

	/** Waits until the middle of the viewer's window shows the colour of the page. */
	public static void waitForPageColor(ChallengerViewer viewer, int color) throws IOException {
		File png = File.createTempFile("screen", ".png");
		int[] middle = new int[1];
		AppStart.waitFor(() -> {
			try {
				Bitmap screen = AppStart.saveScreen(viewer, png);
				middle[0] = screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2);
			} catch (IOException e) {
				throw new AssertionError(e);
			}
			return middle[0] == color;
		}, 10000);
		assertEquals(Integer.toHexString(color), Integer.toHexString(middle[0]));
	}
}
