package org.telderia.geek.bdviewer.gui.action;

/**
 * Which page to move to: the next, the previous or the current one.
 */
public enum Switch {
	NEXT, PREVIOUS, CURRENT
}
