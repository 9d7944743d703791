// Stand-in for the Markdown converter of the CWAC AndDown library (served by no registry this
// project can use): only the call that gui/DocumentationDialog and
// gui/option/OptionManualPreferenceFragment make. The conversion is done by commonmark-java.
package com.commonsware.cwac.anddown;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Converts Markdown text to HTML.
 */
public class AndDown
{
	private static final Parser PARSER = Parser.builder().build();
	private static final HtmlRenderer RENDERER = HtmlRenderer.builder().build();

	/**
	 * @param markdown the Markdown text
	 * @return its HTML rendering (a fragment, without html or body element)
	 */
	public String markdownToHtml(String markdown)
	{
		return RENDERER.render(PARSER.parse(markdown));
	}
}
