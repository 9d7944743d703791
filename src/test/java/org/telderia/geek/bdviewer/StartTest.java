package org.telderia.geek.bdviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void startReachesTheHomeViewWithItsMenu() {
		ChallengerViewer viewer = AppStart.launch(new Intent(Intent.ACTION_MAIN)).get();

		View decor = viewer.getWindow().getDecorView();
		assertNotNull(AppStart.findText(decor, viewer.getString(R.string.home_open_local_file)));
		assertNotNull(AppStart.findText(decor, viewer.getString(R.string.home_open_library)));
		// the menu's first item stands on the action bar
		assertNotNull(AppStart.findText(decor, viewer.getString(R.string.action_display_library)));
	}

	@Test
	public void cbzInAViewIntentOpensAtItsFirstPage() throws Exception {
		// Three PNG pages, page01.png to page03.png, coloured red, green and blue, each of a
		// different size.
		File cbz = TestFiles.cbz(folder.getRoot(), "three.cbz", 3);

		ChallengerViewer viewer = AppStart.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(cbz))).get();

		// waitForDocument runs the app until the document is loaded, so the page count and
		// position below are read only after loading.
		assertTrue(AppStart.waitForDocument(viewer));
		AbstractChallengerImageView view = (AbstractChallengerImageView) viewer.getCurrentView();
		assertEquals(3, view.getPageCount());
		// Pages are zero-based, so 0 is the first page.
		assertEquals(0, view.getCurrentPage());
	}

}
