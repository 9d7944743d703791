/*
 * Checks three reading rules under Robolectric. AbstractChallengerImageView.getCacheItemName must
 * give each drawing option a different full-page key, and thumbnails one key per thumbnail type.
 * ViewSwitcher picks BookView, MultipleImageView or SimpleImageView from the file's extension, the
 * static EPUB flag and the display-mode preference, reusing a view where it can.
 * DoublePagePreLoadedBitmap must place the second page-number box of a double page by the zoomed
 * width of the first. Keys are built through the local helper key, which varies one argument at a
 * time.
 */
package org.telderia.geek.bdviewer.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.widget.FrameLayout;

import org.telderia.geek.bdviewer.AppStart;
import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.Quiet;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.gui.drawable.DoublePagePreLoadedBitmap;
import org.telderia.geek.bdviewer.gui.drawable.PageNumberDrawable;
import org.telderia.geek.bdviewer.gui.option.BitmapPerPage;
import org.telderia.geek.bdviewer.gui.option.Border;
import org.telderia.geek.bdviewer.gui.option.BorderCropping;
import org.telderia.geek.bdviewer.gui.option.ComicViewDisplay;
import org.telderia.geek.bdviewer.gui.option.FittingType;
import org.telderia.geek.bdviewer.gui.option.RotateDoublePages;
import org.telderia.geek.bdviewer.gui.option.ScaleFilter;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;
import org.telderia.geek.bdviewer.gui.option.ThumbNailType;
import org.telderia.geek.bdviewer.gui.option.UpscaleSmallImage;
import org.telderia.geek.bdviewer.provider.BookFileManager;
import org.telderia.geek.bdviewer.provider.ProviderEntry;
import org.telderia.geek.bdviewer.provider.file.FileEntry;

