package org.telderia.geek.bdviewer.library.gui.filter;

import org.telderia.geek.bdviewer.core.Filter;
import org.telderia.geek.bdviewer.library.gui.ComicItem;

/**
 * A comic filter for comic already read.
 */
public final class HideReadComicFilter implements Filter<ComicItem> {

	@Override
	public boolean keep(final ComicItem object) {
		// Keeps only comics not yet read, and the comic must not be null.
		return !object.isAlreadyRead();
	}

}
