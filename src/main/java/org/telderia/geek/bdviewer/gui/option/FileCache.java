/*
 * Two-value setting for whether the file cache is on. Each constant resolves its display label
 * from string resources when the enum class initializes, so ChallengerViewer must already hold a
 * context the first time the enum is touched. get turns a stored boolean back into a constant.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum FileCache {

	NONE(false, R.string.option_file_cache_none), ACTIVE(true, R.string.option_file_cache_active);

	public static final FileCache DEFAULT = ACTIVE;

	/**
	 * Linear scan over both constants; since NONE is false and ACTIVE is true, every boolean finds
	 * a match and the null start value is never returned.
	 */
	public static final FileCache get(final boolean activated) {
		FileCache result = null;

		for (final FileCache current : FileCache.values()) {
			if (current.activated == activated) {
				result = current;
				break;
			}
		}

		return result;
	}

	private final boolean activated;

	private final String text;

	private FileCache(final boolean newActivated, final int titleId) {
		activated = newActivated;
		text = ChallengerViewer.getContext().getString(titleId);
	}

	public boolean isActive() {
		return activated;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// Returns the label, not the constant name, so name() is needed for any stable identifier.
		return text;
	}

}
