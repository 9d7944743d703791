/*
 * Checks the System options' Google Drive actions from start to end: choosing the Drive account,
 * pushing the library database and the preferences to Drive and getting them back, and getting a
 * library when nothing was pushed. Each test launches the viewer, in advanced mode for the export
 * actions, opens the System options with Options.openSystem and taps an option by its title. It
 * then waits on a toast, on a file in the test's Drive folder, or on the database. A round trip is
 * proved by wiping the local data after the push, so whatever is read afterwards can only have
 * come back from Drive.
 */
package org.telderia.geek.bdviewer.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import org.telderia.geek.bdviewer.AppStart;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.gui.option.OptionPreference;
import org.telderia.geek.bdviewer.library.db.Library;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.provider.Provider;

/**
 * The library and the options pushed to Google Drive and got back from it (E5 to E8), and the
 * choice of the Drive account, from the System options, on the stand-in of the Drive API.
 */
public class DriveSyncTest extends DriveCloudTest {

	/**
	 * Folder under the Drive root where the pushed archives land; driveFile("CCV_drive_sync.zip")
	 * resolves to cloud/ChallengerViewer/CCV_drive_sync.zip.
	 */
	private static final String DRIVE_FOLDER = "ChallengerViewer";

	private File driveFile(String name) {
		return new File(new File(this.cloud, DRIVE_FOLDER), name);
	}

	/** The viewer, with the options in advanced mode, where the Drive exports are offered. */
	private static ChallengerViewer launchAdvanced() {
		ChallengerViewer viewer = launch();
		// commit() writes the flag at once, so it is already set when openSystem later builds the
		// options screen.
		Preference.getPreference(viewer).edit().putBoolean(ChallengerViewer.PROPERTY_OPTION_ADVANCED_MODE, true).commit();
		return viewer;
	}

	@Test
	public void driveAccountChosenInTheOptionsIsKept() {
		ChallengerViewer viewer = launch();
		OptionPreference options = Options.openSystem(viewer);

		Options.tap(options, R.string.option_drive_account);
		// The tap started the account chooser for a result; it is answered as if the user picked
		// the device's account, and idle lets the options screen store the choice before it is
		// read.
		ShadowActivity.IntentForResult chooser = shadowOf(options).getNextStartedActivityForResult();
		shadowOf(options).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra(
				AccountManager.KEY_ACCOUNT_NAME, ACCOUNT).putExtra(AccountManager.KEY_ACCOUNT_TYPE, GoogleAuthShadow.ACCOUNT_TYPE));
		AppStart.idle();

		assertEquals(ACCOUNT, Preference.getPreference(viewer).getString(ChallengerViewer.PROPERTY_DRIVE_ACCOUNT_NAME, null));
	}

	@Test
	public void libraryPushedToDriveComesBackIntoAFreshDatabase() throws Exception {
		ChallengerViewer viewer = launchAdvanced();
		LibraryDBHelper db = LibraryDBHelper.getInstance();
		// The shared database helper is opened before the library is inserted.
		db.open();
		db.insertLibrary(new Library(Provider.Type.FILE, null, "Westerns", "/storage/Westerns", "/storage/Westerns", true));
		OptionPreference options = Options.openSystem(viewer);

		Options.tap(options, R.string.option_push_drive);
		// The push is checked twice: by its toast, and by the archive on Drive holding at least
		// one entry.
		assertTrue(Screens.waitForToast("Database exported on Drive"));
		try (ZipFile zip = new ZipFile(driveFile("CCV_drive_sync.zip"))) {
			assertTrue(zip.entries().hasMoreElements());
		}

		// a fresh database
		for (Library library : db.listOfLibrary()) {
			// Every library is deleted, so the one found after the import can only have come from
			// the pushed zip.
			db.deleteLibrary(library.getId());
		}
		Options.tap(options, R.string.option_get_drive);
		Library back = Libraries.waitForLibrary("FILE", "/storage/Westerns");
		assertEquals("Westerns", back.getName());
	}

	@Test
	public void optionsPushedToDriveComeBackIntoFreshPreferences() throws Exception {
		ChallengerViewer viewer = launchAdvanced();
		SharedPreferences preferences = Preference.getPreference(viewer);
		preferences.edit().putString(ChallengerViewer.PROPERTY_DEFAULT_VIEW_THEME, "COLORFUL").commit();
		OptionPreference options = Options.openSystem(viewer);

		Options.tap(options, R.string.option_push_option_drive);
		// Waits up to 20000 ms for the pushed options archive to be non-empty, because the push is
		// still going on when the tap returns.
		assertTrue(AppStart.waitFor(() -> driveFile("CCV_option_sync.zip").length() > 0, 20000));

		// fresh preferences
		preferences.edit().clear().commit();
		Options.tap(options, R.string.option_get_option_drive);
		assertTrue(Screens.waitForToast("Options imported from Drive"));
		// clear() removed the theme, so reading COLORFUL again proves the import restored it.
		assertEquals("COLORFUL", preferences.getString(ChallengerViewer.PROPERTY_DEFAULT_VIEW_THEME, null));
	}

	@Test
	public void libraryImportWithNothingOnDriveEndsInAnError() {
		ChallengerViewer viewer = launchAdvanced();
		OptionPreference options = Options.openSystem(viewer);

		Options.tap(options, R.string.option_get_drive);

		// With an empty Drive folder the import ends in the no-data toast and adds no library.
		assertTrue(Screens.waitForToast("There are no available data on your Drive space."));
		List<Library> libraries = LibraryDBHelper.getInstance().listOfLibrary();
		assertTrue(libraries.isEmpty());
	}
}
