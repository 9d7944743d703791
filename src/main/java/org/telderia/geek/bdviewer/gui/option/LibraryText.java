/*
 * Six library text styles that cross three font sizes, 12, 24 and 36, with a clean flag. Each
 * constant pairs them with a resource label loaded at class initialization. get rebuilds a
 * constant from a stored size and flag.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum LibraryText {

	SMALL(12, false, R.string.option_library_text_small_pretty),
	SMALL_CLEAN(12, true, R.string.option_library_text_small_clean),
	MEDIUM(24, false, R.string.option_library_text_medium_pretty),
	MEDIUM_CLEAN(24, true, R.string.option_library_text_medium_clean),
	LARGE(36, false, R.string.option_library_text_large_pretty),
	LARGE_CLEAN(36, true, R.string.option_library_text_large_clean);

	/**
	 * DEFAULT is MEDIUM: size 24, clean false.
	 */
	public static final LibraryText DEFAULT = MEDIUM;

	/**
	 * Both fields must match exactly. get(24, true) gives MEDIUM_CLEAN, but get(18, false) matches
	 * no constant and returns null, unlike LibraryCoverSize.get, which falls back to a default.
	 */
	public static final LibraryText get(final int fontSize, final boolean clean) {
		LibraryText result = null;

		for (final LibraryText current : LibraryText.values()) {
			if (current.fontSize == fontSize && current.clean == clean) {
				result = current;
				break;
			}
		}

		return result;
	}

	private final int fontSize;
	private final boolean clean;

	private final String text;

	private LibraryText(final int newFontSize, final boolean newClean, final int titleId) {
		fontSize = newFontSize;
		clean = newClean;
		text = ChallengerViewer.getContext().getString(titleId);
	}

	public int getFontSize() {
		return fontSize;
	}

	public boolean isClean() {
		return clean;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return text;
	}

}
