package org.telderia.geek.bdviewer.library.gui.filter;

import org.telderia.geek.bdviewer.core.Filter;
import org.telderia.geek.bdviewer.library.gui.ComicGroup;

/**
 * A collection filter for collections started but not yet finished.
 */
public final class KeepCurrentReadCollectionFilter implements Filter<ComicGroup> {

	@Override
	public boolean keep(final ComicGroup object) {
		// Keeps only groups started but not finished, and the group must not be null.
		return object.isStartedAndNotFinished();
	}

}
