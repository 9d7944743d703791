package org.telderia.geek.bdviewer.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import org.telderia.geek.bdviewer.AppStart;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestFiles;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.gui.ChallengerView;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.library.db.Recent;
import org.telderia.geek.bdviewer.library.gui.ComicGroup;
import org.telderia.geek.bdviewer.library.gui.ComicItem;
import org.telderia.geek.bdviewer.library.gui.FolderViewNode;
import org.telderia.geek.bdviewer.library.gui.LibraryList;
import org.telderia.geek.bdviewer.library.gui.provider.FolderDialog;

/**
 * Steps through the library screens the way the program starts them: an activity started for a
 * result runs with Robolectric.buildActivity on the started intent, and its result goes back to
 * the activity that started it.
 */
public final class LibrarySteps {

	private LibrarySteps() {
	}

	/**
	 * At the end of a test: once the app's background work on the library is over, its database
	 * helper is closed and forgotten, so no later test meets this test's database.
	 */
	public static void forgetDatabase() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		ReentrantReadWriteLock lock = ReflectionHelpers.getStaticField(LibraryDBHelper.class, "lock");
		boolean quiet = AppStart.waitFor(() -> pool.getActiveCount() == 0 && !lock.isWriteLocked() && lock.getReadLockCount() == 0, 5000);
		LibraryDBHelper helper = ReflectionHelpers.getStaticField(LibraryDBHelper.class, "instance");
		if (quiet && helper != null) {
			helper.close();
		}
		resetDatabaseHelper();
	}

	/**
	 * The app keeps its database helper in a static field, made on the application of the test
	 * that first used it: each test starts without one, so that it makes its own.
	 */
	public static void resetDatabaseHelper() {
		ReflectionHelpers.setStaticField(LibraryDBHelper.class, "instance", null);
		LibraryCacheHelper.clear();
	}

	/** root/Alpha: a1.cbz (2 pages), a2.cbz (3 pages); root/Beta: b1.cbz (4 pages). */
	public static File comics(File root) throws IOException {
		File alpha = new File(root, "Alpha");
		File beta = new File(root, "Beta");
		assertTrue(alpha.mkdirs() && beta.mkdirs());
		TestFiles.cbz(alpha, "a1.cbz", 2);
		TestFiles.cbz(alpha, "a2.cbz", 3);
		TestFiles.cbz(beta, "b1.cbz", 4);
		return root;
	}

	/**
	 * Adds root as a local library the way a user does from the grid library (the default
	 * display): menu add_library_file, LibraryList, FolderDialog opened on the last folder used,
	 * Select. Returns the library screen, back on its grid.
	 */
	public static Started<LibraryCollectionGridDialog> addLocalLibrary(ChallengerViewer viewer, File root) {
		Preference.getPreference(viewer).edit().putString(ChallengerViewer.PROPERTY_CURRENT_FOLDER, root.getPath()).commit();
		shadowOf(viewer).clickMenuItem(R.id.library);
		AppStart.idle();
		Started<LibraryCollectionGridDialog> library = next(viewer, LibraryCollectionGridDialog.class);
		shadowOf(library.activity).clickMenuItem(R.id.add_library_file);
		Started<LibraryList> list = next(library.activity, LibraryList.class);
		Started<FolderDialog> folders = next(list.activity, FolderDialog.class);
		View select = folders.activity.findViewById(R.id.fdButtonSelect);
		assertTrue(AppStart.waitFor(select::isEnabled, 10000));
		select.performClick();
		assertEquals(Activity.RESULT_OK, folders.returnResult());
		assertEquals(Activity.RESULT_OK, list.returnResult());
		// the user waits for the grid to show the library
		assertTrue(AppStart.waitFor(() -> {
			GridView grid = library.activity.findViewById(R.id.gridview);
			return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() > 0;
		}, 10000));
		return library;
	}

	/** The activity that parent started last, created as Android does. */
	public static <T extends Activity> Started<T> next(Activity parent, Class<T> expected) {
		ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
		assertNotNull("no activity started by " + parent.getClass().getSimpleName(), started);
		assertEquals(expected.getName(), started.intent.getComponent().getClassName());
		T child = Robolectric.buildActivity(expected, started.intent).create().start().resume().visible().get();
		AppStart.idle();
		return new Started<>(parent, started, child);
	}

	/** A started activity, with what is needed to hand its result back. */
	public static final class Started<T extends Activity> {
		public final Activity parent;
		public final ShadowActivity.IntentForResult request;
		public final T activity;

		Started(Activity parent, ShadowActivity.IntentForResult request, T activity) {
			this.parent = parent;
			this.request = request;
			this.activity = activity;
		}

		/** Leaves the activity with the back key; its result goes to its parent. */
		public int back() {
			activity.onBackPressed();
			return returnResult();
		}

		/** Waits until the activity has finished and hands its result to its parent. */
		public int returnResult() {
			boolean done = AppStart.waitFor(activity::isFinishing, 20000);
			if (!done) {
				// what the app's threads were doing, for the report
				for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
					System.out.println(thread.getKey().getName() + " " + thread.getKey().getState());
					for (StackTraceElement frame : thread.getValue()) {
						System.out.println("\tat " + frame);
					}
				}
			}
			assertTrue(activity.getClass().getSimpleName() + " did not finish", done);
			ShadowActivity shadow = shadowOf(activity);
			int code = shadow.getResultCode();
			shadowOf(parent).receiveResult(request.intent, code, shadow.getResultIntent());
			AppStart.idle();
			return code;
		}
	}

	/**
	 * Waits until the reader shows the library comic at this path, with its pages counted, and has
	 * recorded it among the recent comics (the last thing it does on opening a comic), as a user
	 * who starts reading; returns the reader.
	 */
	public static AbstractChallengerImageView reads(ChallengerViewer viewer, File comic) {
		LibraryDBHelper db = LibraryDBHelper.getInstance();
		long comicId = db.findComic(comic.getPath(), "FILE").getComicId();
		assertTrue(comic.getName() + " not shown", AppStart.waitFor(() -> {
			ChallengerView view = viewer.getCurrentView();
			List<Recent> recent = db.listOfRecent(1);
			return view instanceof AbstractChallengerImageView && view.isDocumentLoaded() && view.getCurrentComicId() == comicId
					&& ((AbstractChallengerImageView) view).getPageCount() > 0 && !recent.isEmpty() && recent.get(0).getComicId() == comicId;
		}, 20000));
		return (AbstractChallengerImageView) viewer.getCurrentView();
	}

	/**
	 * Waits until the app's background tasks (AsyncTask) are done and the main looper has run what
	 * they posted, as a user who waits for the screen to settle.
	 */
	public static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		assertTrue(AppStart.waitFor(() -> {
			// the time of a few frames passes, for what waits for the next frame (a menu update)
			ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(50));
			return pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && ShadowLooper.shadowMainLooper().isIdle();
		}, 10000));
	}

	/** The grid that an activity shows once it lists the given number of items. */
	public static GridView grid(Activity activity, int items) {
		assertTrue(AppStart.waitFor(() -> {
			GridView grid = activity.findViewById(R.id.gridview);
			return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() == items && grid.getChildCount() > 0;
		}, 10000));
		return activity.findViewById(R.id.gridview);
	}

	/** The titles that an adapter view lists, in order. */
	public static List<String> titles(AdapterView<?> view) {
		List<String> titles = new ArrayList<>();
		Adapter adapter = view.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof ComicGroup) {
				titles.add(((ComicGroup) item).getTitle());
			} else if (item instanceof ComicItem) {
				titles.add(((ComicItem) item).getTitle());
			} else {
				titles.add(((FolderViewNode) item).getTitle());
			}
		}
		return titles;
	}

	/** Taps the item at this position of an adapter view once it shows it. */
	public static void tapItem(AdapterView<?> view, int position) {
		assertTrue(AppStart.waitFor(() -> view.getChildCount() > position - view.getFirstVisiblePosition(), 10000));
		view.performItemClick(view.getChildAt(position - view.getFirstVisiblePosition()), position, view.getItemIdAtPosition(position));
		AppStart.idle();
	}

	/** Long-presses the item at this position of an adapter view once it shows it. */
	public static void longPressItem(AdapterView<?> view, int position) {
		assertTrue(AppStart.waitFor(() -> view.getChildCount() > position - view.getFirstVisiblePosition(), 10000));
		View item = view.getChildAt(position - view.getFirstVisiblePosition());
		assertTrue(view.getOnItemLongClickListener().onItemLongClick(view, item, position, view.getItemIdAtPosition(position)));
		AppStart.idle();
	}

	/** The item titles of the newest dialog shown, a list of actions. */
	public static List<String> actions() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		List<String> titles = new ArrayList<>();
		ListAdapter items = dialog.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			titles.add(String.valueOf(items.getItem(i)));
		}
		return titles;
	}

	/** Chooses the action with this title in the newest dialog shown. */
	public static void chooseAction(Activity screen, int title) {
		int position = actions().indexOf(screen.getString(title));
		assertTrue(screen.getString(title) + " not offered in " + actions(), position >= 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(position);
		AppStart.idle();
	}

	/** True when no dialog (a progress dialog included) is on screen. */
	public static boolean noDialogShown() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				return false;
			}
		}
		return true;
	}

	/** Answers yes to the confirmation shown. */
	public static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStart.idle();
	}

	/** True when the bitmap's centre is mostly this colour (covers are stored as JPEG). */
	public static boolean centreIs(Bitmap bitmap, int color) {
		int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		return Math.abs(Color.red(pixel) - Color.red(color)) < 40 && Math.abs(Color.green(pixel) - Color.green(color)) < 40
				&& Math.abs(Color.blue(pixel) - Color.blue(color)) < 40;
	}
}
