package org.telderia.geek.bdviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.SeekBar;

import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;

/**
 * The reader's tools from its menu: the go-to gallery and page bar, colour adjustment, sharing
 * the cover. Each test opens a .cbz of solid-colour pages (red, green, blue, yellow...).
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingToolsTest {

	@Rule
	public Quiet quiet = new Quiet();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Reader reader;
	private ChallengerViewer viewer;
	private AbstractChallengerImageView view;

	@Before
	public void open() throws Exception {
		reader = Reader.open(TestFiles.cbz(folder.getRoot(), "comic.cbz", 5));
		viewer = reader.viewer;
		view = reader.view;
	}

	/** Slides a seek bar's thumb to the given fraction of its width, as a finger does. */
	private static void slide(SeekBar bar, float fraction) {
		long down = SystemClock.uptimeMillis();
		float y = bar.getHeight() / 2f;
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
		bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, y, 0));
		AppStart.idle();
	}

	/** V8: the go-to gallery jumps to a chosen page, its page bar to another. */
	@Test
	public void gotoGalleryAndPageBar() {
		shadowOf(viewer).clickMenuItem(R.id.goto_option);
		AppStart.idle();
		View gallery = view.getGalleryView();
		assertTrue(gallery.isShown());

		Gallery pages = view.getPageGallery();
		assertTrue(Gestures.settleUntil(() -> pages.getCount() == 5, 3000));
		pages.setSelection(3);
		AppStart.idle();
		assertEquals("the page bar follows the gallery", 3, view.getPageSeekBar().getProgress());
		pages.performItemClick(pages.getSelectedView(), 3, pages.getSelectedItemId());
		assertTrue(reader.pageBecomes(3));
		assertTrue(reader.shows(160, 250, Color.YELLOW));

		shadowOf(viewer).clickMenuItem(R.id.goto_option);
		AppStart.idle();
		slide(view.getPageSeekBar(), 0.25f);
		assertTrue(reader.pageBecomes(1));
		assertTrue(reader.shows(160, 250, Color.GREEN));
		Gestures.settle(500);
		assertFalse("the gallery is gone", gallery.isShown());
	}

	/**
	 * V8: the go-to gallery put away with back and asked for again at once, while it still fades
	 * out (no frame drawn in between), is shown once the fade is over.
	 */
	@Test
	public void gotoGalleryAskedForAgainWhileItFadesOutStays() {
		shadowOf(viewer).clickMenuItem(R.id.goto_option);
		Gestures.settle(500);
		View gallery = view.getGalleryView();
		assertTrue(gallery.isShown());

		viewer.onBackPressed();
		shadowOf(viewer).clickMenuItem(R.id.goto_option);
		Gestures.settle(1000);

		assertTrue("the gallery is back", gallery.isShown());
	}

	private Dialog colourDialog() {
		shadowOf(viewer).clickMenuItem(R.id.color);
		AppStart.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static void press(Dialog dialog, int button) {
		dialog.findViewById(button).performClick();
		AppStart.idle();
	}

	/**
	 * V10: the colour dialog previews and applies a darker page, keeps it over a later cancel,
	 * and its defaults give the page its own colours back.
	 */
	@Test
	public void colourAdjustmentAppliedAndRestored() {
		Dialog dialog = colourDialog();
		press(dialog, R.id.color_active);
		slide((SeekBar) dialog.findViewById(R.id.brightness), 0.25f);
		int darker = reader.pixel(160, 250);
		assertTrue("previewed", Color.red(darker) < 255 && Color.red(darker) > 100);
		press(dialog, R.id.color_apply);
		assertFalse(dialog.isShowing());
		assertTrue(reader.shows(160, 250, darker));
		assertTrue(Reader.preferences().getBoolean(ChallengerViewer.PROPERTY_COLOR_ACTIVE, false));
		assertEquals(-50f, Reader.preferences().getFloat(ChallengerViewer.PROPERTY_BRIGHTNESS, 0), 1f);

		dialog = colourDialog();
		press(dialog, R.id.color_cancel);
		assertTrue("a cancel keeps what was applied", reader.shows(160, 250, darker));

		dialog = colourDialog();
		press(dialog, R.id.color_default);
		assertTrue(reader.shows(160, 250, Color.RED));
		press(dialog, R.id.color_restore);
		assertTrue("restore goes back to what was applied", reader.shows(160, 250, darker));
		press(dialog, R.id.color_default);
		press(dialog, R.id.color_apply);
		assertTrue(reader.shows(160, 250, Color.RED));
		assertFalse(Reader.preferences().getBoolean(ChallengerViewer.PROPERTY_COLOR_ACTIVE, true));
	}

	/** V13: the cover goes to the chooser of a send, as a JPEG in the media store. */
	@Test
	public void shareTheCover() throws Exception {
		shadowOf(viewer).clickMenuItem(R.id.share_cover);
		AppStart.idle();

		ShadowActivity.IntentForResult chooser = shadowOf(viewer).getNextStartedActivityForResult();
		assertNotNull(chooser);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		Uri cover = send.getParcelableExtra(Intent.EXTRA_STREAM);
		Bitmap shared;
		try (InputStream in = viewer.getContentResolver().openInputStream(cover)) {
			shared = BitmapFactory.decodeStream(in);
		}
		assertEquals(300, shared.getWidth());
		int colour = shared.getPixel(150, 200);
		assertTrue("the red first page", Color.red(colour) > 200 && Color.green(colour) < 60);

		shadowOf(viewer).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		AppStart.idle();
		assertFalse("the shared copy is cleaned up", view.getSharedCoverFile().exists());
	}

	/** V13: a comic handed over next, whose cover is a damaged image, has no cover to share. */
	@Test
	public void shareADamagedCoverSendsNothing() throws Exception {
		File damaged = Documents.zip(folder.getRoot(), "damaged.cbz", "damaged".getBytes(),
				TestFiles.page(300, 400, Color.GREEN));
		reader.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(damaged)));
		assertTrue(Screen.waitForPages(viewer, 2, 0));

		shadowOf(viewer).clickMenuItem(R.id.share_cover);
		AppStart.idle();

		assertNull(shadowOf(viewer).getNextStartedActivityForResult());
	}
}
