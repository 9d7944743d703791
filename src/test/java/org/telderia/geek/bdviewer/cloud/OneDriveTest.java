/*
 * Checks OneDrive against GraphApiServer, which serves a test folder holding Comics/Three.cbz; its
 * service root is set in a system property for each test. Sign-in goes through MsalShadow: the
 * browser or picker starts MSAL's AuthenticationActivity. signIn then sets the token the server
 * accepts, answers with RESULT_OK and idles. The tests open a comic chosen through the home view's
 * remote-file chooser, add the folder as a library and refresh it, and download a comic that was
 * deleted after it was listed.
 */
package org.telderia.geek.bdviewer.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.microsoft.identity.client.AuthenticationActivity;

import server.GraphApiServer;

import org.telderia.geek.bdviewer.AppStart;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestFiles;
import org.telderia.geek.bdviewer.core.access.SkydriveHelper;
import org.telderia.geek.bdviewer.library.gui.LibraryList;
import org.telderia.geek.bdviewer.library.gui.provider.SkydriveFolderDialog;
import org.telderia.geek.bdviewer.provider.skydrive.SkydriveDialog;

/**
 * OneDrive (P7, and its library side in L4), on the stand-in of Microsoft Graph.
 */
public class OneDriveTest extends CloudTest {

	private static final String TOKEN = "graph-access-token";

	private GraphApiServer server;

	private File cloud;

	@Before
	public void startServer() throws Exception {
		this.cloud = this.folder.newFolder("onedrive");
		File comics = new File(this.cloud, "Comics");
		comics.mkdir();
		TestFiles.cbz(comics, "Three.cbz", 3);
		this.server = GraphApiServer.start(this.cloud, TOKEN);
		// The service root is set before launch, so the app's Graph calls, made later, go to this
		// server.
		System.setProperty(SkydriveHelper.SERVICE_ROOT_PROPERTY, this.server.getServiceRoot());
	}

	@After
	public void stopServer() {
		// The property is cleared before the server stops, so a later test does not see a stopped
		// server's root.
		System.clearProperty(SkydriveHelper.SERVICE_ROOT_PROPERTY);
		this.server.stop();
	}

	/** The user signs in on MSAL's sign-in screen, whose result comes back to the browser. */
	private static void signIn(Activity browser) {
		ShadowActivity.IntentForResult login = shadowOf(browser).getNextStartedActivityForResult();
		// The browser must have started MSAL's sign-in activity; any other screen fails here.
		assertEquals(AuthenticationActivity.class.getName(), login.intent.getComponent().getClassName());
		// The token must be set before the result comes back, because MsalShadow turns RESULT_OK
		// into a success only when a token is set, and into a cancel otherwise.
		MsalShadow.signIn(TOKEN);
		shadowOf(browser).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
		AppStart.idle();
	}

	/** From the home view's "Open remote file", the source chooser's OneDrive. */
	private static Screens<SkydriveDialog> openOneDrive(ChallengerViewer viewer) {
		// The button is found by its visible text; the chooser item after it is picked by the
		// OneDrive menu string.
		View button = AppStart.findText(viewer.getWindow().getDecorView(), viewer.getString(R.string.home_open_remote_file));
		button.performClick();
		Screens.chooseItem(viewer.getString(R.string.menu_open_skydrive));
		return Screens.next(viewer, SkydriveDialog.class);
	}

	@Test
	public void comicChosenOnOneDriveOpensInTheReader() throws Exception {
		ChallengerViewer viewer = launch();

		Screens<SkydriveDialog> browser = openOneDrive(viewer);
		signIn(browser.activity);
		Screens.chooseThree(browser.activity);
		browser.returnResult();

		assertComicShown(viewer, 3);
	}

	@Test
	public void oneDriveFolderAddedAsLibraryIsRefreshed() throws Exception {
		ChallengerViewer viewer = launch();

		Screens<LibraryList> list = Libraries.addRemoteLibrary(viewer, R.string.menu_library_skydrive);
		Screens<SkydriveFolderDialog> picker = Screens.next(list.activity, SkydriveFolderDialog.class);
		signIn(picker.activity);
		// OneDrive libraries carry the SKYDRIVE provider type, and a null path accepts any path.
		Libraries.pickComicsThenRefresh(list, picker, "SKYDRIVE", null, this.cloud);
	}

	@Test
	public void comicGoneFromOneDriveEndsInADownloadError() throws Exception {
		ChallengerViewer viewer = launch();

		Screens<SkydriveDialog> browser = openOneDrive(viewer);
		signIn(browser.activity);
		Screens.chooseThree(browser.activity);
		// deleted on OneDrive after it was listed
		assertTrue(new File(this.cloud, "Comics/Three.cbz").delete());
		// The result is returned after the deletion, so the download requests a file the server no
		// longer has.
		browser.returnResult();

		// the download fails: the error is logged and the reader has no page to show
		assertTrue(Screens.waitForLog("SkydriveProvider", "Unable to download file:"));
		// Runs the main looper 2 seconds ahead, giving the failed load time to settle before the
		// reader is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Passes when there is no current view, or when its document never loaded.
		assertFalse(viewer.getCurrentView() != null && viewer.getCurrentView().isDocumentLoaded());
	}
}
