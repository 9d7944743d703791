package org.telderia.geek.bdviewer.gui.option;

import android.os.Build;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * Theme of the default view.<br/> A theme is a set of layouts, with and without previous item, chosen according to
 * the Android version.
 * 
 */
public enum DefaultViewTheme {
	/**
	 * Constructor arguments are all ints in a fixed order: layout without previous item, layout
	 * with previous item, their xml variants in the same order, then the label. Swapping two still
	 * compiles and silently picks the wrong layout. DARK uses the winter resources and COLORFUL
	 * the summer ones.
	 */
	DARK(R.layout.default_view_grid_winter, R.layout.default_view_grid_with_previous_item_winter, R.layout.default_view_grid_winter_xml,
        R.layout.default_view_grid_with_previous_item_winter_xml, R.string.option_default_view_theme_winter),
	COLORFUL(R.layout.default_view_grid_summer, R.layout.default_view_grid_with_previous_item_summer, R.layout.default_view_grid_summer_xml,
        R.layout.default_view_grid_with_previous_item_summer_xml, R.string.option_default_view_theme_summer);

	/** The default value for this Enum */
	public static final DefaultViewTheme DEFAULT = DefaultViewTheme.COLORFUL;

	/** The text to diplay in the {@link OptionActivity} */
	private final String text;

	/**
	 * The layout id without previous item for android below 22
	 */
	private final int layoutWithoutPreviousItem;
	/**
	 * The layout id with previous item for android below 22
	 */
	private final int layoutWithPreviousItem;
	/**
	 * The xml layout without previous item for android >= 22
	 */
	private final int layoutWithoutPreviousItemXml;
	/**
	 * The xml layout with previous item for android >= 22
	 */
	private final int layoutWithPreviousItemXml;

	/**
	 * Default constructor
	 * 
	 * @param i_LayoutWithoutPreviousId
	 *            The layout id without previous item for android below 22
	 * @param i_LayoutWithPreviousId
	 *            The layout id with previous item for android below 22
	 * @param i_LayoutXmlWithoutPreviousId
	 *            The layout id without previous item for android >= 22
	 * @param i_LayoutXmlWithPreviousId
	 *            The layout id with previous item for android >= 22
	 * @param i_iTextId
	 *            The resource id of the string
	 */
    DefaultViewTheme(final int i_LayoutWithoutPreviousId, final int i_LayoutWithPreviousId, final int i_LayoutXmlWithoutPreviousId,
                     final int i_LayoutXmlWithPreviousId, final int i_iTextId) {
        // Label resolved once at class load. The layout ids are stored as given, without checks.
        text = ChallengerViewer.getContext().getString(i_iTextId);
        layoutWithoutPreviousItem = i_LayoutWithoutPreviousId;
        layoutWithPreviousItem = i_LayoutWithPreviousId;
        layoutWithoutPreviousItemXml = i_LayoutXmlWithoutPreviousId;
        layoutWithPreviousItemXml = i_LayoutXmlWithPreviousId;
    }

	/**
	 * @return the layout id with previous item for the running android version
	 */
	public int getLayoutIdWithPreviousItem() {
		// API level 22 and above gets the xml variant; older levels get the other layout. Both
		// getters use this same threshold, so change them together.
		if (Build.VERSION.SDK_INT >= 22) {
			return layoutWithPreviousItemXml;
		} else {
			return layoutWithPreviousItem;
		}
	}

	/**
	 * @return the layout id without previous item for the running android version
	 */
	public int getLayoutIdWithoutPreviousItem() {
		if (Build.VERSION.SDK_INT >= 22) {
			return layoutWithoutPreviousItemXml;
		} else {
			return layoutWithoutPreviousItem;
		}
	}

	/**
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public String toString() {
		return text;
	}

}
