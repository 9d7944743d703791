/*
 * Accepts folders according to the constructor flag and files whose lower-cased name ends in one
 * of the listed extensions. The instance accept lower-cases the entry name and hands it to the
 * static accept, which does the plain suffix test.
 */
package org.telderia.geek.bdviewer.provider;

/**
 * Filter valid provider entries.
 * 
 */
public final class ValidFileProviderEntryFilter implements ProviderEntryFilter {

	private static final String JPG = ".jpg";
	private static final String JPEG = ".jpeg";
	private static final String PNG = ".png";
	private static final String GIF = ".gif";
	private static final String PDF = ".pdf";
	private static final String CBR = ".cbr";
	private static final String RAR = ".rar";
	private static final String EPUB = ".epub";
	private static final String CBZ = ".cbz";
	private static final String ZIP = ".zip";
	private static final String BMP = ".bmp";
	private static final String WEBP = ".webp";
	private static final String CBT = ".cbt";
	private static final String TAR = ".tar";
	private static final String CB7 = ".cb7";
	private static final String SEVENZ = ".7z";
	private static final String DJVU = ".djvu";
	private static final String XPS = ".xps";

	private boolean acceptFolder;

	/**
	 * @param acceptFolder
	 *            true if folder entry should be accepted.
	 */
	public ValidFileProviderEntryFilter(final boolean acceptFolder) {
		this.acceptFolder = acceptFolder;
	}

	@Override
	public boolean isFolderAccepted() {
		return false;
	}

	@Override
	public boolean accept(final ProviderEntry pe) {
		boolean returnValue = false;
		// Folders never reach the extension test; their result is exactly acceptFolder.
		if (pe.isFolder()) {
			returnValue = acceptFolder;
		} else {
			// Lower-cased here because the static accept compares case-sensitively; for example,
			// "Vol1.CBZ" becomes "vol1.cbz" and passes.
			returnValue = accept(pe.getName().toLowerCase());
		}
		return returnValue;
	}

	/**
	 * @param path
	 *            the path.
	 * @return true if the path should be accepted.
	 */
	public static boolean accept(final String path) {
		boolean returnValue = false;
		// Plain case-sensitive suffix test, so a caller passing a path directly must lower-case it
		// first. A null path throws NullPointerException.
		if (path.endsWith(JPG) || path.endsWith(JPEG) || path.endsWith(PNG)
				|| path.endsWith(GIF) || path.endsWith(PDF) || path.endsWith(CBR)
				|| path.endsWith(RAR) || path.endsWith(EPUB) || path.endsWith(CBZ)
				|| path.endsWith(ZIP) || path.endsWith(BMP) || path.endsWith(WEBP)
				|| path.endsWith(CBT) || path.endsWith(TAR) || path.endsWith(CB7)
				|| path.endsWith(SEVENZ) || path.endsWith(DJVU) || path.endsWith(XPS)) {
			returnValue = true;
		}
		return returnValue;
	}
}
