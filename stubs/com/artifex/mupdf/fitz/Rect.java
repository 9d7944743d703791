/*
 * Stand-in for MuPDF's com.artifex.mupdf.fitz.Rect: an area given by its corners, in points.
 * Only the members that the project calls are here.
 */
package com.artifex.mupdf.fitz;

public class Rect {

	public float x0;
	public float y0;
	public float x1;
	public float y1;

	public Rect(final float x0, final float y0, final float x1, final float y1) {
		this.x0 = x0;
		this.y0 = y0;
		this.x1 = x1;
		this.y1 = y1;
	}
}
