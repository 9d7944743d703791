/*
 * Entry for a single book in a feed, carrying a thumbnail link, download links, page-stream links
 * and an author.
 */
package org.telderia.geek.bdviewer.provider.opds.model;

import java.util.List;

public final class Book extends Entry {
    public Link thumbnail;
    public List<BookDownloadLink> downloads;
    public List<StreamDownloadLink> streams;
    public Author author;

    public Book(final Feed parent, final String id, final String title, final Content content) {
        super(parent, id, title, content);
    }
}
