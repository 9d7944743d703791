package org.telderia.geek.bdviewer.library.gui;

/**
 * What a tile of the folder view shows: a folder (collection) or a comic.
 */
public enum FolderViewNodeType {
	FOLDER, COMIC
}
