/*
 * Keeps only comic groups not already read, so read collections are dropped.
 */
package org.telderia.geek.bdviewer.library.gui.filter;

import org.telderia.geek.bdviewer.core.Filter;
import org.telderia.geek.bdviewer.library.gui.ComicGroup;

/**
 * A collection filter for collections already read.
 */
public final class HideReadCollectionFilter implements Filter<ComicGroup> {

	@Override
	public boolean keep(final ComicGroup object) {
		return !object.isAlreadyRead();
	}

}
