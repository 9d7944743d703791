package org.telderia.geek.bdviewer.provider.opds.model;

/**
 * Atom author of a book. The uri is null when absent.
 */
public final class Author {
    public final String name;
    public final String uri;

    public Author(final String name, final String uri) {
        this.name = name;
        this.uri = uri;
    }
}
