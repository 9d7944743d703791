package org.telderia.geek.bdviewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

/**
 * What the window draws, read back pixel by pixel; positions are fractions of the window's size.
 */
public final class Pixels {

	/** The most that a colour channel may differ by and still count as the same colour. */
	private static final int TOLERANCE = 40;

	private Pixels() {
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

	public static boolean near(int color, int expected) {
		return Math.abs(Color.red(color) - Color.red(expected)) <= TOLERANCE
				&& Math.abs(Color.green(color) - Color.green(expected)) <= TOLERANCE
				&& Math.abs(Color.blue(color) - Color.blue(expected)) <= TOLERANCE;
	}

	/** Runs the app until the colour at (x, y) is the expected one, at most 10 s. */
	public static boolean shows(Activity activity, double x, double y, int expected) {
		return AppStart.waitFor(() -> near(at(activity, x, y), expected), 10000);
	}

	public static String name(int color) {
		return String.format("#%06x", color & 0xffffff);
	}

}
