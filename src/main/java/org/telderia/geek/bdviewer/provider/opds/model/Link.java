package org.telderia.geek.bdviewer.provider.opds.model;

/**
 * An Atom link of a catalog. The uri is absolute once the link has been read by
 * OPDSContentHandler; BaseEntryBuilder may still resolve it.
 */
public class Link {
    public final LinkKind kind;
    public String uri;
    /**
     * Title attribute, null when absent.
     */
    public final String title;
    /**
     * Mime type, "" when absent.
     */
    public final String type;

    /**
     * Link to a feed, such as a catalog's root.
     */
    public Link(final String uri) {
        this(LinkKind.FEED, uri, null, "");
    }

    public Link(final LinkKind kind, final String uri, final String title, final String type) {
        this.kind = kind;
        this.uri = uri;
        this.title = title;
        this.type = type;
    }
}
