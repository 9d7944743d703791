/*
 * Stand-in for MuPDF's com.artifex.mupdf.fitz.Pixmap: the pixels of a rendered page (see
 * Document). Only the members that the project calls are here.
 */
package com.artifex.mupdf.fitz;

public class Pixmap {

	private static final int WHITE = 0xffffffff;
	private static final int FRAME = 0xffc0c0c0;

	private final int width;
	private final int height;
	private int[] pixels;

	Pixmap(final int width, final int height, final int[] pixels) {
		this.width = width;
		this.height = height;
		this.pixels = pixels;
	}

	/** A blank white page with a grey frame, for documents that have no renderer. */
	static Pixmap placeholder(final int width, final int height) {
		final int[] pixels = new int[width * height];
		final int frame = Math.max(1, Math.min(width, height) / 50);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				final boolean border = x < frame || y < frame || x >= width - frame || y >= height - frame;
				pixels[y * width + x] = border ? FRAME : WHITE;
			}
		}
		return new Pixmap(width, height, pixels);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** @return the pixels as ARGB ints, row after row from the top */
	public int[] getPixels() {
		return pixels;
	}

	public void destroy() {
		pixels = null;
	}
}
