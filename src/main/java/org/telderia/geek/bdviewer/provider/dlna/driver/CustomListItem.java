package org.telderia.geek.bdviewer.provider.dlna.driver;

/**
 * One row of the server list: an icon and a title.
 */
public interface CustomListItem {

	/**
	 * @return the drawable resource id of the row icon.
	 */
	int getIcon();

	/**
	 * @return the text of the row.
	 */
	String getTitle();
}
