package org.telderia.geek.bdviewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.telderia.geek.bdviewer.gui.AbstractChallengerImageView;
import org.telderia.geek.bdviewer.gui.ChallengerView;

/**
 * What the window draws, read back pixel by pixel (positions are fractions of the window's size),
 * and the pages that the reader holds.
 */
public final class Screen {

	/** The most that a colour channel may differ by and still count as the same colour. */
	private static final int TOLERANCE = 40;

	private Screen() {
	}

	/** The window as it draws now. */
	public static Bitmap screen(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
				Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The colour drawn at (x, y), each a fraction of the window's width and height. */
	public static int at(Activity activity, double x, double y) {
		Bitmap screen = screen(activity);
		return screen.getPixel((int) (x * (screen.getWidth() - 1)), (int) (y * (screen.getHeight() - 1)));
	}

	/** The lowest row of the window that holds dark text on a light page, -1 when none does. */
	public static int lastTextRow(Activity activity) {
		Bitmap screen = screen(activity);
		int lastTextRow = -1;
		for (int y = 0; y < screen.getHeight(); y++) {
			for (int x = 0; x < screen.getWidth(); x++) {
				int color = screen.getPixel(x, y);
				if (Color.red(color) < 100 && Color.green(color) < 100 && Color.blue(color) < 100) {
					lastTextRow = y;
				}
			}
		}
		return lastTextRow;
	}

	public static boolean near(int color, int expected) {
		return Math.abs(Color.red(color) - Color.red(expected)) <= TOLERANCE
				&& Math.abs(Color.green(color) - Color.green(expected)) <= TOLERANCE
				&& Math.abs(Color.blue(color) - Color.blue(expected)) <= TOLERANCE;
	}

	/** Runs the app until the colour at (x, y) is the expected one, at most 30 s (a loaded machine is slow). */
	public static boolean shows(Activity activity, double x, double y, int expected) {
		return AppStart.waitFor(() -> near(at(activity, x, y), expected), 30000);
	}

	/** Runs the app until the window shows this text, at most 30 s. */
	public static boolean showsText(Activity activity, String text) {
		return AppStart.waitFor(() -> AppStart.describeScreen(activity).contains(text), 30000);
	}

	/**
	 * Runs the app until the reader holds this many pages and shows the given one, at most 30 s. The
	 * reader's own count is asked, as the page directories that tell isDocumentLoaded are shared.
	 */
	public static boolean waitForPages(ChallengerViewer viewer, int count, int page) {
		return AppStart.waitFor(() -> {
			ChallengerView view = viewer.getCurrentView();
			return view instanceof AbstractChallengerImageView
					&& ((AbstractChallengerImageView) view).getPageCount() == count
					&& (page < 0 || ((AbstractChallengerImageView) view).getCurrentPage() == page);
		}, 30000);
	}

	/** As waitForPages(viewer, count, page), whatever page is shown. */
	public static boolean waitForPages(ChallengerViewer viewer, int count) {
		return waitForPages(viewer, count, -1);
	}

	public static String name(int color) {
		return String.format("#%06x", color & 0xffffff);
	}

}
