/*
 * Drives comics from a library folder through the viewer with key presses and checks what follows.
 * Each test builds archives under a temporary folder, registers the folder's parent with
 * TestLibrary, opens an issue with Reader, then presses keys and lets time pass through Gestures.
 * Moving to another issue goes through a LoadOtherComicIssueActivity that the viewer starts for a
 * result; runOtherIssueActivity builds it and feeds its result back, since Robolectric does not
 * route results between activities. What reading records is checked in the library database, the
 * preferences and the application's broadcasts.
 */
package org.telderia.geek.bdviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.gui.action.LoadOtherComicIssueActivity;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.widget.RecentFiles2Lines;

/**
 * Reading comics that are in a library: one issue leads to the next, and reading is recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryReadingTest {

	@Rule
	public Quiet quiet = new Quiet();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Runs the started LoadOtherComicIssueActivity and hands its result back to the viewer. */
	private static void runOtherIssueActivity(ChallengerViewer viewer) {
		// Takes the intent off the shadow's list of started activities, so a later call sees the
		// next one started, or null.
		ShadowActivity.IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
		assertNotNull("an other issue is loaded", started);
		assertEquals(LoadOtherComicIssueActivity.class.getName(), started.intent.getComponent().getClassName());
		// Only create() is run: the loader is expected to have finished from its creation alone,
		// with its result already set.
		Activity loader = Robolectric.buildActivity(LoadOtherComicIssueActivity.class, started.intent).create().get();
		assertTrue(loader.isFinishing());
		// Hands back the loader's own result code and intent, as Android does when an activity
		// started for a result finishes.
		shadowOf(viewer).receiveResult(started.intent, shadowOf(loader).getResultCode(), shadowOf(loader).getResultIntent());
		AppStart.idle();
	}

	/**
	 * V14: past the last page of an issue the next one of its collection opens; before the first
	 * page of that one, with "previous issue" chosen, the issue before comes back.
	 */
	@Test
	public void nextAndPreviousIssue() throws Exception {
		// Both issues share "library/Series"; the root added to the library is its parent, the
		// "library" folder.
		File series = folder.newFolder("library", "Series");
		File first = TestFiles.cbz(series, "issue1.cbz", 2);
		TestFiles.cbz(series, "issue2.cbz", 3);
		TestLibrary.add(RuntimeEnvironment.getApplication(), series.getParentFile());
		Reader.returningUser().putString(ChallengerViewer.PROPERTY_PREVIOUS_PAGE_AUTOLOAD, "PREVIOUS").commit();
		Reader reader = Reader.open(first);
		ChallengerViewer viewer = reader.viewer;

		// issue1 has 2 pages: this press moves from page 0 to page 1, its last, and the next press
		// goes past it, which starts the loader; settle(300) lets the posted work run before the
		// started activity is looked for.
		Gestures.key(viewer, KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(reader.pageBecomes(1));
		Gestures.key(viewer, KeyEvent.KEYCODE_DPAD_DOWN);
		Gestures.settle(300);
		runOtherIssueActivity(viewer);

		// issue2 has 3 pages, so a count of 3 tells that its document is the one loaded.
		assertTrue(Gestures.settleUntil(() -> viewer.getCurrentView().isDocumentLoaded()
				&& ((AbstractChallengerImageView) viewer.getCurrentView()).getPageCount() == 3, 5000));
		AbstractChallengerImageView view = (AbstractChallengerImageView) viewer.getCurrentView();
		assertEquals(0, view.getCurrentPage());
		assertEquals("issue2.cbz", Reader.preferences().getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, null));

		Gestures.settle(300);
		// DPAD_UP on page 0 of issue2 goes before its first page and starts the loader again; a
		// count of 2 below identifies issue1.
		Gestures.key(viewer, KeyEvent.KEYCODE_DPAD_UP);
		Gestures.settle(300);
		runOtherIssueActivity(viewer);
		assertTrue(Gestures.settleUntil(() -> viewer.getCurrentView().isDocumentLoaded()
				&& ((AbstractChallengerImageView) viewer.getCurrentView()).getPageCount() == 2, 5000));
		assertEquals("issue1.cbz", Reader.preferences().getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, null));
	}

	/**
	 * V17: reading a library comic records the page reached, the comic's stats and its read
	 * flag at the last page, the recent comics and the history, and tells the placed widgets.
	 */
	@Test
	public void readingIsRecorded() throws Exception {
		File series = folder.newFolder("library", "Series");
		// Three pages, so two DPAD_DOWN presses from page 0 reach page 2, the last, which sets the
		// read flag.
		File comic = TestFiles.cbz(series, "issue1.cbz", 3);
		Application app = RuntimeEnvironment.getApplication();
		TestLibrary.add(app, series.getParentFile());
		// The widget is placed before reading so that the update broadcast to it can be looked for
		// afterwards.
		int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(RecentFiles2Lines.class,
				R.layout.widget_recent_band_2_row);
		Reader reader = Reader.open(comic);

		Gestures.key(reader.viewer, KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(reader.pageBecomes(1));
		Gestures.key(reader.viewer, KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(reader.pageBecomes(2));
		LibraryDBHelper db = LibraryDBHelper.getInstance();
		long comicId = reader.view.getCurrentComicId();
		// The read flag is waited for, not read at once: settleUntil lets time pass until it is
		// set, up to five times the 3000 ms asked.
		assertTrue(Gestures.settleUntil(() -> db.findComic(comicId).isAlreadyRead(), 3000));

		SharedPreferences preferences = Reader.preferences();
		// On the last page the current file id is page03.png and the stored page index is 3, one
		// more than the 0-based page 2 shown.
		assertEquals("page03.png", preferences.getString(ChallengerViewer.PROPERTY_CURRENT_FILE_ID, null));
		assertEquals(3, db.findComic(comicId).getCurrentPageIndex());
		assertEquals(comicId, db.listOfRecent(4).get(0).getComicId());
		assertEquals("FILE", preferences.getString(ChallengerViewer.PROPERTY_PROVIDER + 0, null));
		assertEquals("issue1.cbz", preferences.getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME + 0, null));
		boolean told = false;
		// Every broadcast is checked and the results are ORed, so one update aimed at
		// RecentFiles2Lines with the placed widget's id first is enough, whatever else was sent
		// and in whatever order.
		for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
			int[] ids = broadcast.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			told |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(broadcast.getAction()) && ids != null && ids[0] == widget
					&& RecentFiles2Lines.class.getName().equals(broadcast.getComponent().getClassName());
		}
		assertTrue("the widget is told", told);
	}
}
