package org.telderia.geek.bdviewer.net;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.telderia.geek.bdviewer.provider.PathFormater;

/**
 * The rules that the network sources rest on: the URL that WebDAV asks for a path
 * (NetHelper), and the one form of a path under which the providers cache and find their entries
 * (PathFormater).
 */
@RunWith(RobolectricTestRunner.class)
public class NetPathRulesTest {

	@Test
	public void urlOfAPathKeepsTheServerAndQuotesTheNameOfTheFile() {
		String server = "http://reader:secret@127.0.0.1:8080";
		assertEquals("http://reader:secret@127.0.0.1:8080/Space%20Opera/100%25%20%231.cbz",
				NetHelper.convertToValidFormatUrl(server, "/Space Opera/100% #1.cbz"));
		// what the server part had after its host goes: the path replaces it
		assertEquals("https://127.0.0.1:8443/", NetHelper.convertToValidFormatUrl("https://127.0.0.1:8443/old?x=1#top", "/"));
		// a server part that is no URL comes back as it is
		assertEquals("http://bad host", NetHelper.convertToValidFormatUrl("http://bad host", "/a"));
	}

	@Test
	public void pathsTakeOneFormWithOneSeparatorBetweenNames() {
		PathFormater formater = new PathFormater("/");
		assertEquals("/x.cbz", formater.formatPath("/", "x.cbz"));
		assertEquals("/a/b", formater.formatPath("/a/", "b/"));
		assertEquals("/a/b", formater.formatPath("//a//", "b"));
		assertEquals("/", formater.formatPath(null));
		assertEquals("/", formater.formatPath("///"));
		// only the ends are cleaned
		assertEquals("a//b", formater.formatPath("a//b/"));
	}
}
