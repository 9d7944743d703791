package org.telderia.geek.bdviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.Gallery;

import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.gui.option.BitmapPerPage;
import org.telderia.geek.bdviewer.gui.option.BorderCropping;
import org.telderia.geek.bdviewer.gui.option.OptionPreference;
import org.telderia.geek.bdviewer.gui.option.RotateDoublePages;
import org.telderia.geek.bdviewer.gui.option.ScaleFilter;

/**
 * The page modes and the drawing options change what the reader draws. Each is changed
 * while a comic is open, as the options screen does: it is opened from the menu, writes the
 * option and comes back with "options changed".
 */
@RunWith(RobolectricTestRunner.class)
public class PageOptionsTest {

	@Rule
	public Quiet quiet = new Quiet();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ChallengerViewer open(byte[]... pages) throws Exception {
		File cbz = Documents.zip(folder.getRoot(), "comic.cbz", pages);
		ChallengerViewer viewer = Quiet.track(AppStart.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(cbz)))).get();
		assertTrue(Screen.waitForPages(viewer, pages.length));
		return viewer;
	}

	private static void changeOption(ChallengerViewer viewer, String key, String value) {
		ShadowActivity shadow = shadowOf(viewer);
		shadow.clickMenuItem(R.id.option_option);
		ShadowActivity.IntentForResult options = shadow.getNextStartedActivityForResult();
		assertEquals(OptionPreference.class.getName(), options.intent.getComponent().getClassName());
		Preference.getPreference(viewer).edit().putString(key, value).commit();
		shadow.receiveResult(options.intent, ChallengerViewer.RESULT_OPTION_CHANGED, new Intent());
	}

	private static void assertShows(ChallengerViewer viewer, double x, double y, int color) {
		assertTrue("not " + Screen.name(color) + " but " + Screen.name(Screen.at(viewer, x, y)) + " at " + x + "," + y,
				Screen.shows(viewer, x, y, color));
	}

	private static AbstractChallengerImageView reader(ChallengerViewer viewer) {
		return (AbstractChallengerImageView) viewer.getCurrentView();
	}

	/** A page twice as wide as high, a double page: its left half red, its right half green. */
	private static byte[] doublePage() {
		Bitmap bitmap = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GREEN);
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		new Canvas(bitmap).drawRect(0, 0, 300, 300, paint);
		return Documents.png(bitmap);
	}

	@Test
	public void doublePagesShowTwoPagesSideBySideAfterTheCover() throws Exception {
		// a folder of images, which the page mode lists again
		File comic = Documents.folder(folder.getRoot(), "comic", Color.RED, Color.GREEN, Color.BLUE);
		ChallengerViewer viewer = Quiet.track(AppStart
				.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(comic, Documents.pageName(0)))))).get();
		assertTrue(Screen.waitForPages(viewer, 3, 0));
		// single pages: the second starts below the first
		assertShows(viewer, 0.875, 0.97, Color.GREEN);

		changeOption(viewer, ChallengerViewer.PROPERTY_BITMAP_PER_PAGE, BitmapPerPage.DOUBLE.name());

		// the cover alone, then the second and third page side by side
		assertShows(viewer, 0.875, 0.97, Color.BLUE);
		assertShows(viewer, 0.125, 0.97, Color.GREEN);
		assertShows(viewer, 0.5, 0.5, Color.RED);
		assertEquals(2, reader(viewer).getPageCount());
	}

	@Test
	public void splitDoublePagesShowEachHalfAsAPage() throws Exception {
		ChallengerViewer viewer = open(doublePage(), doublePage(), doublePage());
		// whole double pages: the second one is in the middle of the screen
		assertTrue(Screen.waitForPages(viewer, 3, 1));
		assertShows(viewer, 0.875, 0.5, Color.GREEN);

		changeOption(viewer, ChallengerViewer.PROPERTY_BITMAP_PER_PAGE, BitmapPerPage.SPLIT.name());

		// the inner double page is now two pages, its left half shown across the whole width
		assertTrue(Screen.waitForPages(viewer, 4, 1));
		assertShows(viewer, 0.875, 0.5, Color.RED);
		assertShows(viewer, 0.125, 0.97, Color.GREEN);
	}

	/** The texts that a view draws. */
	private static List<String> textsDrawn(View view) {
		if (view.getWidth() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(view.getLayoutParams().width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(view.getLayoutParams().height, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		List<String> texts = new ArrayList<>();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
				super.drawText(text, x, y, paint);
			}
		});
		return texts;
	}

	/** In the go-to gallery, the halves of a split double page are 2a and 2b; the last page is whole, 3. */
	@Test
	public void splitDoublePagesNumberTheLastPageWhole() throws Exception {
		ChallengerViewer viewer = open(doublePage(), doublePage(), doublePage());
		changeOption(viewer, ChallengerViewer.PROPERTY_BITMAP_PER_PAGE, BitmapPerPage.SPLIT.name());
		assertTrue(Screen.waitForPages(viewer, 4));

		shadowOf(viewer).clickMenuItem(R.id.goto_option);
		AppStart.idle();
		Gallery pages = reader(viewer).getPageGallery();
		assertTrue(AppStart.waitFor(() -> pages.getCount() == 4, 30000));
		// the gallery's own cells, new ones: a recycled cell keeps the label it was made with
		assertEquals(List.of("2a"), textsDrawn(pages.getAdapter().getView(1, null, pages)));
		assertEquals(List.of("3"), textsDrawn(pages.getAdapter().getView(3, null, pages)));
	}

	@Test
	public void rotatedDoublePageFillsThePortraitScreen() throws Exception {
		ChallengerViewer viewer = open(doublePage());
		// as it is: across the top of the screen, nothing below it
		assertShows(viewer, 0.875, 0.25, Color.GREEN);
		assertShows(viewer, 0.125, 0.75, Color.BLACK);

		changeOption(viewer, ChallengerViewer.PROPERTY_ROTATE_DOUBLE_PAGES, RotateDoublePages.ROTATE.name());

		// turned a quarter clockwise: the left half on top, the right half below
		assertShows(viewer, 0.875, 0.25, Color.RED);
		assertShows(viewer, 0.125, 0.75, Color.GREEN);
	}

	@Test
	public void borderCroppingDropsTheWhiteMargins() throws Exception {
		Bitmap framed = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		framed.eraseColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(Color.BLUE);
		new Canvas(framed).drawRect(75, 100, 225, 300, paint);
		ChallengerViewer viewer = open(Documents.png(framed));
		assertShows(viewer, 0.05, 0.5, Color.WHITE);

		changeOption(viewer, ChallengerViewer.PROPERTY_BORDER_CROPPING, BorderCropping.SIMPLE.name());

		// the blue part alone now fills the width
		assertShows(viewer, 0.05, 0.5, Color.BLUE);
	}

	/** Grey pixels in the middle row: a page of one-pixel black and white stripes, scaled down. */
	private static int greys(ChallengerViewer viewer) {
		Bitmap screen = Screen.screen(viewer);
		int y = screen.getHeight() / 2;
		int count = 0;
		for (int x = screen.getWidth() / 4; x < 3 * screen.getWidth() / 4; x++) {
			int red = Color.red(screen.getPixel(x, y));
			if (red > 60 && red < 195) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void scaleFiltersChangeHowAShrunkPageIsSampled() throws Exception {
		Bitmap stripes = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 600; x++) {
			for (int y = 0; y < 800; y++) {
				stripes.setPixel(x, y, x % 2 == 0 ? Color.BLACK : Color.WHITE);
			}
		}
		ChallengerViewer viewer = open(Documents.png(stripes));
		// Android's own filtering blends the stripes into greys
		assertTrue(AppStart.waitFor(() -> greys(viewer) > 40, 30000));

		// OpenCV's nearest neighbour keeps only black and white
		changeOption(viewer, ChallengerViewer.PROPERTY_SCALE_FILTER, ScaleFilter.OPENCV_INTER_NEAREST.name());
		assertTrue("greys: " + greys(viewer), AppStart.waitFor(() -> greys(viewer) == 0, 30000));

		// and OpenCV's pixel area averages them again
		changeOption(viewer, ChallengerViewer.PROPERTY_SCALE_FILTER, ScaleFilter.OPENCV_INTER_AREA.name());
		assertTrue("greys: " + greys(viewer), AppStart.waitFor(() -> greys(viewer) > 40, 30000));
	}

}
