package org.telderia.geek.bdviewer.gui.option;

/**
 * An item of the options screen: a title, a description and the dialog that edits it, shown in
 * some environments (comics, books or all).
 */
public interface Option {

	String getTitle();

	String getDescription();

	/**
	 * @return the id of the dialog that edits this option.
	 */
	int getDialogId();

	/**
	 * @return true if the option is shown in the given environment.
	 */
	boolean matchEnvironment(OptionEnvironment environment);

	Object clone();
}
