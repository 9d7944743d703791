package org.telderia.geek.bdviewer.provider.opds.model;

/**
 * Part common to the feeds and the books of an OPDS catalog: the feed it was read from, and the
 * Atom id, title and content of its entry.
 */
public abstract class Entry {
    /**
     * Feed this entry was listed in; null for a root feed.
     */
    public final Feed parent;
    public final String id;
    public final String title;
    /**
     * May be null.
     */
    public final Content content;

    protected Entry(final Feed parent, final String id, final String title, final Content content) {
        this.parent = parent;
        this.id = id;
        this.title = title;
        this.content = content;
    }
}
