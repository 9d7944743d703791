package org.telderia.geek.bdviewer.provider;

/**
 * Normalises paths built from a single-character separator.
 */
public final class PathFormater {

	private final String separator;

	public PathFormater(final String separator) {
		this.separator = separator;
	}

	/**
	 * @param path
	 *            the path part
	 * @param filename
	 *            the filename
	 * @return the formated path.
	 */
	public String formatPath(final String path, final String filename) {
		String returnValue = null;
		String tempPath = formatPath(path);
		// Avoids a doubled separator when the path is the root, e.g. ("/", "x") gives "/x" and
		// ("/a/", "b") gives "/a/b".
		if (!separator.equals(tempPath)) {
			tempPath += separator;
		}
		String tempFilename = formatPath(filename);
		returnValue = tempPath + tempFilename;
		return returnValue;
	}

	/**
	 * Format the path.
	 * Clean double separator.
	 * 
	 * @param path
	 *            the path itself
	 * @return the formated path with only one separator.
	 */
	public String formatPath(final String path) {
		// A null path becomes the separator alone.
		String returnValue = separator;
		if (null != path) {
			String tempPath = path;
			// Strips trailing separators one at a time but keeps a lone separator. Only one
			// character is removed per step, so the separator is assumed to be one character long.
			if (path.endsWith(separator) && !separator.equals(tempPath)) {
				tempPath = formatPath(tempPath.substring(0,
						tempPath.length() - 1));
			}
			// Collapses leading runs to a single separator, e.g. "//a//" becomes "/a". Doubled
			// separators in the middle, as in "a//b", are left as they are.
			if (tempPath.startsWith(separator + separator)) {
				returnValue = formatPath(tempPath.substring(1));
			} else {
				returnValue = tempPath;
			}
		}
		return returnValue;
	}

}
