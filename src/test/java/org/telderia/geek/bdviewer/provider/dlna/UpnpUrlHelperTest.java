package org.telderia.geek.bdviewer.provider.dlna;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The path forms of a DLNA server's folders and files: a child of a folder, and a path as given
 * back by a browser, the keys under which the provider finds its entries again.
 */
public class UpnpUrlHelperTest {

	@Test
	public void aChildPathJoinsItsFolderWithOneSeparator() {
		assertEquals("/Comics", UpnpUrlHelper.getPath("/", "Comics"));
		assertEquals("/Comics/Tintin", UpnpUrlHelper.getPath("/Comics", "Tintin"));
		assertEquals("/Comics/Tintin", UpnpUrlHelper.getPath("/Comics/", "Tintin"));
		assertEquals("/Comics/Tintin/page01.png", UpnpUrlHelper.getPath("//Comics//Tintin/", "page01.png"));
	}

	@Test
	public void anExtractedPathHasNoTrailingNorDoubledSeparator() {
		assertEquals("/", UpnpUrlHelper.extractPath("/"));
		assertEquals("/Comics", UpnpUrlHelper.extractPath("/Comics/"));
		assertEquals("/Comics/Tintin", UpnpUrlHelper.extractPath("//Comics//Tintin"));
		// the same key as the provider's cache gives a folder
		assertEquals(DlnaProvider.FORMATER.formatPath("/Comics/Tintin/"), UpnpUrlHelper.extractPath("/Comics/Tintin/"));
	}
}
