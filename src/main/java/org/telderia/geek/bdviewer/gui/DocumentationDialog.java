/*
 * Shows the help text: a Markdown asset is chosen by the device language, converted to HTML and
 * displayed in a WebView, with search inside the page from the action bar. onCreate loads the page
 * and colours the action bar when the stored theme is COLORFUL. It also opens a progress dialog
 * that the WebView client closes when a page finishes, and shows again for each link followed.
 * onCreateOptionsMenu wires the search view so that typing highlights matches and the added
 * previous/next buttons step through them, sharing the last typed text through currentQuery. Back
 * walks the WebView history before it closes the activity.
 */
package org.telderia.geek.bdviewer.gui;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SearchView;

import com.commonsware.cwac.anddown.AndDown;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.gui.option.DefaultViewTheme;

public class DocumentationDialog extends CustomActivity {

    private static final Logger LOG = LoggerBuilder.getLogger(DocumentationDialog.class);

    private ActionBar actionBar;
    /**
     * Last text typed in the search view, written by onQueryTextChange and read by the
     * previous/next buttons, which do nothing while it is empty.
     */
    private String currentQuery;
    /**
     * True while the search action view is expanded, set by the expand/collapse listener.
     */
    private boolean searchViewExpanded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts empty so the buttons' isEmpty checks have a non-null value before any text is
        // typed.
        currentQuery = "";

        // Indeterminate and not cancelable; it stays up until onPageFinished dismisses it once the
        // generated HTML has loaded.
        final ProgressDialog progDailog = ProgressDialog.show(this, "Loading", "Please wait...", true);
        progDailog.setCancelable(false);

        setContentView(R.layout.documentation_view);
        final WebView documentationWebView = (WebView)findViewById(R.id.documentation_webview);

        documentationWebView.getSettings().setJavaScriptEnabled(true);
        documentationWebView.getSettings().setDefaultTextEncodingName("utf-8");

