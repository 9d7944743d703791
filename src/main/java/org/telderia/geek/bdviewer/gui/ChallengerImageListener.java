package org.telderia.geek.bdviewer.gui;

/**
 * Told when the pages and thumbnails of an image view are loaded.
 */
public interface ChallengerImageListener {

	/**
	 * Called when the image at the given index is loaded.
	 */
	void onImageLoaded(int index);

	/**
	 * Called when the thumbnail at the given index is loaded.
	 */
	void onMiniImageLoaded(int index);

	/**
	 * Called when every thumbnail is loaded.
	 */
	void onAllMiniLoaded();

	/**
	 * Called when the layout of the pages has changed.
	 */
	void onLayoutChanged();
}
