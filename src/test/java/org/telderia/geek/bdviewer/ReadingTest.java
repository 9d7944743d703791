package org.telderia.geek.bdviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Color;
import android.view.KeyEvent;
import android.view.WindowManager;

import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;

/**
 * Moving through a comic: page turning, zoom, scrolling. Each test opens a .cbz of solid-colour
 * pages (red, green, blue, yellow...) from a VIEW intent, as another app hands it over.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

	@Rule
	public Quiet quiet = new Quiet();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ChallengerViewer viewer;
	private AbstractChallengerImageView view;
	private Reader reader;

	private void open(int pages) throws Exception {
		reader = Reader.open(TestFiles.cbz(folder.getRoot(), "comic.cbz", pages));
		viewer = reader.viewer;
		view = reader.view;
	}

	/** A .cbz of the given PNG pages. */
	private void open(byte[]... pages) throws Exception {
		reader = Reader.open(Documents.zip(folder.getRoot(), "comic.cbz", pages));
		viewer = reader.viewer;
		view = reader.view;
	}

	private boolean pageBecomes(int page) {
		return reader.pageBecomes(page);
	}

	/** V5, one page at a time: tap, swipe, D-pad and volume keys in the single-page view. */
	@Test
	public void tapSwipeDpadAndVolumeKeysTurnThePage() throws Exception {
		Reader.returningUser().putString(ChallengerViewer.PROPERTY_COMIC_VIEW_DISPLAY_MODE, "SIMPLE")
				.putBoolean(ChallengerViewer.PROPERTY_SWIPE, true)
				.putString(ChallengerViewer.PROPERTY_VOLUME_BUTTON_ACTION, "VOL_UP_PAGE_UP").commit();
		open(5);

		Gestures.tap(viewer, 280, 250);
		assertTrue("a tap on the right half turns to the next page", pageBecomes(1));
		Gestures.drag(viewer, 250, 250, 100, 250, 60);
		assertTrue("a swipe to the left turns to the next page", pageBecomes(2));
		Gestures.key(viewer, KeyEvent.KEYCODE_DPAD_LEFT);
		assertTrue(pageBecomes(1));
		Gestures.key(viewer, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertTrue("volume down, page down", pageBecomes(2));
		Gestures.key(viewer, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue("volume up, page up", pageBecomes(1));
		assertTrue(reader.shows(160, 250, Color.GREEN));
	}

	/** V5: a fling in the continuous view keeps scrolling after the finger lifts. */
	@Test
	public void flingScrollsOnToTheEnd() throws Exception {
		open(6);

		Gestures.drag(viewer, 160, 400, 160, 100, 60);

		assertTrue(pageBecomes(5));
		assertTrue(reader.shows(160, 250, Color.GREEN));
	}

	/** V6: pinch zooms in, a double tap (bound to zoom) goes back to the page's size and in again. */
	@Test
	public void pinchAndDoubleTapZoom() throws Exception {
		Reader.returningUser().putString(ChallengerViewer.PROPERTY_COMIC_ACTION_DOUBLE_PRESS, "ZOOM").commit();
		open(3);
		// the red first page fills the width; the green second one shows below it
		assertTrue(reader.shows(160, 460, Color.GREEN));

		Gestures.pinchOut(viewer, 160, 200, 60, 180);
		Gestures.settle(100);
		assertTrue("zoomed in on the first page", reader.shows(160, 460, Color.RED));

		Gestures.doubleTap(viewer, 160, 200);
		Gestures.settle(Gestures.doubleTapTimeout() + 100);
		assertTrue(reader.shows(160, 460, Color.GREEN));

		Gestures.doubleTap(viewer, 160, 200);
		Gestures.settle(Gestures.doubleTapTimeout() + 100);
		assertTrue(reader.shows(160, 460, Color.RED));
		assertEquals(0, view.getCurrentPage());
	}

	/**
	 * V7: a tap animates the scroll to the next page; a long press offers its list of actions,
	 * whose "auto scroll forward" keeps scrolling on its own.
	 */
	@Test
	public void animatedAndAutoScroll() throws Exception {
		open(4);

		Gestures.tap(viewer, 160, 400);
		assertTrue(pageBecomes(1));

		Gestures.longPress(viewer, 160, 300);
		assertTrue("the long-press list of actions",
				Gestures.chooseItem(viewer.getString(R.string.action_auto_scroller_forward)));
		assertTrue(Gestures.settleUntil(() -> view.getCurrentPage() == 2, 5000));
	}

	/** V5: in the continuous view, a tap back to a page whose image is damaged is handled. */
	@Test
	public void tapBackToADamagedPageReturns() throws Exception {
		open(TestFiles.page(300, 400, Color.RED), "damaged".getBytes(), TestFiles.page(300, 400, Color.BLUE));
		Gestures.key(viewer, KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(pageBecomes(1));
		Gestures.key(viewer, KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(pageBecomes(2));

		assertTrue("the window is back from the tap", Gestures.tapReturns(viewer, 160, 80, 5000));
		assertTrue(reader.shows(160, 250, Color.BLUE));
	}

	/** V5: a turn back from the first page to a short landscape cover above it, then on again. */
	@Test
	public void turnBackToAShortCoverAndOnAgain() throws Exception {
		open(TestFiles.page(600, 300, Color.RED), TestFiles.page(300, 400, Color.RED), TestFiles.page(300, 400, Color.GREEN));

		Gestures.key(viewer, KeyEvent.KEYCODE_DPAD_UP);
		// the cover ends above the middle, so the page index settles (on its own thread) on page 1
		assertTrue("a page of the comic: " + view.getCurrentPage(), pageBecomes(1));
		Gestures.key(viewer, KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(pageBecomes(2));
		assertTrue(reader.shows(160, 250, Color.GREEN));
	}

	private boolean fullscreen() {
		return (viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	/** V15: a double press bound to fullscreen takes the window out of it and back, and keeps the choice. */
	@Test
	public void doublePressTogglesFullscreen() throws Exception {
		Reader.returningUser().putString(ChallengerViewer.PROPERTY_COMIC_ACTION_DOUBLE_PRESS, "TOGGLE_FULLSCREEN").commit();
		open(3);
		assertTrue(fullscreen());

		Gestures.doubleTap(viewer, 160, 250);
		assertTrue(Gestures.settleUntil(() -> !fullscreen(), 1000));
		assertFalse(Reader.preferences().getBoolean(ChallengerViewer.PROPERTY_FULLSCREEN_MODE, true));

		Gestures.settle(Gestures.doubleTapTimeout());
		Gestures.doubleTap(viewer, 160, 250);
		assertTrue(Gestures.settleUntil(this::fullscreen, 1000));
		assertTrue(Reader.preferences().getBoolean(ChallengerViewer.PROPERTY_FULLSCREEN_MODE, false));
	}
}
