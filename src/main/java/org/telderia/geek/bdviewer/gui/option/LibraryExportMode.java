/*
 * Twelve library export modes, formed by crossing six scopes with two cover choices. The scopes
 * are all, active, local, local active, network and network active. Every scope appears once with
 * covers and once without, in that order. Each label is resolved from resources at class
 * initialization through ChallengerViewer's context. toString returns the label, so name() is
 * needed wherever the mode must be identified reliably.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum LibraryExportMode {

	ALL_WITH_COVER(R.string.option_export_library_mode_all_with_cover),
	ALL_WITHOUT_COVER(R.string.option_export_library_mode_all_without_cover),
	ACTIVE_WITH_COVER(R.string.option_export_library_mode_active_with_cover),
	ACTIVE_WITHOUT_COVER(R.string.option_export_library_mode_active_without_cover),
	LOCAL_WITH_COVER(R.string.option_export_library_mode_local_with_cover),
	LOCAL_WITHOUT_COVER(R.string.option_export_library_mode_local_without_cover),
	LOCAL_ACTIVE_WITH_COVER(R.string.option_export_library_mode_local_active_with_cover),
	LOCAL_ACTIVE_WITHOUT_COVER(R.string.option_export_library_mode_local_active_without_cover),
	NETWORK_WITH_COVER(R.string.option_export_library_mode_network_with_cover),
	NETWORK_WITHOUT_COVER(R.string.option_export_library_mode_network_without_cover),
	NETWORK_ACTIVE_WITH_COVER(R.string.option_export_library_mode_network_active_with_cover),
	NETWORK_ACTIVE_WITHOUT_COVER(R.string.option_export_library_mode_network_active_without_cover);

	/**
	 * Exporting everything with covers is the default.
	 */
	public static final LibraryExportMode DEFAULT = ALL_WITH_COVER;

	private final String text;

	private LibraryExportMode(final int titleId) {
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
