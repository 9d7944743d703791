/*
 * Checks Dropbox browsing against DropboxApiServer, which serves a test folder holding
 * Comics/Three.cbz. The tests open a chosen comic, add the folder as a library and refresh it, and
 * use a revoked token. The server's proxy address is set in a system property before each test and
 * cleared after it. signIn answers the SDK's AuthActivity, so the dialog goes on with the token in
 * hand.
 */
package org.telderia.geek.bdviewer.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;

import com.dropbox.core.android.AuthActivity;

import server.DropboxApiServer;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestFiles;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.access.DropboxHelper;
import org.telderia.geek.bdviewer.library.gui.LibraryList;
import org.telderia.geek.bdviewer.library.gui.provider.DropboxFolderDialog;
import org.telderia.geek.bdviewer.provider.dropbox.DropboxDialog;

/**
 * Dropbox (P6, and its library side in L4), on the stand-in of the Dropbox API.
 */
public class DropboxTest extends CloudTest {

	private static final String TOKEN = "dropbox-access-token";

	private DropboxApiServer server;

	private File cloud;

	@Before
	public void startServer() throws Exception {
		this.cloud = this.folder.newFolder("dropbox");
		File comics = new File(this.cloud, "Comics");
		comics.mkdir();
		TestFiles.cbz(comics, "Three.cbz", 3);
		// The server is started with the token it accepts and a TLS context for its connections.
		// Its proxy address is set before launch, so the app's Dropbox calls, made later, find it.
		this.server = DropboxApiServer.start(this.cloud, TOKEN, StandInTls.serverContext());
		System.setProperty(DropboxHelper.PROXY_PROPERTY, this.server.getProxyAddress());
	}

	@After
	public void stopServer() {
		// The property is cleared before the server stops, so a later test does not see the
		// address of a stopped server.
		System.clearProperty(DropboxHelper.PROXY_PROPERTY);
		this.server.stop();
	}

	/** Dropbox's sign-in (AuthActivity) ends: its result, with the token, is where the SDK reads it. */
	private static void signIn(Activity dialog) {
		ShadowActivity.IntentForResult login = shadowOf(dialog).getNextStartedActivityForResult();
		// The dialog must have started the SDK's AuthActivity; any other started screen fails
		// here.
		assertEquals(AuthActivity.class.getName(), login.intent.getComponent().getClassName());
		// The SDK reads the static AuthActivity.result, not the intent passed back, which is why
		// the result data below is null. The accepted TOKEN goes in the secret extra and "oauth2:"
		// in the token extra.
		AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
				.putExtra(AuthActivity.EXTRA_ACCESS_SECRET, TOKEN).putExtra(AuthActivity.EXTRA_UID, "12345");
		shadowOf(dialog).receiveResult(login.intent, Activity.RESULT_OK, null);
	}

	@Test
	public void comicChosenOnDropboxOpensInTheReader() throws Exception {
		ChallengerViewer viewer = launch();

		shadowOf(viewer).clickMenuItem(R.id.open_dropbox);
		Screens<DropboxDialog> browser = Screens.next(viewer, DropboxDialog.class);
		signIn(browser.activity);
		Screens.chooseThree(browser.activity);
		browser.returnResult();

		assertComicShown(viewer, 3);
	}

	@Test
	public void dropboxFolderAddedAsLibraryIsRefreshed() throws Exception {
		ChallengerViewer viewer = launch();

		Screens<LibraryList> list = Libraries.addRemoteLibrary(viewer, R.string.menu_library_dropbox);
		Screens<DropboxFolderDialog> picker = Screens.next(list.activity, DropboxFolderDialog.class);
		signIn(picker.activity);
		// Unlike the other sources, the DROPBOX library must have exactly the path "/comics", not
		// just any path.
		Libraries.pickComicsThenRefresh(list, picker, "DROPBOX", "/comics", this.cloud);
	}

	@Test
	public void refusedDropboxTokenEndsInAnErrorAndAnEmptyList() throws Exception {
		ChallengerViewer viewer = launch();
		// the token a former sign-in stored has since been revoked
		Preference.getPreference(viewer).edit().putString(ChallengerViewer.PROPERTY_DROPBOX_ACCESS_SECRET, "revoked-token")
				.commit();

		shadowOf(viewer).clickMenuItem(R.id.open_dropbox);
		Screens<DropboxDialog> browser = Screens.next(viewer, DropboxDialog.class);

		// With the revoked stored secret, listing the root "/" fails with a toast and shows no
		// rows. No sign-in activity is started, so the stored secret is used without asking the
		// user.
		assertTrue(Screens.waitForToast("Unable to list dropbox files in : /"));
		assertEquals(0, Screens.rows(browser.activity).size());
		assertNull(shadowOf(browser.activity).getNextStartedActivityForResult());
	}
}
