package org.telderia.geek.bdviewer.library.gui.filter;

import org.telderia.geek.bdviewer.core.Filter;
import org.telderia.geek.bdviewer.library.gui.ComicItem;

/**
 * A comic filter for comic started but not yet finished.
 */
public final class KeepCurrentReadComicFilter implements Filter<ComicItem> {

	@Override
	public boolean keep(final ComicItem object) {
		// Keeps only comics started but not finished, and the comic must not be null.
		return object.isStartedAndNotFinished();
	}

}
