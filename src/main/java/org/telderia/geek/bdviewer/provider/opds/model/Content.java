package org.telderia.geek.bdviewer.provider.opds.model;

/**
 * Atom content (or summary) of an entry: its type (text, html or xhtml) and its text.
 */
public final class Content {
    public final String type;
    public final String content;

    public Content(final String type, final String content) {
        this.type = type;
        this.content = content;
    }
}
