/*
 * Opens a one-chapter EPUB through AppStart, which answers the storage prompt and first-run
 * wizards, then toggles book night mode twice from the long-press menu. Each toggle is checked
 * twice: by a sampled page pixel, polled until it shows, and by the stored preference.
 */
package org.telderia.geek.bdviewer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import org.telderia.geek.bdviewer.gui.BookView;

/**
 * V16: an EPUB read as a book, whose night mode is one of the actions offered to its long press.
 */
@RunWith(RobolectricTestRunner.class)
public class BookNightModeTest {

	@Rule
	public Quiet quiet = new Quiet();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Draws the whole window into a new bitmap on each call, so the pixel reflects the current
	 * frame; the window must already have a non-zero size, or the bitmap cannot be created.
	 */
	private static int pixel(ChallengerViewer viewer, int x, int y) {
		View decor = viewer.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		return screen.getPixel(x, y);
	}

	@Test
	public void longPressListTogglesNightMode() throws Exception {
		File book = Documents.epub(folder.getRoot(), "book.epub", "Book", "<p>It was a dark and stormy night.</p>",
				"<p>The end.</p>");
		ChallengerViewer viewer = Quiet.track(AppStart.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(book)))).get();
		assertTrue(AppStart.waitForDocument(viewer));
		assertTrue(viewer.getCurrentView() instanceof BookView);
		// Starting from white makes the later black prove the toggle.
		assertTrue("a light page", Gestures.settleUntil(() -> pixel(viewer, 300, 450) == Color.WHITE, 3000));

		Gestures.longPress(viewer, 160, 300);
		assertTrue(Gestures.chooseItem(viewer.getString(R.string.action_toggle_book_night_mode)));
		assertTrue("a dark page", Gestures.settleUntil(() -> pixel(viewer, 300, 450) == Color.BLACK, 2000));
		// The fallback is false, so only a stored true passes; below, fallback true means only a
		// stored false passes.
		assertTrue(Reader.preferences().getBoolean(ChallengerViewer.PROPERTY_BOOK_NIGHT_MODE, false));

		Gestures.longPress(viewer, 160, 300);
		assertTrue(Gestures.chooseItem(viewer.getString(R.string.action_toggle_book_night_mode)));
		assertTrue(Gestures.settleUntil(() -> pixel(viewer, 300, 450) == Color.WHITE, 2000));
		assertFalse(Reader.preferences().getBoolean(ChallengerViewer.PROPERTY_BOOK_NIGHT_MODE, true));
	}
}
