/*
 * Two-value setting for killing the process, each constant pairing a boolean with a resource label
 * loaded at class initialization through ChallengerViewer's context. get turns a stored boolean
 * back into a constant, and shouldKill returns it.
 */
package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

public enum KillProcess {

	NO(false, R.string.option_kill_process_no), KILL(true, R.string.option_kill_process_kill);

	public static final KillProcess DEFAULT = KILL;

	/**
	 * NO holds false and KILL true, so the scan always finds a match; the null start value is
	 * never returned.
	 */
	public static final KillProcess get(final boolean killProcess) {
		KillProcess result = null;

		for (final KillProcess current : KillProcess.values()) {
			if (current.kill == killProcess) {
				result = current;
				break;
			}
		}

		return result;
	}

	private final boolean kill;

	private final String text;

	private KillProcess(final boolean newKill, final int titleId) {
		kill = newKill;
		text = ChallengerViewer.getContext().getString(titleId);
	}

	/**
	 * True only for KILL, which is also the default.
	 */
	public boolean shouldKill() {
		return kill;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return text;
	}

}
