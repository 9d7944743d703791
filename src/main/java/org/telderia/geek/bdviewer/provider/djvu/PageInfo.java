/*
 * Holds a page number with its mutable pixel width and height, which extract reads, and its
 * auto-crop margins.
 */
package org.telderia.geek.bdviewer.provider.djvu;

public class PageInfo {

	public final int pageNum0;
	public int width;
	public int height;
	public AutoCropMargins autoCrop;

	public PageInfo(final int pageNum0) {
		super();
		this.pageNum0 = pageNum0;
	}
}
