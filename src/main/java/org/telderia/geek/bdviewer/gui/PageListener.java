package org.telderia.geek.bdviewer.gui;

/**
 * Told when the reader reaches (or is about to reach) the first or last page of a file, and when
 * the default (home) page is shown or left.
 */
public interface PageListener {

	void onPrepareFirstPage(long comicId, String referencePath);

	void onFirstPage(long comicId, String referencePath);

	void onPrepareLastPage(long comicId, String referencePath);

	void onLastPage(long comicId, String referencePath);

	/**
	 * @param onHomeView
	 *            true when the default page is shown, false when it is left.
	 */
	void onDefaultPage(boolean onHomeView);

	/**
	 * @return true while the default page is shown.
	 */
	boolean isDefaultPageDisplayed();
}
