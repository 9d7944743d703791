/*
 * Checks Google Drive browsing: opening a comic picked on Drive, adding a Drive folder as a
 * library and refreshing it, and an access token that the server refuses. Before each test the
 * Drive folder gets Comics/Three.cbz, made with TestFiles.cbz. Both the browser and the folder
 * picker first need pickAccount to answer their account chooser.
 */
package org.telderia.geek.bdviewer.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestFiles;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.library.gui.LibraryList;
import org.telderia.geek.bdviewer.library.gui.provider.DriveFolderDialog;
import org.telderia.geek.bdviewer.provider.drive.DriveDialog;

/**
 * Google Drive (P12, and its library side in L4), on the stand-in of the Drive API.
 */
public class DriveTest extends DriveCloudTest {

	@Before
	public void comics() throws Exception {
		File comics = new File(this.cloud, "Comics");
		comics.mkdir();
		TestFiles.cbz(comics, "Three.cbz", 3);
	}

	@Test
	public void comicChosenOnDriveOpensInTheReader() throws Exception {
		ChallengerViewer viewer = launch();

		shadowOf(viewer).clickMenuItem(R.id.open_drive);
		Screens<DriveDialog> browser = Screens.next(viewer, DriveDialog.class);
		pickAccount(browser.activity);
		Screens.chooseThree(browser.activity);
		browser.returnResult();

		assertComicShown(viewer, 3);
	}

	@Test
	public void driveFolderAddedAsLibraryIsRefreshed() throws Exception {
		ChallengerViewer viewer = launch();

		Screens<LibraryList> list = Libraries.addRemoteLibrary(viewer, R.string.menu_library_drive);
		Screens<DriveFolderDialog> picker = Screens.next(list.activity, DriveFolderDialog.class);
		pickAccount(picker.activity);
		// A null path accepts a DRIVE library at any path, and because the account folder is the
		// Drive root, Four.cbz is written into cloud/Comics for the refresh.
		Libraries.pickComicsThenRefresh(list, picker, "DRIVE", null, this.cloud);
		// the copies fetched for the covers are not kept
		File copies = new File(Preference.getPreference(viewer).getString(ChallengerViewer.PROPERTY_CURRENT_CACHE_PATH, null), "Drive");
		// list() returns null for a missing folder, so this check also needs the Drive cache
		// folder to exist, and it must be empty.
		assertEquals(0, copies.list().length);
	}

	@Test
	public void refusedDriveTokenEndsInAnAccessError() throws Exception {
		// the token the device holds is one that Drive no longer accepts
		signInAccount("expired-token");
		// The token is stored before launch, for the same account and scope, and it is not the
		// TOKEN the server was started with.
		ChallengerViewer viewer = launch();

		shadowOf(viewer).clickMenuItem(R.id.open_drive);
		Screens<DriveDialog> browser = Screens.next(viewer, DriveDialog.class);
		pickAccount(browser.activity);

		// The refused token shows as a toast, and the browser lists no rows.
		assertTrue(Screens.waitForToast("Unable to access to Drive"));
		assertEquals(0, Screens.rows(browser.activity).size());
	}
}