        // Returning true keeps every followed link inside this WebView and shows the progress
        // dialog again until that page finishes.
        documentationWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading (WebView view, String url) {
                progDailog.show();
                view.loadUrl(url);

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progDailog.dismiss();
                super.onPageFinished(view, url);
            }
        });

        actionBar = getActionBar();

        // The theme is stored as an enum constant name and defaults to DEFAULT's name when the
        // preference is unset.
        String theme = Preference.getPreference(this).getString(ChallengerViewer.PROPERTY_DEFAULT_VIEW_THEME, DefaultViewTheme.DEFAULT.name());

        DefaultViewTheme dTheme;

        try {
            dTheme = DefaultViewTheme.valueOf(DefaultViewTheme.class, theme);
        } catch (Exception e) {
            // Fall back to DEFAULT when the stored value is not a known theme
            dTheme = DefaultViewTheme.DEFAULT;
        }

        // Only COLORFUL changes the action bar; any other theme keeps the activity's default bar.
        if(dTheme == DefaultViewTheme.COLORFUL) {
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.summer_documentation)));
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowTitleEnabled(true);
            }
        }

        Locale loc = Locale.getDefault();

        String language = null;

        if (loc != null) {
            language = loc.getLanguage();
        }

        AssetManager assets = getResources().getAssets();

        // Prefers a per-language copy, for example "fr/documentation.md" for a French locale, and
        // uses the root "documentation.md" when that asset cannot be opened.
        String fileUri = "documentation.md";

        if(language != null) {
            fileUri =  language + "/" + fileUri;
            try {
                // Opening and closing the stream only checks that the asset exists; the text is
                // read later by loadAssetTextAsString.
                assets.open(fileUri).close();
            }
            catch(IOException e) {
                fileUri =  "documentation.md";
            }
        }

        loadMarkDown(documentationWebView, loadAssetTextAsString(this, fileUri));
    }

    @Override
    public void onBackPressed() {
        WebView documentationWebView = (WebView) findViewById(R.id.documentation_webview);

        // Back first returns to earlier pages reached through links, and closes the activity only
        // when no history is left.
        if(documentationWebView.canGoBack()) {
            documentationWebView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    private void loadMarkDown(WebView web, String markDownString) {
        AndDown markDownParser = new AndDown();
        String toHtml = markDownParser.markdownToHtml(markDownString);
        // No base URL is given; the HTML is passed with UTF-8 declared in both the MIME type and
        // the encoding so that translated text displays correctly.
        web.loadDataWithBaseURL(null, toHtml, "text/html; charset=utf-8", "utf-8", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.documentation_menu, menu);
        final MenuItem searchItem = menu.findItem(R.id.search);

        SearchView tmp = (SearchView) searchItem.getActionView();

        if(actionBar != null) {
            // Both buttons are square at two thirds of the action bar height, for example 64x64
            // for a 96 pixel bar.
            ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(actionBar.getHeight() * 2 / 3, actionBar.getHeight() * 2 / 3);

            final Button nextSearch = new Button(this);

            nextSearch.setBackground(getResources().getDrawable(R.drawable.search_next));

            Button prevSearch = new Button(this);

            prevSearch.setBackground(getResources().getDrawable(R.drawable.search_previous));

            nextSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebView documentationWebView = (WebView) findViewById(R.id.documentation_webview);

                    // findNext(true) moves to the next match of the search started by
                    // findAllAsync, and findNext(false) in the other button moves to the previous
                    // one.
                    if(!currentQuery.isEmpty()) {
                        documentationWebView.findNext(true);
                    }
                }
            });

            prevSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebView documentationWebView = (WebView) findViewById(R.id.documentation_webview);

                    if(!currentQuery.isEmpty()) {
                        documentationWebView.findNext(false);
                    }
                }
            });

            ((LinearLayout) tmp.getChildAt(0)).addView(prevSearch, layout);
            ((LinearLayout) tmp.getChildAt(0)).addView(nextSearch, layout);
            ((LinearLayout) tmp.getChildAt(0)).setGravity(Gravity.BOTTOM);
        }

        // Returning true from both callbacks lets the item expand and collapse.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searchViewExpanded = true;
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if(item.getItemId() == R.id.search) {
                    // Clearing the query fires onQueryTextChange with "", which resets
                    // currentQuery and removes the highlights.
                    tmp.setQuery("", true);
                    tmp.clearFocus();
                }

                searchViewExpanded = false;
                return true;
            }
        });

        tmp.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; matching
                // already happens while typing.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                currentQuery = newText;
                WebView documentationWebView = (WebView) findViewById(R.id.documentation_webview);

                // Each change restarts the highlight search, and an empty query clears the
                // existing matches.
                if(!newText.isEmpty()) {
                    documentationWebView.findAllAsync(newText);
                }
                else {
                    documentationWebView.clearMatches();
                }

                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // The action bar's home button closes the documentation; other items go to the parent
            // class.
            case android.R.id.home:
                finish();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Reads a text asset whole, or returns null if it cannot be opened or read, after logging the
     * error.
     */
    private String loadAssetTextAsString(Context context, String name) {
        BufferedReader in = null;

        try {
            StringBuilder buf = new StringBuilder();
            InputStream is = context.getAssets().open(name);

            in = new BufferedReader(new InputStreamReader(is));

            String str;
            boolean isFirst = true;

            // Lines are joined with '\n' and no newline is added after the last line, so
            // "a\r\nb\n" becomes "a\nb".
            while ((str = in.readLine()) != null) {
                if (isFirst)
                    isFirst = false;
                else
                    buf.append('\n');

                buf.append(str);
            }

            return buf.toString();
        } catch (IOException e) {
            LOG.error("Error opening asset " + name, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LOG.error("Error closing asset " + name, e);
                }
            }
        }

        return null;
    }

    @Override
    protected boolean isOverlayedTitle() {
        return false;
    }
}
