package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * Four memory cache sizes, from none to large. Each label is loaded from resources at class
 * initialization through ChallengerViewer's context, and toString returns it.
 */
public enum MemoryCache {

	NONE(R.string.option_memory_cache_none), SMALL(R.string.option_memory_cache_small), MEDIUM(
			R.string.option_memory_cache_medium), LARGE(R.string.option_memory_cache_large);

	/**
	 * The medium cache is the default.
	 */
	public static final MemoryCache DEFAULT = MEDIUM;

	private final String text;

	private MemoryCache(final int titleId) {
		text = ChallengerViewer.getContext().getString(titleId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return text;
	}

}
