package org.telderia.geek.bdviewer.provider.opds.model;

/**
 * What a link of a catalog leads to.
 */
public enum LinkKind {
    /** A navigation or acquisition feed. */
    FEED,
    /** Another view of the same feed (OPDS facet, or an extra feed link of an entry). */
    FACET_FEED,
    /** The next page of a paged feed. */
    NEXT_FEED,
    /** The previous page of a paged feed. */
    PREV_FEED,
    /** The file of a book (OPDS acquisition link). */
    BOOK_DOWNLOAD,
    /** The pages of a book, one image per request (OPDS page streaming). */
    BOOK_STREAM,
    /** The cover thumbnail of a book. */
    BOOK_THUMBNAIL
}
