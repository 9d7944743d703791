package org.telderia.geek.bdviewer.gui;

/**
 * What caused a scroll: the finger, a fling's velocity or an animated scroll.
 */
public enum ScrollSource {
	MANUAL, VELOCITY, ANIMATEDSCROLL
}
