// Stand-in for the Bitmap conversions of OpenCV's Android package (org.opencv.android.Utils ships
// only in OpenCV's Android AAR, whose natives are built for Android, not for this host): only the
// two calls that core/OpenCVHelper makes. The Mat itself is the real one, from the openpnp OpenCV
// jar; the pixels are copied through Bitmap.getPixels and setPixels.
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Copies pixels between an Android Bitmap and an 8-bit, 4-channel RGBA Mat.
 */
public class Utils
{
	private static final int CHANNELS = 4;

	/**
	 * Makes mat a CV_8UC4 matrix of the bitmap's size holding its pixels in R, G, B, A order.
	 */
	public static void bitmapToMat(Bitmap bitmap, Mat mat)
	{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		mat.create(height, width, CvType.CV_8UC4);
		int[] pixels = new int[width];
		byte[] row = new byte[width * CHANNELS];
		for (int y = 0; y < height; y++)
		{
			bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
			for (int x = 0; x < width; x++)
			{
				int color = pixels[x];
				int i = x * CHANNELS;
				row[i] = (byte)Color.red(color);
				row[i + 1] = (byte)Color.green(color);
				row[i + 2] = (byte)Color.blue(color);
				row[i + 3] = (byte)Color.alpha(color);
			}
			mat.put(y, 0, row);
		}
	}

	/**
	 * Writes the pixels of a CV_8UC4 RGBA matrix into a mutable bitmap of the same size.
	 */
	public static void matToBitmap(Mat mat, Bitmap bitmap)
	{
		int width = mat.cols();
		int height = mat.rows();
		if (mat.type() != CvType.CV_8UC4 || width != bitmap.getWidth() || height != bitmap.getHeight())
		{
			throw new IllegalArgumentException("Needs a CV_8UC4 Mat of the bitmap's size");
		}
		int[] pixels = new int[width];
		byte[] row = new byte[width * CHANNELS];
		for (int y = 0; y < height; y++)
		{
			mat.get(y, 0, row);
			for (int x = 0; x < width; x++)
			{
				int i = x * CHANNELS;
				pixels[x] = Color.argb(row[i + 3] & 0xff, row[i] & 0xff, row[i + 1] & 0xff, row[i + 2] & 0xff);
			}
			bitmap.setPixels(pixels, 0, width, 0, y, width, 1);
		}
	}
}
