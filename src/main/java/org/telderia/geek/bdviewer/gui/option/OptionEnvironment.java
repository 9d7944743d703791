package org.telderia.geek.bdviewer.gui.option;

/**
 * Where an option applies: comics, books or both.
 */
public enum OptionEnvironment {
	ALL, COMICS, BOOKS
}
