/*
 * Fits the shared network-source tests to WebDAV and adds two WebDAV-only cases. In the first, a
 * folder appended to the host field decides where browsing starts. In the second, a comic whose
 * name has a plus sign is listed, chosen and opened under that name.
 */
package org.telderia.geek.bdviewer.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.telderia.geek.bdviewer.AppStart;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.TestFiles;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;

import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.library.gui.provider.WebDavFolderDialog;
import org.telderia.geek.bdviewer.provider.Provider;
import org.telderia.geek.bdviewer.provider.webdav.WebDavDialog;

/** WebDAV through the sardine stand-in against Debian's rclone. */
public class WebDavSourceTest extends NetworkSourceTest {

	@Override
	protected LoopbackServer start(File comics) throws Exception {
		return LoopbackServer.webDav(comics);
	}

	@Override
	protected Form form() {
		return new Form(R.id.webdav_hostname, R.id.webdav_port, R.id.webdav_login, R.id.webdav_password, R.id.webdav_connect);
	}

	@Override
	protected int openMenuItem() {
		return R.id.open_webdav;
	}

	@Override
	protected int addLibraryItem() {
		return R.string.menu_library_webdav;
	}

	@Override
	protected Class<? extends Activity> browser() {
		return WebDavDialog.class;
	}

	@Override
	protected Class<? extends Activity> folderPicker() {
		return WebDavFolderDialog.class;
	}

	@Override
	protected Provider.Type type() {
		return Provider.Type.WEBDAV;
	}

	@Override
	protected String cachePath(String comic) {
		return "WebDav/" + comic;
	}

	@Override
	protected String refusedLoginError() {
		// The "(?s)" flag lets ".*" cross line breaks, so any server detail after the fixed prefix
		// still matches.
		return "(?s)ERROR : Error while listing folder : / in WebDav\\. : .*";
	}

	/** A folder typed after the host, as for a server whose WebDAV root is not "/", is where browsing starts. */
	@Test
	public void folderTypedAfterTheHostIsWhereBrowsingStarts() {
		ChallengerViewer viewer = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
		shadowOf(viewer).clickMenuItem(openMenuItem());
		Dialog form = RemoteSource.shownDialog();
		// The folder rides in the host field, while the port field holds only the bare number of
		// the running server.
		RemoteSource.type(form, R.id.webdav_hostname, LoopbackServer.HOST + "/Westerns");
		RemoteSource.type(form, R.id.webdav_port, String.valueOf(server.port()));
		RemoteSource.type(form, R.id.webdav_login, LoopbackServer.LOGIN);
		RemoteSource.type(form, R.id.webdav_password, LoopbackServer.PASSWORD);
		RemoteSource.press(form, R.id.webdav_connect);
		// Runs the browser screen that the connect press started for a result.
		RemoteSource.Started browser = RemoteSource.next(viewer);

		RemoteSource.waitForRows(browser.get(), "ride.cbz");
		// The path label names only the typed folder, not the host.
		assertEquals("Location: Westerns", ((TextView) browser.get().findViewById(R.id.path)).getText().toString());
	}

	/** A comic whose name has a plus sign is listed and opened under that name. */
	@Test
	public void comicWithAPlusInItsNameIsListedAndOpened() throws Exception {
		// Written before the viewer launches, with 2 pages, so the page count checked below can
		// only come from this file.
		TestFiles.cbz(new File(served, "Westerns"), "one+two.cbz", 2);
		ChallengerViewer viewer = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();
		shadowOf(viewer).clickMenuItem(openMenuItem());
		connect(LoopbackServer.PASSWORD);
		RemoteSource.Started browser = RemoteSource.next(viewer);

		// containsAll lets other rows show beside the two folders.
		RemoteSource.waitForRows(browser.get(), "Space Opera", "Westerns");
		// Waits for the path label to end in ": Westerns" and for no progress dialog before it
		// reads the rows.
		RemoteSource.open(browser.get(), "Westerns", "one+two.cbz");
		RemoteSource.tap(browser.get(), "one+two.cbz");
		// Waits for Select to be enabled, presses it and checks that the browser finishes;
		// handBack then passes its result code and intent to the viewer.
		RemoteSource.select(browser.get());
		RemoteSource.handBack(viewer, browser);

		assertTrue(AppStart.waitForDocument(viewer));
		// The count of 2 matches the pages written above, so the plus sign survived listing,
		// download and opening.
		assertEquals(2, ((AbstractChallengerImageView) viewer.getCurrentView()).getPageCount());
	}
}
