package org.telderia.geek.bdviewer.provider.opds;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.telderia.geek.bdviewer.provider.opds.model.Book;
import org.telderia.geek.bdviewer.provider.opds.model.BookDownloadLink;
import org.telderia.geek.bdviewer.provider.opds.model.Content;
import org.telderia.geek.bdviewer.provider.opds.model.Feed;
import org.telderia.geek.bdviewer.provider.opds.model.Link;
import org.telderia.geek.bdviewer.provider.opds.model.StreamDownloadLink;

/**
 * Builds the feeds and books that OPDSContentHandler reads from the entries of a feed.
 */
public interface IEntryBuilder {

    /**
     * @param parent feed the entry was read from
     * @param link link to the new feed
     * @param facets other feed links of the entry, by title
     * @return the feed of a navigation entry
     * @throws URISyntaxException when the link cannot be resolved against the parent
     */
    Feed newFeed(Feed parent, String id, String title, Content content, Link link, Map<String, Link> facets)
            throws URISyntaxException;

    /**
     * @param thumbnail cover thumbnail, may be null
     * @return the book of an acquisition entry
     */
    Book newBook(Feed parent, String id, String title, Content content, Link thumbnail,
            List<BookDownloadLink> downloads, List<StreamDownloadLink> streams);
}
