package org.telderia.geek.bdviewer.provider;

/**
 * Receives the progress of a provider entry's download.
 */
public interface DownloadListener {

	/**
	 * @param value
	 *            the amount done so far.
	 * @param max
	 *            the total amount.
	 */
	void updateProgress(int value, int max);
}
