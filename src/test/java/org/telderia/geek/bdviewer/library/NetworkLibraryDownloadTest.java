package org.telderia.geek.bdviewer.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import org.telderia.geek.bdviewer.AppStart;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestFiles;
import org.telderia.geek.bdviewer.core.access.MegaHelper;
import org.telderia.geek.bdviewer.library.gui.LibraryList;
import org.telderia.geek.bdviewer.library.gui.provider.MegaFolderDialog;

/**
 * The download actions that a collection (L8) and a comic (L9) offer when their library is not on
 * the device: here a MEGA account, whose stand-in keeps the account's files in a local folder.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkLibraryDownloadTest {

	private ChallengerViewer viewer;

	@Before
	public void megaAccount() throws Exception {
		LibrarySteps.resetDatabaseHelper();
		// the MEGA client is made once per process, on the data folder of the app that made it
		ReflectionHelpers.setStaticField(MegaHelper.class, "megaApi", null);
		viewer = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
		File account = new File(viewer.getApplicationInfo().dataDir, "mega/reader@example.com");
		File series = new File(account, "Series");
		assertTrue(series.mkdirs());
		try (FileWriter password = new FileWriter(new File(account, ".megapassword"))) {
			password.write("secret\n");
		}
		TestFiles.cbz(series, "s1.cbz", 2);
		TestFiles.cbz(series, "s2.cbz", 3);
	}

	@After
	public void forgetDatabaseAndMega() {
		LibrarySteps.forgetDatabase();
		ReflectionHelpers.setStaticField(MegaHelper.class, "megaApi", null);
	}

	@Test
	public void aCollectionAndAComicOfAMegaLibraryDownloadToTheDevice() {
		shadowOf(viewer).clickMenuItem(R.id.library);
		AppStart.idle();
		LibrarySteps.Started<LibraryCollectionGridDialog> library = LibrarySteps.next(viewer, LibraryCollectionGridDialog.class);
		shadowOf(library.activity).clickMenuItem(R.id.add_library_mega);
		LibrarySteps.Started<LibraryList> list = LibrarySteps.next(library.activity, LibraryList.class);
		Dialog form = ShadowDialog.getLatestDialog();
		((EditText) form.findViewById(R.id.mega_login)).setText("reader@example.com");
		((EditText) form.findViewById(R.id.mega_password)).setText("secret");
		form.findViewById(R.id.mega_connect).performClick();
		AppStart.idle();
		LibrarySteps.Started<MegaFolderDialog> folders = LibrarySteps.next(list.activity, MegaFolderDialog.class);
		assertTrue(AppStart.waitFor(() -> folders.activity.findViewById(R.id.fdButtonSelect).isEnabled(), 10000));
		folders.activity.findViewById(R.id.fdButtonSelect).performClick();
		assertEquals(Activity.RESULT_OK, folders.returnResult());
		assertEquals(Activity.RESULT_OK, list.returnResult());
		assertEquals(Arrays.asList("Series"), LibrarySteps.titles(LibrarySteps.grid(library.activity, 1)));

		// downloads go to the device's Download folder, under the source and the collection
		File downloads = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Mega/Series");
		// the collection's download brings all its comics
		LibrarySteps.longPressItem(LibrarySteps.grid(library.activity, 1), 0);
		LibrarySteps.chooseAction(library.activity, R.string.collection_action_download);
		assertTrue(AppStart.waitFor(() -> new File(downloads, "s1.cbz").length() > 0 && new File(downloads, "s2.cbz").length() > 0, 20000));

		// a comic's download brings that comic
		assertTrue(new File(downloads, "s2.cbz").delete() && new File(downloads, "s1.cbz").delete());
		LibrarySteps.tapItem(LibrarySteps.grid(library.activity, 1), 0);
		LibrarySteps.Started<LibraryComicGridDialog> comics = LibrarySteps.next(library.activity, LibraryComicGridDialog.class);
		LibrarySteps.longPressItem(LibrarySteps.grid(comics.activity, 2), 1);
		LibrarySteps.chooseAction(comics.activity, R.string.collection_action_download);
		assertTrue(AppStart.waitFor(() -> new File(downloads, "s2.cbz").length() > 0, 20000));
		assertTrue(!new File(downloads, "s1.cbz").exists());
	}
}
