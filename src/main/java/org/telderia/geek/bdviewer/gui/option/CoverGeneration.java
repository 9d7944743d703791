package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * How cover will be handle.
 * 
 */
public enum CoverGeneration {
	/**
	 * Declaration order runs from NO to GENERATE. DEFAULT is USE_FILE_IF_EXIST, the third
	 * constant.
	 */
	NO(R.string.option_library_cover_generation_no),
	ONLY_FILE_IF_EXIST(R.string.option_library_cover_generation_only_file),
	USE_FILE_IF_EXIST(R.string.option_library_cover_generation_use_file),
	GENERATE(R.string.option_library_cover_generation_generate);

	/** The default value for this enum */
	public static final CoverGeneration DEFAULT = CoverGeneration.USE_FILE_IF_EXIST;

	/** The text to diplay in the {@link OptionActivity} */
	private final String text;

	/**
	 * Creates a new instance of this enum
	 * 
	 * @param i_iTextId
	 *            the text id
	 */
    private CoverGeneration(final int i_iTextId) {
		// Resolved once at class load.
		text = ChallengerViewer.getContext().getString(i_iTextId);
	}

	/**
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public String toString() {
		// Returns the localized label, so persist name() rather than this text.
		return text;
	}
}
