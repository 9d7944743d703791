package org.telderia.geek.bdviewer.provider;

/**
 * Filter image provider entries.
 * 
 */
public final class OnlyImageProviderEntryFilter implements
		ProviderEntryFilter {

	private boolean acceptFolder;

	/**
	 * @param acceptFolder
	 *            true if folder entry should be accepted.
	 */
	public OnlyImageProviderEntryFilter(final boolean acceptFolder) {
		this.acceptFolder = acceptFolder;
	}

	@Override
	public boolean isFolderAccepted() {
		return false;
	}

	@Override
	public boolean accept(final ProviderEntry pe) {
		boolean returnValue = false;
		// Folders pass only when acceptFolder is set; a folder never falls through to the
		// image-name check.
		if (acceptFolder && pe.isFolder()) {
			returnValue = true;
		} else if (pe.isFile() && isImageFile(pe.getName())) {
			returnValue = true;
		}

		return returnValue;
	}

	/**
	 * @param path
	 * @return true if the given path seems to be an image file.
	 */
	public static boolean isImageFile(final String path) {
		// Case-insensitive suffix test on the whole path; null gives false.
		boolean returnValue = false;
		if (null != path) {
			String tempValue = path.toLowerCase();
			if (tempValue.endsWith(".jpg") || tempValue.endsWith(".jpeg")
					|| tempValue.endsWith(".png") || tempValue.endsWith(".gif")
					|| tempValue.endsWith(".bmp") || tempValue.endsWith(".webp")) {
				returnValue = true;
			}
		}
		return returnValue;
	}

	/**
	 * @param extension
	 * @return true if the given extension seems to be an image file extension.
	 */
	public static boolean isImageFileExtension(final String extension) {
		// The extension must include its leading dot and must not be null.
		String tempValue = extension.toLowerCase();
		boolean returnValue = false;
		if (tempValue.equals(".jpg") || tempValue.equals(".jpeg")
				|| tempValue.equals(".png") || tempValue.equals(".gif")
				|| tempValue.endsWith(".bmp") || tempValue.endsWith(".webp")) {
			returnValue = true;
		}

		return returnValue;
	}
}
