/*
 * Stand-in for MuPDF's com.artifex.mupdf.fitz.Document (MuPDF is not served by Maven Central).
 * Only the members that the project calls are here. A PDF file is opened, counted and rendered
 * for real by Apache PDFBox. XPS and EPUB files have no served renderer: they open as a plain
 * placeholder document of one blank page, which lets the project's code run.
 */
package com.artifex.mupdf.fitz;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

public class Document {

	/** Size of the placeholder page, in points: A4 portrait. */
	private static final float PLACEHOLDER_WIDTH = 595f;
	private static final float PLACEHOLDER_HEIGHT = 842f;

	/** Null for a placeholder document. */
	private PDDocument pdf;
	private PDFRenderer renderer;
	private boolean destroyed;

	private Document(final PDDocument pdf) {
		this.pdf = pdf;
		this.renderer = pdf != null ? new PDFRenderer(pdf) : null;
	}

	/**
	 * Opens a document. A file that starts with "%PDF" or is named *.pdf is read as PDF; any other
	 * file is a placeholder of one blank page.
	 *
	 * @throws IOException
	 *             when the file is missing or the PDF can not be parsed
	 */
	public static Document openDocument(final String filename) throws IOException {
		final File file = new File(filename);
		if (!file.isFile()) {
			throw new IOException("No such document: " + filename);
		}
		if (isPdf(file)) {
			return new Document(PDDocument.load(file));
		}
		return new Document(null);
	}

	private static boolean isPdf(final File file) throws IOException {
		if (file.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")) {
			return true;
		}
		final byte[] header = new byte[4];
		int read = 0;
		try (InputStream in = new FileInputStream(file)) {
			int count;
			while (read < header.length && (count = in.read(header, read, header.length - read)) > 0) {
				read += count;
			}
		}
		return read == 4 && header[0] == '%' && header[1] == 'P' && header[2] == 'D' && header[3] == 'F';
	}

	public synchronized int countPages() {
		checkOpen();
		return pdf != null ? pdf.getNumberOfPages() : 1;
	}

	/**
	 * @param number
	 *            zero-based page index
	 */
	public synchronized Page loadPage(final int number) {
		checkOpen();
		if (number < 0 || number >= countPages()) {
			throw new IllegalArgumentException("Page " + number + " does not exist");
		}
		return new Page(this, number);
	}

	/**
	 * Closes the document; it can not be used afterwards. A second call does nothing.
	 */
	public synchronized void destroy() {
		if (!destroyed) {
			destroyed = true;
			if (pdf != null) {
				try {
					pdf.close();
				} catch (final IOException e) {
					// Nothing more can be done with a document being closed.
				}
			}
			pdf = null;
			renderer = null;
		}
	}

	private void checkOpen() {
		if (destroyed) {
			throw new IllegalStateException("Document is destroyed");
		}
	}

	/** Page bounds in points, with the page rotation applied. */
	synchronized Rect getBounds(final int number) {
		checkOpen();
		if (pdf == null) {
			return new Rect(0, 0, PLACEHOLDER_WIDTH, PLACEHOLDER_HEIGHT);
		}
		final PDPage page = pdf.getPage(number);
		final PDRectangle box = page.getCropBox();
		final int rotation = ((page.getRotation() % 360) + 360) % 360;
		if (rotation == 90 || rotation == 270) {
			return new Rect(0, 0, box.getHeight(), box.getWidth());
		}
		return new Rect(0, 0, box.getWidth(), box.getHeight());
	}

	/** Renders the page scaled by the matrix into ARGB pixels. */
	synchronized Pixmap render(final int number, final Matrix ctm, final boolean alpha) throws IOException {
		checkOpen();
		final Rect bounds = getBounds(number);
		final int width = Math.max(1, Math.round((bounds.x1 - bounds.x0) * ctm.a));
		final int height = Math.max(1, Math.round((bounds.y1 - bounds.y0) * ctm.d));
		if (pdf == null) {
			return Pixmap.placeholder(width, height);
		}
		final BufferedImage image = new BufferedImage(width, height,
				alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		final Graphics2D graphics = image.createGraphics();
		try {
			// PDFBox clears the page with the background colour before drawing it.
			graphics.setBackground(alpha ? new Color(0, 0, 0, 0) : Color.WHITE);
			renderer.renderPageToGraphics(number, graphics, ctm.a, ctm.d);
		} finally {
			graphics.dispose();
		}
		final int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
		return new Pixmap(width, height, pixels);
	}
}
