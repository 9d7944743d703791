package org.telderia.geek.bdviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.provider.ProviderEntryDialog;
import org.telderia.geek.bdviewer.provider.file.FileDialog;

/**
 * P1 and P13: the local file chooser, started from the home view and from the reader's menu.
 * The chooser runs as its own activity; its result goes back to the viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenFileTest {

	@Rule
	public Quiet quiet = new Quiet();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Runs the FileDialog that the viewer started. */
	private static FileDialog startedChooser(ChallengerViewer viewer, ShadowActivity.IntentForResult[] started) {
		started[0] = shadowOf(viewer).getNextStartedActivityForResult();
		assertNotNull(started[0]);
		assertEquals(FileDialog.class.getName(), started[0].intent.getComponent().getClassName());
		ActivityController<FileDialog> chooser = Robolectric.buildActivity(FileDialog.class, started[0].intent).setup();
		AppStart.idle();
		return chooser.get();
	}

	/** Taps the row with this name in the chooser's list, once it is listed. */
	private static void tapRow(FileDialog chooser, String name) {
		ListView list = chooser.getListView();
		int[] position = { -1 };
		assertTrue(name + " listed", Gestures.settleUntil(() -> {
			ListAdapter adapter = list.getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				if (name.equals(((Map<?, ?>) adapter.getItem(i)).get(ProviderEntryDialog.ITEM_KEY))) {
					position[0] = i;
					return true;
				}
			}
			return false;
		}, 3000));
		shadowOf(list).performItemClick(position[0]);
		Gestures.settle(100);
	}

	/** Hands the chooser's answer back to the viewer, as Android does when it finishes. */
	private static void select(ChallengerViewer viewer, FileDialog chooser, ShadowActivity.IntentForResult started) {
		chooser.findViewById(R.id.fdButtonSelect).performClick();
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		shadowOf(viewer).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		AppStart.idle();
	}

	private static void writePage(File folder, String name, int color) throws Exception {
		try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
			out.write(TestFiles.page(300, 400, color));
		}
	}

	/**
	 * P1: the home view's "Open file" asks for a storage, the user walks to a folder of pages
	 * and picks the second; the folder opens at that page.
	 */
	@Test
	public void homeOpenFileBrowsesStorageToAPage() throws Exception {
		ChallengerViewer viewer = Quiet.track(AppStart.launch(new Intent(Intent.ACTION_MAIN))).get();
		File comic = new File(Environment.getExternalStorageDirectory(), "Comics/Vol1");
		assertTrue(comic.mkdirs());
		writePage(comic, "01.png", Color.RED);
		writePage(comic, "02.png", Color.GREEN);
		writePage(comic, "03.png", Color.BLUE);

		AppStart.findText(viewer.getWindow().getDecorView(), viewer.getString(R.string.home_open_local_file)).performClick();
		AppStart.idle();
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		FileDialog chooser = startedChooser(viewer, started);
		assertTrue("the storage chooser", Gestures.chooseItem(viewer.getString(R.string.option_cache_location_internal_sdcard)
				+ " [" + Environment.getExternalStorageDirectory().getAbsolutePath() + "]"));
		tapRow(chooser, "Comics");
		tapRow(chooser, "Vol1");
		tapRow(chooser, "02.png");
		select(viewer, chooser, started[0]);

		assertTrue(AppStart.waitForDocument(viewer));
		AbstractChallengerImageView view = (AbstractChallengerImageView) viewer.getCurrentView();
		assertEquals(3, view.getPageCount());
		assertTrue(Gestures.settleUntil(() -> view.getCurrentPage() == 1, 3000));
	}

	/**
	 * P1 and P13: the menu's "Open" lists the folder of the comic being read; another archive
	 * picked there opens through the archive provider.
	 */
	@Test
	public void menuOpenPicksAnotherArchiveBesideTheComic() throws Exception {
		File first = TestFiles.cbz(folder.getRoot(), "first.cbz", 4);
		TestFiles.cbz(folder.getRoot(), "second.cbz", 2);
		Reader reader = Reader.open(first);
		ChallengerViewer viewer = reader.viewer;

		shadowOf(viewer).clickMenuItem(R.id.open);
		AppStart.idle();
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		FileDialog chooser = startedChooser(viewer, started);
		tapRow(chooser, "second.cbz");
		select(viewer, chooser, started[0]);

		assertTrue(Gestures.settleUntil(() -> viewer.getCurrentView().isDocumentLoaded()
				&& ((AbstractChallengerImageView) viewer.getCurrentView()).getPageCount() == 2, 5000));
		assertEquals("second.cbz", Reader.preferences().getString(ChallengerViewer.PROPERTY_CURRENT_COMPRESSED_ARCHIVE_FILE_NAME, null));
		assertTrue(Gestures.settleUntil(() -> reader.pixel(160, 250) == Color.RED, 3000));
	}
}
