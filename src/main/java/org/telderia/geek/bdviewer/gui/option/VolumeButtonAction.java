/*
 * Lists the choices for what the volume buttons do, each with a label fetched from string
 * resources once, when the enum class is initialized.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum VolumeButtonAction {

	NO_ACTION(R.string.option_volume_button_action_no_action),
	VOL_UP_PAGE_UP(R.string.option_volume_button_action_vol_up_page_up),
	VOL_UP_PAGE_DOWN(R.string.option_volume_button_action_vol_up_page_down);
	
	public static final VolumeButtonAction DEFAULT = NO_ACTION;
	
	private final String text;
	
	private VolumeButtonAction(final int stringId) {
		text = ChallengerViewer.getContext().getString(stringId);
	}

	/**
	 * Returns that label so option lists show readable text.
	 */
	@Override
	public final String toString() {
		return text;
	}
}
