/*
 * Displays a Markdown manual inside a WebView fragment. When the view is created, it picks the
 * asset "documentation.md" under a folder named after the default locale's language, or the root
 * copy if that folder's file cannot be opened. It reads that asset into a string, converts the
 * string to HTML with AndDown and loads the result into the view.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewFragment;

import com.commonsware.cwac.anddown.AndDown;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

public class OptionManualPreferenceFragment extends WebViewFragment {
	/** The log. */
	private static final Logger log = LoggerBuilder
			.getLogger(OptionManualPreferenceFragment.class);

	/**
	 * Read asset text.
	 * 
	 * @param context
	 *            the context
	 * @param path
	 *            the path
	 * @return the string
	 */
	private String readAssetText(Context context, String path) {
		StringBuilder output = new StringBuilder();
		BufferedReader reader = null;
		try {
			InputStream input = context.getAssets().open(path);
			reader = new BufferedReader(new InputStreamReader(input));
			// Newlines go only between lines, and readLine strips line terminators, so the lines
			// "a" and "b" give "a\nb" with no trailing newline.
			boolean firstLine = true;
			String line;
			while ((line = reader.readLine()) != null) {
				if (firstLine) {
					firstLine = false;
				} else {
					output.append('\n');
				}
				output.append(line);
			}
			return output.toString();
		} catch (IOException e) {
			// On a read failure the method falls through to return null; the finally block still
			// closes any reader that was opened.
			log.error("Error opening asset " + path, e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					log.error("Error closing asset " + path, e);
				}
			}
		}
		return null;
	}

	/**
	 * Show markdown.
	 * 
	 * @param webView
	 *            the web view
	 * @param markdown
	 *            the markdown
	 */
	private void showMarkdown(final WebView webView,
			final String markdown) {
		AndDown marked = new AndDown();
		String html = marked.markdownToHtml(markdown);
		webView.loadData(html, "text/html; charset=utf-8", "utf-8");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// WebViewFragment's own view is a WebView, so the cast gives access to its settings.
		WebView web = (WebView) super.onCreateView(inflater, container,
				savedInstanceState);
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setDefaultTextEncodingName("utf-8");
		Locale locale = Locale.getDefault();
		String language = locale != null ? locale.getLanguage() : null;
		// Check for a language-specific documentation file
		AssetManager assets = getResources().getAssets();

		// For example, language "fr" gives "fr/documentation.md".
		String path = language + "/documentation.md";
		try {
			// The stream is opened and closed at once only to test that the asset exists; an
			// IOException selects the root file instead.
			assets.open(path).close();
		} catch (IOException e) {
			path = "documentation.md";
		}
		showMarkdown(web, readAssetText(getActivity(), path));
		return web;
	}
}
