package org.telderia.geek.bdviewer.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;

import org.telderia.geek.bdviewer.AppStart;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.TestFiles;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.library.db.LibraryDBHelper;
import org.telderia.geek.bdviewer.provider.Provider;

/**
 * The jobs of one network source, each against a real server on the loopback that serves the
 * comics of RemoteSource.makeComics: open a comic from ChallengerViewer's menu (it is downloaded
 * to the cache and its first page shows), add a folder as a library and refresh it, and a login
 * that the server refuses. Each subclass names its source's form, screens and server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NetworkSourceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected LoopbackServer server;

	protected File served;

	/** The source's connection form: its fields and connect button. */
	protected static final class Form {

		final int host;

		final int port;

		final int login;

		final int password;

		final int connect;

		Form(int host, int port, int login, int password, int connect) {
			this.host = host;
			this.port = port;
			this.login = login;
			this.password = password;
			this.connect = connect;
		}
	}

	protected abstract LoopbackServer start(File comics) throws Exception;

	protected abstract Form form();

	/** The menu item of ChallengerViewer that opens the form. */
	protected abstract int openMenuItem();

	/** The text of the source in the home view's "Add remote library" chooser. */
	protected abstract int addLibraryItem();

	protected abstract Class<? extends Activity> browser();

	protected abstract Class<? extends Activity> folderPicker();

	protected abstract Provider.Type type();

	/** The folders from the browser's first listing down to the served folder. */
	protected String[] servedFolder() {
		return new String[0];
	}

	/** Where a comic of the served folder lands under the cache folder. */
	protected abstract String cachePath(String comic);

	/** The error (a pattern) that the source shows when the server refuses the login. */
	protected abstract String refusedLoginError();

	@Before
	public void startServer() throws Exception {
		// As in a new process: the database helper of an earlier test's app is not kept.
		ReflectionHelpers.setStaticField(LibraryDBHelper.class, "instance", null);
		served = RemoteSource.makeComics(folder.newFolder("served"));
		server = start(served);
	}

	@After
	public void stopServer() throws Exception {
		server.close();
	}

	/** Types the server and account into the form that shows, and connects. */
	protected void connect(String password) {
		Form form = form();
		Dialog dialog = RemoteSource.shownDialog();
		RemoteSource.type(dialog, form.host, LoopbackServer.HOST);
		RemoteSource.type(dialog, form.port, String.valueOf(server.port()));
		RemoteSource.type(dialog, form.login, LoopbackServer.LOGIN);
		RemoteSource.type(dialog, form.password, password);
		RemoteSource.press(dialog, form.connect);
	}

	/** Opens the folders down to the served one, whose rows show the names. */
	private void browseToServedFolder(Activity browser, String... names) {
		String[] path = servedFolder();
		if (path.length == 0) {
			RemoteSource.waitForRows(browser, names);
		} else {
			RemoteSource.waitForRows(browser, path[0]);
			for (int i = 0; i < path.length; i++) {
				RemoteSource.open(browser, path[i], i + 1 < path.length ? new String[] { path[i + 1] } : names);
			}
		}
	}

	@Test
	public void menuOpensAComicThatIsDownloadedAndShowsItsFirstPage() throws Exception {
		ChallengerViewer viewer = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
		shadowOf(viewer).clickMenuItem(openMenuItem());
		connect(LoopbackServer.PASSWORD);
		RemoteSource.Started browser = RemoteSource.next(viewer);
		assertEquals(browser(), browser.get().getClass());

		browseToServedFolder(browser.get(), "Space Opera", "Westerns");
		RemoteSource.open(browser.get(), "Space Opera", "issue 1.cbz", "issue 2.cbz");
		RemoteSource.tap(browser.get(), "issue 1.cbz");
		RemoteSource.select(browser.get());
		RemoteSource.handBack(viewer, browser);

		assertTrue(AppStart.waitForDocument(viewer));
		AbstractChallengerImageView view = (AbstractChallengerImageView) viewer.getCurrentView();
		assertEquals(3, view.getPageCount());
		assertEquals(0, view.getCurrentPage());
		RemoteSource.waitForPageColor(viewer, TestFiles.PAGE_COLORS[0]);
		assertEquals(new File(served, "Space Opera/issue 1.cbz").length(),
				RemoteSource.cachedCopy(viewer, cachePath("Space Opera/issue 1.cbz")).length());
	}

	@Test
	public void folderBecomesALibraryThatARefreshUpdates() throws Exception {
		ChallengerViewer viewer = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
		RemoteSource.Started[] screens = RemoteSource.addRemoteLibrary(viewer, addLibraryItem());
		connect(LoopbackServer.PASSWORD);
		RemoteSource.Started picker = RemoteSource.next(screens[1].get());
		assertEquals(folderPicker(), picker.get().getClass());
		browseToServedFolder(picker.get(), "Space Opera", "Westerns");
		RemoteSource.select(picker.get());
		RemoteSource.handBack(screens[1].get(), picker);
		RemoteSource.waitForEnd(screens[1].get());
		RemoteSource.handBack(screens[0].get(), screens[1]);

		assertEquals("{Space Opera=[issue 1.cbz, issue 2.cbz], Westerns=[ride.cbz]}",
				RemoteSource.onlyLibrary(viewer, type()));

		TestFiles.cbz(new File(served, "Space Opera"), "issue 3.cbz", 1);
		RemoteSource.refreshFirstLibrary(screens[0]);
		assertEquals("{Space Opera=[issue 1.cbz, issue 2.cbz, issue 3.cbz], Westerns=[ride.cbz]}",
				RemoteSource.onlyLibrary(viewer, type()));
	}

	@Test
	public void refusedLoginEndsInTheSourcesErrorMessage() {
		ChallengerViewer viewer = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
		shadowOf(viewer).clickMenuItem(openMenuItem());
		connect("not the password");
		RemoteSource.Started browser = RemoteSource.next(viewer);

		String error = RemoteSource.waitForError(refusedLoginError());
		assertTrue(error, error != null && error.matches(refusedLoginError()));
		assertTrue(AppStart.waitFor(() -> !RemoteSource.busy(), 30000));
		List<String> rows = RemoteSource.rows((ListActivity) browser.get());
		assertFalse(rows.toString(), rows.contains(servedFolder().length > 0 ? servedFolder()[0] : "Space Opera"));
	}
}
