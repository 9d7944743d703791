/*
 * Holds four private integer margins: top, left, bottom, right.
 */
package org.telderia.geek.bdviewer.provider.djvu;

public class AutoCropMargins {
	
	private int top;
	private int left;
	private int bottom;
	private int right;

}
