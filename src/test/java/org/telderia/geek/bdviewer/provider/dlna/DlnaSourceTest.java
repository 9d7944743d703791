package org.telderia.geek.bdviewer.provider.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import org.telderia.geek.bdviewer.AppStart;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.TestFiles;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.library.LibraryCollectionGridDialog;
import org.telderia.geek.bdviewer.library.gui.LibraryList;
import org.telderia.geek.bdviewer.library.gui.provider.DlnaFolderDialog;
import org.telderia.geek.bdviewer.provider.Browsing;
import org.telderia.geek.bdviewer.provider.LibraryContent;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.dlna.driver.AbstractUpnpActivity;
import org.telderia.geek.bdviewer.provider.dlna.driver.CustomAndroidUpnpServiceImpl;
import org.telderia.geek.bdviewer.provider.dlna.driver.UpnpFileActivity;
import org.telderia.geek.bdviewer.provider.dlna.driver.UpnpFolderActivity;

/**
 * UPnP/DLNA media servers (P10), against a DLNA server on this machine (DlnaServer) that serves a
 * folder of comics, each a folder of page images, as DLNA servers serve only media.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaSourceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DlnaServer server;

	private File comics;

	private ServiceController<CustomAndroidUpnpServiceImpl> upnp;

	@Before
	public void startServer() throws Exception {
		comics = folder.newFolder("media", "Comics");
		comic("Tintin", 3);
		server = new DlnaServer(comics.getParentFile(), "Comics server");
		// As a device runs the service that the manifest declares, bound by whoever asks for it.
		final Application app = RuntimeEnvironment.getApplication();
		upnp = Robolectric.buildService(CustomAndroidUpnpServiceImpl.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CustomAndroidUpnpServiceImpl.class),
				upnp.get().onBind(new Intent(app, CustomAndroidUpnpServiceImpl.class)));
		// a new process: what the provider held from an earlier test is let go
		DlnaProvider.getInstance().clean(app);
		LibraryContent.newProcess();
	}

	@After
	public void stopServer() throws Exception {
		DlnaProvider.getInstance().clean(RuntimeEnvironment.getApplication());
		upnp.destroy();
		server.close();
	}

	/** A comic of the server: a folder of page images. */
	private void comic(final String name, final int pages) throws IOException {
		final File dir = new File(comics, name);
		dir.mkdirs();
		for (int i = 0; i < pages; i++) {
			Files.write(new File(dir, String.format("page%02d.png", i + 1)).toPath(),
					TestFiles.page(300, 400, TestFiles.PAGE_COLORS[i % TestFiles.PAGE_COLORS.length]));
		}
	}

	/** Waits for the server in the list of servers found, and taps it. */
	private static void chooseServer(final AbstractUpnpActivity servers) {
		assertTrue("server found", AppStart.waitFor(() -> servers.getListAdapter().getCount() > 0, Browsing.WAIT));
		final ListView list = servers.getListView();
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		AppStart.idle();
	}

	@Test
	public void comicOnAMediaServerFoundFromTheMenu() throws Exception {
		final ChallengerViewer viewer = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
		shadowOf(viewer).clickMenuItem(R.id.open_upnp);
		AppStart.idle();
		final UpnpFileActivity servers = Browsing.startNext(viewer, UpnpFileActivity.class).get();
		chooseServer(servers);
		final DlnaDialog browser = Browsing.startNext(servers, DlnaDialog.class).get();
		Browsing.tap(browser, "Comics");
		Browsing.tap(browser, "Tintin");
		// the server's titles keep their extension, to which the app adds that of the file
		Browsing.tap(browser, "page01.png.png");
		Browsing.select(browser);
		Browsing.handBack(servers, browser);
		assertTrue(servers.isFinishing());
		Browsing.handBack(viewer, servers);

		assertTrue(AppStart.waitForDocument(viewer));
		final AbstractChallengerImageView view = (AbstractChallengerImageView) viewer.getCurrentView();
		assertEquals(3, view.getPageCount());
		assertEquals(0, view.getCurrentPage());
		assertTrue(Browsing.waitForShownColour(viewer, TestFiles.PAGE_COLORS[0]));
		// the page came into the cache
		assertEquals(new File(comics, "Tintin/page01.png").length(), Browsing.cached(viewer, "Dlna", "page01.png.png").length());
	}

	@Test
	public void serverFolderAddedAsLibraryThenRefreshedAfterLeavingTheApp() throws Exception {
		final ActivityController<ChallengerViewer> app = AppStart.launch(new Intent(Intent.ACTION_MAIN));
		final ChallengerViewer viewer = app.get();
		AppStart.findText(viewer.getWindow().getDecorView(), viewer.getString(R.string.home_add_remote_library)).performClick();
		AppStart.idle();
		Browsing.chooseItem(viewer.getString(R.string.menu_library_upnp));
		final LibraryCollectionGridDialog library = Browsing.startNext(viewer, LibraryCollectionGridDialog.class).get();
		final LibraryList libraries = Browsing.startNext(library, LibraryList.class).get();
		final UpnpFolderActivity servers = Browsing.startNext(libraries, UpnpFolderActivity.class).get();
		chooseServer(servers);
		final DlnaFolderDialog picker = Browsing.startNext(servers, DlnaFolderDialog.class).get();
		Browsing.waitForRow(picker, "Comics");
		Browsing.select(picker);
		Browsing.handBack(servers, picker);
		Browsing.handBack(libraries, servers);
		assertTrue(AppStart.waitFor(libraries::isFinishing, Browsing.WAIT));
		assertEquals(Arrays.asList("Comics: Tintin"), LibraryContent.of(Provider.Type.UPNP));
		Browsing.handBack(library, libraries);

		// back to the viewer, which the user leaves and comes back to later
		library.onBackPressed();
		Browsing.handBack(viewer, library);
		app.pause().stop();
		app.restart().start().resume();
		AppStart.idle();

		// a comic new on the server comes into the library when it is refreshed
		comic("Spirou", 3);
		shadowOf(viewer).clickMenuItem(R.id.library);
		AppStart.idle();
		final LibraryCollectionGridDialog again = Browsing.startNext(viewer, LibraryCollectionGridDialog.class).get();
		shadowOf(again).clickMenuItem(R.id.refresh_library);
		assertTrue(LibraryContent.of(Provider.Type.UPNP).toString(), AppStart.waitFor(
				() -> Arrays.asList("Comics: Spirou, Tintin").equals(LibraryContent.of(Provider.Type.UPNP)), Browsing.WAIT));
	}
}
