/*
 * Stand-in for MuPDF's com.artifex.mupdf.fitz.Page: one page of a stand-in Document (see
 * Document). Only the members that the project calls are here.
 */
package com.artifex.mupdf.fitz;

import java.io.IOException;

public class Page {

	private final Document document;
	private final int number;

	Page(final Document document, final int number) {
		this.document = document;
		this.number = number;
	}

	/** @return the page area in points (1/72 inch), rotation applied */
	public Rect getBounds() {
		return document.getBounds(number);
	}

	/**
	 * Renders the page. Only the scale of the matrix (a, d) is used.
	 *
	 * @param colorSpace
	 *            the pixel layout; the stand-in always gives ARGB ints
	 * @param alpha
	 *            false to draw on white
	 */
	public Pixmap toPixmap(final Matrix ctm, final ColorSpace colorSpace, final boolean alpha) throws IOException {
		return document.render(number, ctm, alpha);
	}

	public void destroy() {
		// A page holds nothing of its own.
	}
}
