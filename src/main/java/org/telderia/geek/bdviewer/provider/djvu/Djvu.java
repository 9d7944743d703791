package org.telderia.geek.bdviewer.provider.djvu;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * An open DjVu document. The decoding is done by the native library "djvu" (DjVuLibre); a page
 * comes back as ARGB pixels that are copied into the target bitmap.
 */
public final class Djvu {

	static {
		System.loadLibrary("djvu");
	}

	private long handle;

	/**
	 * Opens the document and decodes its directory.
	 *
	 * @throws IOException
	 *             when the file can not be opened or is not a DjVu document
	 */
	public Djvu(final String path) throws IOException {
		super();
		this.handle = open(path);
	}

	public synchronized int getPageCount() {
		return getPageCount(handle);
	}

	/**
	 * @param page
	 *            zero-based page index
	 * @return the page size in pixels, as shown (rotation applied)
	 */
	public synchronized PageInfo getPageInfo(final int page) throws IOException {
		final int[] size = getPageSize(handle, page);
		final PageInfo info = new PageInfo(page);
		info.width = size[0];
		info.height = size[1];
		return info;
	}

	/**
	 * Draws the area (left, top, width, height) of the page scaled by zoom into the top left
	 * corner of the bitmap.
	 */
	public synchronized void renderPage(final int page, final Bitmap bitmap, final float zoom, final int left,
			final int top, final int width, final int height) throws IOException {
		final int[] pixels = render(handle, page, zoom, left, top, width, height);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	}

	/**
	 * Releases the native document. Later calls to the other methods are not allowed.
	 */
	public synchronized void destroy() {
		if (handle != 0) {
			close(handle);
			handle = 0;
		}
	}

	public synchronized boolean isClosed() {
		return handle == 0;
	}

	private static native long open(String path) throws IOException;

	private static native int getPageCount(long handle);

	private static native int[] getPageSize(long handle, int page) throws IOException;

	private static native int[] render(long handle, int page, float zoom, int left, int top, int width, int height)
			throws IOException;

	private static native void close(long handle);
}
