/*
 * Stand-in for MuPDF's com.artifex.mupdf.fitz.ColorSpace. Only the constant that the project
 * passes is here; the stand-in renderer always gives ARGB ints, as an Android Bitmap takes them.
 */
package com.artifex.mupdf.fitz;

public class ColorSpace {

	public static final ColorSpace DeviceBGR = new ColorSpace();

	private ColorSpace() {
	}
}
