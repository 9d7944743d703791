package org.telderia.geek.bdviewer.core;

import android.graphics.Bitmap;

import org.telderia.geek.bdviewer.gui.option.ScaleFilter;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Helper class for image resize using OpenCV.
 */
public class OpenCVHelper {

    static {
        // Loaded once, when the class is first used; a missing native library makes that first use
        // fail.
        System.loadLibrary("opencv_java4");
    }

    /**
     * Try to optimize scaling using OpenCV.
     *
     * @param bitmap Bitmap to resize
     * @param newWidth New width
     * @param newHeight New height
     * @param filter Scale filter to use for resizing
     * @return resized bitmap
     */
    public static Bitmap resize(Bitmap bitmap, int newWidth, int newHeight, ScaleFilter filter) {
        Mat tmp = new Mat();
        Mat dst = new Mat();
        Utils.bitmapToMat(bitmap, tmp);
        Imgproc.resize(tmp, dst, new Size(newWidth, newHeight), 0, 0, filter.getOpencvId());
        tmp.release();
        // The input bitmap is recycled here, so callers must not touch it after the call.
        bitmap.recycle();
        // The output size comes from the resized matrix, in the shared decoder config.
        final Bitmap newBitmap = Bitmap.createBitmap(dst.width(), dst.height(), BitmapDecoderHelper.bitmapConfig);
        Utils.matToBitmap(dst, newBitmap);
        dst.release();
        return newBitmap;
    }
}
