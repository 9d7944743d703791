/*
 * Download link for a whole book file that works out the book type and whether the content is
 * zipped.
 */
package org.telderia.geek.bdviewer.provider.opds.model;

import org.telderia.geek.bdviewer.provider.opds.OPDSBookType;

public final class BookDownloadLink extends Link {

    public final OPDSBookType bookType;
    public final boolean isZipped;

    public BookDownloadLink(final LinkKind kind, final String href, final String title, final String mime) {
        super(kind, href, title, mime);
        // Mime type first, file extension as fallback
        OPDSBookType type = OPDSBookType.getByMimeType(mime);
        if (type == null) {
            type = OPDSBookType.getByExtension(href);
        }
        this.bookType = type;
        this.isZipped = OPDSBookType.isZippedContent(mime);
    }
}