/** The rules the reading rests on: which view reads a file, and the page cache keys. */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {

	@Rule
	public Quiet quiet = new Quiet();

	/**
	 * The page name after '#' is part of the file string; the last key in the list differs from
	 * base only there.
	 */
	private static final String FILE = "comic.cbz#page5.png";
	/**
	 * These match android.view.View's LAYER_TYPE_HARDWARE (2) and LAYER_TYPE_SOFTWARE (1).
	 */
	private static final int HARDWARE = 2;
	private static final int SOFTWARE = 1;

	/**
	 * Builds a full-page key (thumbnail flag false). The file argument moves to the end so the
	 * calls below line up option by option.
	 */
	private static String key(int page, float zoom, FittingType fitting, BorderCropping cropping,
			RotateDoublePages rotate, ScaleFilter filter, UpscaleSmallImage upscale, BitmapPerPage perPage,
			int layerType, String file) {
		return AbstractChallengerImageView.getCacheItemName(file, false, ThumbNailType.MINI_BITMAP, zoom, page, fitting,
				cropping, rotate, filter, upscale, perPage, layerType);
	}

	@Test
	public void everyDrawingOptionHasItsOwnCacheKeyAndThumbnailsOneAType() {
		// ChallengerViewer's static context is set before any key is built, since this test
		// launches no activity.
		ChallengerViewer.setContext(RuntimeEnvironment.getApplication());
		String base = key(3, 1f, FittingType.FIT_TO_WIDTH, BorderCropping.NO, RotateDoublePages.NO,
				ScaleFilter.ANDROID_INTERNAL, UpscaleSmallImage.NO_UPSCALE, BitmapPerPage.SINGLE, HARDWARE, FILE);
		// After base, each key changes exactly one argument: the page, the zoom, the fitting,
		// cropping (two values), rotation (two), the filter (two), the upscale, bitmaps per page
		// (two), the layer type, and the file. That makes 15 keys in all.
		List<String> keys = Arrays.asList(base,
				key(4, 1f, FittingType.FIT_TO_WIDTH, BorderCropping.NO, RotateDoublePages.NO, ScaleFilter.ANDROID_INTERNAL,
						UpscaleSmallImage.NO_UPSCALE, BitmapPerPage.SINGLE, HARDWARE, FILE),
				key(3, 2f, FittingType.FIT_TO_WIDTH, BorderCropping.NO, RotateDoublePages.NO, ScaleFilter.ANDROID_INTERNAL,
						UpscaleSmallImage.NO_UPSCALE, BitmapPerPage.SINGLE, HARDWARE, FILE),
				key(3, 1f, FittingType.FIT_TO_HEIGHT, BorderCropping.NO, RotateDoublePages.NO,
						ScaleFilter.ANDROID_INTERNAL, UpscaleSmallImage.NO_UPSCALE, BitmapPerPage.SINGLE, HARDWARE, FILE),
				key(3, 1f, FittingType.FIT_TO_WIDTH, BorderCropping.LIGHT, RotateDoublePages.NO,
						ScaleFilter.ANDROID_INTERNAL, UpscaleSmallImage.NO_UPSCALE, BitmapPerPage.SINGLE, HARDWARE, FILE),
				key(3, 1f, FittingType.FIT_TO_WIDTH, BorderCropping.AGGRESSIVE, RotateDoublePages.NO,
						ScaleFilter.ANDROID_INTERNAL, UpscaleSmallImage.NO_UPSCALE, BitmapPerPage.SINGLE, HARDWARE, FILE),
				key(3, 1f, FittingType.FIT_TO_WIDTH, BorderCropping.NO, RotateDoublePages.ROTATE,
						ScaleFilter.ANDROID_INTERNAL, UpscaleSmallImage.NO_UPSCALE, BitmapPerPage.SINGLE, HARDWARE, FILE),
				key(3, 1f, FittingType.FIT_TO_WIDTH, BorderCropping.NO, RotateDoublePages.ROTATE_ONLY_IN_PORTRAIT,
						ScaleFilter.ANDROID_INTERNAL, UpscaleSmallImage.NO_UPSCALE, BitmapPerPage.SINGLE, HARDWARE, FILE),
				key(3, 1f, FittingType.FIT_TO_WIDTH, BorderCropping.NO, RotateDoublePages.NO,
						ScaleFilter.OPENCV_INTER_AREA, UpscaleSmallImage.NO_UPSCALE, BitmapPerPage.SINGLE, HARDWARE, FILE),
				key(3, 1f, FittingType.FIT_TO_WIDTH, BorderCropping.NO, RotateDoublePages.NO,
						ScaleFilter.OPENCV_INTER_CUBIC, UpscaleSmallImage.NO_UPSCALE, BitmapPerPage.SINGLE, HARDWARE, FILE),
				key(3, 1f, FittingType.FIT_TO_WIDTH, BorderCropping.NO, RotateDoublePages.NO,
						ScaleFilter.ANDROID_INTERNAL, UpscaleSmallImage.LIGHT_UPSCALE, BitmapPerPage.SINGLE, HARDWARE, FILE),
				key(3, 1f, FittingType.FIT_TO_WIDTH, BorderCropping.NO, RotateDoublePages.NO,
						ScaleFilter.ANDROID_INTERNAL, UpscaleSmallImage.NO_UPSCALE, BitmapPerPage.DOUBLE, HARDWARE, FILE),
				key(3, 1f, FittingType.FIT_TO_WIDTH, BorderCropping.NO, RotateDoublePages.NO,
						ScaleFilter.ANDROID_INTERNAL, UpscaleSmallImage.NO_UPSCALE, BitmapPerPage.SPLIT, HARDWARE, FILE),
				key(3, 1f, FittingType.FIT_TO_WIDTH, BorderCropping.NO, RotateDoublePages.NO,
						ScaleFilter.ANDROID_INTERNAL, UpscaleSmallImage.NO_UPSCALE, BitmapPerPage.SINGLE, SOFTWARE, FILE),
				key(3, 1f, FittingType.FIT_TO_WIDTH, BorderCropping.NO, RotateDoublePages.NO,
						ScaleFilter.ANDROID_INTERNAL, UpscaleSmallImage.NO_UPSCALE, BitmapPerPage.SINGLE, HARDWARE,
						"comic.cbz#page10.png"));
		// A set of the 15 keys stays at size 15 only if every key is distinct. Two options sharing
		// a key would let a bitmap cached under one setting be served for another.
		assertEquals(keys.size(), new HashSet<>(keys).size());
		// the default options leave no mark: the key starts with the page and ends with the file
		assertTrue(base, base.startsWith("3@") && base.endsWith("@1.0@" + FittingType.FIT_TO_WIDTH + "@" + FILE));

		// a thumbnail has one key a type, whatever the page, and not the full page's one
		String thumbnail = AbstractChallengerImageView.getCacheItemName(FILE, true, ThumbNailType.MINI_BITMAP, 1f, 3,
				FittingType.FIT_TO_WIDTH, BorderCropping.NO, RotateDoublePages.NO, ScaleFilter.ANDROID_INTERNAL,
				UpscaleSmallImage.NO_UPSCALE, BitmapPerPage.SINGLE, HARDWARE);
		// Pages 3 and 7 give the same thumbnail key, so the page number does not enter a thumbnail
		// key.
		assertEquals(thumbnail, AbstractChallengerImageView.getCacheItemName(FILE, true, ThumbNailType.MINI_BITMAP, 1f, 7,
				FittingType.FIT_TO_WIDTH, BorderCropping.NO, RotateDoublePages.NO, ScaleFilter.ANDROID_INTERNAL,
				UpscaleSmallImage.NO_UPSCALE, BitmapPerPage.SINGLE, HARDWARE));
		// The thumbnail type does enter it: PAGE_NUMBER and MINI_BITMAP give different keys.
		assertNotEquals(thumbnail, AbstractChallengerImageView.getCacheItemName(FILE, true, ThumbNailType.PAGE_NUMBER, 1f,
				3, FittingType.FIT_TO_WIDTH, BorderCropping.NO, RotateDoublePages.NO, ScaleFilter.ANDROID_INTERNAL,
				UpscaleSmallImage.NO_UPSCALE, BitmapPerPage.SINGLE, HARDWARE));
		// With every other argument the same as base, the thumbnail flag alone separates the two
		// keys.
		assertNotEquals(thumbnail, base);
	}

	@Test
	public void epubFilesGoToTheBookViewOthersToTheComicViewOfTheDisplayMode() {
		ChallengerViewer viewer = Quiet.track(AppStart.launch(new Intent(Intent.ACTION_MAIN))).get();
		SharedPreferences preferences = Preference.getPreference(viewer);
		// The switcher is built on a bare FrameLayout as its container.
		ViewSwitcher switcher = new ViewSwitcher(viewer, new FrameLayout(viewer));
		File folder = viewer.getCacheDir();
		ProviderEntry book = new FileEntry(new File(folder, "Novel.EPUB"));
		ProviderEntry comic = new FileEntry(new File(folder, "comic.cbz"));

		// This static flag decides whether an .EPUB file gets the book view. The upper-case name
		// "Novel.EPUB" also shows the extension is matched regardless of case.
		BookFileManager.isEpubSupported = true;
		assertTrue(switcher.getView(book, preferences) instanceof BookView);
		ChallengerView multiple = switcher.getView(comic, preferences);
		assertTrue(multiple instanceof MultipleImageView);
		// A null entry gives back the current view, here the MultipleImageView just chosen.
		assertSame(multiple, switcher.getView(null, preferences));

		// without EPUB support (the classic renderer) a book is paged as a document
		BookFileManager.isEpubSupported = false;
		// The book is then handed the same MultipleImageView instance as the comic, not a new one.
		assertSame(multiple, switcher.getView(book, preferences));

		// commit writes at once, so the next getView already reads SIMPLE.
		preferences.edit().putString(ChallengerViewer.PROPERTY_COMIC_VIEW_DISPLAY_MODE, ComicViewDisplay.SIMPLE.name())
				.commit();
		ChallengerView simple = switcher.getView(comic, preferences);
		assertTrue(simple instanceof SimpleImageView);
		assertSame(simple, switcher.getCurrentView());
		// A change of display mode builds a new view rather than reusing the multiple one, and the
		// new view becomes current.
		assertNotSame(multiple, simple);
	}

	@Test
	public void theTwoPageNumberBoxesOfADoublePageMeetWhenZoomed() {
		// a 200x100 viewport gives each box of the pair 34 wide; zoomed twice, 68 on the screen
		Bitmap screen = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		// A black background makes any pixel a box paints white stand apart from the pixels left
		// untouched.
		screen.eraseColor(Color.BLACK);
		Matrix zoomed = new Matrix();
		zoomed.setScale(2f, 2f);
		new DoublePagePreLoadedBitmap(new PageNumberDrawable(), new PageNumberDrawable()).draw(new Canvas(screen), zoomed,
				2, 200, 100, 1f, 0, 2f, ScrollingOrientation.HORIZONTAL, Border.NONE, new Paint());

		// the right box's edge is where the left box ends, not inside it
		assertEquals(Color.WHITE, screen.getPixel(68, 10));
		assertEquals(Color.BLACK, screen.getPixel(34, 10));
	}
}
