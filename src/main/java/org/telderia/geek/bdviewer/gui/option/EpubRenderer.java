package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * Enumeration of the epub renderer available in Challenger
 * 
 */
public enum EpubRenderer {
	/**
	 * ENRICHED, the second constant, is DEFAULT; its label resource is
	 * option_epub_renderer_enhanced.
	 */
	CLASSIC(R.string.option_epub_renderer_classic),
	ENRICHED(R.string.option_epub_renderer_enhanced);

	/** The default value for this Enum */
	public static final EpubRenderer DEFAULT = EpubRenderer.ENRICHED;

	/** The text to diplay in the {@link OptionActivity} */
	private final String text;

	/**
	 * Default constructor
	 * 
	 * @param i_iTextId The resource id of the string
	 */
	private EpubRenderer(final int i_iTextId) {
		// Resolved once at class load.
		text = ChallengerViewer.getContext().getString(i_iTextId);
	}

	/**
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public String toString() {
		// Localized label, not usable with valueOf.
		return text;
	}
}
