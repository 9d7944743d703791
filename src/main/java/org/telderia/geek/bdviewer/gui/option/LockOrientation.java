package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * Six screen orientation choices: portrait or landscape ("PAYSAGE"), each normal or reversed, plus
 * no lock and following the system. Labels come from resources at class initialization.
 */
public enum LockOrientation {

	LOCK_PORTRAIT(R.string.option_lock_rotation_lock_portrait),
	LOCK_PORTRAIT_REVERSED(R.string.option_lock_rotation_lock_portrait_reversed),
	LOCK_PAYSAGE(R.string.option_lock_rotation_lock_paysage),
	LOCK_PAYSAGE_REVERSED(R.string.option_lock_rotation_lock_paysage_reversed),
	NO(R.string.option_lock_rotation_no),
	SYSTEM(R.string.option_lock_rotation_system);

	/**
	 * No orientation lock by default.
	 */
	public static final LockOrientation DEFAULT = NO;

	private final String text;

	private LockOrientation(final int titleId) {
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
