/*
 * Pairs each supported file extension with a MIME type string. getSupportedMime does the reverse
 * lookup: it lower-cases the given MIME type and returns the first constant, in declaration order,
 * whose stored type equals it. It returns null for a null or unrecognised type. getExtension and
 * getMimeType expose the two constructor values unchanged.
 */
package org.telderia.geek.bdviewer.provider;

public enum SupportedMime {
	PNG(".png", "image/png"), GIF(".gif", "image/gif"), BMP(".bmp", "image/bmp"), WEBP(
			".webp", "image/webp"), JPG(".jpg", "image/jpg"), JPEG(".jpeg",
			"image/jpeg"), PDF(".pdf", "application/pdf"), XPS(".xps",
			"application/oxps"), EPUB(".epub", "application/epub+zip"), ZIP(
			".zip", "application/zip"), RAR(".rar", "application/rar"), TAR(
			".tar", "application/x-tar"), SEVENZ(".7z",
			"application/x-7z-compressed"), CBZ(".cbz", "application/x-cbz"), CBR(
			".cbr", "application/x-cbr"), CB7(".cb7", "application/x-cb7"), DJVU(
			".djvu", "application/djvu");

	/**
	 * @param mimeType
	 *            the mime Type we want the object from.
	 * @return the SupportedMime associated to a mimeType.
	 */
	public static final SupportedMime getSupportedMime(final String mimeType) {
		SupportedMime returnValue = null;
		if (null != mimeType) {
			// Lower-cased so "IMAGE/PNG" matches PNG; every stored MIME string is already lower
			// case.
			String tempValue = mimeType.toLowerCase();
			for (SupportedMime curMime : values()) {
				// Each MIME string appears in one constant only, so at most one can match.
				if (tempValue.equals(curMime.getMimeType())) {
					returnValue = curMime;
					break;
				}
			}
		}
		return returnValue;
	}

	private final String extension;
	private final String mimeType;

	SupportedMime(final String extension, final String mimeType) {
		this.extension = extension;
		this.mimeType = mimeType;
	}

	/**
	 * @return the extension
	 */
	public String getExtension() {
		return extension;
	}

	/**
	 * @return the mimeType
	 */
	public String getMimeType() {
		return mimeType;
	}

}
