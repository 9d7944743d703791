/*
 * Checks MEGA with the SDK's MegaApiJava rooted at a local folder of accounts. Each account is a
 * subfolder named by its email, holding a password file and Comics/Three.cbz. connect fills the
 * connection dialog that a MEGA screen opens first, and only then does the browser or folder
 * picker follow. The tests open a chosen comic, add the folder as a library and refresh it, and
 * try a wrong password. The root property is cleared after each test.
 */
package org.telderia.geek.bdviewer.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.widget.EditText;

import nz.mega.sdk.MegaApiJava;

import org.telderia.geek.bdviewer.AppStart;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestFiles;
import org.telderia.geek.bdviewer.library.gui.LibraryList;
import org.telderia.geek.bdviewer.library.gui.provider.MegaFolderDialog;
import org.telderia.geek.bdviewer.provider.mega.MegaDialog;

/**
 * MEGA (P11, and its library side in L4), on the MEGA SDK's stand-in over a local folder.
 */
public class MegaTest extends CloudTest {

	private static final String EMAIL = "reader@example.com";

	private static final String PASSWORD = "mega-password";

	private File account;

	@Before
	public void megaAccount() throws IOException {
		File accounts = this.folder.newFolder("mega");
		this.account = new File(accounts, EMAIL);
		File comics = new File(this.account, "Comics");
		comics.mkdirs();
		// The password file holds PASSWORD followed by a newline; connect must be given the same
		// PASSWORD for the login to succeed.
		try (FileWriter password = new FileWriter(new File(this.account, MegaApiJava.PASSWORD_FILE))) {
			password.write(PASSWORD + "\n");
		}
		TestFiles.cbz(comics, "Three.cbz", 3);
		// The root is the folder of accounts, not the account itself; the account folder under it
		// carries the EMAIL name.
		System.setProperty(MegaApiJava.ROOT_PROPERTY, accounts.getPath());
	}

	@After
	public void noMega() {
		System.clearProperty(MegaApiJava.ROOT_PROPERTY);
	}

	/** Fills MEGA's connection form, shown in a dialog, and connects. */
	private static void connect(String email, String password) {
		// Idling first lets the dialog opened by the tap appear, so getLatestDialog returns the
		// connection form.
		AppStart.idle();
		Dialog form = ShadowDialog.getLatestDialog();
		((EditText) form.findViewById(R.id.mega_login)).setText(email);
		((EditText) form.findViewById(R.id.mega_password)).setText(password);
		form.findViewById(R.id.mega_connect).performClick();
		// Idling after Connect lets the login finish before the caller looks for the next screen.
		AppStart.idle();
	}

	@Test
	public void comicChosenOnMegaOpensInTheReader() throws Exception {
		ChallengerViewer viewer = launch();

		shadowOf(viewer).clickMenuItem(R.id.open_mega);
		// The connection form comes before the browser, so connect runs before Screens.next looks
		// for the MegaDialog.
		connect(EMAIL, PASSWORD);
		Screens<MegaDialog> browser = Screens.next(viewer, MegaDialog.class);
		Screens.chooseThree(browser.activity);
		browser.returnResult();

		assertComicShown(viewer, 3);
	}

	@Test
	public void megaFolderAddedAsLibraryIsRefreshed() throws Exception {
		ChallengerViewer viewer = launch();

		Screens<LibraryList> list = Libraries.addRemoteLibrary(viewer, R.string.menu_library_mega);
		connect(EMAIL, PASSWORD);
		Screens<MegaFolderDialog> picker = Screens.next(list.activity, MegaFolderDialog.class);
		// A null path accepts a MEGA library at any path, and Four.cbz is written into the account
		// folder's Comics.
		Libraries.pickComicsThenRefresh(list, picker, "MEGA", null, this.account);
	}

	@Test
	public void wrongMegaPasswordEndsInALoginError() {
		ChallengerViewer viewer = launch();

		shadowOf(viewer).clickMenuItem(R.id.open_mega);
		connect(EMAIL, "not-the-password");
		// With a wrong password the browser still opens, but it shows the login toast and no rows.
		Screens<MegaDialog> browser = Screens.next(viewer, MegaDialog.class);

		assertTrue(Screens.waitForToast("Invalid email/password"));
		assertEquals(0, Screens.rows(browser.activity).size());
	}
}
