/*
 * Choice between hardware and software acceleration. Each constant loads its label from resources
 * at class initialization, which requires ChallengerViewer's context to exist; toString returns
 * that label.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum HardwareAcceleration {

	HARDWARE(R.string.option_hardware_acceleration_hardware), SOFTWARE(R.string.option_hardware_acceleration_software);

	public static final HardwareAcceleration DEFAULT = HARDWARE;

	private final String text;

	private HardwareAcceleration(final int titleId) {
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
